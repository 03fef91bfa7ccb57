/*
 * Tracks the most frequent mapped values through a ValueStatistics accumulator and reports up to
 * TOPVALUES_COUNT of them, each paired with a Double. evaluate adds each mapped value to the
 * accumulator. getTopValues fills a cached list from the accumulator and returns a read-only view
 * of it. storeInDto writes the top values and value count to a TopValuesSummary DTO, and
 * tryLoadFromDto replaces the cache and pins the count.
 */
package t3.schemaexplorer.data.summaries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang.NullArgumentException;

import t3.schemaexplorer.data.ValueStatistics;
import t3.schemaexplorer.data.serialization.AnalysisResultDto_V1;

/**
 * Collects the top-10 occurring values.
 */
public class InstanceWithTopValuesSummary extends InstanceNodeSummary {
    public static final int TOPVALUES_COUNT = 10;
    private ValueStatistics valueStatistics = new ValueStatistics();
    Function<Object, Object> mapInstanceToDataPoint;
    private String tooltipTemplate;
    private String title;
    /**
     * Set only on load; getRecordedValueCount prefers it over the accumulator's count.
     */
    private Optional<Long> serializedRecordedValueCount = Optional.empty();
    /**
     * Cache behind getTopValues, refilled only while empty, so an empty top-N result is recomputed
     * on each call.
     */
    private final List<Map.Entry<String, Double>> topValues= new ArrayList<>();
    /**
     * Construct the top value evaluator.
     * @param mapInstanceToDataPoint A function which extracts a number or a string from the instance.
     */
    public InstanceWithTopValuesSummary(int uniqueId, Function<Object, Object> mapInstanceToDataPoint) {
        super(uniqueId);
        if(mapInstanceToDataPoint==null)
            throw new NullArgumentException("mapInstanceToDataPoint");

        this.mapInstanceToDataPoint =mapInstanceToDataPoint;
        setTitle(null);
        setTooltipTemplate(null);
    }

    public InstanceWithTopValuesSummary setTitle(String title) {
        this.title= Optional.ofNullable(title).orElse("Top Values");
        return this;
    }

    public InstanceWithTopValuesSummary setTooltipTemplate(String tooltipTemplate) {
        this.tooltipTemplate = Optional.ofNullable(tooltipTemplate).orElse("The value `%s` occurs with %s probability.");
        return this;
    }

    public String getTitle() {return title;}

    public String getTooltipTemplate() {return tooltipTemplate;}

    @Override
    public void evaluate(Object instance) {
        valueStatistics.add(this.mapInstanceToDataPoint.apply(instance));
    }

    public List<Map.Entry<String,Double>> getTopValues(){
        // Values evaluated after the cache was first filled are not reflected in later calls.
        if(topValues.isEmpty())
            topValues.addAll(valueStatistics.getTopNValues(TOPVALUES_COUNT));

        // The view is read-only but backed by the cache, so a later load changes what an earlier
        // returned view shows.
        return Collections.unmodifiableList(topValues);
    }

    public long getRecordedValueCount() { return this.serializedRecordedValueCount.orElse(valueStatistics.getRecordedValueCount());}

    @Override
    public AnalysisResultDto_V1.InstanceNode.Summary storeInDto() {
        AnalysisResultDto_V1.InstanceNode.TopValuesSummary summary = new AnalysisResultDto_V1.InstanceNode.TopValuesSummary();

        super.storeInDto(summary);

        summary.topValues.addAll(getTopValues());
        summary.count = getRecordedValueCount();

        return summary;
    }

    @Override
    public boolean tryLoadFromDto(AnalysisResultDto_V1.InstanceNode.Summary dto_) {
        if(!isDtoCompatible(dto_, AnalysisResultDto_V1.InstanceNode.TopValuesSummary.class))
            return false;

        AnalysisResultDto_V1.InstanceNode.TopValuesSummary dto = (AnalysisResultDto_V1.InstanceNode.TopValuesSummary)dto_;

        // Clears first so that the DTO's values replace the cached list instead of being appended
        // to it.
        topValues.clear();
        topValues.addAll(dto.topValues);
        serializedRecordedValueCount = Optional.of(dto.count);
        return true;
    }

    @Override
    public void accept(InstanceNodeSummaryVisitor visitor) {visitor.visit(this);}
}
