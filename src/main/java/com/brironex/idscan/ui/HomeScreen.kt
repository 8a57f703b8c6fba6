/*
 * Builds the home screen in Jetpack Compose: a header with the brand mark and a settings button, a
 * gradient hero panel, a full-width scan button, two card-style actions and a wrapping row of
 * badges. HomeScreen holds no state, and each tap calls one of the four callbacks passed in, so
 * the caller decides what happens next. HeroPanel, HomeAction and TrustBadge are private helpers
 * that only lay out the resources given to them. reducedMotion passes through HeroPanel unchanged
 * to ScannerArtwork. Each tappable element carries a test tag so UI tests can find it.
 */
package com.brironex.idscan.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement.spacedBy
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.brironex.idscan.R

@Composable
fun HomeScreen(
    reducedMotion: Boolean,
    onSettings: () -> Unit,
    onScan: () -> Unit,
    onImport: () -> Unit,
    onRecent: () -> Unit,
) = ScreenColumn {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = spacedBy(12.dp)) {
        // The mark passes null as its content description, so accessibility services skip it as
        // decorative; the app name comes from the Text beside it.
        Image(painterResource(R.drawable.brironex_mark), null, Modifier.size(44.dp))
        // weight(1f) gives the name column all width left after the 44dp mark and 48dp button,
        // which pushes the settings button to the trailing edge.
        Column(Modifier.weight(1f)) {
            Text("BRIRONEX", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Bold)
            Text("IDScan", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        // The icon is the button's only child, so the settings string given as its content
        // description is what screen readers announce for the button.
        FilledTonalIconButton(onClick = onSettings, modifier = Modifier.size(48.dp).testTag("home_settings")) {
            com.brironex.idscan.ui.BrironexIcon(
                iconRes = com.brironex.idscan.R.drawable.ic_settings,
                contentDescription = androidx.compose.ui.res.stringResource(id =
                    com.brironex.idscan.R.string.settings)
            )
        }
    }
    HeroPanel(reducedMotion)
    Button(
        onClick = onScan,
        modifier = Modifier.fillMaxWidth().heightIn(min = 60.dp).testTag("home_scan"),
        shape = RoundedCornerShape(18.dp),
    ) {
        androidx.compose.foundation.layout.Row(
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp)
        ) {
            com.brironex.idscan.ui.BrironexIcon(iconRes =
                com.brironex.idscan.R.drawable.ic_scan)
            Text(
                text = androidx.compose.ui.res.stringResource(id = com.brironex.idscan.R.string.scan),
                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                style = androidx.compose.material3.MaterialTheme.typography.titleMedium
            )
        }
    }
    Column(verticalArrangement = spacedBy(8.dp)) {
        HomeAction(R.string.import_photos, R.drawable.ic_photos, "home_import", onImport)
        HomeAction(R.string.recent, R.drawable.ic_recent, "home_recent", onRecent)
    }
    // FlowRow moves a badge to a new line when it does not fit, and centers each line with 6dp
    // between badges and between lines. On a narrow screen the three badges may split two and one.
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalArrangement = spacedBy(6.dp),
    ) {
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
}

@Composable
private fun HeroPanel(reducedMotion: Boolean) {
    // The gradient and text colors are fixed values rather than theme colors, so the panel looks
    // the same under any color scheme. clip comes before background so the gradient is cut to the
    // 28dp corners.
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(28.dp))
            .background(Brush.linearGradient(listOf(Color(0xFF131D39), Color(0xFF28235F))))
            .padding(horizontal = 22.dp, vertical = 20.dp),
        verticalArrangement = spacedBy(9.dp),
    ) {
        // An Int passed to RoundedCornerShape is a percentage of the smaller side, so 50 gives
        // fully round ends: a 26dp-tall badge gets 13dp corners.
        Surface(shape = RoundedCornerShape(50), color = Color(0xFF24395D), contentColor = Color(0xFFBAF2FC)) {
            Text(
                text = androidx.compose.ui.res.stringResource(id = com.brironex.idscan.R.string.hero_badge),
                modifier = Modifier.padding(horizontal = 11.dp, vertical = 6.dp), fontWeight =
                    androidx.compose.ui.text.font.FontWeight.Bold, style =
                    androidx.compose.material3.MaterialTheme.typography.labelSmall
            )
        }
        Text(
            stringResource(R.string.hero_title),
            Modifier.semantics { heading() },
            style = MaterialTheme.typography.displaySmall,
            fontWeight = FontWeight.Bold,
            color = Color(0xFFF8FAFC),
        )
        Text(
            stringResource(R.string.hero_body),
            style = MaterialTheme.typography.bodyMedium,
            color = Color(0xFFD0D9F1),
        )
        ScannerArtwork(reducedMotion)
    }
}

/**
 * label and icon are resource ids for a string and a drawable, and tag becomes the card's test
 * tag. The whole card is clickable, not just the arrow.
 */
@Composable
private fun HomeAction(label: Int, icon: Int, tag: String, onClick: () -> Unit) {
    OutlinedCard(onClick, Modifier.fillMaxWidth().testTag(tag), shape = RoundedCornerShape(17.dp)) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = spacedBy(12.dp),
        ) {
            // The Surface provides onPrimaryContainer as the content color for what it wraps, and
            // the 34dp Box centers the 19dp icon inside it.
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = MaterialTheme.colorScheme.primaryContainer,
                contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
            ) {
                Box(Modifier.size(34.dp), contentAlignment = Alignment.Center) {
                    BrironexIcon(icon, Modifier.size(19.dp))
                }
            }
            // weight(1f) makes the label fill the space between icon and arrow, so the arrow stays
            // at the trailing edge and a long label wraps instead of pushing the arrow out.
            Text(stringResource(label), Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            BrironexIcon(R.drawable.ic_arrow, Modifier.size(17.dp))
        }
    }
}

@Composable
private fun TrustBadge(textRes: Int, iconRes: Int) {
    // This uses the same 50 percent shape as the hero badge, so each badge is a pill whose rounded
    // ends follow its own height.
    Surface(
        shape = RoundedCornerShape(50),
        color = MaterialTheme.colorScheme.surfaceVariant,
        contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
    ) {
        Row(Modifier.padding(horizontal = 8.dp, vertical = 6.dp), horizontalArrangement = spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            BrironexIcon(iconRes, Modifier.size(13.dp))
            Text(stringResource(textRes), style = MaterialTheme.typography.labelSmall)
        }
    }
}
