package com.elnelor.social.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Lower-case spellings of Theme.kt's colours, as the screens and the other packages name them.
val navy get() = Navy
val ink get() = Ink
val inkSoft get() = InkSoft
val ember get() = Ember
val blue: Color @Composable get() = Blue
val cloud: Color @Composable get() = Cloud
val cloudDeep: Color @Composable get() = CloudDeep
val sky: Color @Composable get() = Sky
val line: Color @Composable get() = Line

/** The rounded glass card the feed and the pickers draw their items on. */
@Composable
fun Modifier.universeCard(radius: Int = 20): Modifier =
    clip(RoundedCornerShape(radius.dp)).background(LocalUniverseColors.current.glass)
