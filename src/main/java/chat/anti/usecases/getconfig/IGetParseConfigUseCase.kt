package chat.anti.usecases.getconfig

import chat.anti.objects.wrappers.ParseConfigWrapper

/**
 * The rating rounds from the backend's config; invoking the use case gives them too.
 */
interface IGetParseConfigUseCase {

    fun getRatingRounds(): ParseConfigWrapper

    operator fun invoke(): ParseConfigWrapper = getRatingRounds()
}
