/*
 * Holds one book's display fields as strings, page count included.
 */
package com.mimevia.tools.mypicturebooks.library

class BookItem(
    val title: String,
    val author: String,
    val cover: String,
    val description: String,
    val nrPages: String
)
