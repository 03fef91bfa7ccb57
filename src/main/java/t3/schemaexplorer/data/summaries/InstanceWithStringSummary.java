/*
 * Extends the numeric histogram to strings by recording each string's length, and separately
 * counts non-empty strings made only of whitespace. evaluate maps the instance to a string,
 * updates the whitespace count, then passes the string to the parent, whose mapper casts it and
 * takes its length. Storing and loading add numWhiteSpace to the parent's histogram fields in a
 * StringSummary DTO.
 */
package t3.schemaexplorer.data.summaries;

import java.util.function.Function;

import org.apache.commons.lang.NullArgumentException;

import t3.schemaexplorer.data.serialization.AnalysisResultDto_V1;

public class InstanceWithStringSummary extends InstanceWithHistogramSummary {
    private long numWhiteSpace= 0;
    private Function<Object, String> mapInstanceToDataPoint;

    public InstanceWithStringSummary(int uniqueId, Function<Object, String> mapInstanceToDataPoint) {
        super(uniqueId, x->((String)x).length());
        if(mapInstanceToDataPoint==null) throw new NullArgumentException("mapInstanceToDataPoint");
        this.mapInstanceToDataPoint =mapInstanceToDataPoint;
        setTitle(null);
        setTooltipTemplate(null);
    }

    @Override
    public void evaluate(Object value) {
        String s= mapInstanceToDataPoint.apply(value);
        // Example: "  " is counted, while "" and " a " are not. trim strips characters up to
        // U+0020.
        if(s.length()!=0 && s.trim().length()==0)
            ++numWhiteSpace;
        super.evaluate(s);
    }

    public long getNumWhiteSpace(){return numWhiteSpace;}

    @Override
    public AnalysisResultDto_V1.InstanceNode.Summary storeInDto() {
        AnalysisResultDto_V1.InstanceNode.StringSummary summary = new AnalysisResultDto_V1.InstanceNode.StringSummary();
        super.storeInDto(summary);
        summary.numWhiteSpace = this.numWhiteSpace;
        return summary;
    }

    @Override
    public boolean tryLoadFromDto(AnalysisResultDto_V1.InstanceNode.Summary dto_) {
        if(!isDtoCompatible(dto_, AnalysisResultDto_V1.InstanceNode.StringSummary.class))
            return false;

        // StringSummary is passed to the parent's HistogramSummary store overload, so it is a
        // HistogramSummary and the parent's own check passes too; its result is therefore not
        // needed here.
        super.tryLoadFromDto(dto_);

        AnalysisResultDto_V1.InstanceNode.StringSummary dto = (AnalysisResultDto_V1.InstanceNode.StringSummary)dto_;

        this.numWhiteSpace = dto.numWhiteSpace;

        return true;
    }

    @Override
    public void accept(InstanceNodeSummaryVisitor visitor) { visitor.visit(this);}
}
