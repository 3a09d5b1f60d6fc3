package com.elnelor.social.ui

import androidx.compose.runtime.MutableIntState

/** The signed-in graph's count of posts published since it started (0: none). */
fun signedInGraphPostedRevision(postedRevision: MutableIntState): Int = postedRevision.intValue

/** The signed-in graph's count of follow and block changes since it started (0: none). */
fun signedInGraphRelationRevision(relationRevision: MutableIntState): Int = relationRevision.intValue
