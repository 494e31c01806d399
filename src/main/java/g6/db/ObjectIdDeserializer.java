/*
 * Jackson deserializer that turns the current JSON string token back into a BSON ObjectId, the
 * inverse of ObjectIdSerializer; text that is not a valid hex id makes the ObjectId constructor
 * throw.
 */
package g6.db;

import java.io.IOException;

import org.bson.types.ObjectId;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

/**
 * Reads an ObjectId back from its 24-digit hex string.
 */
public class ObjectIdDeserializer extends JsonDeserializer<ObjectId> {

    @Override
    public ObjectId deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        return new ObjectId(parser.getText());
    }
}
