package com.mimevia.tools.mypicturebooks.events

import java.io.File

/**
 * Carries the downloaded zip itself; subscribers import it as a book collection.
 */
class ImportBookFromDownloadedFileEvent (val file: File)
