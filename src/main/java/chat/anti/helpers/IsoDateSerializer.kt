/*
 * Gson adapter that writes a Date as a number of epoch milliseconds and reads that number back,
 * not an ISO-formatted string.
 */
package chat.anti.helpers

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.util.Date

/**
 * Serializes dates as epoch milliseconds.
 */
internal class IsoDateSerializer : JsonSerializer<Date>, JsonDeserializer<Date> {
    override fun serialize(src: Date?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
        return JsonPrimitive(src?.time)
    }

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Date {
        // A missing element becomes Date(0), the start of the epoch, so this never returns null.
        return Date(json?.asLong ?: 0L)
    }
}
