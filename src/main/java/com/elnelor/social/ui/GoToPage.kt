/*
 * Moves the pager to page, instantly when reduced is true, otherwise by an animated scroll.
 */
package com.elnelor.social.ui

import androidx.compose.foundation.pager.PagerState

suspend fun goToPage(reduced: Boolean, pager: PagerState, page: Int): Unit =
    if (reduced) {
        pager.scrollToPage(page)
    } else {
        pager.animateScrollToPage(page)
    }
