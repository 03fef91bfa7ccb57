/*
 * Exports the analysis field tree as a CSV file, with one row per field or array element. writeOut
 * first flattens the tree into a depth-first list, so an interruption there returns before any
 * file is created. It then builds the format, opens the file through openTargetFile and writes a
 * header row and one row per node. csvPrinter and exportWriter are set by openTargetFile, and
 * writeOut must assign targetFile before that call.
 */
package t3.schemaexplorer.documentation;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

import t3.schemaexplorer.data.AnalysisResult;
import t3.schemaexplorer.data.ArrayInstanceNode;
import t3.schemaexplorer.data.FieldNode;
import t3.schemaexplorer.data.InstanceNode;
import t3.schemaexplorer.data.ObjectInstanceNode;

public class CsvDocumentationWriter extends DocumentationWriter {

	protected CSVPrinter csvPrinter = null;
	protected BufferedWriter exportWriter = null;

	public CsvDocumentationWriter(AnalysisResult result) {
		super(result);
	}

	/**
	 * Starts from the Excel preset and overrides its record separator, delimiter and quote
	 * character. For example, (false, ';', '"') gives rows such as a;b ending in CRLF.
	 */
	protected CSVFormat buildCsvFormat(boolean isUnixLF, char delimiter, char encapsulator) {
		CSVFormat csvFormat = CSVFormat.EXCEL;

		csvFormat = csvFormat.withRecordSeparator(isUnixLF ? "\n" : "\r\n");
		csvFormat = csvFormat.withDelimiter(delimiter);
		csvFormat = csvFormat.withQuote(encapsulator);

		return csvFormat;
	}

	/**
	 * If creating the printer fails, the writer that was just opened is closed and nulled before
	 * the exception is rethrown, so no file handle stays open and csvPrinter stays null.
	 */
	protected void openTargetFile(CSVFormat csvFormat) throws IOException {
		exportWriter = new BufferedWriter(new FileWriter(targetFile));
		try {
			csvPrinter = new CSVPrinter(exportWriter, csvFormat);
		} catch (IOException ex) {
			try {
				exportWriter.close();
				exportWriter = null;
			} catch (IOException e) {
				// ignore
			}
			throw ex;
		}
	}

	/**
	 * Joins type names with commas. A single type is written bare, such as String. Several types
	 * are written in brackets, such as [String,Int32], and a field with no instances gives [].
	 */
	private String writeFieldTypes(FieldNode fieldNode) {
		StringBuilder types = new StringBuilder();
		boolean isFirst = true;
		for (InstanceNode instance : fieldNode.getInstances()) {
			if (!isFirst) {
				types.append(',');
			}
			types.append(instance.getType().toString());
			isFirst = false;
		}
		if (fieldNode.getInstances().size() == 1) {
			return types.toString();
		} else {
			return '[' + types.toString() + ']';
		}
	}

	public void writeOut(String targetFile, boolean useUnixLineEndings, char delimiter, char encapsulator,
			boolean isOmitArrayElements) throws Exception {
		this.targetFile = targetFile;

		List<FieldNode> fields = new ArrayList<FieldNode>();

		ArrayList<FieldNode> q = new ArrayList<FieldNode>();
		for (FieldNode fieldNode : result.topLevelDoc.getObjectInstance().getFields()) {
			if (isInterrupted) {
				return;
			}
			q.add(fieldNode);
		}

		// q works as a queue, but each node's children are inserted at positions 0, 1, 2 and so
		// on. They therefore come out right after their parent and before its siblings, giving a
		// pre-order list. For example, top-level a and b, where a contains a.x, give the rows a,
		// a.x, b. Object fields precede array elements because pos keeps counting.
		while (q.size() > 0) {
			FieldNode node = q.remove(0);
			fields.add(node);
			ObjectInstanceNode objectInstance = node.getObjectInstance();
			int pos = 0;
			if (objectInstance != null) {
				for (FieldNode embeddedField : objectInstance.getFields()) {
					if (isInterrupted) {
						return;
					}
					q.add(pos++, embeddedField);
				}
			}

			ArrayInstanceNode arrayInstance = node.getArrayInstance();
			// With the omit flag set, array elements and everything beneath them are left out.
			if (arrayInstance != null && !isOmitArrayElements) {
				for (FieldNode element : arrayInstance.getIndexBasedElements()) {
					if (isInterrupted) {
						return;
					}

					q.add(pos++, element);
				}
			}
		}

		try {
			CSVFormat csvFormat = buildCsvFormat(useUnixLineEndings, delimiter, encapsulator);
			openTargetFile(csvFormat);

			String[] values = new String[] {
				"name",
				"global_probability",
				"total_count",
				"kind",
				"field_type",
				"comments"
			};
			// The same values array is reused for the header and every row, each slot being
			// overwritten before printRecord.
			csvPrinter.printRecord((Object[]) values);

			for (FieldNode fieldNode : fields) {
				values[0] = fieldNode.getGlobalName();
				values[1] = String.valueOf(fieldNode.getGlobalProbability());
				values[2] = String.valueOf(fieldNode.getCount());
				values[3] = fieldNode.isArrayElement() ? "array element" : "field";
				values[4] = writeFieldTypes(fieldNode);
				values[5] = fieldNode.getPlaintextComments();
				csvPrinter.printRecord((Object[]) values);
			}
			// Flushed here, so a write error is reported; errors on the close below are ignored.
			csvPrinter.flush();

		} catch (Exception ex) {
			// Any failure, including opening the file, is rethrown as a new Exception that carries
			// the file name and the original message.
			throw new Exception("Failed to generate CSV file " + targetFile + ":\n" + ex.getMessage());
		} finally {
			// Closing the printer also flushes and closes the underlying writer.
			if (csvPrinter != null) {
				try {
					csvPrinter.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
