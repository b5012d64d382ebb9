/*
 * Registers a Jackson module that writes each Instant as a JSON number of whole epoch seconds and
 * reads such numbers back into Instants. The constructor binds both the serializer and the
 * deserializer to Instant, which is what makes the cast in serialize valid. Nanoseconds are
 * dropped on write, so a value of 90.7 seconds after the epoch comes back as 90 seconds.
 */
package com.fentatro.milm;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import lombok.SneakyThrows;

import java.time.Instant;

public class UnixTimestampJacksonModule extends SimpleModule {
    public UnixTimestampJacksonModule() {
        addSerializer(Instant.class, new Serializer());
        addDeserializer(Instant.class, new Deserializer());
    }

    public static class Serializer extends JsonSerializer<Object> {
        @Override
        @SneakyThrows
        public void serialize(Object value, JsonGenerator gen, SerializerProvider serializers) {
            gen.writeNumber(((Instant) value).getEpochSecond());
        }
    }

    public static class Deserializer extends JsonDeserializer<Instant> {
        @Override
        @SneakyThrows
        public Instant deserialize(JsonParser parser, DeserializationContext context) {
            // getLongValue reads the current numeric token and converts it to epoch seconds with
            // zero nanos.
            return Instant.ofEpochSecond(parser.getLongValue());
        }
    }
}
