package com.fentatro.search

/** Called once when a port has been closed. */
fun interface CloseCallback {
    fun onClosed()
}
