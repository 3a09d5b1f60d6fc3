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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** 사용자가 직접 고르는 행성 색상 팔레트를 2열 라디오 그리드로 보여 준다. */
@Composable
fun PlanetColorPicker(
    selected: String,
    onSelect: (String) -> Unit,
    enabled: Boolean = true,
) {
    // Grid order follows the declaration order of PlanetPalette entries, so reordering or adding
    // an entry changes the layout with no other edits.
    val palettes = PlanetPalette.entries

    // 2열 그리드로 항상 전부 컴포지션한다.
    Column(
        modifier = Modifier.fillMaxWidth().selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // With an odd number of entries the last chunk holds one card, and its weight(1f)
        // stretches it across the whole row instead of half.
        palettes.chunked(2).forEach { pair ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Selection is matched by id, so a selected value that matches no entry leaves
                // every card unselected. When enabled is false, clicks are ignored but the current
                // choice still shows its accent border.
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
                        // weight(1f) gives the label only the width left after the swatch, so long
                        // labels wrap and the card grows past its 56dp minimum.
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
