package com.brironex.idscan.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.brironex.idscan.R

@Composable
fun BrironexDialog(
    title: String,
    confirmLabel: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    cancelLabel: String? = null,
    destructive: Boolean = false,
    confirmEnabled: Boolean = true,
    confirmTag: String = "dialog_confirm",
    @DrawableRes icon: Int = R.drawable.brironex_mark,
    content: @Composable () -> Unit
) {
    val scheme = MaterialTheme.colorScheme
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier
                .padding(horizontal = 20.dp, vertical = 12.dp)
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .semantics { paneTitle = title },
            shape = RoundedCornerShape(28.dp),
            color = scheme.surface,
            tonalElevation = 3.dp
        ) {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Hero: solid tonal icon badge
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = if (destructive) scheme.errorContainer else scheme.primaryContainer,
                    contentColor = if (destructive) scheme.onErrorContainer else scheme.onPrimaryContainer
                ) {
                    Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
                        BrironexIcon(icon)
                    }
                }
                Text(title, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.semantics { heading() })
                content()

                val confirmColors = if (destructive) {
                    ButtonDefaults.buttonColors(
                        containerColor = scheme.error,
                        contentColor = scheme.onError
                    )
                } else ButtonDefaults.buttonColors()
                Button(
                    onClick = onConfirm,
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp).heightIn(min = 48.dp).testTag(confirmTag),
                    enabled = confirmEnabled,
                    colors = confirmColors
                ) {
                    Text(confirmLabel)
                }
                if (cancelLabel != null) {
                    TextButton(
                        onClick = onDismiss,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                    ) { Text(cancelLabel) }
                }
            }
        }
    }
}
