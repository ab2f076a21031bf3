/*
 * Stores message images as raw byte files in a "messageImage" folder under the app cache directory
 * and removes old ones. Construction creates the folder and, when at least a day has passed since
 * the time kept in PrefsRepository, saves the current time and starts a thread that deletes files
 * last modified more than five days ago. readImage and writeImage resolve names against the same
 * folder. I/O exceptions are logged to Crashlytics and not rethrown, so a failed read returns null
 * and a failed write simply leaves no file.
 */
package chat.anti.helpers

import android.content.Context
import chat.anti.repositories.PrefsRepository
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import java.util.concurrent.TimeUnit

class ImageMessageCache(context: Context) {
    private val imageDir: File
    private val maxAgeDays = 5
    private val refreshIntervalMillis = TimeUnit.DAYS.toMillis(1L)
    private val maxAgeMillis = TimeUnit.DAYS.toMillis(maxAgeDays.toLong())

    // Runs at most once per refresh interval; expired files are deleted on a background thread
    private fun cleanupIfDue() {
        val lastCleanup = PrefsRepository.getInstance().getLastCacheCleanupTime()
        if (System.currentTimeMillis() - lastCleanup < refreshIntervalMillis) {
            return
        }
        // The timestamp is saved before any deletion runs, so a cleanup that fails or is cut short
        // still waits a full day before the next attempt.
        updateLastCleanupTime()

        val fileList = imageDir.listFiles()?.toList() ?: emptyList()
        if (!fileList.isEmpty()) {
            Thread { deleteExpiredFiles(fileList, this@ImageMessageCache) }.start()
        }
    }

    private fun ensureDirectory() {
        if (this.imageDir.exists()) {
            return
        }
        try {
            this.imageDir.mkdirs()
        } catch (e: Exception) {
            logError(e)
        }
    }

    private fun logError(e: Exception) {
        FirebaseCrashlytics.getInstance().log("Error in image cache")
        FirebaseCrashlytics.getInstance().recordException(e)
        e.printStackTrace()
    }

    private fun updateLastCleanupTime() {
        PrefsRepository.getInstance().setLastCacheCleanupTime(System.currentTimeMillis())
    }

    fun readImage(name: String): ByteArray? {
        val file = File(imageDir, name)
        if (!file.exists()) {
            return null
        }

        var result: ByteArray? = null
        try {
            result = file.readBytes()
        } catch (e: Exception) {
            logError(e)
        }
        return result
    }

    fun writeImage(name: String, data: ByteArray) {
        val file = File(imageDir, name)
        // The folder is checked again because it may have been removed since construction.
        // writeBytes replaces any existing file with the same name.
        ensureDirectory()
        try {
            file.writeBytes(data)
        } catch(e: Exception) {
            logError(e)
        }
    }

    init {
        this.imageDir = File(context.cacheDir, "messageImage")
        ensureDirectory()
        // Runs after imageDir is set, because cleanupIfDue lists that folder.
        cleanupIfDue()
    }

    companion object {

        private fun deleteExpiredFiles(
            fileList: List<File>,
            cache: ImageMessageCache
        ) {
            try {
                for (file in fileList) {
                    // Example: with five days in maxAgeMillis, a file modified six days ago is
                    // deleted and one modified four days ago is kept. An exception ends the loop,
                    // so later files wait for the next run.
                    if (System.currentTimeMillis() - file.lastModified() > cache.maxAgeMillis) {
                        file.delete()
                    }
                }
            } catch (e: Exception) {
                cache.logError(e)
            }
        }
    }
}
