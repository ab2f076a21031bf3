package chat.anti.objects.wrappers

/**
 * A value read through supplier that can run out: when the supplier gives null (the session has
 * expired), onExpired is called and get returns null.
 */
class Expiring<T>(
    private val supplier: () -> T?,
    private val onExpired: () -> Unit
) {

    fun get(): T? {
        val value = supplier()
        if (value == null) onExpired()
        return value
    }
}
