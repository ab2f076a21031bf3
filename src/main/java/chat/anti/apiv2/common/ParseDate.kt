package chat.anti.apiv2.common

import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * A date in Parse's JSON form: {"__type": "Date", "iso": "2024-03-05T14:25:01.000Z"} (UTC, with
 * milliseconds).
 */
data class ParseDate(
    @SerializedName("__type") val type: String?,
    @SerializedName("iso") val iso: String?
) {
    /**
     * The epoch start when iso is missing or unreadable.
     */
    val date: Date
        get() = try {
            iso?.let { isoFormat().parse(it) } ?: Date(0)
        } catch (e: Exception) {
            Date(0)
        }

    companion object {
        private fun isoFormat() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        @JvmStatic
        fun fromDate(date: Date): ParseDate = ParseDate("Date", isoFormat().format(date))
    }
}
