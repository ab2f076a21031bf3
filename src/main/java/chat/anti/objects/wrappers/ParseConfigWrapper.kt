package chat.anti.objects.wrappers

/**
 * The rating rounds from the Parse config: minutes of chatting after which the chat rating is
 * asked, e.g. [1, 10, 30, 90]. Entries that are not numbers are left out.
 */
class ParseConfigWrapper(rounds: List<*>) {

    val checkinRounds: List<Int> = rounds.mapNotNull { (it as? Number)?.toInt() }
}
