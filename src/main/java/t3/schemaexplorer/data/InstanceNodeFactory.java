/*
 * Builds the instance node that records one value type under a field node, then attaches to it a
 * fresh set of summaries chosen by that type. A static table maps each field type to a list of
 * suppliers; fromField and fromFieldWithoutGrouping pick the node class and then call
 * addBehaviours, which calls every supplier for the type once, so no two instance nodes share a
 * summary object. The two entry points differ only for NUMBER: fromField makes a
 * NumericGroupInstance for it, while the other makes a plain InstanceNode. FieldNode.addInstance
 * masks NUMBER_INT and NUMBER_LONG to NUMBER before calling fromField, so that path always reaches
 * the grouped node.
 */
package t3.schemaexplorer.data;

import com.google.common.collect.Lists;
import com.mongodb.DBRef;

import java.time.Instant;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.bson.types.BSONTimestamp;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;

import t3.schemaexplorer.data.summaries.InstanceNodeSummary;
import t3.schemaexplorer.data.summaries.InstanceWithBinarySummary;
import t3.schemaexplorer.data.summaries.InstanceWithBooleanSummary;
import t3.schemaexplorer.data.summaries.InstanceWithDateSummary;
import t3.schemaexplorer.data.summaries.InstanceWithHistogramSummary;
import t3.schemaexplorer.data.summaries.InstanceWithStringSummary;
import t3.schemaexplorer.data.summaries.InstanceWithTopValuesSummary;
import t3.utils.document.FieldType;

public class InstanceNodeFactory
{
    /**
     * Map of suppliers creating new behaviour instances for every created instance of a type.
     */
    private static final Map<FieldType, List<Supplier<InstanceNodeSummary>>> BEHAVIOURS = new HashMap<>();
    /**
     * Each id is passed to the constructor of the summary built for it. DATE_SUMMARY_ID is shared
     * by the date, timestamp and ObjectId summaries, which land on instance nodes of different
     * types.
     */
    private static final int ARRAY_TOP_ELEMENT_SUMMARY_ID = 0;
    private static final int BOOLEAN_SUMMARY_ID = 1;
    private static final int BINARY_LENGTH_SUMMARY_ID = 2;
    private static final int BINARY_LENGTH_HISTOGRAM_ID = 3;
    private static final int DATE_SUMMARY_ID = 4;
    private static final int DATABASE_TOPVALUES_SUMMARY_ID = 5;
    private static final int COLLECTION_TOPVALUES_SUMMARY_ID = 6;
    private static final int CODE_LENGTH_SUMMARY_ID = 7;
    private static final int REGEX_TOPVALUES_SUMMARY_ID = 8;
    private static final int REGEX_LENGTH_SUMMARY_ID = 9;
    private static final int SYMBOL_TOPVALUES_SUMMARY_ID = 11;
    private static final int SYMBOL_LENGTH_SUMMARY_ID = 12;
    private static final int STRING_TOPVALUES_SUMMARY_ID = 13;
    private static final int STRING_LENGTH_SUMMARY_ID = 14;
    private static final int NUMBER_TOPVALUES_SUMMARY_ID = 15;
    private static final int NUMBER_HISTOGRAM_SUMMARY_ID = 16;

    /**
     * Filled once at class initialization, before any node can be built, so the table is complete
     * by the first call to fromField.
     */
    static
    {
        // A null list means OBJECT gets no summaries; addBehaviours wraps the lookup in
        // Optional.ofNullable, so a null list and a type with no entry both add nothing.
        BEHAVIOURS.put(FieldType.OBJECT, null);
        BEHAVIOURS.put(FieldType.ARRAY, registerArrayBehaviours());
        BEHAVIOURS.put(FieldType.BOOLEAN, registerBooleanBehaviours());
        BEHAVIOURS.put(FieldType.BINARY, registerBinaryBehaviours());
        // The three number types each get their own list from a separate call, but the lists hold
        // the same kinds of supplier, so a grouped NUMBER node and a plain NUMBER_INT or
        // NUMBER_LONG node carry the same summaries.
        BEHAVIOURS.put(FieldType.NUMBER, registerNumberBehaviours());
        BEHAVIOURS.put(FieldType.NUMBER_INT, registerNumberBehaviours());
        BEHAVIOURS.put(FieldType.NUMBER_LONG, registerNumberBehaviours());
        BEHAVIOURS.put(FieldType.STRING, registerStringBehaviours());
        BEHAVIOURS.put(FieldType.SYMBOL, registerSymbolBehaviours());
        BEHAVIOURS.put(FieldType.REGEX, registerRegexBehaviours());
        BEHAVIOURS.put(FieldType.CODE, registerCodeBehaviours());
        // CODE_WITH_SCOPE reuses the code list; the cast to Code inside it still holds because
        // CodeWScope in the BSON library extends Code.
        BEHAVIOURS.put(FieldType.CODE_WITH_SCOPE, registerCodeBehaviours());
        BEHAVIOURS.put(FieldType.DBREF, registerReferenceBehaviours());
        BEHAVIOURS.put(FieldType.OBJECT_ID, registerObjectIdBehaviours());
        BEHAVIOURS.put(FieldType.DATE, registerDateBehaviours());
        BEHAVIOURS.put(FieldType.TIMESTAMP, registerTimestampBehaviours());
    }

    private static List<Supplier<InstanceNodeSummary>> registerArrayBehaviours()
    {
        // The identity extractor passes whatever value the array instance evaluates straight to
        // the top-values summary.
        return Lists.newArrayList(
                () -> new InstanceWithTopValuesSummary(ARRAY_TOP_ELEMENT_SUMMARY_ID, b -> b)
                        .setTitle("Top Element Values")
                        .setTooltipTemplate("An array element has the value `%s` with %s probability.")
        );
    }

    private static List<Supplier<InstanceNodeSummary>> registerBooleanBehaviours()
    {
        return Lists.newArrayList(
                () -> new InstanceWithBooleanSummary(BOOLEAN_SUMMARY_ID, e -> (Boolean) e)
        );
    }

    private static List<Supplier<InstanceNodeSummary>> registerBinaryBehaviours()
    {
        //Apart from the actual content, binary data has a subtype defining how its content is encoded. Another interpretation is the length of the binary data.
        return Lists.newArrayList(
                () -> new InstanceWithBinarySummary(BINARY_LENGTH_SUMMARY_ID, e ->
                {
                    // A raw byte array carries no subtype, so it is reported as subtype 0; any
                    // other value must be a Binary, or the cast throws.
                    if (e instanceof byte[])
                        return (byte) 0;
                    return ((Binary) e).getType();
                }),
                () -> new InstanceWithHistogramSummary(BINARY_LENGTH_HISTOGRAM_ID, e ->
                {
                    if (e instanceof byte[])
                        return Optional.ofNullable((byte[]) e).orElse(new byte[0]).length;
                    // A Binary whose data is null counts as length 0 instead of failing the
                    // histogram.
                    return Optional.ofNullable(((Binary) e).getData()).orElse(new byte[0]).length;
                })
                        .setTitle("Data-Length Histogram")
                        .setValueAlias("Data-Length")
                        .setTooltipTemplate("On average, %s of binary entries have a length inside the interval [%s, %s).")
        );
    }

    private static List<Supplier<InstanceNodeSummary>> registerTimestampBehaviours()
    {
        return Lists.newArrayList(
                //getTime() returns the time in seconds, Date requires milliseconds.
                () -> new InstanceWithDateSummary(DATE_SUMMARY_ID, e -> Date.from(Instant.ofEpochSecond(((BSONTimestamp) e).getTime())))
        );
    }

    private static List<Supplier<InstanceNodeSummary>> registerDateBehaviours()
    {
        return Lists.newArrayList(
                () -> new InstanceWithDateSummary(DATE_SUMMARY_ID, e -> (Date) e)
        );
    }

    private static List<Supplier<InstanceNodeSummary>> registerObjectIdBehaviours()
    {
        return Lists.newArrayList(
                () -> new InstanceWithDateSummary(DATE_SUMMARY_ID, e -> ((ObjectId) e).getDate())
                        .setTitle("Value-Creation-Date Distribution")
        );
    }

    private static List<Supplier<InstanceNodeSummary>> registerReferenceBehaviours()
    {
        //References are summarized by the databases and collections they point to.
        return Lists.newArrayList(
                () -> new InstanceWithTopValuesSummary(DATABASE_TOPVALUES_SUMMARY_ID, e ->
                {
                    DBRef ref = (DBRef) e;
                    return ref.getDatabaseName();
                }).setTitle("Top Referenced Databases")
                        .setTooltipTemplate("The database `%s` was referenced with %s probability."),
                () -> new InstanceWithTopValuesSummary(COLLECTION_TOPVALUES_SUMMARY_ID, e ->
                {
                    DBRef ref = (DBRef) e;
                    // The key joins database and collection, so "shop" and "orders" become
                    // "shop.orders"; collections with the same name in different databases stay
                    // apart.
                    return ref.getDatabaseName() + "." + ref.getCollectionName();
                }).setTitle("Top Referenced Collections")
                        .setTooltipTemplate("The collection `%s` was referenced with %s probability.")
        );
    }

    private static List<Supplier<InstanceNodeSummary>> registerCodeBehaviours()
    {
        //Code is treated just as a string available by Code.getCode().
        return Lists.newArrayList(
                () -> new InstanceWithStringSummary(CODE_LENGTH_SUMMARY_ID, e -> ((Code) e).getCode())
                        .setTitle("Code-Length Histogram")
                        .setValueAlias("Code-Length")
                        .setTooltipTemplate("On average, there are %s entries with a length inside the interval [%s, %s).")
        );
    }

    private static List<Supplier<InstanceNodeSummary>> registerRegexBehaviours()
    {
        //The regex is treated just as a string.
        return Lists.newArrayList(
                () -> new InstanceWithTopValuesSummary(REGEX_TOPVALUES_SUMMARY_ID, e -> ((Pattern) e).pattern())
                        .setTitle("Top Regular Expressions")
                        .setTooltipTemplate("The regex `%s` occurs with %s probability."),
                () -> new InstanceWithStringSummary(REGEX_LENGTH_SUMMARY_ID, e -> ((Pattern) e).pattern())
                        .setTitle("Regex-Length Histogram")
                        .setValueAlias("Regex-Length")
                        .setTooltipTemplate("On average, there are %s entries with a length inside the interval [%s, %s).")
        );
    }

    private static List<Supplier<InstanceNodeSummary>> registerSymbolBehaviours()
    {
        return Lists.newArrayList(
                () -> new InstanceWithTopValuesSummary(SYMBOL_TOPVALUES_SUMMARY_ID, e -> ((Symbol) e).getSymbol())
                        .setTitle("Top Symbols")
                        .setTooltipTemplate("The symbol `%s` occurs with %s probability."),
                () -> new InstanceWithStringSummary(SYMBOL_LENGTH_SUMMARY_ID, e -> ((Symbol) e).getSymbol())
                        .setTitle("Symbol-Length Histogram")
                        .setValueAlias("Symbol-Length")
                        .setTooltipTemplate("On average, there are %s symbols with a length inside the interval [%s, %s).")
        );
    }

    private static List<Supplier<InstanceNodeSummary>> registerStringBehaviours()
    {
        return Lists.newArrayList(
                () -> new InstanceWithTopValuesSummary(STRING_TOPVALUES_SUMMARY_ID, b -> b)
                        .setTitle("Top Strings")
                        .setTooltipTemplate("The string `%s` occurs with %s probability."),
                () -> new InstanceWithStringSummary(STRING_LENGTH_SUMMARY_ID, e -> (String) e)
                        .setTitle("String-Length Histogram")
                        .setValueAlias("String-Length")
                        .setTooltipTemplate("On average, there are %s strings with a length inside the interval [%s, %s).")
        );
    }

    private static List<Supplier<InstanceNodeSummary>> registerNumberBehaviours()
    {
        return Lists.newArrayList(
                () -> new InstanceWithTopValuesSummary(NUMBER_TOPVALUES_SUMMARY_ID, b -> b)
                        .setTitle("Top Numbers")
                        .setTooltipTemplate("The number `%s` occurs with %s probability."),
                () -> new InstanceWithHistogramSummary(NUMBER_HISTOGRAM_SUMMARY_ID, e -> (Number) e)
                        .setTitle("Value Histogram")
                        .setTooltipTemplate("On average, %s of the numbers are inside the interval [%s, %s).")
        );
    }

    /**
     * Each call of the stored supplier returns a new list, but the list holds the same summary
     * objects that were passed in, not new ones.
     */
    private static <T extends InstanceNodeSummary> void registerBehaviours(Map<FieldType, Supplier<List<T>>> behaviourMap, FieldType type, T... newBehaviours)
    {
        behaviourMap.put(type, () -> Lists.newArrayList(newBehaviours));
    }

    private static <T extends InstanceNodeSummary> void registerBehaviours(Map<FieldType, Supplier<List<T>>> behaviourMap, EnumSet<FieldType> types, T... newBehaviours)
    {
        // Puts the same behaviours under every type in the set; putting a type that is already in
        // the map replaces its earlier supplier.
        types.forEach((a) ->
        {
            registerBehaviours(behaviourMap, a, newBehaviours);
        });
    }

    /**
     * Returns a new InstanceNode for the given type with grouping applied for the NUMBER, NUMBER_INT and NUMBER_LONG type.
     * @see t3.schemaexplorer.data.NumericGroupInstance
     * @param node The FieldNode the created InstanceNode is created for.
     * @param originalType The type of the returned InstanceNode.
     * @return A new InstanceNode of the given type created on the given FieldNode.
     */
    public static InstanceNode fromField(FieldNode node, FieldType originalType)
    {
        InstanceNode instance;
        // Switching on a null enum throws NullPointerException, so originalType must not be null.
        switch (originalType)
        {
            case OBJECT:
                instance = new ObjectInstanceNode(node);
                break;
            case ARRAY:
                instance = new ArrayInstanceNode(node);
                break;
            case NUMBER:
                // Only the NUMBER case builds the grouped node; NUMBER_INT and NUMBER_LONG reach
                // the default branch and become plain instance nodes.
                instance = new NumericGroupInstance(node);
                break;
            default:
                instance = new InstanceNode(node, originalType);
        }
        // Summaries are added only after the node is built, and in the order their suppliers are
        // listed, which sets the order later seen by streamSummaries and storeInDto.
        addBehaviours(originalType, instance);
        return instance;
    }

    /**
     * Returns a new InstanceNode for the given type without grouping applied to the NUMBER, NUMBER_INT or NUMBER_LONG type.
     * @see #fromField(t3.schemaexplorer.data.FieldNode, t3.utils.document.FieldType) 
     * @param node The FieldNode the created InstanceNode is created for.
     * @param originalType The type of the returned InstanceNode.
     * @return A new InstanceNode of the given type created on the given FieldNode.
     */
    public static InstanceNode fromFieldWithoutGrouping(FieldNode node, FieldType originalType)
    {
        InstanceNode instance;
        // Same as fromField without the NUMBER case, so NUMBER yields a plain InstanceNode that
        // still gets the number summaries.
        switch (originalType)
        {
            case OBJECT:
                instance = new ObjectInstanceNode(node);
                break;
            case ARRAY:
                instance = new ArrayInstanceNode(node);
                break;
            default:
                instance = new InstanceNode(node, originalType);
        }
        addBehaviours(originalType, instance);
        return instance;
    }

    /**
     * An internal function called by fromField() and fromFieldWithoutGrouping() to apply the instance behaviours to the newly created instance.
     */
    private static void addBehaviours(FieldType originalType, InstanceNode instance)
    {
        // The lookup uses the type as given, not a masked one, so the summaries always match the
        // type the caller passed.
        Optional.ofNullable(BEHAVIOURS.get(originalType))
                .ifPresent((s) ->
                {
                    s.forEach((b) ->
                    {
                        // b.get() runs the supplier again for each node, which gives every
                        // instance node its own summary objects.
                        instance.addBehaviour(b.get());
                    });
                });
    }

}
