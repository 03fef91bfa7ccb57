/*
 * Turns a file of MongoDB extended JSON documents into a schema analysis and then into
 * documentation files. main checks its two arguments, calls the DOCX writer's setup early,
 * analyses every line, saves the analysis to schema.analysis and reads it back, so every output is
 * written from the reopened analysis and not from the one built in memory. analyse creates the
 * result and calls walk once for each document; walk queues every value with one shared evaluator
 * and recurses through objects and arrays. The evaluator must be waited on before statistics are
 * computed. typeOf maps the driver's value classes to field types.
 */
package t3.schemaexplorer.example;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.DBRef;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.types.BSONTimestamp;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.CodeWScope;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;

import t3.schemaexplorer.AnalysisLimit;
import t3.schemaexplorer.data.AnalysisResult;
import t3.schemaexplorer.data.ArrayInstanceNode;
import t3.schemaexplorer.data.InstanceNode;
import t3.schemaexplorer.data.MultiThreadedInstanceEvaluator;
import t3.schemaexplorer.data.ObjectInstanceNode;
import t3.schemaexplorer.documentation.CsvDocumentationWriter;
import t3.schemaexplorer.documentation.DocxDocumentationWriter;
import t3.schemaexplorer.documentation.HtmlDocumentationWriter;
import t3.schemaexplorer.documentation.JsonDocumentationWriter;
import t3.schemaexplorer.documentation.PlainTextDocumentationWriter;
import t3.utils.connman.ConnectionInfo;
import t3.utils.document.FieldType;

/**
 * The library's caller, doing what the rest of the desktop tool would do: it reads MongoDB
 * extended JSON documents, one a line, walks each into an analysis, saves the analysis, opens the
 * saved file again and writes every kind of documentation from the opened analysis.
 * <p>
 * Arguments: the documents file and the output folder.
 */
public class SchemaExplorerExample {

    /**
     * Lets write run any exporter that takes the target path and may throw a checked exception,
     * which a plain Consumer could not.
     */
    private interface Export {
        void to(String path) throws Exception;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: SchemaExplorerExample <documents.json> <output folder>");
            // Exits with status 2 on wrong usage; without the exit, args[0] or args[1] would throw
            // further down.
            System.exit(2);
        }
        // Called before the slow analysis, ahead of the DOCX and PDF exports at the end that use
        // this writer class.
        DocxDocumentationWriter.initInBackground();
        // Made absolute so getParentFile below is not null when the path is a bare file name such
        // as docs.json.
        File input = new File(args[0]).getAbsoluteFile();
        File outputFolder = new File(args[1]);
        outputFolder.mkdirs();

        // The parent folder's name becomes the database and the file name without its last
        // extension the collection: shop/people.json gives database shop, collection people, and
        // a.b.json gives collection a.b. All lines are read into memory at once.
        AnalysisResult analysis = analyse(new ConnectionInfo("file " + input.getPath()),
            input.getParentFile().getName(), input.getName().replaceFirst("\\.[^.]*$", ""),
            Files.readAllLines(input.toPath(), StandardCharsets.UTF_8), false);

        // Saving and then reading the file back means every export below also shows whether the
        // saved form kept what the analysis held.
        write(outputFolder, "schema.analysis", analysis::saveToFile);
        AnalysisResult opened = AnalysisResult.readFromFile(new File(outputFolder, "schema.analysis").getPath());

        write(outputFolder, "schema.txt", path -> new PlainTextDocumentationWriter(opened).writeOut(path, true, 80, true, false));
        write(outputFolder, "schema.json", path -> new JsonDocumentationWriter(opened).writeOut(path, true, false));
        write(outputFolder, "schema.html", path -> new HtmlDocumentationWriter(opened).writeOut(path, false));
        write(outputFolder, "schema.csv", path -> new CsvDocumentationWriter(opened).writeOut(path, true, ',', '"', false));
        // The DOCX and PDF exports pass the same options and differ only in the last argument.
        write(outputFolder, "schema.docx", path -> new DocxDocumentationWriter(opened)
            .writeOut(path, DocxDocumentationWriter.PS_A4, true, true, true, false, false));
        write(outputFolder, "schema.pdf", path -> new DocxDocumentationWriter(opened)
            .writeOut(path, DocxDocumentationWriter.PS_A4, true, true, true, false, true));
    }

    /**
     * The path is printed only after the export returns; an exception stops main before any later
     * export is written.
     */
    private static void write(File folder, String name, Export export) throws Exception {
        String path = new File(folder, name).getPath();
        export.to(path);
        System.out.println(path);
    }

    /**
     * Analyses the documents, one a line of MongoDB extended JSON; blank lines are skipped.
     * With omitArrayElements, array elements are counted by type only, not by index.
     */
    public static AnalysisResult analyse(ConnectionInfo source, String database, String collection,
                                         List<String> lines, boolean omitArrayElements) {
        // An empty query, an empty sort and ALL_DOCS are recorded because every document in the
        // file is analysed.
        AnalysisResult result = new AnalysisResult(source, database, collection);
        result.setStartTimestamp(new Date());
        result.setQueryBase(new BasicDBObject());
        result.setSortBase(new BasicDBObject());
        result.setLimit(AnalysisLimit.ALL_DOCS);
        result.setOmitArrayElements(omitArrayElements);

        MultiThreadedInstanceEvaluator evaluator = new MultiThreadedInstanceEvaluator();
        long documents = 0;
        for (String line : lines) {
            // Blank lines are neither parsed nor counted in the document total.
            if (line.trim().isEmpty())
                continue;
            // Each document adds a new OBJECT instance under the top-level node; a line that is
            // not valid JSON makes parse throw and aborts the whole analysis.
            walk(result.topLevelDoc.addInstance(FieldType.OBJECT), BasicDBObject.parse(line), evaluator, omitArrayElements);
            ++documents;
        }
        // Evaluation is deferred, so this wait must come before computeStats or the statistics
        // would miss values still being evaluated.
        evaluator.waitForEvaluation();
        result.computeStats();

        // The total is the number of non-blank lines walked.
        result.setTotalDocs(documents);
        result.setEndTimestamp(new Date());
        return result;
    }

    private static void walk(InstanceNode instance, Object value, MultiThreadedInstanceEvaluator evaluator,
                             boolean omitArrayElements) {
        // Every value, objects and arrays included, is queued for evaluation before its children
        // are walked.
        evaluator.deferredEvaluate(instance, value);
        // The casts below assume the node's kind matches the value's class, which typeOf decided
        // when the node was added.
        if (instance instanceof ObjectInstanceNode) {
            DBObject document = (DBObject) value;
            for (String name : document.keySet()) {
                Object fieldValue = document.get(name);
                walk(((ObjectInstanceNode) instance).addField(name, typeOf(fieldValue)), fieldValue, evaluator, omitArrayElements);
            }
        } else if (instance instanceof ArrayInstanceNode) {
            ArrayInstanceNode array = (ArrayInstanceNode) instance;
            BasicDBList elements = (BasicDBList) value;
            // Elements are walked by index; with omitArrayElements only each element's type is
            // recorded, so nothing inside the elements is walked.
            for (int i = 0; i < elements.size(); i++) {
                Object element = elements.get(i);
                if (omitArrayElements)
                    array.addElementType(typeOf(element));
                else
                    walk(array.addElementAtIndex(typeOf(element), i), element, evaluator, false);
            }
        }
    }

    /** The type of a value as the MongoDB driver hands it out. */
    private static FieldType typeOf(Object value) {
        // Order matters: CodeWScope extends Code and BasicDBList is a DBObject, so the narrower
        // class must be tested first.
        if (value instanceof CodeWScope)
            return FieldType.CODE_WITH_SCOPE;
        if (value instanceof Code)
            return FieldType.CODE;
        if (value instanceof BasicDBList)
            return FieldType.ARRAY;
        if (value instanceof DBObject)
            return FieldType.OBJECT;
        // Both the driver's Binary wrapper and a raw byte array count as BINARY.
        if (value instanceof Binary || value instanceof byte[])
            return FieldType.BINARY;
        if (value instanceof Symbol)
            return FieldType.SYMBOL;
        if (value instanceof Pattern)
            return FieldType.REGEX;
        if (value instanceof ObjectId)
            return FieldType.OBJECT_ID;
        if (value instanceof Date)
            return FieldType.DATE;
        if (value instanceof BSONTimestamp)
            return FieldType.TIMESTAMP;
        if (value instanceof DBRef)
            return FieldType.DBREF;
        // Integer and Long stay distinct types; any other class, and null, falls through to
        // UNKNOWN.
        if (value instanceof Integer)
            return FieldType.NUMBER_INT;
        if (value instanceof Long)
            return FieldType.NUMBER_LONG;
        if (value instanceof Double)
            return FieldType.NUMBER;
        if (value instanceof Boolean)
            return FieldType.BOOLEAN;
        if (value instanceof String)
            return FieldType.STRING;
        return FieldType.UNKNOWN;
    }
}
