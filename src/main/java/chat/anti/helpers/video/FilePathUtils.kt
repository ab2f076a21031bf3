package chat.anti.helpers.video

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

object FilePathUtils {
    /**
     * The path of a file: Uri, or of a copy in the cache directory for a content: Uri (picked
     * files have no path of their own). Null when the content can't be read.
     */
    @JvmStatic
    fun getPath(context: Context, uri: Uri): String? {
        if (uri.scheme == ContentResolver.SCHEME_FILE) return uri.path
        return try {
            val input = context.contentResolver.openInputStream(uri) ?: return null
            val copy = File(context.cacheDir, "picked_" + (getDisplayName(context, uri) ?: "media"))
            input.use { source -> copy.outputStream().use { source.copyTo(it) } }
            copy.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun getDisplayName(context: Context, uri: Uri): String? {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) return it.getString(0)?.let { name -> File(name).name }
        }
        return null
    }
}
