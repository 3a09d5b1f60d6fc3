package com.elnelor.social.ui

/** What a pending local row still has to upload before it is sent. */
enum class PendingKind { TEXT, PHOTO, VOICE, VIDEO }
