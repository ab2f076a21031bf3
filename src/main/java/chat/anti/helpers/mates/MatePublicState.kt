package chat.anti.helpers.mates

/**
 * Where the current user stands with another user: PAIRED (mates), AWAITING (a request waits for
 * the current user's answer), REQUESTED (the current user's request waits for an answer),
 * REJECTED, or NONE.
 */
enum class MatePublicState {
    NONE,
    AWAITING,
    PAIRED,
    REJECTED,
    REQUESTED;

    companion object {
        /** An unknown or missing name gives NONE. */
        fun parse(name: Any?): MatePublicState =
            values().firstOrNull { it.name.equals(name as? String, ignoreCase = true) } ?: NONE
    }
}
