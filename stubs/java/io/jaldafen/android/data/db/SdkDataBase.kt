// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.data.db

import io.jaldafen.android.data.db.files.SavedFile
import io.jaldafen.android.data.db.files.SavedFileDao

/** The SDK's store of local data; the files sent from the device (local path to url), held in memory. */
class SdkDataBase {
    private val files = mutableListOf<SavedFile>()
    private val savedFileDao = object : SavedFileDao {
        override fun insert(savedFile: SavedFile) = synchronized(files) { files.add(savedFile); Unit }
        override fun getByURL(url: String?): SavedFile? = synchronized(files) { files.lastOrNull { it.url == url } }
        override fun getAllByURL(url: String?): List<SavedFile> = synchronized(files) { files.filter { it.url == url } }
        override fun getAllSavedFiles(): List<SavedFile> = synchronized(files) { files.toList() }
        override fun delete(url: String?) = synchronized(files) { files.removeAll { it.url == url }; Unit }
    }

    fun savedFileDao(): SavedFileDao = savedFileDao
}
