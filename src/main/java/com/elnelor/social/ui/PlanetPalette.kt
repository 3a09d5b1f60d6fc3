package com.elnelor.social.ui

import androidx.compose.ui.graphics.Color

import com.elnelor.social.R
import com.elnelor.social.i18n.L10n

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
    /**
     * Each entry lists its colors in constructor order: light, middle, deep, dark, glow, ring,
     * land.
     */
    OCEAN("ocean", R.string.ui_okyanus_mavisi_0bbc1b, Color(0xFFC7FAFF), Color(0xFF39C4F8), Color(0xFF1164B7), Color(0xFF071E50), Color(0xFF18C6EE), Color(0xFFE9FCFF), Color(0xFFD0FAFF)),
    COSMIC("cosmic", R.string.ui_kozmik_mor_29cb66, Color(0xFFF0D7FF), Color(0xFFB56CFF), Color(0xFF6634BA), Color(0xFF27134F), Color(0xFFBD8CFF), Color(0xFFF5E6FF), Color(0xFFECD4FF)),
    GOLD("gold", R.string.ui_altin_isiltisi_adcf3f, Color(0xFFFFF4CB), Color(0xFFFFD166), Color(0xFFC58017), Color(0xFF5F3810), Color(0xFFFFC75A), Color(0xFFFFF2CF), Color(0xFFFFF1BD)),
    NEBULA("nebula", R.string.ui_nebula_kirmizisi_817a81, Color(0xFFFFE0E5), Color(0xFFFF6F8B), Color(0xFFC73960), Color(0xFF541731), Color(0xFFFF8BA5), Color(0xFFFFE6EF), Color(0xFFFFD4E2)),
    EMERALD("emerald", R.string.ui_zumrut_turkuaz_f38f8e, Color(0xFFD4FFF1), Color(0xFF38D5B2), Color(0xFF087E88), Color(0xFF073B53), Color(0xFF51E0C2), Color(0xFFE0FFF6), Color(0xFFCAFFEC)),
    ICE("ice", R.string.ui_buz_beyazi_b3b3e2, Color(0xFFFFFFFF), Color(0xFFDAF4FF), Color(0xFF8CB9D6), Color(0xFF385E84), Color(0xFFBCEDFF), Color(0xFFFFFFFF), Color(0xFFF7FCFF));

    /**
     * The label is looked up on every read rather than stored, so it follows the current locale.
     */
    val label: String
        get() = L10n.text(labelRes)

    companion object {
        // An unknown or empty id falls back to OCEAN and never throws. The ids must stay unique,
        // because the first match wins.
        fun fromId(id: String): PlanetPalette = values().firstOrNull { it.id == id } ?: OCEAN
    }
}
