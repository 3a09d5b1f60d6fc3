package com.elnelor.social.ui

import androidx.compose.runtime.MutableIntState

/** İlişki revizyonu sıfırdan büyükse Takip ve Keşfet listelerini yeniler. */
suspend fun signedInRefreshOnRevision(
    followingList: PostListViewModel,
    discoverList: PostListViewModel,
    relationRevision: MutableIntState,
) {
    // Zero means no follow change yet, so both lists keep their current data.
    if (signedInGraphRelationRevision(relationRevision) > 0) {
        followingList.refresh()
        discoverList.refresh()
    }
}
