/*
 * Exposes MainActivity's Root composable as a composable function value that renders it when
 * invoked.
 */
package com.telvovel.ezchat.ui

import androidx.compose.runtime.Composable

internal class MainActivityContent(private val activity: MainActivity) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        activity.Root()
    }
}
