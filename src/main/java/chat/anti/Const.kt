package chat.anti

/**
 * Fixed app-wide lists.
 */
object Const {

    /**
     * Lower-case ISO codes of the countries offered first in the country pickers, in this order.
     */
    private val TOP_COUNTRY_CODES = listOf("us", "ru", "br", "in", "id", "tr", "de", "gb")

    @JvmStatic
    fun getTopCountryCodes(): Iterable<String> = TOP_COUNTRY_CODES
}
