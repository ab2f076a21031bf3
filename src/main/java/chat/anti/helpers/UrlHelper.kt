package chat.anti.helpers

import android.util.Patterns
import com.parse.ParseConfig

/**
 * Tells the app's own links (the "androidURLPatterns" of the server config: groups and profiles,
 * each a URL with an {id} place) from other web links, and reads the id out of them.
 */
object UrlHelper {

    fun isUrl(text: String): Boolean = Patterns.WEB_URL.matcher(text.trim()).matches()

    /** A web page to show inside the app: an http(s) link that is not one of the app's links. */
    fun isWebViewLink(url: String): Boolean =
        (url.startsWith("http://") || url.startsWith("https://")) && !isAppLink(url)

    fun isAppLink(url: String): Boolean = matching(url) != null

    fun isProfileLink(url: String): Boolean = matching(url)?.let { it == pattern("profiles") } ?: false

    fun hasTargetId(url: String): Boolean = extractTargetId(url).isNotEmpty()

    /**
     * The part of the link at the pattern's {id}: with "http://h/l/u/{id}",
     * "http://h/l/u/abc123?x=1" gives "abc123". Empty when the link matches no pattern.
     */
    fun extractTargetId(url: String): String {
        val pattern = matching(url) ?: return ""
        return url.substring(prefix(pattern).length).substringBefore('?').substringBefore('#').trimEnd('/')
    }

    private fun prefix(pattern: String): String = pattern.substringBefore("{id}")

    /** The pattern with the longest fixed part that the link starts with (".../g/{id}" before ".../{id}"). */
    private fun matching(url: String): String? = listOfNotNull(pattern("profiles"), pattern("groups"))
        .sortedByDescending { prefix(it).length }
        .firstOrNull { url.startsWith(prefix(it)) }

    private fun pattern(kind: String): String? {
        val patterns = ParseConfig.getCurrentConfig().get("androidURLPatterns") as? Map<*, *>
        return patterns?.get(kind) as? String
    }
}
