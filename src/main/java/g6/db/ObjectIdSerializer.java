/*
 * Jackson serializer that writes a BSON ObjectId as a JSON string of its hex form, the form
 * ObjectIdDeserializer reads back, so ids survive a JSON round trip.
 */
package g6.db;

import java.io.IOException;

import org.bson.types.ObjectId;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * Writes an ObjectId as its 24-digit hex string.
 */
public class ObjectIdSerializer extends JsonSerializer<ObjectId> {

    @Override
    public void serialize(ObjectId value, JsonGenerator generator, SerializerProvider provider) throws IOException {
        generator.writeString(value.toHexString());
    }
}
