/*
 * Stand-in for the maker's utility package t3.utils, which is not available: raised when text is
 * not valid JSON.
 */
package t3.utils.json;

public class JsonParseException extends Exception {

    public JsonParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
