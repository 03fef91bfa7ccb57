/*
 * Runs each documentation writer on small analyses and reads the output back: plain text wrapping
 * and escaping, JSON structure and locale, array omission, CSV delimiter, quoting and write
 * errors, the JSON embedded in the HTML page, DOCX content and numbering, PDF output and
 * cancellation. people gives two documents where address is an object in one and an array of
 * objects in the other, tags has two elements then one, and score appears once. readJsLiteral and
 * htmlUnescape undo the page's escaping so its embedded JSON can be parsed and compared.
 */
package t3.schemaexplorer.documentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static t3.schemaexplorer.TestAnalyses.analyse;
import static t3.schemaexplorer.TestAnalyses.field;

import com.mongodb.BasicDBObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import t3.schemaexplorer.data.AnalysisResult;

public class DocumentationWritersTest {

    /**
     * ODD_NAME holds a quote, a backslash, a newline and a tab; COMMENT adds an apostrophe, HTML
     * markup and an ampersand, characters the formats must escape.
     */
    private static final String ODD_NAME = "say \"hi\"\\now\n\tthen";
    private static final String COMMENT = "He said \"don't\" \\ <b>bold</b> & more\nnext line";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static AnalysisResult people() {
        return analyse(
            "{'name': 'a', 'tags': ['x', 'y'], 'address': {'city': 'L'}}",
            "{'name': 'b', 'tags': ['x'], 'address': [{'city': 'P'}], 'score': 2.5}");
    }

    private String path(String name) {
        return new File(folder.getRoot(), name).getPath();
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void plainTextWrapsAtTheGivenWidthAndEscapesNames() throws Exception {
        // The name is escaped only for the JSON parser, so the field name itself holds the raw
        // quote, backslash, newline and tab.
        AnalysisResult result = analyse("{'" + ODD_NAME.replace("\\", "\\\\").replace("\n", "\\n").replace("\t", "\\t")
            .replace("\"", "\\\"") + "': 1, 'name': 'a'}");
        // Thirty words make a 179-character comment, which must wrap at 40.
        result.topLevelDoc.setPlaintextComments(String.join(" ", Collections.nCopies(30, "words")));
        new PlainTextDocumentationWriter(result).writeOut(path("schema.txt"), true, 40, true, false);

        String text = read(path("schema.txt"));
        for (String line : text.split("\n"))
            assertTrue(line, line.length() <= 40);
        assertTrue(text.contains("words words words"));
        // In the output the quote stays as it is, the backslash is doubled and the newline and tab
        // appear as \n and \t.
        assertTrue(text.contains("say \"hi\"\\\\now\\n\\tthen"));
    }

    @Test
    public void plainTextDetailsLeaveOutOmittedArrayElements() throws Exception {
        // Width 0 is passed here; with the last flag set the text must say elements are omitted
        // and list no array element entries.
        new PlainTextDocumentationWriter(people()).writeOut(path("schema.txt"), true, 0, true, true);

        String text = read(path("schema.txt"));
        assertTrue(text.contains("Array elements:  omitted"));
        assertTrue(text.contains("tags (Field)"));
        assertFalse(text, text.toLowerCase().contains("(array element)"));
    }

    private static BasicDBObject at(BasicDBObject json, String... keys) {
        for (String key : keys)
            json = (BasicDBObject) json.get(key);
        return json;
    }

    @Test
    public void jsonParsesAndOmitsElementsWhenAsked() throws Exception {
        AnalysisResult result = people();
        field(result, "name").setPlaintextComments(ODD_NAME);
        // Germany's default locale writes 1.5 as 1,5, so this shows the JSON writer's numbers do
        // not follow the default locale; the finally restores it for other tests.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            new JsonDocumentationWriter(result).writeOut(path("with.json"), true, false);
        } finally {
            Locale.setDefault(locale);
        }
        new JsonDocumentationWriter(result).writeOut(path("without.json"), false, true);

        BasicDBObject with = BasicDBObject.parse(read(path("with.json")));
        // Elements are keyed by index; the average 1.5 is 3 elements over 2 arrays.
        assertEquals(Arrays.asList("0", "1"),
            new ArrayList<>(at(with, "Fields", "tags", "Type Instances", "Array", "Elements").keySet()));
        assertEquals(ODD_NAME, at(with, "Fields", "name").get("Comments"));
        assertEquals(1.5, at(with, "Fields", "tags", "Type Instances", "Array").get("Average Number Of Elements"));

        String without = read(path("without.json"));
        // The second file, written with both flags reversed, uses CRLF line ends and lists element
        // types in place of elements.
        assertTrue(without.contains("\r\n"));
        BasicDBObject tags = at(BasicDBObject.parse(without), "Fields", "tags", "Type Instances", "Array");
        assertTrue(tags.containsField("Array Element Types"));
        assertFalse(tags.containsField("Elements"));
    }

    @Test
    public void csvUsesTheGivenDelimiterAndQuote() throws Exception {
        AnalysisResult result = people();
        field(result, "name").setPlaintextComments("first; last");
        // The comment contains the ';' delimiter, so it must come out inside the ' quotes; address
        // shows both its types, and tags.1 is in 1 of 2 documents.
        new CsvDocumentationWriter(result).writeOut(path("schema.csv"), true, ';', '\'', false);

        List<String> lines = Arrays.asList(read(path("schema.csv")).split("\n"));
        assertEquals("name;global_probability;total_count;kind;field_type;comments", lines.get(0));
        assertTrue(lines.contains("name;1.0;2;field;String;'first; last'"));
        assertTrue(lines.contains("address;1.0;2;field;[Array,Object];"));
        assertTrue(lines.contains("tags.1;0.5;1;array element;String;"));
    }

    @Test
    public void csvWriteErrorIsReported() throws Exception {
        // /dev/full fails every write for lack of space; the test is skipped where it is not
        // writable.
        Assume.assumeTrue(new File("/dev/full").canWrite());
        try {
            new CsvDocumentationWriter(people()).writeOut("/dev/full", true, ';', '"', false);
            fail("a full disk went unreported");
        } catch (Exception expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("Failed to generate CSV file /dev/full"));
        }
    }

    /** Reads a single-quoted JavaScript string literal's text the way a JavaScript engine does. */
    private static String readJsLiteral(String literal) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < literal.length(); i++) {
            char c = literal.charAt(i);
            if (c != '\\') {
                out.append(c);
                continue;
            }
            // Assumes a backslash is never the literal's last character.
            char e = literal.charAt(++i);
            switch (e) {
                case '\n': break;
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u': out.append((char) Integer.parseInt(literal.substring(i + 1, i + 5), 16)); i += 4; break;
                default: out.append(e);
            }
        }
        return out.toString();
    }

    private static String htmlUnescape(String s) {
        // &amp; is replaced last, so &amp;lt; becomes &lt; and not <.
        return s.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    @Test
    public void htmlPageHoldsTheAnalysisAsJson() throws Exception {
        AnalysisResult result = people();
        result.topLevelDoc.setPlaintextComments(COMMENT);
        field(result, "address.city").setPlaintextComments(COMMENT);
        new HtmlDocumentationWriter(result).writeOut(path("schema.html"), false);

        String page = read(path("schema.html"));
        assertTrue(page.startsWith("<!DOCTYPE html>"));
        assertTrue(page.trim().endsWith("</html>"));
        // The literal runs from just after var text = ' to the first quote followed by a semicolon
        // and newline.
        int start = page.indexOf("var text = '") + "var text = '".length();
        BasicDBObject json = BasicDBObject.parse(readJsLiteral(page.substring(start, page.indexOf("';\n", start))));
        assertEquals(Arrays.asList("Server", "Database", "Collection", "Query Criteria", "Sort", "Limit", "Array elements",
            "Total Documents", "Start", "End", "Comments", "Fields", "Legend"), new ArrayList<>(json.keySet()));
        // Comments are HTML-escaped inside the JSON, so the original text only returns after
        // unescaping.
        assertEquals(COMMENT, htmlUnescape(json.getString("Comments")));
        assertEquals(COMMENT, htmlUnescape(at(json, "Fields", "address", "Type Instances", "Object", "Fields", "city")
            .getString("Comments")));
    }

    private static String docxXml(String path) throws Exception {
        WordprocessingMLPackage docx = WordprocessingMLPackage.load(new File(path));
        return XmlUtils.marshaltoString(docx.getMainDocumentPart().getJaxbElement(), true, false);
    }

    @Test
    public void docxHoldsTheFieldsAndPdfIsWritten() throws Exception {
        DocxDocumentationWriter.initInBackground();
        new DocxDocumentationWriter(people()).writeOut(path("schema.docx"), DocxDocumentationWriter.PS_A5, false, true, true, false, false);
        new DocxDocumentationWriter(people()).writeOut(path("schema.pdf"), DocxDocumentationWriter.PS_A4, true, true, true, false, true);

        String xml = docxXml(path("schema.docx"));
        for (String name : new String[] { "Fields Overview", "address.city", "tags.1 (array element)", "Legend" })
            assertTrue(name, xml.contains(name));
        byte[] pdf = Files.readAllBytes(new File(path("schema.pdf")).toPath());
        // A PDF file starts with the bytes %PDF.
        assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.US_ASCII));
    }

    @Test
    public void docxOverviewNumbersChildrenAsTheDetailsDo() throws Exception {
        new DocxDocumentationWriter(people()).writeOut(path("schema.docx"), DocxDocumentationWriter.PS_A4, true, true, false, false, false);

        String xml = docxXml(path("schema.docx"));
        Map<String, String> details = new HashMap<>();
        // Headings carry bookmarks named by their number, such as 1.2, and overview rows link to
        // those names; each row's text must match its heading's number and name, and every heading
        // must have exactly one row.
        Matcher heading = Pattern.compile("w:name=\"([\\d.]+)\".*?<w:t>([^<]*)</w:t>", Pattern.DOTALL).matcher(xml);
        while (heading.find())
            details.put(heading.group(1), heading.group(2));
        Matcher row = Pattern.compile("w:anchor=\"([\\d.]+)\".*?<w:t>([^<]*)</w:t>", Pattern.DOTALL).matcher(xml);
        int rows = 0;
        for (; row.find(); rows++) {
            String name = row.group(2).replace(" (array element)", "");
            assertTrue(row.group(0), details.get(row.group(1)).startsWith(row.group(1) + ". " + name + " ("));
        }
        assertEquals(details.size(), rows);
    }

    @Test
    public void cancelledDocxWritesNoFile() throws Exception {
        DocxDocumentationWriter writer = new DocxDocumentationWriter(people());
        // Cancelling before writeOut must leave no file behind.
        writer.cancel();
        writer.writeOut(path("schema.docx"), DocxDocumentationWriter.PS_A4, true, true, true, false, false);

        assertFalse(new File(path("schema.docx")).exists());
    }
}
