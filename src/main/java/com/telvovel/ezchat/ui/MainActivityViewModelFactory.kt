/*
 * Returns the activity's default ViewModelProvider.Factory, read from the activity again on each
 * invocation.
 */
package com.telvovel.ezchat.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal class MainActivityViewModelFactory(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
