/*
 * Stand-in for the maker's utility package t3.utils, which is not available: the value types a
 * document field can have, written from what the schema analysis calls.
 */
package t3.utils.document;

/**
 * The type of a field value. toString() is the name the reports show; fromString() turns that name
 * back into the constant, since a saved analysis stores types by it.
 */
public enum FieldType {
    OBJECT("Object"),
    ARRAY("Array"),
    BOOLEAN("Boolean"),
    BINARY("Binary"),
    NUMBER("Double"),
    NUMBER_INT("Int32"),
    NUMBER_LONG("Int64"),
    STRING("String"),
    SYMBOL("Symbol"),
    REGEX("Regular Expression"),
    CODE("Code"),
    CODE_WITH_SCOPE("Code with Scope"),
    DBREF("DBRef"),
    OBJECT_ID("ObjectId"),
    DATE("Date"),
    TIMESTAMP("Timestamp"),
    UNKNOWN("Unknown"),
    MULTIPLE("Multiple");

    private final String name;

    FieldType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * @throws IllegalArgumentException if no type has this name.
     */
    public static FieldType fromString(String name) {
        for (FieldType type : values()) {
            if (type.name.equals(name))
                return type;
        }
        throw new IllegalArgumentException("Unknown field type `" + name + "`.");
    }
}
