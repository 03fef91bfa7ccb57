/*
 * Renders an AnalysisResult as indented JSON text on a PrintWriter: a header with connection,
 * query, sort, limit and timing entries, then a nested "Fields" tree, then a fixed "Legend" object
 * describing each statistic. writeOutFields, writeOutField and writeInstances call each other
 * recursively, since each field lists its type instances and object or array instances open
 * further "Fields" or "Elements" blocks. Nesting depth lives in the shared indent counter, so
 * every increaseIndent must be matched by a decreaseIndent before the enclosing brace is written.
 * Each loop checks isInterrupted and stops writing at that point. Subclasses supply escaping by
 * overriding escape().
 */
package t3.schemaexplorer.documentation;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Locale;

import org.joda.time.DateTime;

import t3.schemaexplorer.AnalysisLimit;
import t3.schemaexplorer.data.AnalysisResult;
import t3.schemaexplorer.data.ArrayInstanceNode;
import t3.schemaexplorer.data.FieldNode;
import t3.schemaexplorer.data.InstanceNode;
import t3.schemaexplorer.data.ObjectInstanceNode;
import t3.schemaexplorer.data.summaries.InstanceWithBooleanSummary;
import t3.schemaexplorer.data.summaries.InstanceWithHistogramSummary;
import t3.schemaexplorer.data.summaries.InstanceWithStringSummary;
import t3.utils.datetime.Formatters;

/**
 * Holds per-call output options in fields so that the recursive helpers read them without passing
 * them along.
 */
abstract class AbstractJsonWriter extends DocumentationWriter {

	/**
	 * Number of spaces written by indent(out); each nesting level adds 2, so a field inside one
	 * sub-document is written at 6 spaces.
	 */
	protected int indent = 0;
	/**
	 * Set by each writeOut call; when true, the per-array "Elements" blocks are skipped and the
	 * element-types block ends without a comma.
	 */
	protected boolean isOmitArrayElements = false;
	/**
	 * Set by each writeOut call; textLineBreak reads it to choose the line break used inside the
	 * legend's two-part descriptions.
	 */
	protected boolean isHtmlLineBreaks = false;

	protected AbstractJsonWriter(AnalysisResult result) {
		super(result);
	}

	protected void increaseIndent() {
		indent += 2;
	}

	protected void decreaseIndent() {
		// Clamped at zero, so a decrease at indent 0 leaves it at 0 instead of -2.
		indent = Math.max(0, indent - 2);
	}

	protected void indent(PrintWriter out) {
		for (int i = 0; i < indent; i++) {
			out.print(" ");
		}
	}

	/**
	 * Escapes a string for output. Subclasses may override this; the default
	 * implementation returns the string unchanged.
	 * 
	 * @param s The string to be escaped.
	 * @return The escaped string.
	 */
	protected String escape(String s) {
		return s;
	}

	/**
	 * The two flags are stored before any output because writeInstances and textLineBreak read the
	 * fields, not the parameters. The header entries all end with a comma because the "Fields"
	 * block always follows them.
	 */
	void writeOut(PrintWriter out, boolean isOmitArrayElements, boolean isHtmlLineBreaks) throws Exception {
		this.isOmitArrayElements = isOmitArrayElements;
		this.isHtmlLineBreaks = isHtmlLineBreaks;

		out.println("{");
		increaseIndent();
		indent(out);
		// String values pass through escape() so that subclasses can adapt them to their output
		// format; numeric values such as Total Documents are written unquoted.
		out.println("\"Server\": \"" + escape(result.getConnectionInfo()) + "\",");
		indent(out);
		out.println("\"Database\": \"" + escape(result.getDatabase()) + "\",");
		indent(out);
		out.println("\"Collection\": \"" + escape(result.getCollection()) + "\",");
		indent(out);
		out.print("\"Query Criteria\": ");
		// A missing query base is written as the string "{}", so the entry is always present with
		// a string value.
		if (result.getQueryBase() != null) {
			out.println('\"' + escape(result.getQueryBase().toString()) + "\",");
		} else {
			out.println("\"{}\",");
		}

		indent(out);
		out.print("\"Sort\": ");
		if (result.getSortBase() != null) {
			out.println('\"' + escape(result.getSortBase().toString()) + "\",");
		} else {
			out.println("\"{}\",");
		}

		indent(out);
		out.print("\"Limit\": \"");
		// An aborted analysis prints "partial results" whatever its limit kind, because this
		// branch is tested first.
		if (result.isAborted()) {
			out.println("partial results\",");
		} else if (result.getLimit() == AnalysisLimit.ALL_DOCS) {
			out.println("analyzed all documents\",");
		} else if (result.getLimit() == AnalysisLimit.FIRST_DOCS) {
			out.println("analyzed first " + result.getNumDocsAnalyzed() + " documents\",");
		} else if (result.getLimit() == AnalysisLimit.LAST_DOCS) {
			out.println("analyzed last " + result.getNumDocsAnalyzed() + " documents\",");
		} else if (result.getLimit() == AnalysisLimit.RANDOM_DOCS) {
			out.println("analyzed " + result.getNumDocsAnalyzed() + " randomly sampled documents\",");
		}

		indent(out);
		// "included" only when neither this call's flag nor the result's own flag asks to omit
		// array elements.
		out.println("\"Array elements\": \""
			+ ((!isOmitArrayElements && !result.isOmitArrayElements()) ? "included" : "omitted") + "\",");

		indent(out);
		out.println("\"Total Documents\": " + result.getTotalDocs() + ",");

		// Both timestamps are converted to the UTC zone before the ISO-with-offset formatter
		// prints them, so Start and End are written in the same zone.
		DateTime dt = Formatters.convertToTimeZone(result.getStartTimestamp(), "UTC");
		String formattedDate = Formatters.getIsoWithOffsetFormatter().print(dt);
		indent(out);
		out.println("\"Start\": \"" + formattedDate + "\",");

		dt = Formatters.convertToTimeZone(result.getEndTimestamp(), "UTC");
		formattedDate = Formatters.getIsoWithOffsetFormatter().print(dt);
		indent(out);
		out.println("\"End\": \"" + formattedDate + "\",");

		// The Comments entry appears only when the top-level document has non-empty comments.
		if (!result.topLevelDoc.getPlaintextComments().isEmpty()) {
			indent(out);
			out.print("\"Comments\": \"");
			out.println(escape(result.topLevelDoc.getPlaintextComments()) + "\",");
		}

		// The top-level "Fields" block gets a trailing comma because the Legend follows it.
		writeOutFields("Fields", result.topLevelDoc.getObjectInstance().getFields(), out, true);
		// After an interruption, neither the legend nor the closing brace is written.
		if (isInterrupted) {
			return;
		}

		writeLegend(out);
		indent(out);
		out.println("}");
	}

	/**
	 * Writes a named object whose members are fields. The "," separator is printed before every
	 * field except the first, and writeOutField ends without a newline, so the separator joins the
	 * previous closing brace and the last field gets no trailing comma. An empty collection
	 * produces an opening brace, a blank line and a closing brace.
	 */
	private void writeOutFields(String collectionName, Collection<FieldNode> fields, PrintWriter out,
			boolean hasCommaAfter) {
		indent(out);
		out.println("\"" + collectionName + "\": {");
		increaseIndent();
		boolean isFirst = true;
		for (FieldNode fieldNode : fields) {
			// Returning here leaves this block unclosed and the indent raised.
			if (isInterrupted) {
				return;
			}
			if (!isFirst) {
				out.println(",");
			} else {
				isFirst = false;
			}
			writeOutField(fieldNode, out);
		}
		out.println();
		decreaseIndent();
		indent(out);
		out.println("}" + (hasCommaAfter ? "," : ""));
	}

	/**
	 * Writes "rawName": { Full Path, optional Comments, statistics, Type Instances }. The closing
	 * brace is printed without a line end so the caller can append "," or a newline.
	 */
	protected void writeOutField(FieldNode field, PrintWriter out) {
		indent(out);
		out.println('\"' + escape(field.getRawName()) + "\": {");
		increaseIndent();
		indent(out);
		out.println("\"Full Path\": \"" + escape(field.getGlobalName()) + "\",");
		String comments = field.getPlaintextComments();
		if (!comments.isEmpty()) {
			indent(out);
			out.print("\"Comments\": \"");
			out.println(escape(comments) + "\",");
		}

		writeFieldStats(field, out);
		writeInstances(field, out);
		decreaseIndent();
		indent(out);
		out.print("}");
	}

	/**
	 * Chooses the probability labels from the field's position. A field with no parent, or whose
	 * parent is the top-level document, gets one "In-Document Probability". Any other field gets
	 * two entries, labelled for an object element of an array, an array element, or a sub-document
	 * member. Every line ends with a comma because "Type Instances" always follows.
	 */
	private void writeFieldStats(FieldNode field, PrintWriter out) {
		indent(out);
		out.println("\"Total Occurrences\": " + field.getCount() + ",");
		indent(out);
		out.println("\"Global Probability\": " + field.getGlobalProbability() + ",");
		FieldNode parent = field.getParentFieldNode();
		if (parent != null && !parent.isTopLevelDocument()) {
			if (parent.isArrayElementsSummary()) { // then the parent is an array of sub-documents (Objects)
				indent(out);
				out.println("\"In-Object-Element Probability\": " + field.getInDocumentProbability() + ",");
				indent(out);
				out.println("\"Member-of-Element Probability\": " + field.getParentMemberProbability() + ",");
			} else if (field.isArrayElement()) {
				indent(out);
				out.println("\"In-Array Probability\": " + field.getInDocumentProbability() + ",");
				indent(out);
				out.println("\"Element-of-Parent Probability\": " + field.getParentMemberProbability() + ",");
			} else {
				indent(out);
				out.println("\"In-Sub-Document Probability\": " + field.getInDocumentProbability() + ",");
				indent(out);
				out.println("\"Member-of-Parent Probability\": " + field.getParentMemberProbability() + ",");
			}
		} else {
			indent(out);
			out.println("\"In-Document Probability\": " + field.getInDocumentProbability() + ",");
		}
	}

	/**
	 * Writes one object per element type found across this array instance, with its count and type
	 * and global probabilities. hasCommaAfter tells whether an "Elements" block follows.
	 */
	private void writeArrayElementTypesSummary(ArrayInstanceNode arrayInstanceNode, PrintWriter out,
			boolean hasCommaAfter) {
		indent(out);
		out.println("\"Array Element Types\": {");
		increaseIndent();
		boolean isFirst = true;
		for (InstanceNode instance : arrayInstanceNode.getElementTypeSummaries().getInstances()) {
			if (isInterrupted) {
				return;
			}
			if (!isFirst) {
				out.println(",");
			} else {
				isFirst = false;
			}
			indent(out);
			out.println("\"" + instance.getType().toString() + "\": {");
			increaseIndent();
			indent(out);
			out.println("\"Total Occurrences\": " + instance.getCount() + ",");
			indent(out);
			out.println("\"Type Probability\": " + instance.getTypeProbability() + ",");
			indent(out);
			// Printed without a line end; the closing brace of this type follows on the same line.
			out.print("\"Global Probability\": " + instance.getGlobalProbability());
			decreaseIndent();
			indent(out);
			out.print("}");
		}
		out.println();
		decreaseIndent();
		indent(out);
		out.println("}" + (hasCommaAfter ? "," : ""));
	}

	/**
	 * Writes one object per type instance of the field. The last mandatory entry, Global
	 * Probability, is printed without a comma or line end. Each optional block below starts by
	 * printing ",", so entries stay comma-separated whichever blocks appear. Object instances
	 * recurse through writeOutFields; array instances add element statistics and, unless omitted,
	 * an "Elements" block.
	 */
	private void writeInstances(FieldNode field, PrintWriter out) {
		indent(out);
		out.println("\"Type Instances\": {");
		increaseIndent();
		boolean isFirst = true;
		for (InstanceNode instance : field.getInstances()) {
			if (isInterrupted) {
				return;
			}

			if (!isFirst) {
				out.println(",");
			} else {
				isFirst = false;
			}
			indent(out);
			out.println("\"" + instance.getType().toString() + "\": {");
			increaseIndent();
			if (!instance.getPlaintextComments().isEmpty()) {
				indent(out);
				out.print("\"Comments\": \"");
				out.println(escape(instance.getPlaintextComments()) + "\",");
			}
			indent(out);
			out.println("\"Total Occurrences\": " + instance.getCount() + ",");
			indent(out);
			out.println("\"Type Probability\": " + instance.getTypeProbability() + ",");
			indent(out);
			out.print("\"Global Probability\": " + instance.getGlobalProbability());
			if (instance instanceof ObjectInstanceNode) {
				out.println(",");
				// Nested "Fields" takes no trailing comma because it normally closes this
				// instance's object.
				writeOutFields("Fields", ((ObjectInstanceNode) instance).getFields(), out, false);
			}
			if (instance instanceof ArrayInstanceNode) {
				ArrayInstanceNode arrayInstance = (ArrayInstanceNode) instance;
				out.println(",");
				indent(out);
				// Shown with two decimals and a decimal point in every locale, for example an average
				// of 2.5 elements prints as 2.50.
				out.println("\"Average Number Of Elements\": " + String.format(Locale.ROOT, "%1.2f", arrayInstance.getAvgElements())
					+ ",");
				indent(out);
				out.println("\"Total Elements\": " + arrayInstance.getTotalElements() + ",");
				// The element-types block needs a comma exactly when the "Elements" block is
				// written after it.
				writeArrayElementTypesSummary(arrayInstance, out, !isOmitArrayElements);
				if (!isOmitArrayElements) {
					writeOutFields("Elements", arrayInstance.getIndexBasedElements(), out, false);
				}
			}
			// Histogram summaries (min/max/average)
			instance.ifBehaviourPresent(InstanceWithHistogramSummary.class, behaviour -> {
				out.println(",");
				indent(out);
				out.println("\"Minimum Value\": " + behaviour.getMinValue() + ",");
				indent(out);
				out.println("\"Maximum Value\": " + behaviour.getMaxValue() + ",");
				indent(out);
				out.println("\"Average Value\": " + behaviour.getAverage() + ",");
				indent(out);
				out.println("\"Is 0\": " + behaviour.getZeroCount());
			});
			// String
			instance.ifBehaviourPresent(InstanceWithStringSummary.class, behaviour -> {
				out.println(",");
				indent(out);
				out.println("\"Is Only White Space\": " + behaviour.getNumWhiteSpace());
			});
			// Booleans
			instance.ifBehaviourPresent(InstanceWithBooleanSummary.class, behaviour -> {
				out.println(",");
				indent(out);
				out.println("\"True\": " + behaviour.getNumTrue() + ",");
				indent(out);
				out.println("\"False\": " + behaviour.getNumFalse());
			});
			// The instance's closing brace is printed without a line end, so the next iteration's
			// "," or the println after the loop finishes the line.
			decreaseIndent();
			indent(out);
			out.print("}");
		}
		out.println();
		decreaseIndent();
		indent(out);
		// No trailing comma, since "Type Instances" is the last member of the field object.
		out.println("}");
	}

	/**
	 * Writes a fixed object that maps each output label to a description. Every entry except the
	 * last ends with "},". The description texts are written directly without escape(). The longer
	 * probability descriptions join a sentence and a note with textLineBreak().
	 */
	private void writeLegend(PrintWriter out) {
		indent(out);
		out.println("\"Legend\": {");
		increaseIndent();
		indent(out);
		out.println("\"Server\": {");
		increaseIndent();
		indent(out);
		out.println("\"Description\": \"The database server.\"");
		decreaseIndent();
		indent(out);
		out.println("},");
		indent(out);
		out.println("\"Database\": {");
		increaseIndent();
		indent(out);
		out.println("\"Description\": \"The name of the database.\"");
		decreaseIndent();
		indent(out);
		out.println("},");
		indent(out);
		out.println("\"Collection\": {");
		increaseIndent();
		indent(out);
		out.println("\"Description\": \"The name of the collection.\"");
		decreaseIndent();
		indent(out);
		out.println("},");
		indent(out);
		out.println("\"Query Criteria\": {");
		increaseIndent();
		indent(out);
		out.println("\"Description\": \"The query that the analysis was based on.\"");
		decreaseIndent();
		indent(out);
		out.println("},");
		indent(out);
		out.println("\"Sort\": {");
		increaseIndent();
		indent(out);
		out.println("\"Description\": \"The sort that the analysis was based on.\"");
		decreaseIndent();
		indent(out);
		out.println("},");
		indent(out);
		out.println("\"Limit\": {");
		increaseIndent();
		indent(out);
		out.println("\"Description\": \"The limit on the analysis base.\"");
		decreaseIndent();
		indent(out);
		out.println("},");
		indent(out);
		out.println("\"Total Documents\": {");
		increaseIndent();
		indent(out);
		out.println("\"Description\": \"The total number of documents in the collection.\"");
		decreaseIndent();
		indent(out);
		out.println("},");
		indent(out);
		out.println("\"Start\": {");
		increaseIndent();
		indent(out);
		out.println("\"Description\": \"The start time of the analysis.\"");
		decreaseIndent();
		indent(out);
		out.println("},");
		indent(out);
		out.println("\"End\": {");
		increaseIndent();
		indent(out);
		out.println("\"Description\": \"The end time of the analysis.\"");
		decreaseIndent();
		indent(out);
		out.println("},");
		indent(out);
		out.println("\"Total Occurrences\": {");
		increaseIndent();
		indent(out);
		out.println(
			"\"Description\": \"The total number of times a particular item was found across all documents.\"");
		decreaseIndent();
		indent(out);
		out.println("},");
		indent(out);
		out.println("\"Global Probability\": {");
		increaseIndent();
		indent(out);
		out.println("\"Description\": \"The global path probability of a particular item.\"");
		decreaseIndent();
		indent(out);
		out.println("},");
		indent(out);
		out.println("\"In-Document Probability\": {");
		increaseIndent();
		indent(out);
		out.println("\"Description\": \"The probability that a document contains a particular item.\"");
		decreaseIndent();
		indent(out);
		out.println("},");

		indent(out);
		out.println("\"In-Object-Element Probability\": {");
		increaseIndent();
		indent(out);
		out.print(
			"\"Description\": \"The probability with which an array element of type Object contains a particular field.");
		// Separates the description from its note using the style chosen by the writeOut flag.
		out.print(textLineBreak());
		out.print(
			"Note: This is subtly different from the Member-of-Element Probability, "
				+ "which considers the member probability across all found elements ");
		out.println("(i.e. not just the Object elements) of the array.\"");
		decreaseIndent();
		indent(out);
		out.println("},");
		indent(out);
		out.println("\"Member-of-Element Probability\": {");
		increaseIndent();
		indent(out);
		out.print(
			"\"Description\": \"The probability that an element of an array contains a particular field.");
		out.print(textLineBreak());
		out.print(
			"Note: This is subtly different from the In-Object-Element Probability, which only considers ");
		out.println("the element probability across Object elements of the array.\"");
		decreaseIndent();
		indent(out);
		out.println("},");
		indent(out);

		out.println("\"In-Array Probability\": {");
		increaseIndent();
		indent(out);
		out.print("\"Description\": \"The probability with which an array contains a particular element.");
		out.print(textLineBreak());
		out.print(
			"Note: This is subtly different from the Element-of-Parent probability, which considers the member ");
		out.println(
			"probability across all found instances (i.e. not just Array instances) of the parent field.\"");
		decreaseIndent();
		indent(out);
		out.println("},");
		indent(out);
		out.println("\"Element-of-Parent Probability\": {");
		increaseIndent();
		indent(out);
		out.print(
			"\"Description\": \"The probability that the parent field contains a particular element.");
		out.print(textLineBreak());
		out.print(
			"Note: This is subtly different from the In-Array Probability, which only considers ");
		out.println("the member probability across Array instances of the parent field.\"");
		decreaseIndent();
		indent(out);
		out.println("},");

		indent(out);
		out.println("\"In-Sub-Document Probability\": {");
		increaseIndent();
		indent(out);
		out.print(
			"\"Description\": \"The probability with which a sub-document (i.e. Object field) contains a particular field.");
		out.print(textLineBreak());
		out.print("Note: This is subtly different from the Member-of-Parent Probability"
			+ ", which considers the member ");
		out.println(
			"probability across all found instances (i.e. not just Object instances) of the parent field.\"");
		decreaseIndent();
		indent(out);
		out.println("},");
		indent(out);
		out.println("\"Member-of-Parent Probability\": {");
		increaseIndent();
		indent(out);
		out.print(
			"\"Description\": \"The probability that the parent field contains a particular field.");
		out.print(textLineBreak());
		out.print(
			"Note: This is subtly different from the In-Sub-Document Probability, which only considers ");
		out.println("the member probability across Object instances of the parent field.\"");
		decreaseIndent();
		indent(out);
		out.println("},");

		indent(out);
		out.println("\"Type Instances\": {");
		increaseIndent();
		indent(out);
		out.println(
			"\"Description\": \"The different field types a particular field/element was found to have "
				+ "across all documents.\"");
		decreaseIndent();
		indent(out);
		out.println("},");
		indent(out);
		out.println("\"Type Probability\": {");
		increaseIndent();
		indent(out);
		out.println(
			"\"Description\": \"The probability with which a particular field/element was found across all "
				+ "documents to have a certain type.\"");
		decreaseIndent();
		indent(out);
		out.println("},");
		indent(out);
		out.println("\"Minimum Value\": {");
		increaseIndent();
		indent(out);
		out.println("\"Description\": \"The minimum value found in all instances of a particular field "
			+ "across all documents.\"");
		decreaseIndent();
		indent(out);
		out.println("},");
		indent(out);
		out.println("\"Maximum Value\": {");
		increaseIndent();
		indent(out);
		out.println("\"Description\": \"The maximum value found in all instances of a particular field "
			+ "across all documents.\"");
		decreaseIndent();
		indent(out);
		out.println("},");
		indent(out);
		out.println("\"Average Value\": {");
		increaseIndent();
		indent(out);
		out.println("\"Description\": \"The average value found in all instances of a particular field "
			+ "across all documents.\"");
		decreaseIndent();
		indent(out);
		out.println("},");
		indent(out);
		out.println("\"Is 0\": {");
		increaseIndent();
		indent(out);
		out.println("\"Description\": \"The number of times the given type of a particular field was "
			+ "0 across all documents.\"");
		decreaseIndent();
		indent(out);
		out.println("},");
		indent(out);
		out.println("\"Is Empty\": {");
		increaseIndent();
		indent(out);
		out.println("\"Description\": \"The number of String instances of a particular field that "
			+ "were empty across all documents.\"");
		decreaseIndent();
		indent(out);
		out.println("},");
		indent(out);
		out.println("\"Is Only White Space\": {");
		increaseIndent();
		indent(out);
		out.println(
			"\"Description\": \"The number of String instances of a particular field that contain only white-space, "
				+ "across all documents.\"");
		decreaseIndent();
		indent(out);
		out.println("},");
		indent(out);
		out.println("\"Average Number of Elements\": {");
		increaseIndent();
		indent(out);
		out.println("\"Description\": \"The average number of elements contained in a particular Array field.\"");
		decreaseIndent();
		indent(out);
		out.println("},");
		indent(out);
		out.println("\"Total Elements\": {");
		increaseIndent();
		indent(out);
		out.println(
			"\"Description\": \"The total number of elements found across all Array instances of a particular field.\"");
		decreaseIndent();
		indent(out);
		out.println("},");
		indent(out);
		out.println("\"Array Element Types\": {");
		increaseIndent();
		indent(out);
		out.println(
			"\"Description\": \"The various element types found across all Array instances of a particular field.\"");
		decreaseIndent();
		indent(out);
		// The last legend entry has no comma; the two closing braces that follow close the Array
		// Element Types entry's parent and the Legend object.
		out.println("}");
		decreaseIndent();
		indent(out);
		out.println("}");
	}

	/**
	 * Returns "<br/>" for HTML output. Otherwise it returns the two characters backslash and n,
	 * which inside a JSON string literal read as a newline escape and do not break the literal
	 * across lines.
	 */
	private String textLineBreak() {
		if (isHtmlLineBreaks) {
			return "<br/>";
		}
		return "\\n";
	}
}
