package com.elnelor.social.ui

/**
 * Orbit radii and node size for one social orbit view; ownerSize is clamped to 56..132, e.g. inner
 * 80, node 40 gives 112.
 */
internal data class OrbitLayout(
    val height: Float,
    val outerX: Float,
    val outerY: Float,
    val innerX: Float,
    val innerY: Float,
    val capacity: Int,
    val nodeHeight: Float,
) {
    // Fits inside the inner orbit, leaving room for half a node plus a small gap.
    val ownerSize: Float
        get() = ((minOf(innerX, innerY) - nodeHeight / 2f - 4f) * 2f).coerceIn(56f, 132f)
}
