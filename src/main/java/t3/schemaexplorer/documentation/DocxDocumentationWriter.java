package t3.schemaexplorer.documentation;

import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.LinkedList;

import javax.xml.bind.JAXBElement;

import org.apache.commons.math3.util.Pair;
import org.docx4j.convert.out.pdf.PdfConversion;
import org.docx4j.convert.out.pdf.viaXSLFO.Conversion;
import org.docx4j.convert.out.pdf.viaXSLFO.PdfSettings;
import org.docx4j.jaxb.Context;
import org.docx4j.model.structure.PageSizePaper;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.WordprocessingML.StyleDefinitionsPart;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.Br;
import org.docx4j.wml.CTBookmark;
import org.docx4j.wml.CTMarkupRange;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.Style;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TblWidth;
import org.docx4j.wml.Tc;
import org.docx4j.wml.TcPr;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;
import org.pmw.tinylog.Logger;

import t3.schemaexplorer.AnalysisLimit;
import t3.schemaexplorer.data.AnalysisResult;
import t3.schemaexplorer.data.ArrayInstanceNode;
import t3.schemaexplorer.data.FieldNode;
import t3.schemaexplorer.data.InstanceNode;
import t3.schemaexplorer.data.ObjectInstanceNode;
import t3.utils.Daemon3TThread;
import t3.utils.json.JSONEscapers;

public class DocxDocumentationWriter extends DocumentationWriter {
	
	public static final String PS_LETTER = "US Letter";
	public static final String PS_LEGAL = "Legal";
	public static final String PS_A3 = "A3";
	public static final String PS_A4 = "A4";
	public static final String PS_A5 = "A5";
	public static final String PS_B4JIS = "B4 (JIS)";
	
	protected boolean isEscapeFieldNames = true;
	protected boolean isOmitArrayElements = false;
	
	protected WordprocessingMLPackage wordMLPackage = null;
	
	protected ObjectFactory factory = null;
	
	protected int bookmarkId = 0;
	
	protected static final Object initLock = new Object();

	/**
	 * Constructor
	 * @param result The associated {@link AnalysisResult}
	 */
	public DocxDocumentationWriter(AnalysisResult result) {
		super(result);
	}
	
	/**
	 * Write the document title to the document.
	 */
	protected void writeTitle() throws Exception {
		wordMLPackage.getMainDocumentPart().addStyledParagraphOfText("Title", "Schema Analysis");
	}
	
	/**
	 * Triggers initialization of the DOCX rendering engine in background,
	 * thus making later calls to {@link #writeOut(String, String, boolean, boolean, boolean, boolean, boolean) writeOut} more responsive.
	 */
	public static void initInBackground() {
		// Creating one throwaway package loads the docx4j classes and context early; the daemon
		// thread keeps this from holding up shutdown.
		new Daemon3TThread(new Runnable(){
			@Override
			public void run() {
				try {
					// Held during the warm-up so writeOut, which takes the same lock, waits for it
					// rather than creating a package at the same time.
					synchronized(initLock) {
						WordprocessingMLPackage.createPackage();
					}
				} catch (Exception ex) {
					// Warm-up failure is only logged at debug level; writeOut creates its own
					// package anyway.
					Logger.debug("Failed to init word processing: " + ex.getMessage());
				}
			}
		}, "DocxDocumentationWriter::init").start();
	}
	
	/**
	 * Write an info box on the output document and display a number of information on the collection
	 * analyzed and also on the process of analysis itself. 
	 */
	protected void writeInfo() {
		Tbl table = factory.createTbl();
		addInfoRow(table, "Server:", result.getConnectionInfo());
		addInfoRow(table, "Collection:", result.getDatabase() + "." + result.getCollection());
		addInfoRow(table, "Query Criteria:", result.getQueryBase() == null ? "{}" : result.getQueryBase().toString());
		addInfoRow(table, "Sort:", result.getSortBase() == null ? "{}" : result.getSortBase().toString());
		String limit;
		if (result.isAborted()) {
			// An aborted analysis reports the top-level count instead of the number analyzed, and
			// takes precedence over the limit mode.
			limit = "Partial results (" + result.topLevelDoc.getCount() + " documents)";
		} else if (result.getLimit() == AnalysisLimit.ALL_DOCS) {
			limit = "Analyzed all documents (" + result.getNumDocsAnalyzed() + ")";
		} else if (result.getLimit() == AnalysisLimit.FIRST_DOCS) {
			limit = "Analyzed first " + result.getNumDocsAnalyzed() + " documents";
		} else if (result.getLimit() == AnalysisLimit.LAST_DOCS) {
			limit = "Analyzed last " + result.getNumDocsAnalyzed() + " documents";
		} else if (result.getLimit() == AnalysisLimit.RANDOM_DOCS) {
			limit = "Analyzed " + result.getNumDocsAnalyzed() + " randomly sampled documents";
		} else {
			// Any other limit mode shows an empty value.
			limit = "";
		}
		addInfoRow(table, "Limit:", limit);
		// Array elements are reported as included only if neither this writer nor the analysis
		// omitted them.
		addInfoRow(table, "Array elements:", (!isOmitArrayElements && !result.isOmitArrayElements() ? "included" : "omitted"));
		addInfoRow(table, "Total Documents:", result.getTotalDocs() + "");
		addInfoRow(table, "Start:", result.getFormattedStartTimestamp());
		addInfoRow(table, "End:", result.getFormattedEndTimestamp());
		wordMLPackage.getMainDocumentPart().addObject(table);
	}
	
	/**
	 * Add a key-value pair to the info table 
	 * @param table The table to add to
	 * @param key The key to display
	 * @param value The value to display
	 */
	protected void addInfoRow(Tbl table, String key, String value) {
		Tr tableRow = factory.createTr();
		Tc tableCell = factory.createTc();
		P p = wordMLPackage.getMainDocumentPart().createParagraphOfText(key);
		tableCell.getContent().add(p);
		tableRow.getContent().add(tableCell);
		tableCell = factory.createTc();
		p = wordMLPackage.getMainDocumentPart().createParagraphOfText(value);
		tableCell.getContent().add(p);
		tableRow.getContent().add(tableCell);
		table.getContent().add(tableRow);
	}

	/**
	 * Write a table with an overview of all fields found in the documents analyzed and the location
	 * where the details on that field may be found on.
	 */
	protected void writeFieldOverview() {
		FieldNode topLevelDoc = result.topLevelDoc;
		wordMLPackage.getMainDocumentPart().addStyledParagraphOfText("Heading1", "Fields Overview");
		Tbl overviewTable = factory.createTbl();
		// Depth-first walk with a work stack: children are pushed back onto the front of the queue
		// in reverse order, so each field's subtree is listed right after it and in its original
		// order. The same numbering scheme is used in writeFieldDetails, so the overview
		// hyperlinks resolve to matching bookmarks.
		LinkedList<Pair<FieldNode, String>> q = new LinkedList<Pair<FieldNode, String>>();
		int i = 0;
		for (FieldNode fieldNode : topLevelDoc.getObjectInstance().getFields()) {
			if (isInterrupted)
				return;
			// Top-level fields are numbered from 1; the string becomes the dotted level, e.g. "3".
			q.add(new Pair<FieldNode, String>(fieldNode, String.valueOf(++i)));
		}
		// Each field produces one overview row, followed by its subtree.
		while(!q.isEmpty()) {
			if (isInterrupted)
				return;
			Pair<FieldNode, String> curr = q.pop();
			String fieldName;
			if (isEscapeFieldNames)
				fieldName = JSONEscapers.STRING_ESCAPER_DISPLAY.escape(curr.getFirst().getGlobalName());
			else
				fieldName = curr.getFirst().getGlobalName();
			if (curr.getFirst().isArrayElement()) {
				fieldName += " (array element)";
			}
			addOverviewRow(overviewTable, curr.getSecond(), fieldName, curr.getSecond());
			LinkedList<Pair<FieldNode, String>> children = new LinkedList<Pair<FieldNode, String>>();
			// Numbering restarts at 1 for each parent and follows the order of the field's
			// instances, as writeInstanceNode does, so the children of an array instance come
			// before those of an object instance, e.g. a field "2" with three elements and two
			// members yields 2.1 to 2.5.
			i = 1;
			for (InstanceNode instance : curr.getFirst().getInstances()) {
				if (instance instanceof ObjectInstanceNode) {
					for (FieldNode embeddedField : ((ObjectInstanceNode) instance).getFields()) {
						if (isInterrupted)
							return;
						children.add(new Pair<FieldNode, String>(embeddedField, curr.getSecond() + '.' + i++));
					}
				} else if (instance instanceof ArrayInstanceNode && !isOmitArrayElements) {
					for (FieldNode element : ((ArrayInstanceNode) instance).getIndexBasedElements()) {
						if (isInterrupted)
							return;
						children.add(new Pair<FieldNode, String>(element, curr.getSecond() + '.' + i++));
					}
				}
			}
			while(!children.isEmpty()) {
				if (isInterrupted)
					return;
				// Removing from the tail and adding to the head keeps the children in order at the
				// front of q, e.g. children [a, b, c] become q = [a, b, c, rest...].
				Pair<FieldNode, String> child = children.removeLast();
				q.addFirst(child);
			}
		}
		wordMLPackage.getMainDocumentPart().addObject(overviewTable);
	}
	
	/**
	 * Write a row with information on a particular field to the overview table
	 * @param table The target overview table
	 * @param level The level of dotted notation (point at the field details section)
	 * @param fieldName The field name/dotted path
	 * @param fieldLink The field identification used to create a unique link to the details section.
	 */
	protected void addOverviewRow(Tbl table, String level, String fieldName, String fieldLink) {
		Tr tableRow = factory.createTr();
		Tc tableCell = factory.createTc();
		P pLevel = wordMLPackage.getMainDocumentPart().createParagraphOfText(level);
		tableCell.getContent().add(pLevel);
		tableRow.getContent().add(tableCell);
		tableCell = factory.createTc();
		P pFieldName = wordMLPackage.getMainDocumentPart().createParagraphOfText(null);
		// The link target is the dotted level string, which writeField uses as the bookmark name,
		// so both walks must number fields identically or links dangle.
		P.Hyperlink hl = MainDocumentPart.hyperlinkToBookmark(fieldLink, fieldName);
		pFieldName.getContent().add(hl);
		tableCell.getContent().add(pFieldName);
		tableRow.getContent().add(tableCell);
		table.getContent().add(tableRow);
	}

	/**
	 * Writes tables with statistics on all fields found in the documents analyzed.
	 * @throws Exception
	 */
	protected void writeFieldDetails() throws Exception {
		wordMLPackage.getMainDocumentPart().addStyledParagraphOfText("Heading1", "Field Details");
		LinkedList<Pair<FieldNode, String>> q = new LinkedList<Pair<FieldNode, String>>();
		int i = 0;
		for (FieldNode fieldNode : result.topLevelDoc.getObjectInstance().getFields()) {
			if (isInterrupted)
				return;
			q.add(new Pair<FieldNode, String>(fieldNode, String.valueOf(++i)));
		}
		while (!q.isEmpty()) {
			if (isInterrupted)
				return;
			Pair<FieldNode, String> curr = q.pop();
			// writeField returns the children to visit next; a null result is tolerated and simply
			// contributes no children.
			LinkedList<Pair<FieldNode, String>> children = writeField(curr.getFirst(), curr.getSecond());
			if (children != null) {
				while (!children.isEmpty()) {
					if (isInterrupted)
						return;
					// Same reverse-push as in the overview, keeping a depth-first order so each
					// field's details follow it directly.
					Pair<FieldNode, String> child = children.removeLast();
					q.addFirst(child);
				}
			}
		}
	}
	
	/**
	 * Add a row with a particular statistic to a statistics table
	 * @param table The table to write to.
	 * @param key The key to use
	 * @param value The value to associate with the key
	 */
	protected void addStatsRow(Tbl table, String key, String value) {
		addStatsRow(table, key, false, 0, value);
	}
	
	/**
	 * Add a row with a particular statistic to a statistics table, with further decoration options
	 * @param table The table to write to.
	 * @param key The key to use
	 * @param isKeyBold Whether to use bold font for the key
	 * @param keyIndentation The amount of indentation to use for the key
	 * @param value The value to associate with the key
	 */
	protected void addStatsRow(Tbl table, String key, boolean isKeyBold, int keyIndentation, String value) {
		Tr tableRow = factory.createTr();
		Tc tableCell = factory.createTc();
		TcPr tableCellProperties = new TcPr();
		TblWidth tableWidth = new TblWidth();
		// Fixed key column width in twentieths of a point (4500 is 3.125 inches), so statistics
		// tables line up across fields.
		tableWidth.setW(BigInteger.valueOf(4500));
		tableCellProperties.setTcW(tableWidth);
		tableCell.setTcPr(tableCellProperties);
		// The paragraph is created empty because the key goes through writeControlText, which
		// turns newlines and tabs in the key into breaks and tabs.
		P p = wordMLPackage.getMainDocumentPart().createParagraphOfText(null);
		if (keyIndentation > 0) {
			PPr pProperties = factory.createPPr();
			PPrBase.Ind ind = new PPrBase.Ind();
			ind.setLeft(BigInteger.valueOf(keyIndentation));
			pProperties.setInd(ind);
			p.setPPr(pProperties);
		}
		writeControlText(p, isKeyBold, key);
		tableCell.getContent().add(p);
		tableRow.getContent().add(tableCell);
		tableCell = factory.createTc();
		p = wordMLPackage.getMainDocumentPart().createParagraphOfText(value);
		tableCell.getContent().add(p);
		tableRow.getContent().add(tableCell);
		table.getContent().add(tableRow);
	}
	
	/**
	 * Writes a table with statistics on a single field to the DOCX output file, and also on the comments
	 * associated with said field.
	 * @param fieldNode The field to generate the report for
	 * @param level The field position in dotted notation
	 * @return The child fields of this field.
	 */
	protected LinkedList<Pair<FieldNode, String>> writeField(FieldNode fieldNode, String level) {
		String fieldTitle = level + ". ";
		if (isEscapeFieldNames)
			fieldTitle += JSONEscapers.STRING_ESCAPER_DISPLAY.escape(fieldNode.getGlobalName());
		else
			fieldTitle += fieldNode.getGlobalName();
		if (fieldNode.isArrayElement()) {
			fieldTitle += " (Array element)";
		} else {
			fieldTitle += " (Field)";
		}
		// The title is added as its own run rather than passed as text, because bookmarkRun needs
		// a reference to the run it wraps.
		P p = wordMLPackage.getMainDocumentPart().addStyledParagraphOfText("Heading2", null);
		R r = factory.createR();
		Text txt = factory.createText();
		txt.setValue(fieldTitle);
		r.getContent().add(txt);
		p.getContent().add(r);
		// The bookmark is named after the level, e.g. "2.1", matching the hyperlink target of the
		// overview row; each bookmark gets a fresh id from the counter.
		bookmarkRun(p, r, level, ++bookmarkId);
		if (!fieldNode.getPlaintextComments().isEmpty()) {
			// Add comments to the document
			writeComments(fieldNode);
		}
		Tbl statsTable = factory.createTbl();
		addStatsRow(statsTable, "Total Occurrences:", fieldNode.getCount() + "");
		addStatsRow(statsTable, "Global Probability:", printProbability(fieldNode.getGlobalProbability()));
		FieldNode parent = fieldNode.getParentFieldNode();
		if (parent != null && !parent.isTopLevelDocument()) {
			if (parent.isArrayElementsSummary()) {
				addStatsRow(statsTable, "In-Object-Element Probability:", printProbability(fieldNode.getInDocumentProbability()));
				addStatsRow(statsTable, "Member-of-Element Probability:", printProbability(fieldNode.getParentMemberProbability()));
			} else if (fieldNode.isArrayElement()) {
				addStatsRow(statsTable, "In-Array Probability:", printProbability(fieldNode.getInDocumentProbability()));
				addStatsRow(statsTable, "Element-of-Parent Probability:", printProbability(fieldNode.getParentMemberProbability()));
			} else {
				addStatsRow(statsTable, "In-Subdocument Probability:", printProbability(fieldNode.getInDocumentProbability()));
				addStatsRow(statsTable, "Member-of-Parent Probability:", printProbability(fieldNode.getParentMemberProbability()));
			}
		} else {
			addStatsRow(statsTable, "In-Document Probability:", printProbability(fieldNode.getInDocumentProbability()));
		}
		addStatsRow(statsTable, "Type Occurrences:", true, 0, "");
		// Instance rows go into the same table as the field statistics, so the table is only added
		// to the document after they are written.
		LinkedList<Pair<FieldNode, String>> children = writeInstances(statsTable, fieldNode, level, true);
		wordMLPackage.getMainDocumentPart().addObject(statsTable);
		return children;
	}
	
	/**
	 * Write statistics for all instances of all types
	 * @param table The table to write to
	 * @param fieldNode The field node
	 * @param level The field level
	 * @param isStepIntoInstanceNodes Whether to also write statistics for the instances
	 * @return Child fields
	 */
	protected LinkedList<Pair<FieldNode, String>> writeInstances(Tbl table, FieldNode fieldNode, String level, boolean isStepIntoInstanceNodes) {
		LinkedList<Pair<FieldNode, String>> children = new LinkedList<Pair<FieldNode, String>>();
		for (InstanceNode instance : fieldNode.getInstances()) {
			// Top-level type rows are indented 300; element type summaries of arrays, written with
			// isStepIntoInstanceNodes false, are indented 900, below the 600 used for instance
			// details.
			int indentation = (isStepIntoInstanceNodes ? 300 : 900);
			// Example: an instance with probability 0.5 and count 7 renders as "- <type> (50.00%,
			// total:  7)"; %2d pads counts below 10 with a space.
			String s = String.format("- %s (%1.2f%%, total: %2d)", instance.getType().toString(), instance.getTypeProbability() * 100, instance.getCount());
			addStatsRow(table, s, false, indentation, "");
			if (isStepIntoInstanceNodes)
				writeInstanceNode(table, instance, children, level);
		}
		return children;
	}
	
	/**
	 * Write statistics for a particular {@link InstanceNode}
	 * @param table The table to write to
	 * @param instance The instance node to render
	 * @param children Child fields are added to this list
	 * @param level The current level
	 */
	protected void writeInstanceNode(Tbl table, InstanceNode instance, LinkedList<Pair<FieldNode, String>> children, String level) {
		int indentation = 600;
		if (!instance.getPlaintextComments().isEmpty()) {
			addStatsRow(table, instance.getPlaintextComments(), false, indentation, "");
		}
		addStatsRow(table, "Global Probability:", false, indentation, printProbability(instance.getGlobalProbability()));
		addStatsRow(table, "Type Probability:", false, indentation, printProbability(instance.getTypeProbability()));
		if (instance instanceof ObjectInstanceNode) {
			ObjectInstanceNode objectInstance = (ObjectInstanceNode) instance;
			for (FieldNode field : objectInstance.getFields()) {
				if (isInterrupted)
					return;
				// Numbering uses the list size, so children from several instances of the same
				// field continue one sequence, e.g. an object and an array instance of field 3
				// yield 3.1, 3.2 and then 3.3 onward.
				children.add(new Pair<FieldNode, String>(field, level + '.' + (children.size() + 1)));
			}
		} else if (instance instanceof ArrayInstanceNode) {
			ArrayInstanceNode arrayInstance = (ArrayInstanceNode) instance;
			addStatsRow(table, "Average Number of Elements", false, indentation, String.format("%1.2f", arrayInstance.getAvgElements()));
			addStatsRow(table, "Total Elements", false, indentation, String.valueOf(arrayInstance.getTotalElements()));
			addStatsRow(table, "Array Element Types:", false, indentation, "");
			// Passing false writes only the type rows of the element summaries and adds no
			// children from them; element fields come only from getIndexBasedElements below.
			writeInstances(table, arrayInstance.getElementTypeSummaries(), level, false);
			// Must agree with the same check in writeFieldOverview, otherwise the overview would
			// link to element bookmarks that were never written.
			if (!isOmitArrayElements) {
				for (FieldNode element : arrayInstance.getIndexBasedElements()) {
					if (isInterrupted)
						return;
					children.add(new Pair<FieldNode, String>(element, level + '.' + (children.size() + 1)));
				}
			}
		}
	}
	
	/**
	 * Prints the given probability as a percent string (e.g. "3.55%").
	 * @param x The probability as a number between 0 and 1.
	 * @return The string representation in percent.
	 */
	private static String printProbability(double x) {
		// Example: 0.0355 prints as "3.55%".
		return String.format("%1.2f%%", x * 100);  
	}

	/**
	 * Writes the comments for a particular field node. 
	 */
	protected void writeComments(FieldNode fieldNode) {
		P p = wordMLPackage.getMainDocumentPart().addParagraphOfText(null);
		R r = writeControlText(p, false, fieldNode.getPlaintextComments());
		// A trailing break separates the comment from the statistics table, unless the comment
		// already ends in a newline, which writeControlText has turned into a break.
		if (!fieldNode.getPlaintextComments().endsWith("\n")) {
			Br br = factory.createBr();
			r.getContent().add(br);
		}
	}
	
	/**
	 * Processes control sequences found in plaintext documentation (e.g. '\n' for newline).
	 * @param p The parent paragraph to add the new R to.
	 * @param isBold Determines whether the text is rendered in bold font
	 * @param ctrlText The plaintext with the control sequences.
	 * @return A {@link R} with the text and line breaks as appropriate
	 */
	protected R writeControlText(P p, boolean isBold, String ctrlText) {
		R r = factory.createR();
		if (isBold) {
			RPr runProperties = factory.createRPr();
			BooleanDefaultTrue b = new BooleanDefaultTrue();
			b.setVal(true);
			runProperties.setB(b);
			r.setRPr(runProperties);
		}
		StringBuilder line = new StringBuilder();
		int sz = ctrlText.length();
		for (int i=0; i<sz; i++) {
			char c = ctrlText.charAt(i);
			// Pending text is flushed before the break so text and breaks keep their order inside
			// the run; an empty line yields only a break.
			if (c == '\n') {
				if (line.length() > 0) {
					Text txt = factory.createText();
					txt.setValue(line.toString());
					line = new StringBuilder();
					r.getContent().add(txt);
				}
				Br br = factory.createBr();
				r.getContent().add(br);
			} else if (c == '\r') {
				// SKIP
			} else if (c == '\t') {
				if (line.length() > 0) {
					Text txt = factory.createText();
					txt.setValue(line.toString());
					r.getContent().add(txt);
					line = new StringBuilder();
				}
				R.Tab tab = factory.createRTab();
				r.getContent().add(tab);
			} else {
				line.append(c);
			}
		}
		// Flush the text after the last control character; an empty input yields a run with no
		// content.
		if (line.length() > 0) {
			Text txt = factory.createText();
			txt.setValue(line.toString());
			r.getContent().add(txt);
		}
		p.getContent().add(r);
		return r;
	}

	/**
	 * Writes the legend with explanations for all terms used in the document.
	 */
	protected void writeLegend() {
		wordMLPackage.getMainDocumentPart().addStyledParagraphOfText("Heading1", "Legend");
		writeLegendItem("Server:", "The database server.");
		writeLegendItem("Collection:", "The name of the database and collection.");
		writeLegendItem("Query:", "The query that the analysis was based on.");
		writeLegendItem("Sort:", "The sort that the analysis was based on.");
		writeLegendItem("Limit:", "The number of documents analyzed.");
		writeLegendItem("Total Documents:", "The total number of documents in the collection.");
		writeLegendItem("Start:", "The start time of the analysis.");
		writeLegendItem("End:", "The end time of the analysis.");
		writeLegendItem("Total Occurrences:", "The total number of times a particular item was found across all documents.");
		writeLegendItem("Global Probability:", "The global path probability of a particular item.");
		writeLegendItem("In-Document Probability:", "The probability that a document contains a particular item.");
		writeLegendItem("In-Object-Element Probability:", "The probability with which an array element of type Object contains a particular field.\n"
				+ "Note: This is subtly different from the Member-of-Element Probability, which considers the member probability"
				+ " across all found elements (i.e. not just the Object elements) of the array.");
		writeLegendItem("Member-of-Element Probability:", "The probability that an element of an array contains a particular field.\n"
				+ "Note: This is subtly different from the In-Object-Element Probability, which only considers the element probability"
				+ " across Object elements of the array.");
		writeLegendItem("In-Array Probability:", "The probability with which an array contains a particular element.\n"
				+ "Note: This is subtly different from the Element-of-Parent probability, which considers the member probability"
				+ " across all found instances (i.e. not just Array instances) of the parent field.");
		writeLegendItem("Element-of-Parent Probability:", "The probability that the parent field contains a particular element.\n"
				+ "Note: This is subtly different from the In-Array Probability, which only considers the member probability"
				+ " across Array instances of the parent field.");
		writeLegendItem("In-Subdocument Probability:", "The probability with which a sub-document (i.e. Object field) contains a particular field.\n"
				+ "Note: This is subtly different from the Member-of-Parent Probability, which considers the member probability"
				+ " across all found instances (i.e. not just Object instances) of the parent field.");
		writeLegendItem("Member-of-Parent Probability:", "The probability that the parent field contains a particular field.\n"
				+ "Note: This is subtly different from the In-Subdocument Probability, which only considers the member probability"
				+ " across Object instances of the parent field");
		writeLegendItem("Type Occurrences:", "The different field types a particular field/element was found to have across all documents.");
		writeLegendItem("Type Probability:", "The probability with which a particular field/element was found across all documents to have a certain type.");
		writeLegendItem("Average Number of Elements:", "The average number of elements contained in a particular Array field.");
		writeLegendItem("Total Elements:", "The total number of elements found across all Array instances of a particular field.");
		writeLegendItem("Array Element Types:", "The various element types found across all Array instances of a particular field.");
	}

	/**
	 * Write a un-indented item to the legend.
	 * @param term The legend term
	 * @param lines The term explanation as plaintext with control sequences.
	 */
	protected void writeLegendItem(String term, String lines) {
		wordMLPackage.getMainDocumentPart().addStyledParagraphOfText("Heading2", term);
		P p = wordMLPackage.getMainDocumentPart().addParagraphOfText(null);
		writeControlText(p, false, lines);
	}
	
	/**
	 * Records a bookmark for a paragraph.
	 * @param p The Paragraph to bookmark
	 * @param r Inside which run
	 * @param name The given name for the bookmark
	 * @param id The bookmark unique id
	 */
	public void bookmarkRun(P p, R r, String name, int id) {
		// The run must already be a direct child of the paragraph; otherwise nothing is bookmarked
		// and only a warning is logged.
		int index = p.getParagraphContent().indexOf(r);
		if (index < 0) {
			Logger.warn("P does not contain R!");
			return;
		}
		// bookmarkEnd
		BigInteger ID = BigInteger.valueOf(id);
		CTMarkupRange mr = factory.createCTMarkupRange();
		mr.setId(ID);		
		JAXBElement<CTMarkupRange> bmEnd = factory.createBodyBookmarkEnd(mr);
		
		// The end marker is inserted first, after the run, so that index still points at the run
		// when the start marker is inserted before it; reversing the order would shift the end
		// marker one place too early.
		p.getParagraphContent().add(index+1, bmEnd);

		// bookmarkStart
		CTBookmark bm = factory.createCTBookmark();
		bm.setId(ID); 
		bm.setName(name);
		JAXBElement<CTBookmark> bmStart = factory.createBodyBookmarkStart(bm);

		// Start and end share the same id, which is how a word processor pairs them.
		p.getParagraphContent().add(index, bmStart);		
	}	
	
    /**
     * Removes the spacing before and after paragraphs in the default paragraph style.
     */
    private void modifyDefaultStyle(){

        StyleDefinitionsPart sdp = wordMLPackage.getMainDocumentPart().getStyleDefinitionsPart();
        Style defaultStyle = sdp.getDefaultParagraphStyle();

        // Without a default paragraph style there is nothing to adjust and the default spacing is
        // kept.
        if (defaultStyle==null) return;
        PPr ppr = defaultStyle.getPPr();
        if (ppr==null) {
            ppr = factory.createPPr();
            defaultStyle.setPPr(ppr);
        }
        PPrBase.Spacing  spc = ppr.getSpacing();
        if (spc==null) {
            spc = factory.createPPrBaseSpacing();
            ppr.setSpacing(spc);
        }
        // Zero spacing before and after keeps table rows and stacked paragraphs compact.
        spc.setAfter(BigInteger.valueOf(0));
        spc.setBefore(BigInteger.valueOf(0));

    }
	
	/**
	 * Write the result to a DOCX file.
	 * @param targetFile The path to the DOCX file to be generated.
	 * @param pageSize The paper size of the DOCX document.
	 * @param isPortrait Determines whether to use portrait or landscape orientation.
	 * @param includeTOC Determines whether a table of contents will be generated.
	 * @param isEscapeFieldNames Determines whether the field names should contain raw characters or escaped equivalents.
	 * @param isOmitArrayElements Determines whether array elements should be omitted from the reported fields.
	 * @param generatePDF Determines whether to export the final result to PDF
	 * instead of DOCX.
	 * @throws Exception Thrown in case of an error rendering the DOCX file.
	 */
	public void writeOut(String targetFile, String pageSize, boolean isPortrait, boolean includeTOC, boolean isEscapeFieldNames, boolean isOmitArrayElements, boolean generatePDF) throws Exception {
		// The options are stored in fields because the writer methods read them from there rather
		// than from parameters.
		this.targetFile = targetFile;
		this.isEscapeFieldNames = isEscapeFieldNames;
		this.isOmitArrayElements = isOmitArrayElements;
		// Unknown page size names fall back to US Letter.
		PageSizePaper psp;
		if (pageSize.equals(DocxDocumentationWriter.PS_LETTER))
			psp = PageSizePaper.LETTER;
		else if (pageSize.equals(DocxDocumentationWriter.PS_LEGAL))
			psp = PageSizePaper.LEGAL;
		else if (pageSize.equals(DocxDocumentationWriter.PS_A3))
			psp = PageSizePaper.A3;
		else if (pageSize.equals(DocxDocumentationWriter.PS_A4))
			psp = PageSizePaper.A4;
		else if (pageSize.equals(DocxDocumentationWriter.PS_A5))
			psp = PageSizePaper.A5;
		else if (pageSize.equals(DocxDocumentationWriter.PS_B4JIS))
			psp = PageSizePaper.B4JIS;
		else
			psp = PageSizePaper.LETTER;
		// Shares the lock with initInBackground so a warm-up package creation in progress finishes
		// before this one starts.
		synchronized(initLock) {
			// The second argument is landscape, hence the negation.
			wordMLPackage = WordprocessingMLPackage.createPackage(psp, !isPortrait);
		}
		// The factory must be set before any writer method runs, since they all create elements
		// through it.
		factory = Context.getWmlObjectFactory();
		modifyDefaultStyle();
		writeTitle();
		writeInfo();
		// A leading break separates the collection comments from the info table.
		if (!result.topLevelDoc.getPlaintextComments().isEmpty()) {
			P p = wordMLPackage.getMainDocumentPart().addParagraphOfText(null);
			R r = factory.createR();
			Br br = factory.createBr();
			r.getContent().add(br);
			p.getContent().add(r);
			writeControlText(p, false, result.topLevelDoc.getPlaintextComments());
		}
		if (includeTOC)
			writeFieldOverview();
		writeFieldDetails();
		// An interrupted run writes no file at all; the target stays untouched.
		if (isInterrupted)
			return;
		writeLegend();
		if (generatePDF) {
			PdfConversion c = new Conversion(wordMLPackage);
			// The intermediate FO file is saved to a temp file and deleted after conversion.
			File tmpFileFo = File.createTempFile("3tse", ".fo");
			((Conversion)c).setSaveFO(tmpFileFo);
			File tmpFilePdf = File.createTempFile("3tse", ".pdf");
			// The temp files are deleted whether the run ends, is interrupted or fails; a moved
			// PDF is no longer there to delete.
			try {
				OutputStream os = new FileOutputStream(tmpFilePdf);
				try {
					c.output(os, new PdfSettings());
				} finally {
					try {
						// Errors on close are ignored; the stream is closed even when conversion fails.
						os.close();
					} catch (Exception ex) {
					}
				}
				// Output goes to a temp file first and is moved to the target only when the run was
				// not interrupted, so a partial document never replaces the target.
				if (!isInterrupted)
					Files.move(tmpFilePdf, new File(targetFile));
			} finally {
				tmpFileFo.delete();
				tmpFilePdf.delete();
			}
		} else {
			File tmpFileDocx = File.createTempFile("3tse", ".docx");
			// Saving to a temp file first means the target only changes once the whole document
			// has been saved.
			try {
				wordMLPackage.save(tmpFileDocx);
				if (!isInterrupted)
					Files.move(tmpFileDocx, new File(targetFile));
			} finally {
				tmpFileDocx.delete();
			}
		}		
	}
}
