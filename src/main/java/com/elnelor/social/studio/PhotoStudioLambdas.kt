/*
 * Holds composable lambdas that each render one localized string through L10n.text, as top-level
 * values that callers pass into slots. Those with a RowScope receiver match button content slots;
 * the plain () -> Unit ones match dialog title and text slots.
 */
package com.elnelor.social.studio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.elnelor.social.R
import com.elnelor.social.i18n.L10n
import com.elnelor.social.ui.Ember

/** Button labels, dialog titles and dialog texts of the photo studio. */

internal val backLabel: @Composable RowScope.() -> Unit = {
  Text(L10n.text(R.string.ui_geri_176aba))
}

internal val retryLabel: @Composable RowScope.() -> Unit = {
  Text(L10n.text(R.string.ui_text_0ce9380b07))
}

internal val photoCancelLabel: @Composable RowScope.() -> Unit = {
  Text(L10n.text(R.string.photo_cancel))
}

internal val photoTextTitle: @Composable () -> Unit = {
  Text(L10n.text(R.string.ui_fotograftaki_metin_2f03e3))
}

internal val backToEditingLabel: @Composable RowScope.() -> Unit = {
  Text(L10n.text(R.string.ui_duzenlemeye_don_97ac38))
}

internal val unsavedChangesText: @Composable () -> Unit = {
  Text(L10n.text(R.string.ui_kaydedilmemis_degisiklikler_kaybolac_1e2852))
}

/**
 * The only label here given a color, Ember, which sets it apart from the default-colored labels.
 */
internal val discardChangesLabel: @Composable RowScope.() -> Unit = {
  Text(L10n.text(R.string.ui_degisiklikleri_sil_e55223), color = Ember)
}

internal val discardEditsTitle: @Composable () -> Unit = {
  Text(L10n.text(R.string.ui_duzenlemeler_silinsin_mi_1cdec1))
}

/**
 * Reads the call_cancel resource rather than photo_cancel, so its wording can differ from
 * photoCancelLabel.
 */
internal val cancelLabel: @Composable RowScope.() -> Unit = {
  Text(L10n.text(R.string.call_cancel))
}

internal val resetAllEditsTitle: @Composable () -> Unit = {
  Text(L10n.text(R.string.ui_butun_duzenlemeler_sifirlansin_mi_11c378))
}

internal val resetLabel: @Composable RowScope.() -> Unit = {
  Text(L10n.text(R.string.ui_sifirla_82c50a))
}
