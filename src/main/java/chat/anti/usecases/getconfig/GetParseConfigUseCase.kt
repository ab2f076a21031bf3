/*
 * Reads the antichatRatingRounds list from the current Parse config and wraps it, falling back to
 * 1, 10, 30, 90 when the key is absent or not a list.
 */
package chat.anti.usecases.getconfig

import chat.anti.objects.wrappers.ParseConfigWrapper

import com.parse.ParseConfig

class GetParseConfigUseCase : IGetParseConfigUseCase {

    override fun getRatingRounds(): ParseConfigWrapper {
        val rounds = ParseConfig.getCurrentConfig().get("antichatRatingRounds") as? List<*>?
                ?: listOf(1, 10, 30, 90)
        return ParseConfigWrapper(rounds)
    }

}
