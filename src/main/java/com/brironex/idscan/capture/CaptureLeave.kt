/*
 * Packages a call to leave with every value it needs, so a caller that takes a no-argument
 * function can trigger leaving the Capture screen. The constructor captures the view models, the
 * back callback, the retake flag and the screen's state holders. Later, invoke passes all of them
 * unchanged to leave.
 */
package com.brironex.idscan.capture

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.brironex.idscan.history.HistoryViewModel
import com.brironex.idscan.pdf.PdfExportViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * The MutableState and State arguments are the holders themselves, not snapshots, so leave sees
 * their values at call time and can write to them. retaking is a plain Boolean, fixed when this
 * object is built.
 */
internal class CaptureLeave(
    private val viewModel: CaptureViewModel,
    private val exporter: PdfExportViewModel,
    private val history: HistoryViewModel,
    private val retaking: Boolean,
    private val onBack: () -> Unit,
    private val pdfOpen: MutableState<Boolean>,
    private val pdfPreview: MutableState<Boolean>,
    private val returnToPreview: MutableState<Boolean>,
    private val cropOpen: MutableState<Boolean>,
    private val editing: MutableState<DocumentSide?>,
    private val state: State<CaptureState>,
    private val showDiscard: MutableState<Boolean>,
) : FunctionReferenceImpl(
    0,
    Intrinsics.Kotlin::class.java,
    "leave",
    "CaptureScreen\$leave(Lcom/brironex/idscan/capture/CaptureViewModel;Lcom/brironex/idscan/pdf/PdfExportViewModel;Lcom/brironex/idscan/history/HistoryViewModel;ZLkotlin/jvm/functions/Function0;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/State;Landroidx/compose/runtime/MutableState;)V",
    0,
), Function0<Any?> {
    /**
     * Takes no arguments because all twelve are already captured; the values go to leave in the
     * same order as its parameters.
     */
    override fun invoke() =
        leave(
            viewModel,
            exporter,
            history,
            retaking,
            onBack,
            pdfOpen,
            pdfPreview,
            returnToPreview,
            cropOpen,
            editing,
            state,
            showDiscard,
        )
}
