package com.elnelor.social.ui

// Gönder düğümü için ekran başına paylaşılan "gönderiyor" bayrağı, hata durumu ve çalıştırıcı.
class SubmitState(
    val busy: Boolean,
    val error: String?,
    val run: (suspend () -> Unit) -> Unit
)
