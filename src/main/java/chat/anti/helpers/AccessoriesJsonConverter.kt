package chat.anti.helpers

import chat.anti.objects.AccesoriePosition
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.json.JSONArray
import java.io.File

/**
 * Imports a downloaded accessory-position map into a database on its own thread. The file holds
 * a JSON array of rows {avatar: "a1", accesorie: "h1", x, y, w, h, r, xr, yr}.
 */
class AccessoriesJsonConverter(
    private val db: AccessoriesDb,
    private val path: String,
    private val callback: DbImportWorkCallback
) {
    interface DbImportWorkCallback {
        fun onComplete(success: Boolean)
    }

    fun start() {
        Thread { callback.onComplete(import()) }.start()
    }

    private fun import(): Boolean {
        return try {
            val rows = JSONArray(File(path).readText())
            val positions = ArrayList<AccesoriePosition>(rows.length())
            for (i in 0 until rows.length()) {
                val row = rows.getJSONObject(i)
                positions += AccesoriePosition(row.getString("avatar"), row.getString("accesorie"),
                    row.getDouble("x"), row.getDouble("y"), row.getDouble("w"), row.getDouble("h"),
                    row.getDouble("r"), row.getDouble("xr"), row.getDouble("yr"))
            }
            db.saveAccessories(positions)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().log("Error importing accessorie coordinates")
            FirebaseCrashlytics.getInstance().recordException(e)
            false
        }
    }
}
