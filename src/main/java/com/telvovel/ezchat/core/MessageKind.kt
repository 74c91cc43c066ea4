/*
 * Enumerates content types a message can be tagged with, including HIDDEN.
 */
package com.telvovel.ezchat.core

enum class MessageKind {
    TEXT, PHOTO, VIDEO, AUDIO, STICKER, FILE,
    HIDDEN
}
