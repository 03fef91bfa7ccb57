package t3.schemaexplorer;

import java.util.Arrays;
import java.util.Collection;

import t3.schemaexplorer.data.AnalysisResult;
import t3.schemaexplorer.data.FieldNode;
import t3.schemaexplorer.example.SchemaExplorerExample;
import t3.utils.connman.ConnectionInfo;

/** Builds analyses the way the example does, from documents of MongoDB extended JSON. */
public final class TestAnalyses {

    private TestAnalyses() {
    }

    public static AnalysisResult analyse(String... documents) {
        // Array elements are kept by index here so that paths like "tags.0" resolve.
        return SchemaExplorerExample.analyse(new ConnectionInfo("test"), "db", "people", Arrays.asList(documents), false);
    }

    /** The field at the dotted path, through object instances and array elements. */
    public static FieldNode field(AnalysisResult result, String path) {
        FieldNode field = result.topLevelDoc;
        // A segment of digits only is read as an array index and anything else as a field name, so
        // a field whose name is all digits cannot be reached. A name that matches no child makes
        // get() throw NoSuchElementException.
        for (String name : path.split("\\.")) {
            Collection<FieldNode> children = name.matches("\\d+")
                ? field.getArrayInstance().getIndexBasedElements()
                : field.getObjectInstance().getFields();
            field = children.stream().filter(f -> f.getRawName().equals(name)).findFirst().get();
        }
        return field;
    }
}
