/*
 * Reads Parse's current user on each call and wraps it, passing null through unwrapped.
 */
package chat.anti.usecases.getuser

import chat.anti.objects.wrappers.ParseUserWrapper
import com.parse.ParseUser

class GetCurrentUserUseCase : IGetCurrentUserUseCase {

    override fun invoke(): ParseUserWrapper? = ParseUser.getCurrentUser()?.let { ParseUserWrapper(it) }
}
