/*
 * Three reply options, named for notification reply, SMS, and opening in the app.
 */
package com.telvovel.ezchat.ui

enum class ReplyMode { NOTIFICATION_REPLY, SMS, OPEN_IN_APP }
