package com.ixretra.ble.callback

/**
 * What the Java callbacks handed to the async tasks return; the tasks do not read it.
 */
class CallbackResult
