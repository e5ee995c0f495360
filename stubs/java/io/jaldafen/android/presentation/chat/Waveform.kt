// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.presentation.chat

import java.net.URL
import kotlin.math.abs

/** Bar heights (0..1) of a voice message before its waveform is loaded. */
internal val VOICE_BARS = List(32) { 0.2f }

/** A rough waveform of an audio file: the mean loudness of its bytes in each of a number of equal slices. */
internal object Waveform {
    class WaveformData(val bars: List<Float>)

    fun fromSource(url: String, bars: Int): WaveformData {
        val bytes = URL(url).openStream().use { it.readBytes() }
        if (bytes.isEmpty() || bars <= 0) return WaveformData(List(bars) { 0f })
        val slice = maxOf(1, bytes.size / bars)
        val levels = List(bars) { i ->
            val from = minOf(i * slice, bytes.size - 1)
            val to = minOf(from + slice, bytes.size)
            (from until to).sumOf { abs(bytes[it].toInt()) }.toFloat() / ((to - from) * 128)
        }
        val max = levels.maxOrNull()?.takeIf { it > 0f } ?: 1f
        return WaveformData(levels.map { it / max })
    }
}
