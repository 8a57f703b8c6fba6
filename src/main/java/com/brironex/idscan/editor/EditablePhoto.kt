/*
 * Groups a photo's original file, revision string, optional automatic file and its edits.
 */
package com.brironex.idscan.editor

import java.io.File

data class EditablePhoto(
    val original: File,
    val revision: String,
    val automatic: File?,
    val edits: PhotoEdits,
)
