package io.jaldafen.android.presentation.chat

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult

/** Releases the player when the effect is disposed. */
internal class PlayerReleaseEffect(private val player: MediaPlayer) : DisposableEffectResult {

    override fun dispose() {
        player.release()
    }
}
