/*
 * Base for writers that hold the analysis result, a target file path and a cancellation flag; the
 * flag is volatile so that a cancel() call from another thread reaches the writing loops.
 */
package t3.schemaexplorer.documentation;

import t3.schemaexplorer.data.AnalysisResult;

public abstract class DocumentationWriter {

	protected volatile boolean isInterrupted = false;
	protected final AnalysisResult result;
	protected String targetFile = "";

	public DocumentationWriter(AnalysisResult result) {
		this.result = result;
	}

	public void cancel() {
		isInterrupted = true;
	}

	public String getTargetFile() {
		return targetFile;
	}

	public boolean isInterrupted() {
		return isInterrupted;
	}
}
