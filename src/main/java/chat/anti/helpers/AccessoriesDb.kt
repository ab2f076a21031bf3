/*
 * Keeps avatar accessory placements in one SQLite table, created on first open at schema version
 * 1. saveAccessories opens the writable database, inserts the given positions in multi-row
 * batches, and always closes the database afterwards.
 */
package chat.anti.helpers

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import chat.anti.objects.AccesoriePosition
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.sql.SQLException

class AccessoriesDb: SQLiteOpenHelper {

    companion object {
        const val DB_VERSION = 1
    }

    /**
     * Writes rows 300 per INSERT, so 520 items make one statement of 300 rows and one of 220, and
     * an empty list runs none. No transaction wraps the batches, so a failure leaves earlier
     * batches stored. The error is logged to Crashlytics and rethrown as a java.sql.SQLException.
     */
    @Throws(SQLException::class)
    public fun saveAccessories(accessoriesList: List<AccesoriePosition>) {
        val writeSQ = writableDatabase
        try {
            val queryItems = mutableListOf<String>()
            // avatar and accessory names are passed as bound arguments, two per row
            val queryArgs = mutableListOf<Any>()
            accessoriesList.forEach {
                // Numeric fields go straight into the SQL text, and only the two names use
                // placeholders, so queryArgs grows by two per row.
                queryItems += "(?, ?, ${it.x}, ${it.y}, ${it.w}, ${it.h}, ${it.r}, ${it.xr}, ${it.yr})"
                queryArgs += "${it.avatar}"
                queryArgs += "${it.accesorie}"
                if (queryItems.count() == 300) {
                    writeSQ.execSQL("INSERT INTO accesoriepos(avatar, accesorie, x, y, w, h, r, xr, yr) VALUES" + queryItems.joinToString(", "), queryArgs.toTypedArray())
                    queryItems.clear()
                    queryArgs.clear()
                }
            }
            if (queryItems.count() > 0) {
                writeSQ.execSQL("INSERT INTO accesoriepos(avatar, accesorie, x, y, w, h, r, xr, yr) VALUES" + queryItems.joinToString(", "), queryArgs.toTypedArray())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().log("Error inserting accessories in DB")
            FirebaseCrashlytics.getInstance().recordException(e)
            throw SQLException()
        } finally {
            writeSQ.close()
        }

    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }

    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL("create table " + "accesoriepos" + " (" + "avatar" + " VARCHAR, " +
                "accesorie" + " VARCHAR, " + "x" + " REAL, " + "y" + " REAL, " + "w" + " REAL, " + "h" + " REAL, " +
                "r" + " REAL, " + "xr" + " REAL, " +"yr"+ " REAL)")
    }

    /**
     * Uses fileName as the database name, with no cursor factory.
     */
    constructor(context: Context, fileName: String) : super(context, fileName, null, DB_VERSION)

}
