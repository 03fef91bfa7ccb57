package t3.schemaexplorer;

import java.util.Arrays;

import t3.schemaexplorer.data.AnalysisResult;
import t3.schemaexplorer.data.FieldNode;
import t3.schemaexplorer.example.SchemaExplorerExample;
import t3.utils.connman.ConnectionInfo;

/** Builds analyses the way the example does, from documents of MongoDB extended JSON. */
public final class TestAnalyses {

    private TestAnalyses() {
    }

    public static AnalysisResult analyse(String... documents) {
        return SchemaExplorerExample.analyse(new ConnectionInfo("test"), "db", "people", Arrays.asList(documents), false);
    }

    /** The field at the dotted path, through object instances and array elements. */
    public static FieldNode field(AnalysisResult result, String path) {
        FieldNode field = result.topLevelDoc;
        for (String name : path.split("\\.")) {
            FieldNode parent = field;
            field = name.matches("\\d+")
                ? parent.getArrayInstance().getIndexBasedElements().stream().filter(f -> f.getRawName().equals(name)).findFirst().get()
                : parent.getObjectInstance().getFields().stream().filter(f -> f.getRawName().equals(name)).findFirst().get();
        }
        return field;
    }
}
