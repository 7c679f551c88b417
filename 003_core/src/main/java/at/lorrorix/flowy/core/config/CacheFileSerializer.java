/*
 * Jackson serializer that writes a CacheFile as one JSON string, taken from its toString, instead
 * of as an object with fields.
 */
package at.lorrorix.flowy.core.config;

import at.lorrorix.flowy.core.models.CacheFile;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public class CacheFileSerializer extends StdSerializer<CacheFile> {

    public CacheFileSerializer() {
        // The handled type passed here tells Jackson which class this serializer is registered
        // for.
        super(CacheFile.class);
    }

    @Override
    public void serialize(final CacheFile value, final JsonGenerator gen, final SerializerProvider provider) throws IOException {
        gen.writeString(value.toString());
    }

}
