/*
 * Stand-in for the maker's utility package t3.utils, which is not available: the string escapers
 * the reports call, built on Guava's escapers.
 */
package t3.utils.json;

import com.google.common.escape.Escaper;
import com.google.common.escape.Escapers;

public final class JSONEscapers {

    /** The content of a JSON string: quote, backslash and control characters are escaped. */
    public static final Escaper STRING_ESCAPER_EXPORT =
        controlCharacterEscapes("\\").addEscape('"', "\\\"").addEscape('\\', "\\\\").build();

    /** Text shown to a reader: backslash and control characters are escaped, so it stays on one line. */
    public static final Escaper STRING_ESCAPER_DISPLAY =
        controlCharacterEscapes("\\").addEscape('\\', "\\\\").build();

    /**
     * The content of a JSON string that is itself written inside a JavaScript string literal and
     * HTML-escaped afterwards: every JSON escape is escaped once more for the literal, and quotes
     * are left to the HTML escaper, which turns them into entities.
     */
    public static final Escaper STRING_ESCAPER_JS_STRING =
        controlCharacterEscapes("\\\\").addEscape('\\', "\\\\\\\\").build();

    private JSONEscapers() {
    }

    /** Escapes for the characters below U+0020, each starting with the given backslashes. */
    private static Escapers.Builder controlCharacterEscapes(String backslash) {
        Escapers.Builder builder = Escapers.builder();
        for (char c = 0; c < 0x20; c++) {
            builder.addEscape(c, backslash + String.format("u%04x", (int) c));
        }
        return builder.addEscape('\b', backslash + "b")
            .addEscape('\f', backslash + "f")
            .addEscape('\n', backslash + "n")
            .addEscape('\r', backslash + "r")
            .addEscape('\t', backslash + "t");
    }
}
