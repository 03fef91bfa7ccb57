/*
 * Writes the analysis as a JSON file by handing the inherited writer a WrapPrintWriter on the
 * target path and using the export string escaper; failures are rethrown with the target path and
 * original message.
 */
package t3.schemaexplorer.documentation;

import java.io.PrintWriter;

import t3.schemaexplorer.data.AnalysisResult;
import t3.utils.json.JSONEscapers;

public class JsonDocumentationWriter extends AbstractJsonWriter  {

    public JsonDocumentationWriter(AnalysisResult result)  {
        super(result);
    }

    public void writeOut(String targetFile, final boolean useUnixLineEndings, final boolean isOmitArrayElements) throws Exception {
        this.targetFile = targetFile;
        // Width 0 here, while the plain-text writer passes its configured width.
        try (final PrintWriter out = new WrapPrintWriter(targetFile, useUnixLineEndings, 0)) {
            writeOut(out, isOmitArrayElements, false);
        }
        catch (Exception ex) {
            throw new Exception("Failed to generate documentation file " + targetFile + ":\n" + ex.getMessage());
        }
    }

    @Override
    protected String escape(String s) {
        return JSONEscapers.STRING_ESCAPER_EXPORT.escape(s);
    }


}
