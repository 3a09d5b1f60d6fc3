package com.elnelor.social.ui

/** Optimistik yayının güven durumu. */
private enum class Standing {
    /**
     * States of an optimistic post, from sending through saved and seen, or failed.
     */
    SENDING,
    SAVED,
    SEEN,
    FAILED
}
