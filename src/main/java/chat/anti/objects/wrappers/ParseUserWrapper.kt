package chat.anti.objects.wrappers

import com.parse.ParseUser
import java.util.Date

/**
 * The parts of the logged-in Parse user that the rate rules read.
 */
class ParseUserWrapper(private val user: ParseUser) {

    fun getId(): String? = user.objectId

    fun getCreatedAt(): Date? = user.createdAt
}
