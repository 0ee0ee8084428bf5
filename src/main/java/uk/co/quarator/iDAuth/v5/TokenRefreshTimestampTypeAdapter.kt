/*
 * A Gson adapter that writes the timestamp as a JSON number and reads it back, treating JSON null
 * as null in both directions.
 */
package uk.co.quarator.iDAuth.v5

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Stores the timestamp as a bare number.
 */
class TokenRefreshTimestampTypeAdapter : TypeAdapter<TokenRefreshTimestamp>() {
    override fun write(out: JsonWriter, value: TokenRefreshTimestamp?) {
        // For example, value 1234 is written as 1234, not as an object with a value field.
        if (value == null) out.nullValue() else out.value(value.value)
    }

    override fun read(reader: JsonReader): TokenRefreshTimestamp? {
        // The null token must be consumed with nextNull, or the reader would stay on it when the
        // next field is read.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        return TokenRefreshTimestamp(reader.nextLong())
    }
}
