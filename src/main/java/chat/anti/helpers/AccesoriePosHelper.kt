/*
 * Looks up where an accessory sits on an avatar, using an SQLiteAssetHelper database whose file
 * name comes from AccessoriesCoordStorageManager when the singleton is built. The name is fixed
 * per instance, so after a new database version is imported, clearInstance must be called so that
 * the next getInstance opens the current file.
 */
package chat.anti.helpers

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import chat.anti.objects.AccesoriePosition
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper

class AccesoriePosHelper private constructor(context: Context, manager: AccessoriesCoordStorageManager) :
    SQLiteAssetHelper(context, manager.getCurrentDatabaseFileName(), null, 1) {

    fun findPosition(avatarId: Int, accesorie: String): AccesoriePosition? {
        // Avatars are stored with an a prefix, so avatarId 12 is looked up as a12.
        val avatar = "a$avatarId"
        var result: AccesoriePosition? = null
        var cursor: Cursor? = null
        try {
            cursor = readableDatabase.rawQuery(
                "select * from accesoriepos where avatar = ? and accesorie = ?",
                arrayOf(avatar, accesorie)
            )
            cursor.moveToPosition(-1)
            // When several rows match, each one overwrites result, so the last row wins; no match
            // leaves null.
            while (cursor.moveToNext()) {
                result = AccesoriePosition(avatarId.toString(), accesorie,
                    cursor.getDouble(cursor.getColumnIndex("x")),
                    cursor.getDouble(cursor.getColumnIndex("y")),
                    cursor.getDouble(cursor.getColumnIndex("w")),
                    cursor.getDouble(cursor.getColumnIndex("h")),
                    cursor.getDouble(cursor.getColumnIndex("r")),
                    cursor.getDouble(cursor.getColumnIndex("xr")),
                    cursor.getDouble(cursor.getColumnIndex("yr")))
            }
        }
        catch ( e: Exception) {
            // Any failure, such as a missing column, is only printed, and the method returns
            // whatever result held at that point.
            e.printStackTrace()
        }
        finally {
            cursor?.close()
        }

        return result
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Forcing the upgrade makes SQLiteAssetHelper replace the local database with the asset
        // copy instead of running upgrade scripts.
        super.setForcedUpgrade(newVersion)
        super.onUpgrade(db, oldVersion, newVersion)
    }

    companion object {
        private var instance: AccesoriePosHelper? = null

        @Synchronized
        fun clearInstance() {
            instance = null
        }

        @Synchronized
        fun getInstance(context: Context): AccesoriePosHelper {
            if (instance == null) {
                val manager = AccessoriesCoordStorageManager(context.applicationContext)
                instance = AccesoriePosHelper(context.applicationContext, manager)
            }
            return instance!!
        }
    }
}
