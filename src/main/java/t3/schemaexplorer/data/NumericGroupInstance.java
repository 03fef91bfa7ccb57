package t3.schemaexplorer.data;

import java.util.stream.Stream;

import t3.schemaexplorer.data.serialization.AnalysisResultDto_V1;
import t3.utils.document.FieldType;

public class NumericGroupInstance extends InstanceNode{
    private InstanceNode intInstance;
    private InstanceNode longInstance;
    private InstanceNode doubleInstance;

    public NumericGroupInstance(FieldNode node) {
        super(node,FieldType.MULTIPLE);
        intInstance = InstanceNodeFactory.fromFieldWithoutGrouping(node, FieldType.NUMBER_INT);
        longInstance = InstanceNodeFactory.fromFieldWithoutGrouping(node, FieldType.NUMBER_LONG);
        doubleInstance = InstanceNodeFactory.fromFieldWithoutGrouping(node, FieldType.NUMBER);
    }

    @Override
    public FieldType getType() {
        // Only subtypes that have seen values count, so a field holding only integers reports the
        // integer type rather than MULTIPLE; with none seen it falls back to NUMBER.
        return stream().count() > 1? FieldType.MULTIPLE : stream().map(x -> x.getType()).findAny().orElse(FieldType.NUMBER);
    }

    @Override
    public void computeGlobalProbability() {
        //TODO: It is usually better to reduce potential floating point rounding errors by adding together the smallest values first but here it is not possible because we cannot predict the resulting value and thus its order in that sequence.
        globalP = stream().mapToDouble(number -> {
            number.computeGlobalProbability();
            return number.getGlobalProbability();
        }).sum();
    }

    /**
     * Subtypes with a zero count are left out, so an empty group has no children and contributes
     * nothing to the sums.
     */
    public Stream<InstanceNode> stream() {
        return Stream.of(intInstance,longInstance,doubleInstance).filter(i->i.getCount() > 0);
    }

    @Override
    public String getTypeDisplayString() {
        return "Int32, Int64 or Double";
    }

    @Override
    void computeLocalProbabilities() {
        //TODO: It is usually better to reduce potential floating point rounding errors by adding together the smallest values first but here it is not possible because we cannot predict the resulting value and thus its order in that sequence.
        typeP = stream().mapToDouble(number -> {
            number.computeLocalProbabilities();
            return number.getTypeProbability();
        }).sum();
    }

    @Override
    public double getTypeProbability() {
        return typeP;
    }

    @Override
    public boolean hasChildren() { return stream().findAny().isPresent(); }

    @Override
    public boolean isElementTypeSummary() {
        return false;
    }

    @Override
    public boolean isElementType() { return false; }

    @Override
    public String toString() {
        return "Numeric";
    }

    @Override
    protected void evaluateInternal(Object value) {
        Number number = (Number) value;
        // The group counts every number itself as well as passing it to the matching subtype;
        // numbers that are not Double, Integer or Long are counted only by the group.
        super.evaluateInternal(number);
        if (number instanceof Double)
            doubleInstance.evaluateInternal(number);
        else if (number instanceof Integer)
            intInstance.evaluateInternal(number);
        else if (number instanceof Long)
            longInstance.evaluateInternal(number);
    }

    public InstanceNode[] getChildren() {
        return stream().toArray(InstanceNode[]::new);
    }

    /**
     * Keeps the group count equal to the sum of subtype counts; a type other than the three
     * numeric ones raises only the group count.
     */
    public void addInstance(FieldType type, long count) {
        nCount += count;
        switch (type){
            case NUMBER_INT:
                intInstance.nCount += count;
                break;
            case NUMBER_LONG:
                longInstance.nCount += count;
                break;
            case NUMBER:
                doubleInstance.nCount += count;
                break;
            default:
                break;
        }
    }

    @Override
    public AnalysisResultDto_V1.NumericGroupInstance storeInDto() {
        AnalysisResultDto_V1.NumericGroupInstance dto = new AnalysisResultDto_V1.NumericGroupInstance();
        storeInDto(dto);
        return dto;
    }

    protected final void storeInDto(AnalysisResultDto_V1.NumericGroupInstance dto) {
        // The type is stored as a plain number while serializing and restored to MULTIPLE afterwards.
        this.type = FieldType.NUMBER;
        // The finally block restores MULTIPLE even if serialization throws, so the live node never
        // stays marked as a plain number.
        try {
            super.storeInDto(dto);
        } finally {
            this.type = FieldType.MULTIPLE;
        }
        dto.longInstance = longInstance.storeInDto();
        dto.intInstance = intInstance.storeInDto();
        dto.doubleInstance = doubleInstance.storeInDto();
    }

    @Override
    public void loadFromDto(AnalysisResultDto_V1.AnalysisNode dto_) {
        AnalysisResultDto_V1.NumericGroupInstance dto = (AnalysisResultDto_V1.NumericGroupInstance) dto_;
        super.loadFromDto(dto);
        // Overrides whatever type the base load restored, since the group is stored as a plain
        // number.
        type = FieldType.MULTIPLE;
        longInstance.loadFromDto(dto.longInstance);
        intInstance.loadFromDto(dto.intInstance);
        doubleInstance.loadFromDto(dto.doubleInstance);
    }

}
