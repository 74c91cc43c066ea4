package com.telvovel.ezchat.ui

/** Opens the SMS thread with [id]. */
internal class ChatViewModelOpenSmsAddress11(private val model: ChatViewModel, private val id: Long) {
    operator fun invoke() {
        // Uses the same "sms:" key prefix that ChatViewModelMarkRead1 parses.
        model.open("sms:$id")
    }
}
