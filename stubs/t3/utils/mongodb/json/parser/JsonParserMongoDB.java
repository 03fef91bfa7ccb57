/*
 * Stand-in for the maker's utility package t3.utils, which is not available: reads MongoDB
 * extended JSON through the MongoDB driver's own parser.
 */
package t3.utils.mongodb.json.parser;

import com.mongodb.BasicDBObject;

import t3.utils.json.JsonParseException;

public class JsonParserMongoDB {

    /**
     * @return the document the text holds.
     * @throws JsonParseException if the text is not a JSON document.
     */
    public Object parse(String text) throws JsonParseException {
        try {
            return BasicDBObject.parse(text);
        } catch (RuntimeException ex) {
            throw new JsonParseException("Invalid JSON: " + ex.getMessage(), ex);
        }
    }
}
