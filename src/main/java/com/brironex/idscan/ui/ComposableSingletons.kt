package com.brironex.idscan.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// Shared composable lambdas for the settings, home and app screens, held once per key.
internal object ComposableSingletons {

    internal object SettingsScreenKt {
        /**
         * The second argument marks the lambda as untracked. None of these blocks captures a
         * value, so one shared instance per key can serve every call site. A lambda that captured
         * state would have to be built inside the calling composable instead.
         */
        internal val `lambda$-1613558873` = androidx.compose.runtime.internal.composableLambdaInstance(
            -1613558873,
            false,
            @Composable { _: RowScope ->
                Text(
                    text = stringResource(id = com.brironex.idscan.R.string.history_clear)
                )
            }
        )

        /**
         * This lambda shows a different string from the history entry above, so keep the two keys
         * and resources paired when you edit either one.
         */
        internal val `lambda$-615998000` = androidx.compose.runtime.internal.composableLambdaInstance(
            -615998000,
            false,
            @Composable { _: RowScope ->
                Text(
                    text = stringResource(id = com.brironex.idscan.R.string.temporary_clear)
                )
            }
        )

        internal val `lambda$390683247` = androidx.compose.runtime.internal.composableLambdaInstance(
            390683247,
            false,
            @Composable { _: RowScope ->
                Text(
                    text = stringResource(id = com.brironex.idscan.R.string.settings_data)
                )
            }
        )

        internal val `lambda$-78162203` = androidx.compose.runtime.internal.composableLambdaInstance(
            -78162203,
            false,
            @Composable { _: RowScope ->
                Text(
                    text = stringResource(id = com.brironex.idscan.R.string.about)
                )
            }
        )

        internal val `lambda$919398670` = androidx.compose.runtime.internal.composableLambdaInstance(
            919398670,
            false,
            @Composable { _: RowScope ->
                Text(
                    text = stringResource(id = com.brironex.idscan.R.string.settings_help)
                )
            }
        )

        internal val `lambda$1926079917` = androidx.compose.runtime.internal.composableLambdaInstance(
            1926079917,
            false,
            @Composable { _: RowScope ->
                Text(
                    text = stringResource(id = com.brironex.idscan.R.string.settings_legal)
                )
            }
        )

        /**
         * This lambda takes no scope parameter, so it fits plain composable slots rather than row
         * content.
         */
        internal val `lambda$902966364` = androidx.compose.runtime.internal.composableLambdaInstance(
            902966364,
            false,
            @Composable {
                Text(
                    text = stringResource(id = com.brironex.idscan.R.string.pdf_invalid_name)
                )
            }
        )

        internal val `lambda$1683257670` = androidx.compose.runtime.internal.composableLambdaInstance(
            1683257670,
            false,
            @Composable {
                Text(
                    text = stringResource(id = com.brironex.idscan.R.string.pdf_filename)
                )
            }
        )
    }

    internal object HomeScreenKt {
        internal val `lambda$-706859871` = androidx.compose.runtime.internal.composableLambdaInstance(
            -706859871,
            false,
            @Composable {
                // This icon stands alone with no visible text, so its content description is the
                // only label screen readers get.
                com.brironex.idscan.ui.BrironexIcon(
                    iconRes = com.brironex.idscan.R.drawable.ic_settings,
                    contentDescription = androidx.compose.ui.res.stringResource(id =
                        com.brironex.idscan.R.string.settings)
                )
            }
        )

        /**
         * The RowScope receiver is ignored. The nested Row sets its own 12.dp spacing and vertical
         * centring, rather than relying on the outer row's arrangement.
         */
        internal val `lambda$-1599441289` = androidx.compose.runtime.internal.composableLambdaInstance(
            -1599441289,
            false,
            @Composable { _: RowScope ->
                androidx.compose.foundation.layout.Row(
                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp)
                ) {
                    // This icon has no content description because the Text beside it already
                    // gives the label, so screen readers don't announce it twice.
                    com.brironex.idscan.ui.BrironexIcon(iconRes =
                        com.brironex.idscan.R.drawable.ic_scan)
                    Text(
                        text = androidx.compose.ui.res.stringResource(id = com.brironex.idscan.R.string.scan),
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                        style = androidx.compose.material3.MaterialTheme.typography.titleMedium
                    )
                }
            }
        )

        /**
         * The badges appear in this order and wrap onto new lines when the flow row runs out of
         * width.
         */
        internal val `lambda$58131948` = androidx.compose.runtime.internal.composableLambdaInstance(
            58131948,
            false,
            @Composable { _: FlowRowScope ->
                com.brironex.idscan.ui.TrustBadge(
                    textRes = com.brironex.idscan.R.string.private_badge,
                    iconRes = com.brironex.idscan.R.drawable.ic_shield
                )
                com.brironex.idscan.ui.TrustBadge(
                    textRes = com.brironex.idscan.R.string.offline_badge,
                    iconRes = com.brironex.idscan.R.drawable.ic_offline
                )
                com.brironex.idscan.ui.TrustBadge(
                    textRes = com.brironex.idscan.R.string.pdf_badge,
                    iconRes = com.brironex.idscan.R.drawable.ic_pdf
                )
            }
        )

        internal val `lambda$1385924436` = androidx.compose.runtime.internal.composableLambdaInstance(
            1385924436,
            false,
            @Composable {
                // The padding sits on the text itself, so whatever contains it adds no inner
                // spacing of its own.
                Text(
                    text = androidx.compose.ui.res.stringResource(id = com.brironex.idscan.R.string.hero_badge),
                    modifier = Modifier.padding(horizontal = 11.dp, vertical = 6.dp), fontWeight =
                        androidx.compose.ui.text.font.FontWeight.Bold, style =
                        androidx.compose.material3.MaterialTheme.typography.labelSmall
                )
            }
        )
    }

    internal object BrironexAppKt {
        internal val `lambda$-2020846769` = androidx.compose.runtime.internal.composableLambdaInstance(
            -2020846769,
            false,
            @Composable {
                // The back icon has no visible label, so its description names the action for
                // accessibility.
                com.brironex.idscan.ui.BrironexIcon(
                    iconRes = com.brironex.idscan.R.drawable.ic_back,
                    contentDescription = androidx.compose.ui.res.stringResource(id =
                        com.brironex.idscan.R.string.back)
                )
            }
        )
    }
}
