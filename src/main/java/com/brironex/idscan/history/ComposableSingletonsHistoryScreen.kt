package com.brironex.idscan.history

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.brironex.idscan.R
import com.brironex.idscan.ui.WorkIndicator

/**
 * Holds the composable lambdas used by the history screen.
 */
internal object ComposableSingletonsHistoryScreen {
    /**
     * Each lambda is built once and shared, so callers get the same instance across
     * recompositions. Being var, a reassignment changes every call site.
     */
    var lambda_1: @Composable () -> Unit = @Composable {
        Text(
            text = stringResource(
                id = R.string.history_search
            )
        )
    }
    var lambda_2: @Composable () -> Unit = @Composable {
        Text(
            text = stringResource(
                id = R.string.history_sort_date
            )
        )
    }

    var lambda_3: @Composable () -> Unit = @Composable {
        Text(
            text = stringResource(
                id = R.string.history_sort_name
            )
        )
    }
    /**
     * The LazyItemScope receiver means this can only be invoked inside a lazy list item.
     */
    var lambda_4: @Composable LazyItemScope.() -> Unit = @Composable {
        WorkIndicator()
    }
    /**
     * This and the other RowScope lambdas can only be called where a RowScope receiver is in
     * scope.
     */
    var lambda_5: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            text = stringResource(
                id = R.string.history_open
            )
        )
    }

    var lambda_6: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            text = stringResource(
                id = R.string.history_rename
            )
        )
    }
    var lambda_7: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            text = stringResource(
                id = R.string.history_delete
            )
        )
    }
    /**
     * Same string as lambda_11, so editing pdf_share changes both labels.
     */
    var lambda_8: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            text = stringResource(
                id = R.string.pdf_share
            )
        )
    }

    var lambda_9: @Composable () -> Unit = @Composable {
        Text(
            text = stringResource(
                id = R.string.pdf_invalid_name
            )
        )
    }
    var lambda_10: @Composable () -> Unit = @Composable {
        Text(
            text = stringResource(
                id = R.string.pdf_filename
            ),
        )
    }
    var lambda_11: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(
                id = R.string.pdf_share
            )
        )
    }
    var lambda_12: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(
                id = R.string.settings
            )
        )
    }


}
