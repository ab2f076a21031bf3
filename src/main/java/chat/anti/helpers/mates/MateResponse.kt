package chat.anti.helpers.mates

/**
 * The v2:contact.mate.list answer {mates, awaiting, requests}: the current user's mates, the
 * requests waiting for the current user's answer, and the current user's own open requests.
 */
class MateResponse(
    val paired: List<ProfileBasic>?,
    val awaiting: List<ProfileBasic>?,
    val requested: List<ProfileBasic>?
) {
    companion object {
        private fun parseList(data: Any?): List<ProfileBasic>? =
            (data as? List<*>)?.mapNotNull { ProfileBasic.parse(it) }

        @JvmStatic
        fun parse(data: Any?): MateResponse? {
            val map = data as? Map<*, *> ?: return null
            return MateResponse(parseList(map["mates"]), parseList(map["awaiting"]), parseList(map["requests"]))
        }
    }
}
