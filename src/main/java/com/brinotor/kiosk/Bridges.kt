package com.brinotor.kiosk

import android.webkit.WebView

/**
 * Process-wide handles to native subsystems shared across components.
 */
object Bridges {
    @Volatile var wearable: WearableBridge? = null
    @Volatile var audio: AudioBridge? = null
    @Volatile var web: WebView? = null
}
