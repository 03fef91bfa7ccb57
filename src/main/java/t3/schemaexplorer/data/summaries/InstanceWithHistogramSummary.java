/*
 * Collects numeric statistics through a ValueStatistics accumulator and exposes a ten-bucket
 * histogram, min, max, average, zero count and value count. evaluate feeds each mapped number into
 * the accumulator. After tryLoadFromDto the loaded values sit in the serialized fields, and the
 * getters prefer them over the accumulator. The histogram is cached in a field on first read.
 * storeInDto writes the same getter results to a HistogramSummary DTO, and the protected final
 * overload lets a subclass fill its own DTO subtype.
 */
package t3.schemaexplorer.data.summaries;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.NullArgumentException;

import t3.schemaexplorer.data.ValueStatistics;
import t3.schemaexplorer.data.serialization.AnalysisResultDto_V1;

public class InstanceWithHistogramSummary extends InstanceNodeSummary {
    /**
     * Number of buckets requested from ValueStatistics.getHistogram.
     */
    private final static int BUCKET_COUNT = 10;
    /**
     * null means not yet computed. After the first getHistogram call or a load it holds an
     * Optional, which may itself be empty.
     */
    private Optional<List<ValueStatistics.HistogramEntry>> histogram = null;
    private transient ValueStatistics valueStatistics = new ValueStatistics();

    private transient Function<Object, Number> mapInstanceToDataPoint;
    private transient String tooltipTemplate;
    private transient String title;

    /**
     * Set only by tryLoadFromDto; while empty, the matching getter falls back to the live
     * accumulator.
     */
    private Optional<Double> serializedMinValue = Optional.empty();
    private Optional<Double> serializedMaxValue = Optional.empty();
    private Optional<Double> serializedAverage = Optional.empty();
    private Optional<Long> serializedZeroCount = Optional.empty();
    private Optional<Long> serializedRecordedValueCount = Optional.empty();
    private String valueAlias;

    /**
     * Creates a numerical-entry evaluator. It collects statistical information about the values, including a histogram.
     * @param mapInstanceToDataPoint A function which extracts a numeric-value from each instance.
     */
    public InstanceWithHistogramSummary(int uniqueId, Function<Object, Number> mapInstanceToDataPoint) {
        super(uniqueId);
        if(mapInstanceToDataPoint==null) throw new NullArgumentException("mapInstanceToDataPoint");
        this.mapInstanceToDataPoint =mapInstanceToDataPoint;
        setTitle(null);
        setValueAlias(null);
        setTooltipTemplate(null);
    }

    public InstanceWithHistogramSummary setTitle(String title) {
        this.title= Optional.ofNullable(title).orElse("Value Histogram");
        return this;
    }

    public InstanceWithHistogramSummary setValueAlias(String valueAlias) {
        this.valueAlias= Optional.ofNullable(valueAlias).orElse("Value");
        return this;
    }

    public InstanceWithHistogramSummary setTooltipTemplate(String tooltipTemplate) {
        this.tooltipTemplate = Optional.ofNullable(tooltipTemplate).orElse("On average, %s of the entries have a value inside the interval [%s, %s).");
        return this;
    }

    public String getTitle() {return title;}

    public String getTooltipTemplate() {return tooltipTemplate;}

    @Override
    public void evaluate(Object instance) {

        Number dataPoint = mapInstanceToDataPoint.apply(instance);
        valueStatistics.add(dataPoint);
    }

    public Optional<List<ValueStatistics.HistogramEntry>> getHistogram(){
        // orElse evaluates its argument eagerly, so the histogram is computed on every call, but
        // it is stored only while the field is null. Values evaluated after the first call
        // therefore do not change the returned histogram.
        histogram = Optional.ofNullable(histogram).orElse(valueStatistics.getHistogram(BUCKET_COUNT));
        return histogram;
    }

    @Override
    public AnalysisResultDto_V1.InstanceNode.Summary storeInDto() {
        AnalysisResultDto_V1.InstanceNode.HistogramSummary summary = new AnalysisResultDto_V1.InstanceNode.HistogramSummary();

        // Resolves to the HistogramSummary overload below rather than the base one, so the
        // histogram and statistics are filled as well as the id.
        storeInDto(summary);

        return summary;
    }

    @Override
    public boolean tryLoadFromDto(AnalysisResultDto_V1.InstanceNode.Summary dto_) {
        if(!isDtoCompatible(dto_, AnalysisResultDto_V1.InstanceNode.HistogramSummary.class))
            return false;

        AnalysisResultDto_V1.InstanceNode.HistogramSummary dto = (AnalysisResultDto_V1.InstanceNode.HistogramSummary)dto_;
        // A null DTO histogram becomes an empty Optional rather than null, so getHistogram keeps
        // it instead of recomputing from the accumulator.
        this.histogram = Optional.ofNullable(dto.histogram).map(x->x.stream().map(ValueStatistics.HistogramEntry::new).collect(Collectors.toList()));
        // Once set, these values override the accumulator in every getter, so later evaluate calls
        // do not change the reported statistics.
        serializedMinValue = Optional.of(dto.minValue);
        serializedMaxValue = Optional.of(dto.maxValue);
        serializedAverage = Optional.of(dto.average);
        serializedZeroCount = Optional.of(dto.zeroCount);
        serializedRecordedValueCount = Optional.of(dto.count);

        return true;
    }

    protected final void storeInDto(AnalysisResultDto_V1.InstanceNode.HistogramSummary summary) {
        super.storeInDto(summary);

        // Maps lowerBoundInclusive and upperBoundExclusive onto the DTO's lowerBound and
        // upperBound; an absent histogram is stored as an empty list.
        summary.histogram = this.getHistogram().orElseGet(ArrayList::new)
                .stream().map(y->{
                    AnalysisResultDto_V1.InstanceNode.HistogramSummary.HistogramEntry entry = new AnalysisResultDto_V1.InstanceNode.HistogramSummary.HistogramEntry();
                    entry.countInBucket = y.countInBucket;
                    entry.countInTotal = y.countInTotal;
                    entry.lowerBound = y.lowerBoundInclusive;
                    entry.upperBound = y.upperBoundExclusive;
                    return entry;
                }).collect(Collectors.toList());

        summary.minValue = getMinValue();
        summary.maxValue = getMaxValue();
        summary.average = getAverage();
        summary.zeroCount = getZeroCount();
        summary.count = getRecordedValueCount();
    }

    public double getMinValue() {return serializedMinValue.orElse(valueStatistics.getMinValue());}

    public double getMaxValue() {return serializedMaxValue.orElse(valueStatistics.getMaxValue());}

    public long getZeroCount() {return serializedZeroCount.orElse(valueStatistics.getZeroCount());}

    public double getAverage() {return serializedAverage.orElse(valueStatistics.getAverage());}

    public long getRecordedValueCount() { return serializedRecordedValueCount.orElse(valueStatistics.getRecordedValueCount());}

    @Override
    public void accept(InstanceNodeSummaryVisitor visitor) {visitor.visit(this);}

    public String getValueAlias() {
        return valueAlias;
    }
}
