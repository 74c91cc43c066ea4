/*
 * Hands out the activity's ViewModelStore on demand, so view models are kept in that activity's
 * store.
 */
package com.telvovel.ezchat.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class MainActivityViewModelStoreProvider(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
