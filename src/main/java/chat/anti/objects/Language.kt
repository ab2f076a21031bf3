package chat.anti.objects

/**
 * A language the user can pick: its display name, whether it is picked, and its code ("en", "zh").
 */
class Language(
    private var name: String?,
    private var selected: Boolean,
    private var code: String?
) {

    fun getName(): String? = name

    fun getCode(): String? = code

    fun setCode(code: String?) {
        this.code = code
    }

    fun isSelected(): Boolean = selected

    fun setSelected(selected: Boolean) {
        this.selected = selected
    }

    companion object {
        /**
         * True when the list holds a language with the same code.
         */
        fun containsLanguage(languages: List<Language>, language: Language): Boolean =
            languages.any { it.code == language.code }
    }
}
