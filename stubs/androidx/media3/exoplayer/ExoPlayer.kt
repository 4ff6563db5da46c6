/*
 * Stand-in for androidx.media3's ExoPlayer, which the registries here don't serve. It decodes
 * nothing: prepare() reads the media item's URI on a worker thread and reports buffering, then
 * ready, or onPlayerError when the URI can't be read, on the main thread.
 */
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import java.net.URL

class ExoPlayer private constructor() : Player {

    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        fun build() = ExoPlayer()
    }

    private val handler = Handler(Looper.getMainLooper())
    private val listeners = ArrayList<Player.Listener>()
    private var generation = 0
    var currentMediaItem: MediaItem? = null
        private set
    var playbackState = Player.STATE_IDLE
        private set
    var playWhenReady = false

    fun addListener(listener: Player.Listener) { listeners.add(listener) }

    fun setMediaItem(item: MediaItem) { currentMediaItem = item }

    fun prepare() {
        val item = currentMediaItem ?: return
        val run = ++generation
        report(Player.STATE_BUFFERING)
        Thread {
            val error = try { URL(item.uri).openStream().use { it.readBytes() }; null } catch (e: Exception) { e }
            handler.post {
                if (run != generation) return@post
                if (error == null) report(Player.STATE_READY)
                else {
                    playbackState = Player.STATE_IDLE
                    listeners.toList().forEach { it.onPlayerError(PlaybackException("ERROR_CODE_IO_NETWORK_CONNECTION_FAILED", error)) }
                }
            }
        }.start()
    }

    fun pause() { playWhenReady = false }

    fun stop() { generation++; playbackState = Player.STATE_IDLE }

    fun release() { stop(); listeners.clear() }

    private fun report(state: Int) {
        playbackState = state
        listeners.toList().forEach { it.onPlaybackStateChanged(state) }
    }
}
