/*
 * A test ContentProvider that records each insert as its values paired with a fresh temp file and
 * answers with the uri plus the 1-based entry number. openFile maps such a uri back to its file so
 * the app can write the album content. Queries, type lookups, deletes and updates do nothing.
 */
package com.lanletec.watermark

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

/** The device's media store for tests: it keeps what the app adds to the album. */
class AlbumProvider : ContentProvider() {
    val entries = mutableListOf<Pair<ContentValues, File>>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // values!! throws when an insert arrives without values.
        entries += values!! to File.createTempFile("album", null)
        return Uri.withAppendedPath(uri, entries.size.toString())
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(entries[uri.lastPathSegment!!.toInt() - 1].second, ParcelFileDescriptor.parseMode(mode))

    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
