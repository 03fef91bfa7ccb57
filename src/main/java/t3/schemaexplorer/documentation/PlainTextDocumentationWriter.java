/*
 * Renders an analysis as a plain-text report in four parts, in fixed order: a header describing
 * the run, a field outline, per-field details, and a legend of the terms used. The outline and the
 * details both walk the field tree depth first, taking the top-level document's fields in order
 * and visiting each field's embedded fields and array elements before its next sibling. The
 * details pass gets each field's children from writeFieldNode, which also prints the field's
 * statistics and type breakdown, and labels them with dotted numbers such as 2.1.3. The lineWidth,
 * isEscapeFieldNames and isOmitArrayElements fields are set by writeOut and read by the sections
 * it then calls.
 */
package t3.schemaexplorer.documentation;

import java.io.PrintWriter;
import java.util.LinkedList;

import org.apache.commons.math3.util.Pair;

import t3.schemaexplorer.AnalysisLimit;
import t3.schemaexplorer.data.AnalysisNode;
import t3.schemaexplorer.data.AnalysisResult;
import t3.schemaexplorer.data.ArrayInstanceNode;
import t3.schemaexplorer.data.FieldNode;
import t3.schemaexplorer.data.InstanceNode;
import t3.schemaexplorer.data.ObjectInstanceNode;
import t3.schemaexplorer.data.summaries.InstanceWithBooleanSummary;
import t3.schemaexplorer.data.summaries.InstanceWithHistogramSummary;
import t3.schemaexplorer.data.summaries.InstanceWithStringSummary;
import t3.utils.json.JSONEscapers;

public class PlainTextDocumentationWriter extends DocumentationWriter {

    /**
     * Zero or less means the underline in writeNodeHeader is not capped; the same value is given
     * to WrapPrintWriter.
     */
    protected int lineWidth = 0;
    /**
     * When true, array elements are left out of both the outline and the details, and the header
     * reports them as omitted.
     */
    protected boolean isOmitArrayElements = false;
    /**
     * When true, field names pass through the display string escaper before printing.
     */
    protected boolean isEscapeFieldNames = true;

    public PlainTextDocumentationWriter(AnalysisResult result)  {
        super(result);
    }

    /**
     * Stores the options in fields first because the section methods read them from there rather
     * than taking parameters; any exception from a section is rethrown with the target path and
     * its message.
     */
    public void writeOut(String targetFile, final boolean useUnixLineEndings, final int lineWidth, final boolean isEscapeFieldNames, final boolean isOmitArrayElements) throws Exception {
        this.targetFile = targetFile;
        this.lineWidth = lineWidth;
        this.isEscapeFieldNames = isEscapeFieldNames;
        this.isOmitArrayElements = isOmitArrayElements;

        try (final PrintWriter out = new WrapPrintWriter(targetFile, useUnixLineEndings, lineWidth)) {

            writeHeader(out);

            writeFieldOverview(result.topLevelDoc, out);
            writeNodeDetails(result.topLevelDoc, out);

            writeLegend(out);
        }
        catch (Exception ex) {
            throw new Exception("Failed to generate documentation file " + targetFile + ":\n" + ex.getMessage());
        }
    }

    protected void writeHeader(final PrintWriter out) {
        out.println("Schema Analysis");
        out.println("===============");
        out.println();

        out.println("Server:          " + result.getConnectionInfo());
        out.println("Collection:      " + result.getDatabase() + "." + result.getCollection());
        out.print("Query:           ");
        if (result.getQueryBase() != null) {
            out.println(result.getQueryBase().toString());
        }
        else {
            out.println("{}");
        }
        out.print("Sort:            ");
        if (result.getSortBase() != null) {
            out.println(result.getSortBase().toString());
        }
        else {
            out.println("{}");
        }
        out.print("Limit:           ");
        // An aborted run is checked before the limit kind, and it reports the count held by the
        // top-level document rather than getNumDocsAnalyzed.
        if (result.isAborted()) {
            out.println("Partial results (" + result.topLevelDoc.getCount() + " documents)");
        }
        else if (result.getLimit() == AnalysisLimit.ALL_DOCS) {
            out.println("Analyzed all documents (" + result.getNumDocsAnalyzed() + ")");
        }
        else if (result.getLimit() == AnalysisLimit.FIRST_DOCS) {
            out.println("Analyzed first " + result.getNumDocsAnalyzed() + " documents");
        }
        else if (result.getLimit() == AnalysisLimit.LAST_DOCS) {
            out.println("Analyzed last " + result.getNumDocsAnalyzed() + " documents");
        }
        else if (result.getLimit() == AnalysisLimit.RANDOM_DOCS) {
            out.println("Analyzed " + result.getNumDocsAnalyzed() + " randomly sampled documents");
        }
        // Elements count as omitted if either this writer's option or the analysis result says so.
        out.println("Array elements:  " + ((isOmitArrayElements || result.isOmitArrayElements()) ? "omitted" : "included"));

        out.println("Total Documents: " + result.getTotalDocs());

        out.println("Start:           " + result.getFormattedStartTimestamp());
        out.println("End:             " + result.getFormattedEndTimestamp());
        out.println();

        // Document-level comments print only when non-empty, followed by a blank line.
        if (!result.topLevelDoc.getPlaintextComments().isEmpty()) {
            out.println(result.topLevelDoc.getPlaintextComments());
            out.println();
        }
        out.println("CONTENTS");
        out.println("========");
        out.println("1. Fields");
        out.println("2. Details");
        out.println("3. Legend");
    }

    /**
     * Prints one line per field, its name plus its global probability as a percentage, in
     * depth-first order. A deque of (node, label) pairs drives the walk: the front is popped, and
     * its children are pushed onto the front in reverse so they come out in their own order before
     * the popped node's later siblings. For top-level fields a and b where a holds x and y, the
     * lines come out as a, x, y, b. Returning on isInterrupted leaves the section partly written.
     */
    @SuppressWarnings("unchecked")
    protected void writeFieldOverview(final FieldNode topLevelDoc, final PrintWriter out) {
        out.println();
        out.println("1. FIELDS");
        out.println("=========");

        final LinkedList<Pair<AnalysisNode, String>> q = new LinkedList<>();

        // Note that node numbering starts at 1
        int i = 0;
        for (FieldNode fieldNode : topLevelDoc.getObjectInstance().getFields()) {
            if (isInterrupted) {
                return;
            }
            // Top-level labels run 1, 2, 3; the pre-increment makes the first one 1.
            q.add(new Pair<>(fieldNode, String.valueOf(++i)));
        }
        while (!q.isEmpty()) {
            if (isInterrupted) {
                return;
            }
            final Pair<AnalysisNode, String> curr =  q.pop();

            if (curr.getFirst() instanceof FieldNode) {
                final FieldNode field = (FieldNode)curr.getFirst();
                if (isEscapeFieldNames) {
                    out.print(JSONEscapers.STRING_ESCAPER_DISPLAY.escape(field.getGlobalName()));
                }
                else {
                    out.print(field.getGlobalName());
                }
                if (field.isArrayElement()) {
                    out.print(" (array element)");
                }
                // A global probability of 0.1234 prints as '  (12.34%)'.
                out.println(String.format("  (%1.2f%%)", field.getGlobalProbability() * 100.0));
                final LinkedList<Pair<AnalysisNode, String>> children = new LinkedList<>();

                // Note that node numbering starts at 1
                i = 1;

                // Child labels restart at 1 under each field and keep counting from embedded
                // fields into array elements, so a field labelled 3 with two embedded fields and
                // one element gives 3.1, 3.2, 3.3.
                ObjectInstanceNode objectInstance = field.getObjectInstance();
                if (objectInstance != null) {
                    for (FieldNode embeddedField : objectInstance.getFields()) {
                        if (isInterrupted) {
                            return;
                        }
                        children.add(new Pair<>(embeddedField, curr.getSecond() + '.' + i++));

                    }
                }
                ArrayInstanceNode arrayInstance = field.getArrayInstance();
                // Array elements are skipped when omitted, so neither they nor anything below them
                // appears in the outline.
                if (arrayInstance != null && !isOmitArrayElements) {
                    for (FieldNode element : arrayInstance.getIndexBasedElements()) {
                        if (isInterrupted) {
                            return;
                        }
                        children.add(new Pair<>(element, curr.getSecond() + '.' + i++));

                    } 
                }
                
                while (!children.isEmpty()) {
                    if (isInterrupted) {
                        return;
                    }
                    // Taking from the back and adding at the front puts the children at the head
                    // of the queue in their original order.
                    final Pair<AnalysisNode, String> child = children.removeLast();
                    q.addFirst(child);
                }
            }
        }
    }

    /**
     * Walks the same depth-first order as the outline, but each field's children and labels come
     * from writeFieldNode, so the label printed in each header, such as 1.2, is the field's path
     * of 1-based positions. The queue holds (field, label) pairs, and the children returned for
     * the popped field are moved to the front in reverse to keep their order. A null child list
     * adds nothing to the queue.
     */
    @SuppressWarnings("unchecked")
    protected void writeNodeDetails(final FieldNode topLevelDoc, final PrintWriter out) {
        out.println();
        out.println();
        out.println("2. DETAILS");
        out.println("==========");

        final LinkedList<Pair<FieldNode, String>> q = new LinkedList<>();

        // Note that node numbering starts at 1
        int i = 0;
        for (FieldNode fieldNode : topLevelDoc.getObjectInstance().getFields()) {
            q.add(new Pair<>(fieldNode, String.valueOf(++i)));
        }

        while (!q.isEmpty()) {
            final Pair<FieldNode, String> curr = q.pop();

            writeNodeHeader(curr.getFirst(), curr.getSecond(), out);
            final LinkedList<Pair<FieldNode, String>> children = writeFieldNode(curr.getFirst(), curr.getSecond(), out);

            if (children != null) {
                while (!children.isEmpty()) {
                    if (isInterrupted) {
                        return;
                    }
                    final Pair<FieldNode, String> child = children.removeLast();
                    q.addFirst(child);
                }
            }
        }
    }

    /**
     * Prints a blank line, a header such as '2.1. name (Field)' or '2.1. name (Array element)', a
     * dashed underline and any comments on the field. The underline matches the header length but
     * is capped at lineWidth when that is positive: '1.2. name (Field)' has 17 characters, so with
     * lineWidth 10 it gets 10 dashes.
     */
    protected void writeNodeHeader(final FieldNode fieldNode, final String level, final PrintWriter out) {
        out.println();
        final StringBuilder header = new StringBuilder();
        header.append(level);
        header.append('.');

        if (fieldNode instanceof FieldNode) {
            header.append(' ');
            if (isEscapeFieldNames) {
                header.append(JSONEscapers.STRING_ESCAPER_DISPLAY.escape(fieldNode.getGlobalName()));
            }
            else {
                header.append(fieldNode.getGlobalName());
            }
            if (fieldNode.isArrayElement()) {
                header.append(" (Array element)");
            } else {
                header.append(" (Field)");
            }
        }

        out.println(header.toString());

        int underlineLen = header.length();
        if (lineWidth > 0) {
            underlineLen = Math.min(lineWidth, underlineLen);
        }

        final StringBuffer underline = new StringBuffer();
        for (int i = 0; i < underlineLen; ++i) {
            underline.append('-');
        }
        out.println(underline.toString());

        // Comments print only when non-empty, with a blank line after them.
        final String comments = fieldNode.getPlaintextComments();

        if (!comments.isEmpty()) {
            out.println(comments);
            out.println();
        }
    }

    /**
     * Prints a field's count and probabilities, then its type breakdown, and returns the children
     * found in its instances for the caller to queue. The probability lines depend on the parent:
     * with no parent or a top-level parent only In-Document Probability is printed; under an
     * array-elements summary parent, the In-Object-Element and Member-of-Element pair; for an
     * array element, the In-Array and Element-of-Parent pair; otherwise, the In-Subdocument and
     * Member-of-Parent pair.
     */
    protected LinkedList<Pair<FieldNode, String>> writeFieldNode(final FieldNode fieldNode, final String level, final PrintWriter out) {

        out.println("Total Occurrences: " + fieldNode.getCount());
        out.println("Global Probability:" + printProbability(fieldNode.getGlobalProbability()));
        FieldNode parent = fieldNode.getParentFieldNode();
        if (parent != null && !parent.isTopLevelDocument()) {
            // The summary-parent check comes before isArrayElement, so a field matching both gets
            // the Object-element wording.
            if (parent.isArrayElementsSummary()) {
                out.println("In-Object-Element Probability: " + printProbability(fieldNode.getInDocumentProbability()));
                out.println("Member-of-Element Probability: " + printProbability(fieldNode.getParentMemberProbability()));
            }
            else if (fieldNode.isArrayElement()) {
                out.println("In-Array Probability: " + printProbability(fieldNode.getInDocumentProbability()));
                out.println("Element-of-Parent Probability: " + printProbability(fieldNode.getParentMemberProbability()));
            }
            else {
                out.println("In-Subdocument Probability: " + printProbability(fieldNode.getInDocumentProbability()));
                out.println("Member-of-Parent Probability: " + printProbability(fieldNode.getParentMemberProbability()));
            }
        }
        else {
            out.println("In-Document Probability: " + printProbability(fieldNode.getInDocumentProbability()));
        }

        out.println("Type Occurrences:");

        // Children are collected while the instances are printed, so their labels follow instance
        // order.
        return writeInstances(fieldNode, level, true, out);
    }

    /**
     * Lists each instance of the field as its type, type probability and count. With
     * isStepIntoInstanceNodes true, each instance's comments and statistics are printed too, and
     * child fields are gathered into one list shared by every instance; with false only an
     * indented summary line is printed and the returned list stays empty, which is how array
     * element types are shown.
     */
    private LinkedList<Pair<FieldNode, String>> writeInstances(final FieldNode containerField, final String level,
                                   final boolean isStepIntoInstanceNodes, final PrintWriter out) {
        LinkedList<Pair<FieldNode, String>> children = new LinkedList<>();

        for (InstanceNode instance : containerField.getInstances()) {
            // A type probability of 0.5 and a count of 7 give ' (50.00%, total:  7)', with the
            // count padded to two characters.
            String s = String.format(" (%1.2f%%, total: %2d)", instance.getTypeProbability() * 100.0, instance.getCount());
            if (isStepIntoInstanceNodes) {
                out.println("- " + instance.getType().toString() + s);
                if (!instance.getPlaintextComments().isEmpty()) {
                    out.println(instance.getPlaintextComments());
                }
                writeInstanceNode(instance, children, level, out);
            }
            else {
                out.println("    - " + instance.getType().toString() + s);
            }
        }
        return children;
    }

    /**
     * Prints an instance's global and type probabilities, then adds child pairs to the shared
     * list: the embedded fields of an Object instance, or, after the array properties are printed,
     * the elements of an Array instance unless they are omitted. Labels use the list's current
     * size, so numbering continues across instances; under level 2, an Object instance with two
     * fields followed by an Array instance with one element yields 2.1, 2.2, 2.3.
     */
    protected void writeInstanceNode(final InstanceNode instance, final LinkedList<Pair<FieldNode, String>> children, final String level, final PrintWriter out) {

        out.println("    Global Probability: " + printProbability(instance.getGlobalProbability()));
        out.println("    Type Probability: " + printProbability(instance.getTypeProbability()));

        if (instance instanceof ObjectInstanceNode) {

            ObjectInstanceNode objectInstance = (ObjectInstanceNode)instance;

            for (FieldNode field : objectInstance.getFields()) {
                if (isInterrupted) {
                    return;
                }
                children.add(new Pair<>(field, level + '.' + (children.size() + 1)));
            }
        }

        if (instance instanceof ArrayInstanceNode) {
            ArrayInstanceNode arrayInstance = (ArrayInstanceNode)instance;
            writeOutPropertiesArrayInstance(arrayInstance, level, out);

            // Elements are left out when omitted, as in writeFieldOverview.
            if (!isOmitArrayElements) {
                for (FieldNode element : arrayInstance.getIndexBasedElements()) {
                    if (isInterrupted) {
                        return;
                    }
                    children.add(new Pair<>(element, level + '.' + (children.size() + 1)));
                }
            }
        }
        // The three statistics blocks are each requested through ifBehaviourPresent by their
        // summary class and print in fixed order: the numeric range, average and zero count, then
        // the white-space count, then the true and false counts.
        instance.ifBehaviourPresent(InstanceWithHistogramSummary.class, behaviour -> {
            out.println("    Minimum Value: " + behaviour.getMinValue());
            out.println("    Maximum Value: " + behaviour.getMaxValue());
            out.println("    Average Value: " + behaviour.getAverage());
            out.println("    Is 0: " + behaviour.getZeroCount());
        });
        instance.ifBehaviourPresent(InstanceWithStringSummary.class, behaviour -> {
            out.println("    Only white-space: " + behaviour.getNumWhiteSpace());
        });
        instance.ifBehaviourPresent(InstanceWithBooleanSummary.class, behaviour -> {
            out.println("    True : " + behaviour.getNumTrue());
            out.println("    False: " + behaviour.getNumFalse());
        });
    }

    /**
     * Prints the average element count to two decimals and the total element count, then the
     * element types as indented summary lines. The non-stepping writeInstances call prints no
     * nested details, and its returned list is dropped, so element types add no children.
     */
    protected void writeOutPropertiesArrayInstance(final ArrayInstanceNode arrayInstance, final String level, final PrintWriter out) {

        out.println("    Average Number of Elements: " + String.format("%1.2f", arrayInstance.getAvgElements()));
        out.println("    Total Elements: " + arrayInstance.getTotalElements());
        out.println("    Array Element Types:");
        writeInstances(arrayInstance.getElementTypeSummaries(), level, false, out);
    }

    /**
     * Turns a fraction into a two-decimal percentage, so 0.05 becomes '5.00%'; String.format uses
     * the default locale, so the decimal separator can differ.
     */
    private static String printProbability(double value) {
        return String.format("%1.2f%%", value * 100.0);
    }

    /**
     * Prints fixed explanations of the labels used in the sections above, each as a term line, a
     * description, sometimes a note, and a blank line.
     */
    private void writeLegend(final PrintWriter out) {

        out.println();
        out.println("3. LEGEND");
        out.println("=========");
        out.println();


        out.println("Server:");

        out.println("The database server.");

        out.println();

        out.println("Collection:");

        out.println("The name of the database and collection.");

        out.println();

        out.println("Query:");

        out.println("The query that the analysis was based on.");

        out.println();

        out.println("Sort:");

        out.println("The sort that the analysis was based on.");

        out.println();

        out.println("Limit:");

        out.println("The number of documents analyzed.");

        out.println();

        out.println("Total Documents:");

        out.println("The total number of documents in the collection.");

        out.println();

        out.println("Start:");

        out.println("The start time of the analysis.");

        out.println();

        out.println("End:");

        out.println("The end time of the analysis.");

        out.println();

        out.println("Total Occurrences:");

        out.println("The total number of times a particular item was found across all documents.");

        out.println();

        out.println("Global Probability:");

        out.println("The global path probability of a particular item.");

        out.println();

        out.println("In-Document Probability:");

        out.println("The probability that a document contains a particular item.");

        out.println();

        // The probability entries come in pairs that match the wording writeFieldNode picks for
        // each parent kind, and each note contrasts the two measures of its pair.
        out.println("In-Object-Element Probability:");

        out.println("The probability with which an array element of type Object contains a particular field.");
        out.print("Note: This is subtly different from the Member-of-Element Probability, ");
        out.print("which considers the member probability across all found elements ");
        out.println("(i.e. not just the Object elements) of the array.");

        out.println();

        out.println("Member-of-Element Probability:");

        out.println("The probability that an element of an array contains a particular field.");
        out.print("Note: This is subtly different from the In-Object-Element Probability, which only considers ");
        out.println("the element probability across Object elements of the array.");

        out.println();

        out.println("In-Array Probability:");

        out.println("The probability with which an array contains a particular element.");
        out.print("Note: This is subtly different from the Element-of-Parent probability, which considers the member ");
        out.println("probability across all found instances (i.e. not just Array instances) of the parent field.");
        out.println();

        out.println("Element-of-Parent Probability:");

        out.println("The probability that the parent field contains a particular element.");
        out.print("Note: This is subtly different from the In-Array Probability, which only considers ");
        out.println("the member probability across Array instances of the parent field.");
        out.println();

        out.println("In-Subdocument Probability:");

        out.println("The probability with which a sub-document (i.e. Object field) contains a particular field.");
        out.print("Note: This is subtly different from the Member-of-Parent Probability, which considers the member ");
        out.println("probability across all found instances (i.e. not just Object instances) of the parent field.");
        out.println();

        out.println("Member-of-Parent Probability:");

        out.println("The probability that the parent field contains a particular field.");
        out.print("Note: This is subtly different from the In-Subdocument Probability, which only considers ");
        out.println("the member probability across Object instances of the parent field");
        out.println();

        out.println("Type Occurrences:");

        out.println("The different field types a particular field/element was found to have across all documents.");

        out.println();

        out.println("Type Probability:");

        out.println("The probability with which a particular field/element was found across all documents to have a certain type.");

        out.println();

        // These entries name the lines printed from the histogram, string and boolean summaries in
        // writeInstanceNode.
        out.println("Minimum Value:");

        out.println("The minimum value found in all instances of a particular field across all documents.");

        out.println();

        out.println("Maximum Value:");

        out.println("The maximum value found in all instances of a particular field across all documents.");

        out.println();

        out.println("Average Value:");

        out.println("The average value found in all instances of a particular field across all documents.");

        out.println();

        out.println("Is 0:");

        out.println("The number of times the given type of a particular field was 0 across all documents.");

        out.println();

        out.println("Empty:");

        out.println("The number of String instances of a particular field that were empty across all documents.");

        out.println();

        out.println("Only white-space:");

        out.println("The number of String instances of a particular field that contain only white-space, across all documents.");

        out.println();

        // The array entries describe the lines printed by writeOutPropertiesArrayInstance.
        out.println("Average Number of Elements:");

        out.println("The average number of elements contained in a particular Array field.");

        out.println();

        out.println("Total Elements:");

        out.println("The total number of elements found across all Array instances of a particular field.");

        out.println();

        out.println("Array Element Types:");

        out.println("The various element types found across all Array instances of a particular field.");
    }

}
