/*
 * Exposes file operations on the app's private files directory to a Capacitor web layer: checking,
 * deleting and copying paths, listing top-level folders, and downloading a URL to a file. Every
 * caller-supplied path goes through fileInFilesDir, which confines it to that directory. Missing
 * arguments reject the call. Most unexpected errors are logged to Crashlytics and resolved with
 * false or an empty list instead of rejecting. Downloads run on a separate thread and settle the
 * call from there.
 */
package uk.co.quarator.uap.filedownloader

import android.system.ErrnoException
import android.system.OsConstants
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

@CapacitorPlugin(name = "FileDownloader")
class UapFileDownloader : Plugin() {
    private val crashlyticsInstance = FirebaseCrashlytics.getInstance()

    /**
     * Canonicalizes both the base and the joined path before the prefix check, resolving '..'
     * segments and symlinks. For example, 'a/../../x' resolves to a sibling of the files directory
     * and throws, while '' or '.' resolve to the base itself and pass. Appending the separator
     * keeps a sibling such as 'files2' from matching a base of 'files'.
     */
    private fun fileInFilesDir(relativePath: String): File {
        val base = context.filesDir.canonicalFile
        val file = File(base, relativePath).canonicalFile
        if (file != base && !file.path.startsWith(base.path + File.separator)) {
            throw IllegalArgumentException("Path is outside the files directory: $relativePath")
        }
        return file
    }

    @PluginMethod
    fun location(call: PluginCall) {
        call.resolve(JSObject("{\"value\":\"${context.filesDir.absolutePath}\"}"))
    }

    @PluginMethod
    fun hasDirectory(call: PluginCall) {
        val directoryName = call.getString("directoryName")

        if (directoryName == null) {
            call.reject("Must provide directoryName to find")
            return
        }
        try {
            // An out-of-bounds path throws here and ends up resolving false below, the same as a
            // path that does not exist.
            val directoryToFind = fileInFilesDir(directoryName)
            call.resolve(JSObject().put("value", directoryToFind.exists()))
        } catch (e: Exception) {
            val errorMessage =
                "Unexpected error with hasDirectory. DirectoryName: $directoryName, Error: ${e.message}"
            crashlyticsInstance.log(errorMessage)
            crashlyticsInstance.recordException(e)
            call.resolve(JSObject().put("value", false))
        }
    }

    @PluginMethod
    fun deleteDirectory(call: PluginCall) {
        val directoryToDelete = call.getString("directoryName")

        if (directoryToDelete == null) {
            call.reject("Must provide directoryName to find")
            return
        }

        try {
            val directory = fileInFilesDir(directoryToDelete)
            // Files and directories both pass this check and are deleted. A missing path resolves
            // false rather than rejecting.
            if (directory.exists()) {
                directory.deleteRecursively()
                call.resolve(JSObject("{\"value\":true}"))
            } else {
                call.resolve(JSObject("{\"value\":false}"))
            }
        } catch (e: Exception) {
            val errorMessage =
                "Unexpected error deleting Directory. Directory name: $directoryToDelete, Error: ${e.message}"
            crashlyticsInstance.log(errorMessage)
            crashlyticsInstance.recordException(e)
            call.resolve(JSObject("{\"value\":false}"))
        }
    }

    @PluginMethod
    fun copyFile(call: PluginCall) {
        val oldFileName = call.getString("from")
        val newFileName = call.getString("to")

        if (oldFileName == null) {
            call.reject("Must provide 'from' argument")
            return
        }
        if (newFileName == null) {
            call.reject("Must provide 'to' argument")
            return
        }
        try {
            val fromFile = fileInFilesDir(oldFileName)
            val newFile = fileInFilesDir(newFileName)
            // Overwrite is on, so an existing target is replaced. A missing source or an
            // out-of-bounds path throws and resolves false.
            fromFile.copyTo(newFile, true)
            call.resolve(JSObject("{\"value\":true}"))
        } catch (e: Exception) {
            val errorMessage = "Copy file failed. From: $oldFileName, To: $newFileName, Error: ${e.message}"
            crashlyticsInstance.log(errorMessage)
            crashlyticsInstance.recordException(e)
            call.resolve(JSObject("{\"value\":false}"))
        }
    }

    @PluginMethod
    fun listDirectories(call: PluginCall) {
        // Joining '/' yields the files directory itself, and this fixed root is not passed through
        // fileInFilesDir.
        val root = File(context.filesDir, "/")
        try {
            if (root.exists()) {
                // listFiles returns null on an I/O error. The return inside run leaves
                // listDirectories entirely, so nothing further resolves the call.
                val directories = root.listFiles() ?: run {
                    call.reject("Could not list directories")
                    return
                }
                // Only immediate subdirectory names are kept, in whatever order listFiles gives
                // them.
                val directoryNames = directories.filter { it.isDirectory }.map { it.name }
                val directoryJSONArray = JSONArray(directoryNames)
                call.resolve(JSObject.fromJSONObject(JSONObject().put("value", directoryJSONArray)))
            } else {
                call.reject("Could not read root directory in listDirectories")
            }
        } catch (e: Exception) {
            val errorMessage = "ListDirectories failed. Path: $root, Error: ${e.message}"
            crashlyticsInstance.log(errorMessage)
            crashlyticsInstance.recordException(e)
            call.resolve(JSObject.fromJSONObject(JSONObject().put("value", JSONArray())))
        }
    }

    @PluginMethod
    fun download(call: PluginCall) {
        val remoteURL = call.getString("from")
        val filePath = call.getString("to")
        // Both arguments are checked on the calling thread, so a missing one rejects before any
        // thread starts.
        if (remoteURL == null || filePath == null) {
            call.reject("Must provide a valid remote URL for 'from', and a file path to download 'to'")
            return
        }
        // Network and file I/O run on this new thread. The plugin method returns at once and the
        // call is settled from here later.
        Thread {
            var output: FileOutputStream? = null
            var input: InputStream? = null
            var succeeded = false
            try {
                val targetFile = fileInFilesDir(filePath)
                // Missing parent folders are created. If that fails, opening the output stream
                // below throws instead.
                targetFile.parentFile?.mkdirs()
                val url = URL(remoteURL)
                val connection = url.openConnection()
                connection.connect()
                // The input stream is opened before the target is created or truncated, so a failed
                // response leaves an existing file as it was. A failure mid-copy leaves a partial file.
                input = connection.getInputStream()
                output = FileOutputStream(targetFile)
                val buffer = ByteArray(8192)
                var count: Int
                // read returns -1 at end of stream, which ends the loop. Each pass writes only the
                // bytes just read.
                while ((input.read(buffer)).also { count = it } > 0) {
                    output.write(buffer, 0, count)
                }
                // Closing here, before resolve, releases the file before the caller is told the
                // download finished. The repeat close in finally has no further effect on a closed
                // stream.
                output.close()
                input.close()
                call.resolve()
                succeeded = true
            } catch (err: FileNotFoundException) {
                call.reject(err.message)
            } catch (err: IOException) {
                // A write that fails because the device is full is reported with the fixed code
                // OUT_OF_SPACE, which the caller can match on, rather than the raw message.
                if (err.cause is ErrnoException &&
                    (err.cause as ErrnoException).errno == OsConstants.ENOSPC
                ) {
                    call.reject("OUT_OF_SPACE")
                } else {
                    call.reject(err.message)
                }
            } catch (err: Exception) {
                call.reject(err.message)
            } finally {
                // This runs on every path, so streams opened before a failure are still closed.
                output?.close()
                input?.close()
                // Anything short of a full copy is recorded, including the FileNotFoundException
                // case.
                if (!succeeded) {
                    crashlyticsInstance.recordException(Throwable("Download failed. Remote URL: $remoteURL, File Path: $filePath"))
                }
            }
        }.start()
    }
}
