/*
 * Common shape of book items: free flag, language, size and books.
 */
package com.mimevia.tools.mypicturebooks.library

interface TypeOfBookItem {
    var isFree: Boolean
    val language: String
    val size: String
    val books: Array<BookItem>
}
