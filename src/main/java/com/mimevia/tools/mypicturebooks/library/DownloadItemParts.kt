/*
 * Groups free and paid library entries into two separate arrays.
 */
package com.mimevia.tools.mypicturebooks.library

class DownloadItemParts(
    val free: Array<FreeBookItem>,
    val paid: Array<PaidBookItem>
)
