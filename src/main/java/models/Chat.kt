/*
 * Chat types: messages are list items whose time drives replay filtering, and ChatInfo carries the
 * continuation, replay flag and status.
 */
package models

import adapters.ListItem
import paging.LoadStateListener

enum class ChatMode { None, Live, Replay }

class ChatMessage(val author: String, val text: String, val time: Long) : ListItem

class ChatInfo(val title: String, val continuation: String?, val replay: Boolean, val status: String?)

interface ChatInputListener : LoadStateListener
