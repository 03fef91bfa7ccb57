package t3.schemaexplorer;

/**
 * The limit that can be specified for sample analyses.
 */
public enum AnalysisLimit {
    /// Analyse all documents from the collection.
    ALL_DOCS,

    /// Analyse only the first documents from the collection.
    FIRST_DOCS,

    /// Analyse only the last documents from the collection.
    LAST_DOCS,

    /// Analyse only random documents from the collection.
    RANDOM_DOCS
}
