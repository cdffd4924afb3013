/*
 * Contract for objects whose presentation cache can be cleared on request.
 */
package com.mimevia.tools.mypicturebooks

interface BookCollectionPresenter {

    fun clearPresentationCache()
}
