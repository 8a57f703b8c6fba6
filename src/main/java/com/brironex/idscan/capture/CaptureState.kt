package com.brironex.idscan.capture

import com.brironex.idscan.editor.EditablePhoto
import com.brironex.idscan.editor.PhotoEdits
import java.io.File

/**
 * Everything the Capture screen renders, as one value.
 *
 * @param sides the two source photos on disk.
 * @param working whether work is in progress.
 * @param correcting sides whose photo is being straightened.
 * @param corrected the corrected file for each side. Absent for a side never corrected.
 * @param edits the edits applied to each side.
 * @param swapped whether the two slots have exchanged their sides. See [slot].
 * @param retake the slot a retake is filling, or null.
 * @param error the current error, or null.
 */
data class CaptureState(
    val sides: CapturedSides,
    val working: Boolean = false,
    val correcting: Set<DocumentSide> = emptySet(),
    val corrected: Map<DocumentSide, File> = emptyMap(),
    val edits: Map<DocumentSide, PhotoEdits> = emptyMap(),
    val swapped: Boolean = false,
    val retake: DocumentSide? = null,
    val error: Int? = null,
) {
    /** The side a document shown in [side] is treated as; the opposite one while [swapped]. */
    fun slot(side: DocumentSide): DocumentSide =
        if (swapped) side.opposite else side

    /** The slot of the running retake, otherwise the side to capture next; null once both are captured. */
    val next: DocumentSide?
        get() = retake?.let(::slot) ?: sides.next

    /** The photo shown for [side], or null before that side has been captured. */
    fun photo(side: DocumentSide): EditablePhoto? {
        // The original, the correction and the edits are all looked up under the slot side. So
        // while swapped, photo(Front) shows the back file together with the back's correction and
        // edits.
        val slotSide = slot(side)
        // A slot that has not been captured returns null here, before its correction or edits are
        // read.
        val original = sides.file(slotSide) ?: return null
        // A side with no edits gets default edits that use the straightened copy once there is
        // one, so edits here are never null.
        return EditablePhoto(
            original = original,
            revision = original.photoRevision(),
            automatic = corrected[slotSide],
            edits = edits[slotSide] ?: PhotoEdits(useAutoCrop = true),
        )
    }
}
