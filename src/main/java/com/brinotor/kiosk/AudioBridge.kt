package com.brinotor.kiosk

import android.content.Context
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import java.io.File
import java.util.Locale

/**
 * Phone audio for the page ("LBAudio") and for [WaiterAlertService]: text-to-speech and
 * playback of base64 voice clips.
 */
class AudioBridge(private val ctx: Context) {

    private val tts = TextToSpeech(ctx) { status ->
        if (status != TextToSpeech.SUCCESS) Log.w(TAG, "speech engine not ready ($status)")
    }

    /** Speaks [text] in [lang] (a BCP 47 tag such as "el-GR"), queued after what is playing. */
    @JavascriptInterface
    fun speak(text: String, lang: String) {
        try {
            tts.language = Locale.forLanguageTag(lang)
            tts.speak(text, TextToSpeech.QUEUE_ADD, null, "lb-${System.nanoTime()}")
        } catch (e: Exception) { Log.w(TAG, "speak failed: ${e.message}") }
    }

    /** Plays a base64 clip through a cache file; the player and the file go when it ends or fails. */
    @JavascriptInterface
    fun playAudio(b64: String) {
        val bytes = try { Base64.decode(b64, Base64.DEFAULT) } catch (e: IllegalArgumentException) {
            Log.w(TAG, "clip is not base64 — dropped"); return
        }
        val file = File.createTempFile("clip", ".audio", ctx.cacheDir)
        val player = MediaPlayer()
        val done = { player.release(); file.delete(); Unit }
        try {
            file.writeBytes(bytes)
            player.setOnCompletionListener { done() }
            player.setOnErrorListener { _, _, _ -> done(); true }
            player.setDataSource(file.path)
            player.prepare()
            player.start()
        } catch (e: Exception) {
            Log.w(TAG, "clip not played: ${e.message}")
            done()
        }
    }

    /** Stops speech and releases the engine; called when the activity goes. */
    fun shutdown() {
        try { tts.shutdown() } catch (_: Exception) {}
    }

    companion object {
        private const val TAG = "LBAudio"
    }
}
