/*
 * Keeps the fields of the book being created or edited in the default SharedPreferences, one key
 * per field, so they survive beyond any single screen. Each store writes with apply, and each load
 * falls back to -1, "" or an empty list when its key is absent. Pages are kept as a single Gson
 * JSON string of TempPageRow. isSameBookId lets a caller check whether the cached values belong to
 * a given book id.
 */
package com.mimevia.tools.mypicturebooks.controller

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mimevia.tools.mypicturebooks.TempPageRow

//singleton are automatic in kt
class CreateBookCache {

    /**
     * All keys sit in the default preferences file, which any other code using that file also
     * shares, so these names must stay distinct there.
     */
    companion object{
        private const val KEY_BOOK_ID = "KEY_BOOK_ID"
        private const val KEY_BOOK_NAME = "KEY_BOOK_NAME"
        private const val KEY_BOOK_COVER_URI = "KEY_BOOK_COVER_URI"
        private const val KEY_BOOK_COVER_AUDIO_URI = "KEY_BOOK_COVER_AUDIO_URI"
        private const val KEY_BOOK_AUTHOR_NAME = "KEY_BOOK_AUTHOR_NAME"
        private const val KEY_BOOK_DESCRIPTION = "KEY_BOOK_DESCRIPTION"
        private const val KEY_BOOK_PAGES = "KEY_BOOK_PAGES"
        private const val KEY_SOMETHING_CHANGED = "KEY_SOMETHING_CHANGED"

        /**
         * Resets to the same values the load methods return when nothing is stored, so a cleared
         * cache reads like an empty one. The something-changed flag is left as it is.
         */
        fun clear(c: Context)   {
            storeBookId(c, -1)
            storeName(c, "")
            storeBookCoverURI(c, "")
            storeBookCoverAudioURI(c, "")
            storeBookAuthor(c, "")
            storeBookDescription(c, "")
            storeBookPages(c, arrayListOf<TempPageRow>())
        }

        //bookId
        fun isSameBookId(c: Context, providedBookId:Long):Boolean   {
            // After clear, or before any store, the stored id is -1, so a provided id of -1 also
            // counts as the same book and returns true.
            return (providedBookId == loadBookId(c))
        }
        fun storeBookId(c:Context, id:Long) {
            getSharedPrefs(c)!!.edit().putLong(KEY_BOOK_ID, id).apply()
        }
        fun loadBookId(c:Context): Long  {
            return getSharedPrefs(c)!!.getLong(KEY_BOOK_ID, -1)
        }
        //bookName
        fun storeName(c:Context, name:String) {
            getSharedPrefs(c)!!.edit().putString(KEY_BOOK_NAME, name).apply()
        }
        fun loadName(c:Context) : String? {
            // The return type is nullable because getString is, but with a non-null default a
            // missing key yields "" instead of null.
            return getSharedPrefs(c)!!.getString(KEY_BOOK_NAME, "")
        }
        //bookCoverURI
        fun storeBookCoverURI(c:Context, uri:String) {
            getSharedPrefs(c)!!.edit().putString(KEY_BOOK_COVER_URI, uri).apply()
        }
        fun loadBookCoverURI(c:Context) : String? {
            return getSharedPrefs(c)!!.getString(KEY_BOOK_COVER_URI, "")
        }
        //bookCoverAudio
        fun storeBookCoverAudioURI(c:Context, uri:String) {
            getSharedPrefs(c)!!.edit().putString(KEY_BOOK_COVER_AUDIO_URI, uri).apply()
        }
        fun loadBookCoverAudioURI(c:Context) : String? {
            return getSharedPrefs(c)!!.getString(KEY_BOOK_COVER_AUDIO_URI, "")
        }

        //authorName
        fun storeBookAuthor(c:Context, authorName:String) {
            getSharedPrefs(c)!!.edit().putString(KEY_BOOK_AUTHOR_NAME, authorName).apply()
        }
        fun loadBookAuthor(c:Context) : String? {
            return getSharedPrefs(c)!!.getString(KEY_BOOK_AUTHOR_NAME, "")
        }
        //description
        fun storeBookDescription(c:Context, text:String) {
            getSharedPrefs(c)!!.edit().putString(KEY_BOOK_DESCRIPTION, text).apply()
        }
        fun loadBookDescription(c:Context) : String? {
            return getSharedPrefs(c)!!.getString(KEY_BOOK_DESCRIPTION, "")
        }
        //pages
        fun storeBookPages(c:Context, pages:ArrayList<TempPageRow>) {
            //serialized on the caller's thread, so a load right after reads these pages; apply
            //writes them to disk in the background
            val json = Gson().toJson(pages)
            getSharedPrefs(c)!!.edit().putString(KEY_BOOK_PAGES, json).apply()
        }
        fun loadBookPages(c:Context) : ArrayList<TempPageRow> {
            val json = getSharedPrefs(c)!!.getString(KEY_BOOK_PAGES, "")
            // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
            // builds TempPageRow objects and not untyped maps.
            val itemType = object : TypeToken<ArrayList<TempPageRow>>() {}.type
            // Nothing stored yet gives no rows.
            return Gson().fromJson(json, itemType) ?: ArrayList()
        }

        fun storeSomethingChanged(c:Context, changed:Boolean)   {
            getSharedPrefs(c)!!.edit().putBoolean(KEY_SOMETHING_CHANGED, changed).apply()
        }
        fun loadSomethingChanged(c:Context) : Boolean  {
           return getSharedPrefs(c)!!.getBoolean(KEY_SOMETHING_CHANGED, false)
        }





        /**
         * Every accessor goes through here, so all keys share one file. The declared return is
         * nullable, which is why each call site adds !!.
         */
        private fun getSharedPrefs(c:Context): SharedPreferences? {
            return PreferenceManager.getDefaultSharedPreferences(c)
        }

    }
}
