/*
 * Checks the counts, probabilities and value summaries an analysis derives from four sample
 * documents, and also array element omission, grouping of numeric types, the boolean summary's
 * mapper and the cap on sampled values. DOCUMENTS is shared with the file tests. summary collects
 * the single summary of one exact class across all of a field's instances and fails unless exactly
 * one is found.
 */
package t3.schemaexplorer.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static t3.schemaexplorer.TestAnalyses.analyse;
import static t3.schemaexplorer.TestAnalyses.field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import t3.schemaexplorer.data.summaries.InstanceNodeSummary;
import t3.schemaexplorer.data.summaries.InstanceWithBinarySummary;
import t3.schemaexplorer.data.summaries.InstanceWithBooleanSummary;
import t3.schemaexplorer.data.summaries.InstanceWithDateSummary;
import t3.schemaexplorer.data.summaries.InstanceWithHistogramSummary;
import t3.schemaexplorer.data.summaries.InstanceWithStringSummary;
import t3.schemaexplorer.data.summaries.InstanceWithTopValuesSummary;
import t3.schemaexplorer.example.SchemaExplorerExample;
import t3.utils.connman.ConnectionInfo;
import t3.utils.document.FieldType;

public class AnalysisTest {

    /**
     * name is in all four documents; age is 1, 2.5, 'old' and 0; qty is 3, 3 and 5 in three; tags
     * has 2, 1 and 0 elements; address appears only in the first; active, when, data and note
     * appear only in the first two.
     */
    static final String[] DOCUMENTS = {
        "{'name': 'a', 'age': 1, 'qty': 3, 'tags': ['x', 'y'], 'address': {'city': 'L'}, 'active': true,"
            + " 'when': {'$date': '2020-03-14T09:26:53Z'}, 'data': {'$binary': 'AAE=', '$type': '00'}, 'note': '  '}",
        "{'name': 'b', 'age': 2.5, 'qty': 3, 'tags': ['x'], 'active': false,"
            + " 'when': {'$date': '2021-03-01T12:00:00Z'}, 'data': {'$binary': 'AAE=', '$type': '05'}, 'note': ''}",
        "{'name': 'a', 'age': 'old', 'qty': 5, 'tags': []}",
        "{'name': 'c', 'age': 0}",
    };

    /** The one summary of exactly this class among the field's instances. */
    static <T extends InstanceNodeSummary> T summary(FieldNode field, Class<T> kind) {
        List<T> found = new ArrayList<>();
        field.getInstances().forEach(instance -> instance.ifBehaviourPresent(kind, s -> {
            // The exact class test leaves out summaries whose class only extends kind.
            if (s.getClass() == kind)
                found.add(s);
        }));
        assertEquals(1, found.size());
        return found.get(0);
    }

    @Test
    public void countsProbabilitiesAndSummaries() {
        AnalysisResult result = analyse(DOCUMENTS);
        assertEquals(4, result.getNumDocsAnalyzed());

        // address is in 1 of 4 documents, so 0.25; city is in the only address, so 1.0 inside it
        // and still 0.25 over all documents.
        FieldNode address = field(result, "address");
        assertEquals(1, address.getCount());
        assertEquals(0.25, address.getGlobalProbability(), 1e-9);
        FieldNode city = field(result, "address.city");
        assertEquals(1.0, city.getInDocumentProbability(), 1e-9);
        assertEquals(0.25, city.getGlobalProbability(), 1e-9);

        Map<String, Double> ageTypes = field(result, "age").getInstances().stream()
            .collect(Collectors.toMap(InstanceNode::getTypeDisplayString, InstanceNode::getTypeProbability));
        // Three ages are numbers (1, 2.5, 0) and one is a string, giving 0.75 and 0.25.
        assertEquals(0.75, ageTypes.get("Int32, Int64 or Double"), 1e-9);
        assertEquals(0.25, ageTypes.get("String"), 1e-9);

        ArrayInstanceNode tags = field(result, "tags").getArrayInstance();
        // 2 + 1 + 0 = 3 elements over 3 arrays averages 1.0; tags.0 is in 2 of those 3 arrays, 2 /
        // 3, and tags.1 is in 1 of 4 documents, 0.25.
        assertEquals(3, tags.getTotalElements());
        assertEquals(1.0, tags.getAvgElements(), 1e-9);
        assertEquals(2, field(result, "tags.0").getCount());
        assertEquals(2.0 / 3, field(result, "tags.0").getInDocumentProbability(), 1e-9);
        assertEquals(0.25, field(result, "tags.1").getGlobalProbability(), 1e-9);

        // The names are a, a, b and c, so a leads with 2; the tie between c and b is expected in
        // that order.
        assertEquals(Arrays.asList("a=2.0", "c=1.0", "b=1.0"),
            summary(field(result, "name"), InstanceWithTopValuesSummary.class).getTopValues().stream()
                .map(Object::toString).collect(Collectors.toList()));

        InstanceWithHistogramSummary qty = summary(field(result, "qty"), InstanceWithHistogramSummary.class);
        // qty values 3, 3 and 5 fall into three buckets from 3 with counts 2, 0 and 1; the average
        // is 11 / 3.
        assertEquals(Arrays.asList(2L, 0L, 1L), qty.getHistogram().get().stream()
            .map(ValueStatistics.HistogramEntry::getCountInBucket).collect(Collectors.toList()));
        assertEquals(3.0, qty.getHistogram().get().get(0).lowerBoundInclusive, 0);
        assertEquals(3.0, qty.getMinValue(), 0);
        assertEquals(5.0, qty.getMaxValue(), 0);
        assertEquals(11.0 / 3, qty.getAverage(), 1e-9);
        InstanceWithHistogramSummary age = summary(field(result, "age"), InstanceWithHistogramSummary.class);
        // Only the fourth document's age is 0.
        assertEquals(1, age.getZeroCount());

        InstanceWithBooleanSummary active = summary(field(result, "active"), InstanceWithBooleanSummary.class);
        assertEquals(1, active.getNumTrue());
        assertEquals(1, active.getNumFalse());
        // Of the notes '  ' and '', only the first counts as whitespace.
        assertEquals(1, summary(field(result, "note"), InstanceWithStringSummary.class).getNumWhiteSpace());
        // Both dates are in March, month key 2 when months count from zero, and the value is 1.0
        // for two dates, not a count of 2.
        assertEquals(Collections.singletonMap(2, 1.0),
            summary(field(result, "when"), InstanceWithDateSummary.class).getMonthCounts());
        Map<Integer, Long> subtypes = summary(field(result, "data"), InstanceWithBinarySummary.class).getSubTypeCounts();
        // Binary subtypes 00 and 05 each occur once.
        assertEquals(Long.valueOf(1), subtypes.get(0));
        assertEquals(Long.valueOf(1), subtypes.get(5));
    }

    @Test
    public void booleanSummaryCountsWhatItsMapperExtracts() {
        // The mapper alone decides truth: yes, no, yes gives 2 true and 1 false.
        InstanceWithBooleanSummary flags = new InstanceWithBooleanSummary(0, instance -> "yes".equals(instance));
        for (String answer : new String[] { "yes", "no", "yes" })
            flags.evaluate(answer);
        assertEquals(2, flags.getNumTrue());
        assertEquals(1, flags.getNumFalse());
    }

    @Test
    public void omittedArrayElementsAreCountedByTypeOnly() {
        AnalysisResult result = SchemaExplorerExample.analyse(new ConnectionInfo("test"), "db", "people",
            Arrays.asList(DOCUMENTS), true);
        // With omission no index-based elements exist, yet the 3 elements are still counted, all
        // under one element type instance.
        ArrayInstanceNode tags = field(result, "tags").getArrayInstance();
        assertTrue(tags.getIndexBasedElements().isEmpty());
        assertEquals(3, tags.getTotalElements());
        assertEquals(3, tags.getElementTypeSummaries().getInstances().iterator().next().getCount());
    }

    @Test
    public void intAndDoubleValuesShareOneNumericInstance() {
        FieldNode age = field(analyse(DOCUMENTS), "age");
        NumericGroupInstance numbers = (NumericGroupInstance) age.getInstances().stream()
            .filter(i -> i instanceof NumericGroupInstance).findFirst().get();
        // One numeric group plus one String instance; the group's children are Int32 with 2 values
        // (1 and 0) and Double with 1 (2.5).
        assertEquals(2, age.getInstances().size());
        assertEquals(FieldType.MULTIPLE, numbers.getType());
        assertEquals(Arrays.asList(FieldType.NUMBER_INT, FieldType.NUMBER),
            Arrays.stream(numbers.getChildren()).map(InstanceNode::getType).collect(Collectors.toList()));
        assertEquals(Arrays.asList(2L, 1L),
            Arrays.stream(numbers.getChildren()).map(InstanceNode::getCount).collect(Collectors.toList()));
    }

    @Test
    public void sampleKeepsAtMostFiveThousandValues() {
        // Adding 100 more distinct names than the cap must leave exactly the cap recorded.
        String[] documents = new String[ValueStatistics.MAX_SAMPLE_COUNT + 100];
        for (int i = 0; i < documents.length; i++)
            documents[i] = "{'name': 'n" + i + "'}";
        InstanceWithTopValuesSummary names = summary(field(analyse(documents), "name"), InstanceWithTopValuesSummary.class);
        assertEquals(ValueStatistics.MAX_SAMPLE_COUNT, names.getRecordedValueCount());
    }
}
