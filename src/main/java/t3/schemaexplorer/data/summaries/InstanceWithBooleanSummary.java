/*
 * Tallies the true and false results of a mapping function over the evaluated instances, together
 * with the total number evaluated. storeInDto and tryLoadFromDto copy the three counters to and
 * from a BooleanSummary DTO, and loading overwrites the current values rather than adding to them.
 */
package t3.schemaexplorer.data.summaries;

import java.util.function.Function;

import org.apache.commons.lang.NullArgumentException;

import t3.schemaexplorer.data.serialization.AnalysisResultDto_V1;

/**
 * Analyses BOOLEAN data.
 */
public class InstanceWithBooleanSummary extends InstanceNodeSummary {
    private long trueCount = 0;
    private long falseCount = 0;
    /**
     * Equals trueCount + falseCount after evaluation, because each evaluate call increments it and
     * exactly one of the two.
     */
    private long count=0;

    private Function<Object, Boolean> mapInstanceToDataPoint;

    /**
     *
     * @param mapInstanceToDataPoint A function which extracts the boolean-value from an instance.
     */
    public InstanceWithBooleanSummary(int uniqueId, Function<Object, Boolean> mapInstanceToDataPoint) {
        super(uniqueId);
        if(mapInstanceToDataPoint ==null) throw new NullArgumentException("mapInstanceToDataPoint");
        this.mapInstanceToDataPoint = mapInstanceToDataPoint;
    }

    public long getNumTrue(){
        return trueCount;
    }

    public long getNumFalse(){
        return falseCount;
    }

    @Override
    public void evaluate(Object bool) {
        // The mapper extracts the value; a null result throws NullPointerException on unboxing.
        boolean b = mapInstanceToDataPoint.apply(bool);
        // Runs only after unboxing has succeeded, so a null mapper result leaves all three
        // counters unchanged.
        ++count;
        if(b)
            ++trueCount;
        else
            ++falseCount;
    }

    @Override
    public AnalysisResultDto_V1.InstanceNode.Summary storeInDto() {
        AnalysisResultDto_V1.InstanceNode.BooleanSummary summary = new AnalysisResultDto_V1.InstanceNode.BooleanSummary();
        super.storeInDto(summary);

        summary.trueCount=this.trueCount;
        summary.falseCount=this.falseCount;
        summary.count=this.count;

        return summary;
    }

    @Override
    public boolean tryLoadFromDto(AnalysisResultDto_V1.InstanceNode.Summary dto_) {
        if(!isDtoCompatible(dto_, AnalysisResultDto_V1.InstanceNode.BooleanSummary.class))
            return false;

        AnalysisResultDto_V1.InstanceNode.BooleanSummary dto = (AnalysisResultDto_V1.InstanceNode.BooleanSummary)dto_;

        trueCount = dto.trueCount;
        falseCount = dto.falseCount;
        count=dto.count;

        return true;
    }

    @Override
    public void accept(InstanceNodeSummaryVisitor visitor) { visitor.visit(this);}

    /**
     * Returns the long count widened to double.
     */
    public double getCount(){
        return count;
    }

}
