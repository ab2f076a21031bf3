/*
 * Reads the EULA version from Parse config as a string, treating zero as absent and falling back
 * from the cached config to a fetched one.
 */
@file:JvmName("ParseConfigExtKt")

package chat.anti.helpers.extensions

import com.parse.ParseConfig

fun ParseConfig.getEulaVersion(): String? = this.getLong("eulaVersion").run {
    if (this == .0.toLong()) null else this.toString()
}

fun getCurrentEulaVersion(): String? = ParseConfig.getCurrentConfig().run {
    this.getEulaVersion() ?: ParseConfig.get().getEulaVersion()
}
