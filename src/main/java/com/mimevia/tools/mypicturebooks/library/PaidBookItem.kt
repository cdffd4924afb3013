/*
 * Holds a paid collection of books with its sku, purchase flag and token, and price text, which
 * shows "..." until set, and exposes its books through TypeOfBookItem.
 */
package com.mimevia.tools.mypicturebooks.library

import androidx.annotation.Keep

@Keep
data class PaidBookItem(
    override var isFree: Boolean = false,
    override val language: String,
    override val size: String,
    var downloadButtonDisabled: Boolean = false,
    val file: String,
    val sku: String,
    var purchased: Boolean = false,
    var purchaseToken: String = "",
    val name: String,
    var price: String = "...",
    val description: String,
    override val books: Array<BookItem>
) : TypeOfBookItem
