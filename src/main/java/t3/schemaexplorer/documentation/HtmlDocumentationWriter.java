/*
 * Builds one HTML documentation file in three passes over the same target path: a header copied
 * from a classpath resource, the analysis written by the inherited JSON writer as the body of a
 * JavaScript string assignment, then a footer resource. Only the first pass truncates the file and
 * the other two append, so the passes must run in this order. The escape override shapes strings
 * for a single-quoted JavaScript literal inside HTML.
 */
package t3.schemaexplorer.documentation;

import com.google.common.escape.Escaper;
import com.google.common.html.HtmlEscapers;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import t3.schemaexplorer.data.AnalysisResult;
import t3.utils.json.JSONEscapers;

public class HtmlDocumentationWriter extends AbstractJsonWriter {

    private static final Escaper htmlEscaper = HtmlEscapers.htmlEscaper();

    public HtmlDocumentationWriter(AnalysisResult result)  {
        super(result);
    }

    public void writeOut(String targetFile, final boolean isOmitArrayElements) throws Exception {
        this.targetFile = targetFile;
        this.isOmitArrayElements = isOmitArrayElements;

        // FileWriter without the append flag creates or empties the file; a failure in any pass is
        // rethrown with the target path and the original message.
        try (PrintWriter top = new PrintWriter(new BufferedWriter(new FileWriter(targetFile)))) {
            writeHtml("/t3/schemaexplorer/html/top.html", top);
        }
        catch (Exception ex) {
            throw new Exception("Failed to generate documentation file " + targetFile + ":\n" + ex.getMessage());
        }
        try (PrintWriter jsonOut = new BackslashTerminatedPrintWriter(new BufferedWriter(new FileWriter(targetFile, true)))) {
            // The JSON text becomes the value of a single-quoted JavaScript variable, which is why
            // escape applies the JavaScript string escaper before the HTML one.
            jsonOut.print("  var text = '");
            writeOut(jsonOut, isOmitArrayElements, true);
            jsonOut.print("';\n");
        }
        catch (Exception ex) {
            throw new Exception("Failed to generate documentation file " + targetFile + ":\n" + ex.getMessage());
        }
        try (PrintWriter bottom = new PrintWriter(new BufferedWriter(new FileWriter(targetFile, true)))) {
            writeHtml("/t3/schemaexplorer/html/bottom.html", bottom);
        }
        catch (Exception ex) {
            throw new Exception("Failed to generate documentation file " + targetFile + ":\n" + ex.getMessage());
        }
    }

    @Override
    protected String escape(String s) {
        // Start with the JSON escape to escape any single quotes, control characters, etc
        String escStr = JSONEscapers.STRING_ESCAPER_JS_STRING.escape(s);
        // Fix the html
        escStr = htmlEscaper.escape(escStr);

        return escStr;
    }

    /**
     * Copies a classpath resource line by line, ending every line with '\n' whatever line endings
     * the resource itself used.
     */
    private void writeHtml(String html, PrintWriter out) throws Exception {
        InputStream in = getClass().getResourceAsStream(html);
        try (BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
            String line = br.readLine();
            while (line != null) {
                out.print(line);
                out.print('\n');
                line = br.readLine();
            }
        }
        finally {
            try {
                in.close();
            }
            catch (Exception ex) {
                //We did our best, but it's not going to happen.
            }
        }
    }


}
