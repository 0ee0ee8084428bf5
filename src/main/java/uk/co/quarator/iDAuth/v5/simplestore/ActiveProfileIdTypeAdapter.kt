/*
 * Converts ActiveProfileId to and from a plain JSON string for Gson. A JSON null reads as a Kotlin
 * null, and a null id writes JSON null.
 */
package uk.co.quarator.iDAuth.v5.simplestore

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import uk.co.quarator.authtoolkit.profiles.domain.ActiveProfileId

/**
 * Stores the active profile id as a bare string.
 */
internal class ActiveProfileIdTypeAdapter : TypeAdapter<ActiveProfileId>() {
    override fun write(out: JsonWriter, value: ActiveProfileId?) {
        if (value == null) out.nullValue() else out.value(value.value)
    }

    override fun read(reader: JsonReader): ActiveProfileId? {
        // The null token must be consumed before returning, or the reader stays on it and the next
        // read in the document fails.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        return ActiveProfileId(reader.nextString())
    }
}
