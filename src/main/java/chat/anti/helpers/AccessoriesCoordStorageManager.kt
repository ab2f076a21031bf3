/*
 * Keeps the accessory-coordinate database current by choosing between the copy bundled in assets
 * and a newer one on the server. checkForUpdate picks the source, startDownload streams it on a
 * new thread into a staging file under the cache IAP folder, and importDatabase has
 * AccessoriesJsonConverter build accessories_<version>.db from it. On success the current-version
 * preference moves forward, the AccesoriePosHelper singleton is dropped, and the previous database
 * is deleted. A shared downloading flag blocks overlapping runs and is cleared when a run ends.
 */
package chat.anti.helpers

import android.content.Context
import android.util.Log
import chat.anti.R
import chat.anti.repositories.PrefsRepository
import chat.anti.repositories.prefs.accs.IAccessoriesPrefsManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL

class AccessoriesCoordStorageManager(private val context: Context) {
    private val prefs: IAccessoriesPrefsManager = PrefsRepository.getInstance()

    private val iapDirectory = File(context.cacheDir, "IAP")
    private val versionFile = File(iapDirectory, "accsFileVersion.txt")

    private fun downloadFromServer() {
        if (!prefs.isUpdateAvailable()) return

        Log.d("ASSDN", "Get from server")
        // Starts only when prefs report an update; the stream is opened on the worker thread,
        // using the version read back from prefs.
        startDownload(prefs.getAvailableVersion()) { openServerStream() }
    }

    private fun openServerStream(): InputStream {
        // The version is appended directly to the resource URL, so version 7 requests that URL
        // followed by 7.
        return URL(context.getString(R.string.accs_map_url) + prefs.getAvailableVersion()).openStream()
    }

    private fun importDatabase(versionToImport: Int) {
        val dbName = getDatabaseFileName(versionToImport)
        val dbHelper = AccessoriesDb(context, dbName)
        val path = versionFile.absolutePath
        AccessoriesJsonConverter(dbHelper, path, object :
            AccessoriesJsonConverter.DbImportWorkCallback {
            override fun onComplete(success: Boolean) {

                if (!success) {
                    downloading = false
                    return
                }
                //override current database
                val old = prefs.getCurrentVersion()
                prefs.setCurrentVersion(versionToImport)
                AccesoriePosHelper.clearInstance()
                // An old version of 0 means nothing was installed, and an equal version is the
                // file just written, so neither is deleted; switching from 3 to 5 deletes
                // accessories_3.db.
                if (old == 0 || old == versionToImport)
                    downloading = false
                else
                    deleteDatabaseForVersion(old)

            }
        }).start()
    }

    private fun deleteDatabaseForVersion(v: Int) {
        deleteDatabase(v)
        downloading = false
    }

    private fun deleteDatabase(v: Int) {
        context.deleteDatabase(getDatabaseFileName(v))
    }

    private fun getAssetVersion(): Int {
        // Asset file names under databases are the version numbers themselves, so an entry named
        // 12 yields 12; a missing or empty folder or a non-numeric name yields 0.
        val files = context.assets.list("databases")
        if (files.isNullOrEmpty())
            return 0
        val file = files.last()
        return try {
            Integer.parseInt(file)
        } catch (e: Exception) {
            downloading = false
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().run {
                log("Error reading coordinates file from assets")
                recordException(e)
            }
            0
        }
    }

    private fun copyFromAssets() {
        try {
            val version = getAssetVersion()
            // This catch only sees errors on the calling thread; failures while opening or reading
            // the asset stream happen on the worker and are handled in downloadToFile.
            startDownload(version) { openAssetStream(version) }
        } catch (e: Exception) {
            downloading = false
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().run {
                log("Error reading coordinates file from assets")
                recordException(e)
            }
        }
    }

    private fun openAssetStream(version: Int): InputStream {
        return context.assets.open("databases/$version")
    }

    private fun getDatabaseFileName(version: Int): String {
        return "accessories_$version.db"
    }

    private fun startDownload(aVersion: Int, getInputStream: () -> InputStream) {
        // FileOutputStream does not create parent directories, so the folder is made first.
        if (!iapDirectory.exists())
            iapDirectory.mkdirs()
        val th = Thread {
            downloadToFile(getInputStream, aVersion)
        }
        th.start()
    }

    private fun downloadToFile(getInputStream: () -> InputStream, aVersion: Int) {
        try {
            val os = FileOutputStream(versionFile, false)
            // use closes both streams even on failure, and the whole payload is read into memory
            // before writing; the import starts only after the output file is closed.
            os.use {
                val input = getInputStream()
                input.use {
                    os.write(input.readBytes())
                    os.flush()
                }
            }
            importDatabase(aVersion)
        } catch (e: Exception) {
            downloading = false
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().run {
                log("Error downloading accessorie coordinates file")
                recordException(e)
            }
        }
    }

    private fun updateVersionAndDownload(serverVersion: Int) {
        // The available version is stored first because downloadFromServer and openServerStream
        // read it back from prefs.
        prefs.setAvailableVersion(serverVersion)
        prefs.setLastCheck(System.currentTimeMillis())
        downloadFromServer()
    }

    fun getCurrentDatabaseFileName(): String = getDatabaseFileName(prefs.getCurrentVersion())

    fun checkForUpdate(serverVersion: Int) {
        Log.d("ASSDN", "Upload call. Processing: $downloading")
        if (downloading)
            return
        downloading = true

        val assetVer = getAssetVersion()

        when {
            // With current 3, asset 5 and server 4 the assets win; with server 6 instead, the
            // server branch runs, since the asset copy must be at least as new as the server's.
            prefs.getCurrentVersion() == 0 -> copyFromAssets()
            assetVer > prefs.getCurrentVersion() && assetVer >= serverVersion -> {
                copyFromAssets()
            }
            serverVersion > prefs.getCurrentVersion() -> {
                updateVersionAndDownload(serverVersion)
            }
            // Already current: nothing runs, so the next check may start again.
            else -> downloading = false
        }
    }

    private companion object {
        /**
         * Companion state, so one flag covers every instance in the process, including those
         * AccesoriePosHelper.getInstance creates.
         */
        private var downloading: Boolean = false
    }
}
