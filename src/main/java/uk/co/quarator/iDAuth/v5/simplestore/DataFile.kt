/*
 * Reads and writes the raw bytes of one file. A write goes through a sibling file named with
 * ".tmp" appended to the path.
 */
package uk.co.quarator.iDAuth.v5.simplestore

import java.io.File
import java.io.IOException

/**
 * One file of the store. A write goes to a temporary file first and then replaces the old one,
 * so a crash mid-write leaves the previous contents.
 */
internal class DataFile(private val file: File) {

    /**
     * Null when the file does not exist yet.
     */
    @Throws(IOException::class)
    fun read(): ByteArray? = if (file.exists()) file.readBytes() else null

    @Throws(IOException::class)
    fun write(bytes: ByteArray) {
        // The result of mkdirs is ignored; if the folder cannot be made, writeBytes fails with an
        // IOException instead.
        file.parentFile?.mkdirs()
        val temporary = File(file.path + ".tmp")
        temporary.writeBytes(bytes)
        // renameTo reports failure by returning false rather than throwing, so the temporary file
        // is removed and the failure is raised here.
        if (!temporary.renameTo(file)) {
            temporary.delete()
            throw IOException("Cannot replace $file")
        }
    }

    fun delete() {
        file.delete()
    }
}
