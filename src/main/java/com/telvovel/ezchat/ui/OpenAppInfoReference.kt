/*
 * Adapts a MainActivity into a plain callback that calls openAppInfo when invoked.
 */
package com.telvovel.ezchat.ui

internal class OpenAppInfoReference(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.openAppInfo()
    }
}
