package chat.anti.objects

import org.json.JSONObject

/**
 * An error the Parse server sent as text, either plain or as the JSON body
 * {"code": 141, "error": "..."}; message is the readable part.
 */
class ParseError(private val message: String?) {

    fun getMessage(): String? = message

    companion object {
        /**
         * Null when there is no text at all.
         */
        fun fromMessage(text: String?): ParseError? {
            if (text.isNullOrBlank()) return null
            return try {
                ParseError(JSONObject(text).optString("error", text))
            } catch (e: Exception) {
                ParseError(text)
            }
        }
    }
}
