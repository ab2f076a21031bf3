/*
 * Stores one response map as JSON text in an IAP folder under the app cache directory and reads it
 * back. putResponse creates the folder when it is missing and overwrites the file. getResponse
 * returns null when the file is missing or blank, or when its text does not parse as a map.
 */
package chat.anti.newiap

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

class IAPCache (context: Context) {
    private val cacheDir = File(context.cacheDir, "IAP")
    private val cacheFile = File(cacheDir, "iapAll.txt")
    private val gson = Gson()

    fun getResponse(): HashMap<String, Any>? {
        if(!cacheFile.exists()) {
            return null
        }

        val fileContents = cacheFile.readText()

        if (fileContents.isBlank()) {
            return null
        }

        try {
            // The TypeToken keeps the generic map type, which Gson needs at runtime to build the
            // HashMap.
            val type = object : TypeToken<HashMap<String,Any>>() {}.type
            return gson.fromJson(fileContents, type) as HashMap<String, Any>
        } catch (e: Exception) {}

        return null
    }

    fun putResponse(response: HashMap<String, Any>) {
        if(!cacheDir.exists()) {
            cacheDir.mkdirs()
        }

        try {
            cacheFile.writeText(gson.toJson(response))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
