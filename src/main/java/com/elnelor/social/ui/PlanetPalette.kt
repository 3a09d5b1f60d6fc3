/*
 * Defines a fixed set of planet colour palettes and a composable radio grid for choosing one. Each
 * palette carries a string id, a localized label and seven colours. The picker works on ids rather
 * than enum values: it compares the caller's selected string with each palette's id and reports a
 * tap as that id through onSelect. Turning a stored id back into a palette goes through fromId,
 * which falls back to OCEAN. Selected cards take their border colour from universeColors applied
 * to the palette.
 */
package com.elnelor.social.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.elnelor.social.R
import com.elnelor.social.i18n.L10n

/**
 * Each constant holds an id that fromId and the picker match on, a string resource for its label,
 * and seven colours; the picker here draws only light, middle and deep in the swatch, while the
 * palette itself is passed to universeColors for the accent.
 */
enum class PlanetPalette(
    val id: String,
    private val labelRes: Int,
    val light: Color,
    val middle: Color,
    val deep: Color,
    val dark: Color,
    val glow: Color,
    val ring: Color,
    val land: Color,
) {
    OCEAN("ocean", R.string.ui_okyanus_mavisi_0bbc1b, Color(0xFFC7FAFF), Color(0xFF39C4F8), Color(0xFF1164B7), Color(0xFF071E50), Color(0xFF18C6EE), Color(0xFFE9FCFF), Color(0xFFD0FAFF)),
    COSMIC("cosmic", R.string.ui_kozmik_mor_29cb66, Color(0xFFF0D7FF), Color(0xFFB56CFF), Color(0xFF6634BA), Color(0xFF27134F), Color(0xFFBD8CFF), Color(0xFFF5E6FF), Color(0xFFECD4FF)),
    GOLD("gold", R.string.ui_altin_isiltisi_adcf3f, Color(0xFFFFF4CB), Color(0xFFFFD166), Color(0xFFC58017), Color(0xFF5F3810), Color(0xFFFFC75A), Color(0xFFFFF2CF), Color(0xFFFFF1BD)),
    NEBULA("nebula", R.string.ui_nebula_kirmizisi_817a81, Color(0xFFFFE0E5), Color(0xFFFF6F8B), Color(0xFFC73960), Color(0xFF541731), Color(0xFFFF8BA5), Color(0xFFFFE6EF), Color(0xFFFFD4E2)),
    EMERALD("emerald", R.string.ui_zumrut_turkuaz_f38f8e, Color(0xFFD4FFF1), Color(0xFF38D5B2), Color(0xFF087E88), Color(0xFF073B53), Color(0xFF51E0C2), Color(0xFFE0FFF6), Color(0xFFCAFFEC)),
    ICE("ice", R.string.ui_buz_beyazi_b3b3e2, Color(0xFFFFFFFF), Color(0xFFDAF4FF), Color(0xFF8CB9D6), Color(0xFF385E84), Color(0xFFBCEDFF), Color(0xFFFFFFFF), Color(0xFFF7FCFF));

    /**
     * Resolved on every read through L10n.text rather than stored on the enum, so each read
     * returns whatever L10n gives for the resource at that moment.
     */
    val label: String
        get() = L10n.text(labelRes)

    companion object {
        // Linear scan over the constants. An empty, unknown or differently cased id such as
        // "Ocean" returns OCEAN instead of failing, and because the ids are distinct, the first
        // match is the only one.
        fun fromId(id: String): PlanetPalette = values().firstOrNull { it.id == id } ?: OCEAN
    }
}

/** 사용자가 직접 고르는 행성 색상 팔레트를 2열 라디오 그리드로 보여 준다. */
@Composable
fun PlanetColorPicker(
    selected: String,
    onSelect: (String) -> Unit,
    enabled: Boolean = true,
) {
    // entries keeps declaration order, so the grid shows OCEAN first and ICE last.
    val palettes = PlanetPalette.entries

    // 2열 그리드로 항상 전부 컴포지션한다.
    Column(
        modifier = Modifier.fillMaxWidth().selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // chunked(2) splits the six palettes into three rows of two cards each.
        palettes.chunked(2).forEach { pair ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A card counts as selected only when its id equals selected exactly. A selected
                // value that matches no id therefore highlights no card, even though fromId would
                // map it to OCEAN. Tapping a card that is already selected still calls onSelect
                // with its id, and enabled = false blocks every card.
                pair.forEach { palette ->
                    val isSelected = selected == palette.id
                    // 고정 최소 높이 + weight + padding 으로 카드 규격을 맞춘다.
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .testTag("planet-color-${palette.id}")
                            .universeCard(radius = 16)
                            .border(
                                if (isSelected) 2.dp else 1.dp,
                                if (isSelected) universeColors(palette).accent else line,
                                MaterialTheme.shapes.medium,
                            )
                            .selectable(
                                selected = isSelected,
                                onClick = { onSelect(palette.id) },
                                role = Role.RadioButton,
                                enabled = enabled,
                            )
                            .heightIn(min = 56.dp)
                            .padding(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // 26dp 원형 색상 스와치.
                        Box(
                            modifier = Modifier
                                .size(26.dp)
                                .background(
                                    brush = Brush.linearGradient(
                                        listOf(
                                            palette.light,
                                            palette.middle,
                                            palette.deep,
                                        ),
                                    ),
                                    shape = CircleShape,
                                )
                                .border(1.dp, palette.deep, CircleShape),
                        )
                        // weight(1f) gives the label the width left after the 26dp swatch and 8dp
                        // gap, so a long label wraps inside its card instead of widening it.
                        Text(
                            text = palette.label,
                            style = MaterialTheme.typography.labelMedium,
                            color = navy,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
    }
}
