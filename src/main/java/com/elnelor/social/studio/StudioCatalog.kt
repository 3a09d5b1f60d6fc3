/*
 * Defines the studio's fixed catalog of adjustment controls with value ranges, preset filters,
 * stickers and numeric limits. Filters name controls only by string id, so each filter key must
 * match a control id. Every key used here does, and every value lies inside that control's range.
 */
package com.elnelor.social.studio

import com.elnelor.social.R

object StudioCatalog {
    /**
     * Nine controls run from -100 to 100 around a neutral zero. Sharpness, fade and vignette run
     * from 0 to 100, so they can only add effect. These ids are the keys the filters use.
     */
    val controls = listOf(
        StudioControl("brightness", R.string.ui_parlaklik_c1fa9a, -100.0, 100.0),
        StudioControl("exposure", R.string.ui_pozlama_84dee5, -100.0, 100.0),
        StudioControl("contrast", R.string.ui_kontrast_f857e3, -100.0, 100.0),
        StudioControl("saturation", R.string.ui_doygunluk_65edab, -100.0, 100.0),
        StudioControl("vibrance", R.string.ui_canlilik_7e5ff3, -100.0, 100.0),
        StudioControl("temperature", R.string.ui_sicaklik_b025e6, -100.0, 100.0),
        StudioControl("hue", R.string.ui_ton_d7bb53, -100.0, 100.0),
        StudioControl("highlights", R.string.ui_vurgular_158748, -100.0, 100.0),
        StudioControl("shadows", R.string.ui_golgeler_b79538, -100.0, 100.0),
        StudioControl("sharpness", R.string.ui_keskinlik_f2719f, 0.0, 100.0),
        StudioControl("fade", R.string.ui_soluklastirma_b7cdeb, 0.0, 100.0),
        StudioControl("vignette", R.string.ui_vinyet_36e9ba, 0.0, 100.0)
    )
    /**
     * Each filter lists only the controls it changes, and original has an empty map. For example,
     * cinematic sets six controls, including fade at 15 on the 0 to 100 scale and highlights at
     * -20 on the -100 to 100 scale.
     */
    val filters = listOf(
        StudioFilter("original", R.string.ui_orijinal_28583d, emptyMap()),
        StudioFilter("natural", R.string.ui_dogal_988211, mapOf("contrast" to 6.0, "saturation" to 5.0, "shadows" to 5.0)),
        StudioFilter("vivid", R.string.ui_canli_a352f9, mapOf("contrast" to 12.0, "saturation" to 20.0, "vibrance" to 25.0)),
        StudioFilter("warm", R.string.ui_sicak_79b05d, mapOf("temperature" to 30.0, "exposure" to 5.0, "highlights" to -10.0)),
        StudioFilter("cool", R.string.ui_soguk_bb41da, mapOf("temperature" to -25.0, "saturation" to 8.0, "shadows" to 8.0)),
        StudioFilter("cinematic", R.string.ui_sinematik_3f9de9, mapOf("contrast" to 20.0, "saturation" to -15.0, "temperature" to -5.0, "shadows" to -12.0, "fade" to 15.0, "highlights" to -20.0)),
        StudioFilter("vintage", R.string.ui_vintage_5e2150, mapOf("temperature" to 22.0, "saturation" to -20.0, "fade" to 45.0, "contrast" to -10.0)),
        StudioFilter("bw", R.string.ui_siyah_beyaz_047931, mapOf("saturation" to -100.0, "contrast" to 12.0, "shadows" to 8.0)),
        StudioFilter("portrait", R.string.ui_portre_789910, mapOf("shadows" to 22.0, "highlights" to -20.0, "temperature" to 8.0, "vibrance" to 8.0)),
        StudioFilter("cosmic", R.string.ui_kozmik_92fa54, mapOf("hue" to 12.0, "temperature" to -18.0, "saturation" to 22.0, "fade" to 8.0)),
        StudioFilter("ice", R.string.ui_buz_mavisi_4584c5, mapOf("temperature" to -32.0, "highlights" to 12.0, "saturation" to -12.0)),
        StudioFilter("gold", R.string.ui_altin_isiltisi_adcf3f, mapOf("temperature" to 38.0, "highlights" to -12.0, "contrast" to 10.0, "vibrance" to 15.0))
    )
    /**
     * Sticker ids are plain strings, and star and heart reuse gift name strings for their labels.
     */
    val stickers = listOf(
        StudioSticker("planet", R.string.ui_elnelor_gezegeni_ed519c),
        StudioSticker("star", R.string.gift_name_star),
        StudioSticker("meteor", R.string.ui_meteor_002475),
        StudioSticker("galaxy", R.string.ui_galaksi_378001),
        StudioSticker("heart", R.string.gift_name_heart),
        StudioSticker("bolt", R.string.ui_simsek_457756)
    )
    /**
     * These are const values, so they are inlined into callers at compile time, and changing one
     * means recompiling its users.
     */
    const val maxLayers = 40
    const val maxStrokes = 100
    const val maxPoints = 2_048
    const val maxDrawingStrokes = 100
    /**
     * maxDrawingPoints is 16 times maxPoints (32,768 against 2,048), while both stroke limits are
     * 100.
     */
    const val maxDrawingPoints = 32_768
    const val historyLimit = 32
}
