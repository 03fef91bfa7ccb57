package t3.schemaexplorer.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import t3.schemaexplorer.data.serialization.AnalysisResultDto_V1;
import t3.schemaexplorer.data.summaries.InstanceNodeSummary;
import t3.schemaexplorer.data.summaries.InstanceNodeSummaryVisitor;
import t3.utils.document.FieldType;

/**
 * This class represents the single instances a FieldNode can have. It will be an Object, Array or
 * one of the many 'atomic' value types BSON can store. This node applies summaries on its content.
 */
public class InstanceNode extends AnalysisNode
{
    /**
     * The behaviours of this instance containing information about the instance itself or its content.
     */
    protected final List<InstanceNodeSummary> summaries = new ArrayList<>();

    /**
     * Group assigned for parallel evaluation; null until setThreadGroup is called.
     */
    private MultiThreadedInstanceEvaluator.ThreadGroup threadGroup;


    /**
     * The type of the values contained in this InstanceNode.
     */
    FieldType type;

    /**
     * The probability that an element of the parent FieldNode is of this instance's type.
     */
    double typeP = 0;

    InstanceNode(FieldNode fieldNode, FieldType type)
    {
        super(fieldNode);
        this.type = type;
    }

    /**
     * No-argument form leaves parent and type unset so loadFromDto can fill them.
     */
    InstanceNode()
    {

    }

    /**
     * @return The type of this instance.
     */
    public FieldType getType()
    {
        return type;
    }

    /**
     * @return A string representation of the type that can be displayed to the user without leaking unnecessary implementation details. Often the same as returned by getType().toString() but can differ in special cases like numeric groups where we do not want to inform the user of the internal shoehorning of different number types into one.
     */
    public String getTypeDisplayString()
    {
        return type.toString();
    }

    /**
     * Computes the probability that a value of the parent FieldNode is of this instance's type.
     */
    protected void computeTypeProbability()
    {
        if (parent != null && parent instanceof FieldNode)
        {
            // Fraction of the parent field's occurrences that had this type; for example 30
            // strings among 40 values gives 0.75.
            typeP = (double) nCount / (double) parent.nCount;
            return;
        }
        typeP = 0.0;
    }

    /**
     * @return The type probability of this instance relative to the parent FieldNode.
     */
    public double getTypeProbability()
    {
        return typeP;
    }

    public ArrayInstanceNode getContainingArrayInstanceNode()
    {
        //Parent is FieldNode, parent.parent may be array
        if (parent == null || parent.parent == null)
            return null;
        if (parent.parent instanceof ArrayInstanceNode)
            return (ArrayInstanceNode) parent.parent;
        return null;
    }

    @Override
    void computeLocalProbabilities()
    {
        computeTypeProbability();
    }

    @Override
    public boolean hasChildren()
    {
        return false;
    }

    @Override
    public AnalysisResultDto_V1.InstanceNode storeInDto()
    {
        AnalysisResultDto_V1.InstanceNode dto = new AnalysisResultDto_V1.InstanceNode();
        storeInDto(dto);
        return dto;
    }

    protected final void storeInDto(AnalysisResultDto_V1.InstanceNode dto)
    {
        super.storeInDto(dto);
        // A missing type is stored as null, and loadFromDto turns it back into UNKNOWN.
        dto.type = Optional.ofNullable(type).map(FieldType::toString).orElse(null);
        dto.typeProbability = typeP;
        dto.summaries.addAll(summaries.stream().map((a) -> a.storeInDto()).collect(Collectors.toList()));
    }

    @Override
    public void loadFromDto(AnalysisResultDto_V1.AnalysisNode dto_)
    {
        AnalysisResultDto_V1.InstanceNode dto = (AnalysisResultDto_V1.InstanceNode) dto_;
        super.loadFromDto(dto);
        // Each existing summary takes the first stored entry it accepts; summaries must already be
        // attached, since none are created here.
        summaries.forEach(e -> dto.summaries.stream().anyMatch(s -> e.tryLoadFromDto(s)));
        typeP = dto.typeProbability;
        type = Optional.ofNullable(dto.type).map(FieldType::fromString).orElse(FieldType.UNKNOWN);
    }

    @Override
    public void computeGlobalProbability()
    {
        if (parent == null)
        {
            globalP = typeP;
            return;
        }

        // For element-type summaries the probability is taken from two levels up, skipping the
        // summary field's own globalP.
        if (this.isElementTypeSummary())
            globalP = parent.parent.globalP * typeP;
        else
            globalP = parent.globalP * typeP;

    }

    public boolean isElementTypeSummary()
    {
        FieldNode parent = getParentField();
        return parent != null && parent.internalType == FieldNode.FieldNodeType.ARRAY_ELEMENTS_SUMMARY;
    }

    public boolean isElementType()
    {
        FieldNode parent = getParentField();
        return parent != null && parent.internalType == FieldNode.FieldNodeType.ARRAY_ELEMENT;
    }

    public FieldNode getParentField()
    {
        AnalysisNode next = this.parent;
        while (next != null)
        {
            if (next instanceof FieldNode)
                return (FieldNode) next;
            // Unlike FieldNode.getParentFieldNode, the climb here goes through getParent().
            next = next.getParent();
        }
        return null;
    }


    @Override
    public String toString()
    {
        return type.toString();
    }

    /*
     * Generic methods for accessing, visiting and evaluating the summaries.
     */

    public Stream<InstanceNodeSummary> streamSummaries()
    {
        return summaries.stream();
    }

    public final <T extends InstanceNodeSummary> void ifBehaviourPresent(Class<T> behaviourClass, Consumer<T> callback)
    {
        // Matches subclasses too, so asking for a base summary class calls back for every subtype
        // present.
        streamSummaries()
                .filter(instanceNodeBehaviour -> behaviourClass.isAssignableFrom(instanceNodeBehaviour.getClass()))
                .forEach(b -> callback.accept((T) b));
    }

    public final void visitSummaries(InstanceNodeSummaryVisitor visitor)
    {
        streamSummaries().forEach(b -> b.accept(visitor));
    }

    public final void addBehaviour(InstanceNodeSummary behaviour)
    {
        this.summaries.add(behaviour);
    }

    void setThreadGroup(MultiThreadedInstanceEvaluator.ThreadGroup group)
    {
        this.threadGroup = group;
    }

    MultiThreadedInstanceEvaluator.ThreadGroup getThreadGroup()
    {
        return threadGroup;
    }

    protected void evaluateInternal(final Object value)
    {
        // Every attached summary sees the same value, in the order they were added.
        this.summaries.forEach(e -> e.evaluate(value));
    }
}
