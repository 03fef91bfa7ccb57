/*
 * Object-typed instance that holds its child fields keyed by name in a TreeMap, so they iterate in
 * name order. addField reuses the field already stored under a name and creates it only on first
 * use. Serialization writes the base state and then each field under its name. Loading rebuilds
 * each field with this node as parent.
 */
package t3.schemaexplorer.data;

import java.util.Collection;
import java.util.TreeMap;

import t3.schemaexplorer.data.serialization.AnalysisResultDto_V1;
import t3.utils.document.FieldType;

public class ObjectInstanceNode extends InstanceNode {
    private TreeMap<String, FieldNode> fields = new TreeMap<>();

    public ObjectInstanceNode(FieldNode parent) {
        super(parent, FieldType.OBJECT);
    }

    public Collection<FieldNode> getFields()
    {
        return fields.values();
    }

    public InstanceNode addField(String name, FieldType type)
    {
        return addField(name).addInstance(type);
    }

    public FieldNode addField(String name)
    {
        FieldNode field = fields.get(name);
        if (field == null) {
            field = new FieldNode(this, name);
            fields.put(name, field);
        }

        return field;
    }

    @Override
    public boolean hasChildren() {
        return !fields.isEmpty();
    }

    @Override
    public AnalysisResultDto_V1.ObjectInstanceNode storeInDto() {
        AnalysisResultDto_V1.ObjectInstanceNode dto = new AnalysisResultDto_V1.ObjectInstanceNode();
        storeInDto(dto);
        return dto;
    }

    protected final void storeInDto(AnalysisResultDto_V1.ObjectInstanceNode dto) {
        super.storeInDto(dto);

        fields.forEach((name, field) -> {
            dto.fields.put(name, field.storeInDto());
        });
    }

    @Override
    public void loadFromDto(AnalysisResultDto_V1.AnalysisNode dto_) {
        AnalysisResultDto_V1.ObjectInstanceNode dto = (AnalysisResultDto_V1.ObjectInstanceNode) dto_;
        super.loadFromDto(dto);

        dto.fields.forEach((name, field) -> {
            // A field loaded under an existing name replaces it, while fields absent from the dto
            // stay in the map.
            fields.put(name, (FieldNode) AnalysisNode.createFromDto(this, field));
        });
    }
}
