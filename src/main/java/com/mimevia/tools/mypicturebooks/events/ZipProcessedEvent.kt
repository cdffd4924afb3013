/*
 * Carries one non-null CollectionForJson as its only payload.
 */
package com.mimevia.tools.mypicturebooks.events

import com.mimevia.tools.mypicturebooks.models.CollectionForJson

class ZipProcessedEvent (val collection: CollectionForJson)
