package t3.schemaexplorer.data;

import com.mongodb.BasicDBList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import t3.schemaexplorer.data.serialization.AnalysisResultDto_V1;
import t3.schemaexplorer.data.summaries.InstanceNodeSummary;
import t3.schemaexplorer.data.summaries.InstanceWithHistogramSummary;
import t3.utils.document.FieldType;

/**
 * A field value that is an array.
 * Array elements are aggregated at this point, as arrays can most frequently be seen as alternatives
 * for which a single collection type has been chosen to represent them. The individual types of
 * array elements are useful for deeper insight however, as they will give you hints on
 *    - A lack of fixation on a single array type that you'd assume.
 *    - Errors in the naming that lead to unintended arrays.
 *    - Unintended arrays coming from as-sets / splats.
 *    - ...
 *
 * This is basically like to a field, where only the aggregate summary element becomes available for the
 * otherwise ungrouped by-type summaries.
 */
public class ArrayInstanceNode extends InstanceNode {
    /**
     * The ID identifies this summary when a summary DTO is matched on load.
     */
    private static final int ARRAY_LENGTH_SUMMARY_ID = 127;

    /** The same as a field, but without its own P(N). */
    private FieldNode elementTypeSummaries;

    /** Saves the field summaries of all array-element fields. Maps array index to field summary. */
    private List<FieldNode> elementsAtIndex = new ArrayList<>();

    /** The basic array summaries that are applied to this array instance. */
    private final List<InstanceNodeSummary> arraySummaries = new ArrayList<>();

    @Override
    public Stream<InstanceNodeSummary> streamSummaries() {
        return Stream.concat(arraySummaries.stream(), summaries.stream());
    }

    /** Creates a new array instance without any content. */
    public ArrayInstanceNode(FieldNode parent) {
        super(parent, FieldType.ARRAY);

        /* Add "invisible" array-element field used for aggregation of array elements for which
         * we do not want a separate count. */
        elementTypeSummaries = new FieldNode(this, "[*]", FieldNode.FieldNodeType.ARRAY_ELEMENTS_SUMMARY);

        /* Summary for the array length histogram. */
        arraySummaries.add(new InstanceWithHistogramSummary(ARRAY_LENGTH_SUMMARY_ID, x -> x != null ? ((BasicDBList)x).size() : 0)
            .setTitle("Array-Length Histogram")
            .setValueAlias("Array-Length")
            .setTooltipTemplate("On average, there are %s arrays with a length inside the interval [%s, %s)."));
    }

    /** Get the list of fields that form the base for the summaries of the array elements.
     *  This is to form the array-elements-(by-type) histograms, and it also similar to the array-elements-
     *  (by-index) histograms, but the counts will differ from the array-elements-(by-index)
     *  histograms when optional array members are a thing; however, the counts from all
     *  array-elements-(by-type) histograms together will roughly add up the sum of all array-length
     *  histograms, which is another big plus.
     */
    public FieldNode getElementTypeSummaries() {
        return this.elementTypeSummaries;
    }

    /** Get the list of fields that form the base for the summaries of the array elements for different indices. */
    public Collection<FieldNode> getIndexBasedElements() {
        return this.elementsAtIndex;
    }

    /** Update the summaries of this array instance and descend into array members. */
    @Override
    protected void evaluateInternal(Object value) {
        BasicDBList list = (BasicDBList) value;
        // Summaries run even for a null list, so a null array is recorded in the length histogram.
        arraySummaries.forEach(behaviour -> behaviour.evaluate(list));

        /* Evaluate array content. */
        if (list != null) {
            list.forEach(element -> {
                // Each element is passed to the base evaluation, which goes through the inherited
                // summaries, not this class's own.
                super.evaluateInternal(element);
            });
        }
    }

    /** Add an array element field below this array. */
    public InstanceNode addElementAtIndex(FieldType type, int index) {
        /* Add count for this type. */
        elementTypeSummaries.addInstance(type);

        /* Extend array if necessary */
        int elemCount = elementsAtIndex.size();
        // Fills every missing index up to the requested one, so a first element at index 3 creates
        // fields "0" through "3" and the list stays indexable by position.
        for (int i = elemCount; i <= index; i++) {
            elementsAtIndex.add(new FieldNode(this, String.valueOf(i), FieldNode.FieldNodeType.ARRAY_ELEMENT));
        }

        /* Add to field summary at index. */
        FieldNode atIndex = elementsAtIndex.get(index);
        return atIndex.addInstance(type);
    }

    /** Add an element of a specific type, but without reference to its location in the array. */
    public void addElementType(FieldType type) {
        elementTypeSummaries.addInstance(type);
    }

    /** Gets the total number of elements in all arrays. */
    public final long getTotalElements() {
        return elementTypeSummaries.nCount;
    }

    /** Gets the number of elements in this array on average. */
    public final double getAvgElements() {
        // Example: 10 elements over 4 arrays gives 2.5. If no arrays have been counted yet, the
        // result is NaN, or Infinity when elements exist.
        return (double)elementTypeSummaries.nCount / nCount;
    }

    @Override
    public String toString() {
        return "Array";
    }

    @Override
    public boolean hasChildren() {
        // Only per-index fields count as children; the element-type summary field is ignored here.
        return (elementsAtIndex.size() > 0);
    }

    @Override
    public AnalysisResultDto_V1.ArrayInstanceNode storeInDto() {
        AnalysisResultDto_V1.ArrayInstanceNode dto = new AnalysisResultDto_V1.ArrayInstanceNode();
        storeInDto(dto);

        return dto;
    }

    protected final void storeInDto(AnalysisResultDto_V1.ArrayInstanceNode dto) {
        super.storeInDto(dto);
        dto.elementTypeSummaries = elementTypeSummaries.storeInDto();
        dto.arraySummaries.addAll(arraySummaries.stream()
            .map(x -> x.storeInDto())
            .collect(Collectors.toList()));
        dto.elementsAtIndex.addAll(elementsAtIndex.stream()
            .map(x -> x.storeInDto())
            .collect(Collectors.toList()));
    }

    @Override
    public void loadFromDto(AnalysisResultDto_V1.AnalysisNode dto_) {
        AnalysisResultDto_V1.ArrayInstanceNode dto = (AnalysisResultDto_V1.ArrayInstanceNode) dto_;
        super.loadFromDto(dto);
        // The element-type field is rebuilt from the DTO, replacing the one the constructor
        // created.
        elementTypeSummaries = (FieldNode) AnalysisNode.createFromDto(this, dto.elementTypeSummaries);

        // Each built-in summary takes its state from the first DTO it accepts; a summary with no
        // matching DTO keeps its empty state.
        arraySummaries.forEach(summary -> dto.arraySummaries.stream()
                .anyMatch(summaryDto -> summary.tryLoadFromDto(summaryDto)));

        elementsAtIndex = dto.elementsAtIndex.stream()
            .map(elementDto -> (FieldNode) AnalysisNode.createFromDto(this, elementDto))
            .collect(Collectors.toList())
            ;
    }
}
