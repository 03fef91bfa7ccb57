/*
 * Counts how often each binary subtype byte occurs among the evaluated instances. evaluate maps an
 * instance to a byte with the supplied function and increments that byte's counter. storeInDto and
 * tryLoadFromDto copy the counters to and from a BinarySummary DTO, and getSubTypeCounts exposes
 * them with int keys. The title and tooltip template fall back to defaults when set to null.
 */
package t3.schemaexplorer.data.summaries;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.NullArgumentException;

import t3.schemaexplorer.data.serialization.AnalysisResultDto_V1;

/**
 * Performs structural evaluation of BINARY data
 */
public class InstanceWithBinarySummary extends InstanceNodeSummary {

    /**
     * Maps each subtype byte to its occurrence count; ConcurrentHashMap.compute updates a key
     * atomically.
     */
    private final ConcurrentHashMap<Byte,Long> typeCounts = new ConcurrentHashMap<>();
    Function<Object, Byte> mapInstanceToDataPoint;
    private String tooltipTemplate;
    private String title;

    /**
     * Creates a binary value evaluator.
     * @param mapInstanceToDataPoint A function which extracts the subtype of a binary value
     */
    public InstanceWithBinarySummary(int uniqueId, Function<Object, Byte> mapInstanceToDataPoint) {
        super(uniqueId);
        if(mapInstanceToDataPoint==null) throw new NullArgumentException("mapInstanceToDataPoint");
        this.mapInstanceToDataPoint =mapInstanceToDataPoint;
        setTitle(null);
        setTooltipTemplate(null);
    }

    public InstanceWithBinarySummary setTitle(String title) {
        this.title= Optional.ofNullable(title).orElse("Binary Subtypes");
        return this;
    }

    public InstanceWithBinarySummary setTooltipTemplate(String tooltipTemplate) {
        this.tooltipTemplate = Optional.ofNullable(tooltipTemplate).orElse("The binary subtype `%s` occurs with %s probability.");
        return this;
    }

    public String getTitle() {return title;}

    public String getTooltipTemplate() {return tooltipTemplate;}

    @Override
    public void evaluate(Object instance) {
        // An unseen subtype starts at 1 because a missing count is read as 0. A null key from the
        // mapper makes the concurrent map throw NullPointerException.
        typeCounts.compute(mapInstanceToDataPoint.apply(instance), (b,count)->Optional.ofNullable(count).orElse(0L) + 1L);
    }

    @Override
    public AnalysisResultDto_V1.InstanceNode.Summary storeInDto() {
        AnalysisResultDto_V1.InstanceNode.BinarySummary summary = new AnalysisResultDto_V1.InstanceNode.BinarySummary();
        super.storeInDto(summary);

        summary.typeCounts.putAll(typeCounts);

        return summary;
    }

    /**
     * Widens each byte key to int with sign extension, so a stored byte of -128 stays -128.
     */
    public Map<Integer,Long> getSubTypeCounts(){
        return typeCounts.entrySet().stream().collect(
                Collectors.toMap(
                        e->(int)e.getKey(),
                        e->e.getValue()));
    }


    @Override
    public boolean tryLoadFromDto(AnalysisResultDto_V1.InstanceNode.Summary dto_) {
        if(!isDtoCompatible(dto_, AnalysisResultDto_V1.InstanceNode.BinarySummary.class))
            return false;

        AnalysisResultDto_V1.InstanceNode.BinarySummary dto = (AnalysisResultDto_V1.InstanceNode.BinarySummary)dto_;

        // Merges loaded counts into the existing ones: a subtype present in both takes the DTO's
        // count rather than the sum.
        typeCounts.putAll(dto.typeCounts);

        return true;
    }

    @Override
    public void accept(InstanceNodeSummaryVisitor visitor) { visitor.visit(this);}
}
