package com.telvovel.ezchat.ui

/** A snackbar payload with an optional action. */
data class Snack(
    val text: String,
    val actionLabel: String? = null,
    val action: (() -> Unit)? = null,
)
