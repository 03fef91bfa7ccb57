/*
 * Base type for per-node summaries. Subclasses take instances through evaluate, copy their state
 * into a DTO with storeInDto, and restore it with tryLoadFromDto; accept dispatches to a visitor.
 * The shared id is written into each stored DTO and must match on load.
 */
package t3.schemaexplorer.data.summaries;

import t3.schemaexplorer.data.serialization.AnalysisResultDto_V1;

public abstract class InstanceNodeSummary {

    protected final int id;

    protected InstanceNodeSummary(int id) {
        this.id = id;
    }

    public abstract void evaluate(Object instance);

    public abstract AnalysisResultDto_V1.InstanceNode.Summary storeInDto();

    protected final void storeInDto(AnalysisResultDto_V1.InstanceNode.Summary summary) {
        summary.id=this.id;
    }

    public abstract boolean tryLoadFromDto(AnalysisResultDto_V1.InstanceNode.Summary summary);

    /**
     * Returns false when the DTO's runtime class is neither klass nor one of its subclasses, or
     * when its id differs from this summary's id.
     */
    protected boolean isDtoCompatible(AnalysisResultDto_V1.InstanceNode.Summary dto, Class<? extends AnalysisResultDto_V1.InstanceNode.Summary> klass) {
        if(!klass.isAssignableFrom(dto.getClass()))
            return false;

        return dto.id==this.id;
    }

    public abstract void accept(InstanceNodeSummaryVisitor visitor);
}
