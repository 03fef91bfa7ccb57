package t3.schemaexplorer.documentation;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * Ends every line with a backslash, a JavaScript line continuation, so that multi-line text stays
 * inside one string literal. Line breaks passed within printed text are written as they are.
 */
public class BackslashTerminatedPrintWriter extends PrintWriter {

    public BackslashTerminatedPrintWriter(Writer out) {
        super(out);
    }

    @Override
    public void println() {
        // A backslash before the newline continues the literal. The newline stays in the file, but
        // the string's value drops both characters.
        print("\\\n");
    }
}
