package t3.schemaexplorer.data;

import java.util.Collection;
import java.util.TreeMap;

import t3.schemaexplorer.data.serialization.AnalysisResultDto_V1;
import t3.utils.document.FieldType;

/**
 * Node for one field name in the analysis tree; its children are one InstanceNode per observed
 * value type, with counts accumulated through addInstance.
 */
public class FieldNode extends AnalysisNode
{

    /**
     * The name of this node. Usually the field name in the document or the array index an array element is stored at.
     */
    String name;

    enum FieldNodeType
    {
        /**
         * Default internal type for most cases.
         */
        DOC_FIELD,
        /**
         * Containing summary data for an array elements consolidated over all, outlined as one element.
         */
        ARRAY_ELEMENTS_SUMMARY,
        /**
         * A FieldNode containing data for a particular element at an index of an array.
         */
        ARRAY_ELEMENT;
    }

    /**
     * The instances in which this FieldNode occurs.
     */
    final TreeMap<FieldType, InstanceNode> instances = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));

    /**
     * The probability of observing this field relative to its parent node.
     */
    double inDocumentP = 0;

    /**
     * The probability of observing this field in an instance of a document, document substructure or array.
     */
    double parentMemberP = 0;

    /**
     * Used to store an internal type. Should be set on creation of a field node e.g. whether the field node is used in some way internally for representing arrays.
     */
    FieldNodeType internalType;

    public FieldNode(AnalysisNode parent, String name)
    {
        // Plain document fields are the default; array handling must pass ARRAY_ELEMENTS_SUMMARY
        // or ARRAY_ELEMENT explicitly.
        this(parent, name, FieldNodeType.DOC_FIELD);
    }

    public FieldNode(AnalysisNode parent, String name, FieldNodeType type)
    {
        super(parent);
        this.name = name;
        this.internalType = type;
    }

    /**
     * @return The name or index of this field node inside the document. In case of array elements, prefixed by the name of the parent field.
     */
    public final String getName()
    {
        String res;
        // A summary node appends its own name directly to the parent's name, with no separator, so
        // its raw name carries any brackets it needs.
        if (internalType == FieldNodeType.ARRAY_ELEMENTS_SUMMARY)
        {
            res = name;
            FieldNode parent = getParentFieldNode();
            if (parent != null)
                res = parent.getName() + res;
        } else if (internalType == FieldNodeType.ARRAY_ELEMENT)
        {
            FieldNode parent = getParentFieldNode();
            res = "";
            if (parent != null)
                res = parent.getName();
            // For example, element 2 under field "tags" gives "tags[2]"; without a parent field it
            // gives just "[2]".
            res += "[" + name + "]";
        } else
            res = name;

        return res;
    }

    public String getRawName()
    {
        return name;
    }

    /**
     * @return The types of all the instances observed for this fields. All these have their own subtree.
     */
    public final Collection<InstanceNode> getInstances()
    {
        return instances.values();
    }

    public final ObjectInstanceNode getObjectInstance()
    {
        return (ObjectInstanceNode) instances.get(FieldType.OBJECT);
    }

    public final ArrayInstanceNode getArrayInstance()
    {
        return (ArrayInstanceNode) instances.get(FieldType.ARRAY);
    }

    public final ObjectInstanceNode getOrCreateObjectInstanceNode()
    {
        // Passing a count of zero fetches or creates the node without changing any occurrence
        // count.
        return (ObjectInstanceNode) addInstance(FieldType.OBJECT, 0);
    }

    public final ArrayInstanceNode getOrCreateArrayInstanceNode()
    {
        return (ArrayInstanceNode) addInstance(FieldType.ARRAY, 0);
    }

    public final InstanceNode addInstance(FieldType type)
    {
        return addInstance(type, 1);
    }

    /**
     * Adds count occurrences to this field and to the matching instance, creating that instance on
     * first sight of the type.
     */
    public final InstanceNode addInstance(FieldType type, long count)
    {
        nCount += count;
        FieldType maskedType = type; //mask numbers types, so they are merged and the exact type does not become important in further processing. Consumers can use an instance of NumericGroupInstance for querying the numeric data.
        // NUMBER_INT, NUMBER_LONG and NUMBER share one NUMBER entry, so a field holding ints and
        // longs yields one numeric instance.
        if (maskedType == FieldType.NUMBER_INT || maskedType == FieldType.NUMBER_LONG || maskedType == FieldType.NUMBER)
            maskedType = FieldType.NUMBER;
        InstanceNode instance  = instances.get(maskedType);
        if (instance == null)
        {
            instance = InstanceNodeFactory.fromField(this, maskedType);
            instances.put(maskedType, instance);
        }
        // The numeric group gets the original unmasked type so it can keep per-type counts; other
        // instances just add to their own count.
        if (instance instanceof NumericGroupInstance)
            ((NumericGroupInstance)instance).addInstance(type,count);
        else
            instance.nCount += count;
        return instance;
    }

    /**
     * @return True, iff this field node has no parent, i.e. it represents the document itself.
     */
    public final boolean isTopLevelDocument()
    {
        return parent == null;
    }

    @Override
    public void computeGlobalProbability()
    {
        if (parent == null)
        {
            globalP = inDocumentP;
        } else
        {
            // Chains down the tree: a field present in half of its parent's samples, under a
            // parent with globalP 0.4, gets 0.2.
            globalP = inDocumentP * parent.globalP;
        }
    }

    private void computeInDocumentProbability()
    {
        if (parent == null)
        {
            inDocumentP = 1;
            return;
        }
        // This divides by the direct parent's count, which is zero for a parent that was never
        // counted, giving NaN or infinity.
        inDocumentP = (double) nCount / (double) parent.nCount;
    }

    public final double getInDocumentProbability()
    {
        return inDocumentP;
    }

    private void computeParentMemberProbability()
    {
        FieldNode parentFieldNode = getParentFieldNode();
        // Unlike inDocumentP, this is relative to the nearest ancestor FieldNode, skipping any
        // instance nodes in between.
        if (parentFieldNode == null)
        {
            parentMemberP = 1;
            return;
        }
        parentMemberP = (double) nCount / (double) parentFieldNode.nCount;
    }

    public final double getParentMemberProbability()
    {
        return parentMemberP;
    }

    @Override
    public void computeLocalProbabilities()
    {
        // Both values read only counts, so their order does not matter, but both must run before
        // computeGlobalProbability, which reads inDocumentP.
        computeInDocumentProbability();
        computeParentMemberProbability();
    }

    @Override
    public boolean hasChildren()
    {
        return !instances.isEmpty();
    }

    @Override
    public AnalysisResultDto_V1.FieldNode storeInDto()
    {
        AnalysisResultDto_V1.FieldNode dto = new AnalysisResultDto_V1.FieldNode();
        super.storeInDto(dto);
        dto.name = name;
        instances.forEach((type, inst) ->
        {
            dto.instances.put(type.toString(), inst.storeInDto());
        });
        dto.inDocumentProbability = inDocumentP;
        dto.parentMemberProbability = parentMemberP;
        dto.internalType = internalType.toString();
        return dto;
    }

    protected final FieldNode loadFromDto(AnalysisResultDto_V1.FieldNode dto)
    {
        super.loadFromDto(dto);
        this.name = dto.name;
        dto.instances.forEach((type, instance) ->
        {
            // Children are rebuilt with this node as parent, so the tree links are restored as the
            // DTO is read.
            this.instances.put(FieldType.fromString(type), (InstanceNode) AnalysisNode.createFromDto(this, instance));
        });
        inDocumentP = dto.inDocumentProbability;
        parentMemberP = dto.parentMemberProbability;
        // valueOf throws on a name missing from FieldNodeType, so stored DTOs must carry one of
        // the three enum names.
        internalType = FieldNodeType.valueOf(dto.internalType);
        return this;
    }

    public final FieldNode getParentFieldNode()
    {
        AnalysisNode next = this.parent;
        // Climbs past instance nodes; returns null when no FieldNode lies above.
        while (next != null && !(next instanceof FieldNode))
        {
            next = next.parent;
        }
        return (FieldNode) next;
    }

    /**
     * @return The global name that uniquely identifies this field node from a containing document.
     */
    public String getGlobalName()
    {
        StringBuilder str = new StringBuilder();

        FieldNode prev = null;
        // Caps the walk at 100 field levels and marks a cut name with a leading "...".
        final int MAX_DEPTH = 100;
        int i = 0;
        for (FieldNode curr = this; curr != null; curr = curr.getParentFieldNode())
        {
            if (i++ >= MAX_DEPTH)
            {
                str.insert(0, "...");
                break;
            }
            // The root document contributes no name, so a field "b" inside "a" yields "a.b", not a
            // root prefix.
            if (curr.isTopLevelDocument())
                break;
            if (prev != null)
                str.insert(0, ".");
            // Raw names are used, so array elements show the bare index, such as "items.0" or
            // "items.0.name".
            str.insert(0, curr.getRawName());
            prev = curr;
        }
        return str.toString();
    }

    public boolean isArrayElementsSummary()
    {
        return internalType == FieldNodeType.ARRAY_ELEMENTS_SUMMARY;
    }

    public boolean isArrayElement()
    {
        return internalType == FieldNodeType.ARRAY_ELEMENT;
    }

    public boolean isDocField()
    {
        return internalType == FieldNodeType.DOC_FIELD;
    }

    public boolean hasArrayInstance()
    {
        return null != instances.get(FieldType.ARRAY);
    }

    public boolean isElementOfElement()
    {
        // True only for an element whose nearest parent field is itself an element, as in a nested
        // array.
        if (internalType != FieldNodeType.ARRAY_ELEMENT)
            return false;
        FieldNode parentField = getParentFieldNode();
        if (parentField == null)
            return false;
        return parentField.isArrayElement();
    }

    @Override
    public String toString()
    {
        if (internalType == FieldNodeType.ARRAY_ELEMENT)
            return "[" + name + "]";
        return getRawName();
    }

}
