package chat.anti.usecases.getuser

import chat.anti.objects.wrappers.ParseUserWrapper

/**
 * Gives the logged-in user, or null when nobody is logged in.
 */
interface IGetCurrentUserUseCase {
    operator fun invoke(): ParseUserWrapper?
}
