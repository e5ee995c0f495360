package io.jaldafen.android.presentation.chat

import kotlinx.coroutines.CoroutineScope

/** Loads the waveform of a voice attachment from its url, with one value per voice bar. */
internal class LoadVoiceWaveform(private val voice: Attachment2.VoiceAttachment) :
    suspend (CoroutineScope) -> Waveform.WaveformData {
    override suspend fun invoke(scope: CoroutineScope): Waveform.WaveformData =
        Waveform.fromSource(voice.url, VOICE_BARS.size)
}
