/*
 * Immutable value holding an optional package name, a display label and an integer count.
 */
package com.telvovel.ezchat.ui

data class AppChip(val pkg: String?, val label: String, val count: Int)
