/*
 * Stores one string per app in an encrypted file in the app's private files directory and serves
 * it to other apps through the content provider calls. insert and update delete the file and write
 * the value passed under COLUMN_NAME. update writes only when the stored JSON's userPseudonym
 * equals the last URI segment. query decrypts the whole file into a one-column cursor, and delete
 * removes the file. Every read and write goes through getEncryptedFile, so all of them use the
 * same keystore master key.
 */
package uk.co.quarator.authtoolkit.autoSignIn

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.util.Log

import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKeys

import java.io.ByteArrayOutputStream
import java.io.File

import org.json.JSONObject

class AuthToolkitLoginProvider : ContentProvider() {

    companion object {
        const val COLUMN_NAME = "refreshToken"
        const val ATK_TAG = "AUTHTOOLKIT"
    }

    /**
     * Fixed name inside filesDir; each write replaces the file, so at most one value is held at a
     * time.
     */
    private val fileName = "auth_toolkit_shared_data.json"

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val file = File(context?.filesDir, fileName)
        // EncryptedFile refuses to open an output stream over an existing file, so the old one has
        // to be removed first.
        if (file.exists()) {
            file.delete()
        }
        // Whatever object is stored under COLUMN_NAME is written as the bytes of its string form;
        // the uri argument is not consulted.
        val refreshToken = values?.get(COLUMN_NAME)?.toString()?.toByteArray()
        try {
            val encryptedFile = getEncryptedFile(file)
            val stream = encryptedFile.openFileOutput()
            stream.write(refreshToken)
            stream.flush()
            stream.close()
        } catch (e: Exception) {
            Log.d(ATK_TAG, "Unable to decrypt content provider's data")
        }
        // The returned URI always carries id 1, whether or not the write succeeded.
        return ContentUris.withAppendedId(Uri.parse("content://${context?.packageName}/contentProvider"), 1)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        // The last path segment carries the user pseudonym; only data stored for that user is overwritten
        val userPseudonym = uri.toString().split("/").last()
        val contents = readFromEncryptedFile()
        val json = if (contents != null) JSONObject(contents) else null
        // If the file is missing or unreadable, contents is null and nothing is written; the
        // method still returns 1.
        if (json?.getString("userPseudonym") == userPseudonym) {
            val file = File(context?.filesDir, fileName)
            file.delete()
            val refreshToken = values?.get(COLUMN_NAME)?.toString()?.toByteArray()
            try {
                val encryptedFile = getEncryptedFile(file)
                val stream = encryptedFile.openFileOutput()
                stream.write(refreshToken)
                stream.flush()
                stream.close()
            } catch (e: Exception) {
                Log.d(ATK_TAG, "Unable to update content provider's data")
            }
        }
        return 1
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        val cursor = MatrixCursor(arrayOf(COLUMN_NAME))
        val data = readFromEncryptedFile()
        // A missing or undecryptable file gives a cursor that has the column but zero rows.
        data?.let { cursor.addRow(arrayOf(it)) }
        return cursor
    }

    override fun onCreate(): Boolean = true

    override fun getType(uri: Uri): String? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        File(context?.filesDir, fileName).delete()
        return 1
    }

    private fun readFromEncryptedFile(): String? {
        return try {
            val encryptedFile = getEncryptedFile(File(context?.filesDir, fileName))
            val inputStream = encryptedFile.openFileInput()
            val outputStream = ByteArrayOutputStream()
            inputStream.use {
                var nextByte: Int = inputStream.read()
                while (nextByte != -1) {
                    outputStream.write(nextByte)
                    nextByte = inputStream.read()
                }
            }
            val plaintext: ByteArray = outputStream.toByteArray()
            // The bytes are decoded as UTF-8, which matches the default charset toByteArray uses
            // when writing.
            plaintext.toString(Charsets.UTF_8)
        } catch (e: Exception) {
            Log.d(ATK_TAG, "Unable to decrypt content provider's data")
            null
        }
    }

    private fun getEncryptedFile(file: File): EncryptedFile {
        // Without an attached context no file can be opened; every caller in this class catches
        // the thrown exception.
        val context = context ?: throw Exception()
        return EncryptedFile.Builder(
            file,
            context,
            MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
            EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB,
        ).build()
    }
}
