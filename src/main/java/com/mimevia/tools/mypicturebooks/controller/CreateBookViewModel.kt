/*
 * Holds the create or edit screen's state in memory for the life of the ViewModel. Its fields
 * mirror those CreateBookCache persists, with mode, bookIsLoaded and thisBook added.
 */
package com.mimevia.tools.mypicturebooks.controller

import androidx.lifecycle.ViewModel

import com.mimevia.tools.mypicturebooks.TempPageRow
import com.mimevia.tools.mypicturebooks.models.Book

//can not use c here, no context!
class CreateBookViewModel : ViewModel() {
    var bookIsLoaded = false
    var bookId = 0L

    var mode:String = "create"

    var bookCoverURI:String = ""
    var bookCoverAudioURI:String = ""
    var bookName:String = ""
    var bookDescription:String = ""
    var bookAuthorName:String = ""

    var somethingChanged=false
    var bookPages:ArrayList<TempPageRow> = arrayListOf()


    var thisBook: Book? = null




}
