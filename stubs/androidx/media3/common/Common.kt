/*
 * Stand-in for androidx.media3's common types, which the registries here don't serve: only the
 * members PlayerActivity uses, plus what a test reads back (MediaItem's uri and mimeType).
 */
package androidx.media3.common

class MediaItem(val uri: String, val mimeType: String?) {
    class Builder {
        private var uri = ""
        private var mimeType: String? = null
        fun setUri(uri: String) = apply { this.uri = uri }
        fun setMimeType(mimeType: String?) = apply { this.mimeType = mimeType }
        fun build() = MediaItem(uri, mimeType)
    }
}

object MimeTypes {
    const val APPLICATION_M3U8 = "application/x-mpegURL"
}

class PlaybackException(val errorCodeName: String, cause: Throwable?) : Exception(errorCodeName, cause)

interface Player {
    interface Listener {
        fun onPlaybackStateChanged(state: Int) {}
        fun onPlayerError(error: PlaybackException) {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }
}
