package com.brinotor.kiosk

import java.util.Base64
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AudioBridgeTest {
    private val kiosk = launchKiosk()
    private val audio = kiosk.bridge<AudioBridge>("LBAudio")

    @Test
    fun speakReachesTheEngineInTheGivenLanguage() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("el-GR"))
        audio.speak("Τραπέζι 4", "el-GR")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals("Τραπέζι 4", tts.lastSpokenText)
        assertEquals(Locale.forLanguageTag("el-GR"), tts.currentLanguage)
        kiosk.destroy()
        assertTrue(tts.isShutdown)
    }

    @Test
    fun playAudioPlaysTheDecodedClipAndDropsABadOne() {
        val played = mutableListOf<ByteArray>()
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            app.cacheDir.listFiles()!!.filter { DataSource.toDataSource(it.path) == source }.forEach { played += it.readBytes() }
            ShadowMediaPlayer.MediaInfo(500, 0)
        }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        audio.playAudio(Base64.getEncoder().encodeToString("RIFF-clip".toByteArray()))
        assertEquals(listOf("RIFF-clip"), played.map { String(it) })
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        players.single().invokeCompletionListener()
        assertEquals(ShadowMediaPlayer.State.END, players.single().state)
        assertEquals(0, app.cacheDir.listFiles()!!.size)
        audio.playAudio("not base64 ***")
        assertEquals(1, played.size)
    }
}
