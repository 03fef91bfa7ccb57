/*
 * Visitor over summary types whose default methods forward each specific type to a more general
 * overload, so an implementation overrides only the cases it handles.
 */
package t3.schemaexplorer.data.summaries;

public interface InstanceNodeSummaryVisitor {

    default void visit(InstanceNodeSummary behaviour) {}

    default void visit(InstanceWithTopValuesSummary behaviour) { visit((InstanceNodeSummary)behaviour);}

    default void visit(InstanceWithHistogramSummary behaviour) { visit((InstanceNodeSummary)behaviour);}

    default void visit(InstanceWithBinarySummary behaviour) { visit((InstanceNodeSummary)behaviour);}

    default void visit(InstanceWithBooleanSummary behaviour) { visit((InstanceNodeSummary)behaviour);}

    default void visit(InstanceWithDateSummary behaviour) { visit((InstanceNodeSummary)behaviour);}

    /**
     * String summaries fall back to the histogram overload and from there to the base overload,
     * following the class hierarchy.
     */
    default void visit(InstanceWithStringSummary behaviour) { visit((InstanceWithHistogramSummary)behaviour);} // subclass
}
