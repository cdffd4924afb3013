/*
 * Describes a free download: its url, its books, and a mutable flag that disables its button.
 */
package com.mimevia.tools.mypicturebooks.library

import androidx.annotation.Keep

@Keep
data class FreeBookItem(
    val url: String,
    var downloadButtonDisabled: Boolean = false,
    override val language: String,
    override val size: String,
    override var isFree: Boolean = true,
    override val books: Array<BookItem>
) : TypeOfBookItem
