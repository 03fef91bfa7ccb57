/*
 * Tests saving and reopening analyses: a round trip through a file, a DTO with parts missing, a
 * plain XML file, files that hold no analysis, and carrying comments from an older analysis into a
 * new one. xml serializes an analysis through its DTO so two analyses can be compared as text.
 * commented puts comments on the top-level document, a field, an instance and an array element,
 * which the tests then look for after saving or merging.
 */
package t3.schemaexplorer.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static t3.schemaexplorer.TestAnalyses.analyse;
import static t3.schemaexplorer.TestAnalyses.field;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import t3.schemaexplorer.data.serialization.AnalysisResultDto;
import t3.schemaexplorer.data.serialization.AnalysisResultDto_V1;
import t3.schemaexplorer.data.summaries.InstanceWithHistogramSummary;

public class AnalysisResultFileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static String xml(AnalysisResult result) {
        AnalysisResultDto dto = new AnalysisResultDto();
        result.storeInDto(dto);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        dto.serialize(out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * The city comment goes on the field's first instance rather than on the field, so
     * instance-level comments are covered as well.
     */
    private static AnalysisResult commented(AnalysisResult result) {
        result.topLevelDoc.setPlaintextComments("people of the test");
        field(result, "name").setPlaintextComments("full name");
        field(result, "address.city").getInstances().iterator().next().setPlaintextComments("a town");
        field(result, "tags.0").setPlaintextComments("first tag");
        return result;
    }

    @Test
    public void savedAnalysisOpensWithEverythingItHeld() throws Exception {
        AnalysisResult result = commented(analyse(AnalysisTest.DOCUMENTS));
        String path = folder.newFile("people.analysis").getPath();
        result.saveToFile(path);

        AnalysisResult opened = AnalysisResult.readFromFile(path);
        // Equal XML shows nothing changed; the tag checks below show the summaries were present at
        // all, since two empty outputs would also be equal.
        assertEquals(xml(result), xml(opened));
        for (String kept : new String[] { "<BiSu>", "<StSu>", "<HiSu>", "<DaSu>", "<BoSu>", "<TVSu>", "a town" })
            assertTrue(kept, xml(opened).contains(kept));
        assertEquals("full name", field(opened, "name").getPlaintextComments());
        // tags.1 appears only in the first of the four documents, so 1 / 4 = 0.25.
        assertEquals(0.25, field(opened, "tags.1").getGlobalProbability(), 1e-9);
        NumericGroupInstance age = (NumericGroupInstance) field(opened, "age").getInstances().stream()
            .filter(i -> i instanceof NumericGroupInstance).findFirst().get();
        // age holds the ints 1 and 0 and the double 2.5, which must come back grouped into one
        // numeric instance with two children.
        assertEquals("Int32, Int64 or Double", age.getTypeDisplayString());
        assertEquals(2, age.getChildren().length);
        // qty is 3, 3 and 5 in three documents, all ints, so its one instance counts 3.
        assertEquals(3, field(opened, "qty").getInstances().iterator().next().getCount());
    }

    @Test
    public void nodesWithoutCommentsOrHistogramListAreSaved() {
        AnalysisResultDto dto = new AnalysisResultDto();
        analyse("{'qty': 3}").storeInDto(dto);
        // Null comments and a null histogram stand for files written without them; opening must
        // give an empty comment and an empty histogram rather than fail.
        dto.topLevelDoc.comments = null;
        AnalysisResultDto_V1.ObjectInstanceNode doc = (AnalysisResultDto_V1.ObjectInstanceNode) dto.topLevelDoc.instances.get("Object");
        for (AnalysisResultDto_V1.InstanceNode.Summary summary : doc.fields.get("qty").instances.values().iterator().next().summaries)
            if (summary instanceof AnalysisResultDto_V1.InstanceNode.HistogramSummary)
                ((AnalysisResultDto_V1.InstanceNode.HistogramSummary) summary).histogram = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        dto.serialize(out);

        AnalysisResult opened = AnalysisResult.loadFromDto(AnalysisResultDto.deserialize(new ByteArrayInputStream(out.toByteArray())));
        assertEquals("", opened.topLevelDoc.getPlaintextComments());
        assertTrue(AnalysisTest.summary(field(opened, "qty"), InstanceWithHistogramSummary.class).getHistogram().get().isEmpty());
    }

    @Test
    public void plainXmlAnalysisOpens() throws Exception {
        AnalysisResult result = analyse(AnalysisTest.DOCUMENTS);
        File file = folder.newFile("people.xml");
        Files.write(file.toPath(), xml(result).getBytes(StandardCharsets.UTF_8));

        // Reading a file marks the analysis as saved, so isSaved is the only expected difference
        // from the XML that was written.
        assertEquals(xml(result).replace("<isSaved>false</isSaved>", "<isSaved>true</isSaved>"),
            xml(AnalysisResult.readFromFile(file.getPath())));
    }

    @Test
    public void fileWithoutAnalysisIsRefused() throws Exception {
        File text = folder.newFile("notes.txt");
        Files.write(text.toPath(), "no analysis here".getBytes(StandardCharsets.UTF_8));
        File zip = folder.newFile("other.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("readme.txt"));
            out.closeEntry();
        }
        File otherXml = folder.newFile("other.xml");
        Files.write(otherXml.toPath(), "<string>hello</string>".getBytes(StandardCharsets.UTF_8));

        // Plain text, a zip with no analysis entry and XML of another shape must each be refused
        // with an IllegalArgumentException that names the file.
        for (File file : new File[] { text, zip, otherXml }) {
            try {
                AnalysisResult.readFromFile(file.getPath());
                fail("opened " + file);
            } catch (IllegalArgumentException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains(file.getName()));
            }
        }
    }

    @Test
    public void commentsCarryOverToTheNewAnalysis() {
        AnalysisResult old = commented(analyse(AnalysisTest.DOCUMENTS));
        // The fresh analysis has no age field and adds address.zip, which had no comment before
        // and so must stay empty.
        AnalysisResult fresh = analyse("{'name': 'z', 'address': {'city': 'P', 'zip': 'Z'}, 'tags': ['q']}");
        String before = xml(fresh);

        fresh.augmentWithExistingReport(old);

        assertEquals("people of the test", fresh.topLevelDoc.getPlaintextComments());
        assertEquals("full name", field(fresh, "name").getPlaintextComments());
        assertEquals("a town", field(fresh, "address.city").getInstances().iterator().next().getPlaintextComments());
        assertEquals("first tag", field(fresh, "tags.0").getPlaintextComments());
        assertEquals("", field(fresh, "address.zip").getPlaintextComments());
        // With the comments removed both XML texts match, so merging changed nothing but comments.
        assertEquals(before.replaceAll("<comments>[^<]*</comments>", ""),
            xml(fresh).replaceAll("<comments>[^<]*</comments>", ""));
    }
}
