/*
 * Plays one stream for the intent's slug, fetched through ApiClient.play, optionally preceded by a
 * timed image ad, with a row of chips for switching between the returned sources. onCreate reads
 * the slug and starting index, builds a single ExoPlayer whose listener only drives the loading
 * spinner and error toasts, then calls load. load cancels any countdown and earlier fetch, fetches
 * on lifecycleScope, rebuilds the chips and either starts the preroll or goes straight to
 * startPlayback. The player is paused and a countdown held in onStop (the countdown goes on in
 * onRestart), then released and nulled in onDestroy, which is why startPlayback returns early on a
 * null player.
 */
package com.welnevik.app

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.Coil
import coil.request.ImageRequest
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class PlayerActivity : AppCompatActivity() {

    private lateinit var playerView: PlayerView
    private lateinit var playerTitle: TextView
    private lateinit var playerEpisodeContainer: LinearLayout
    private lateinit var playerLoading: ProgressBar
    private lateinit var prerollOverlay: View
    private lateinit var prerollImage: ImageView
    private lateinit var prerollCount: TextView
    private lateinit var prerollSkip: Button

    /**
     * Nullable so onDestroy can drop it; every use goes through a null check.
     */
    private var player: ExoPlayer? = null
    private lateinit var slug: String
    /**
     * Compared by chip clicks to ignore taps on the source already shown.
     */
    private var currentIndex = 0
    private var sources: List<Source> = emptyList()

    /**
     * Main-looper handler, so countdown ticks run on the UI thread and may touch views.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept so stopPreroll can remove the pending tick.
     */
    private var countdownTask: Runnable? = null
    /**
     * The running ApiClient.play fetch, cancelled by the next load so a late reply cannot replace
     * the newer one.
     */
    private var loadJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        // A missing slug becomes an empty string and is still sent to ApiClient.play.
        slug = intent.getStringExtra("slug") ?: ""
        currentIndex = intent.getIntExtra("index", 0)

        playerView = findViewById(R.id.playerView)
        playerTitle = findViewById(R.id.playerTitle)
        playerEpisodeContainer = findViewById(R.id.playerEpisodeContainer)
        playerLoading = findViewById(R.id.playerLoading)
        prerollOverlay = findViewById(R.id.prerollOverlay)
        prerollImage = findViewById(R.id.prerollImage)
        prerollCount = findViewById(R.id.prerollCount)
        prerollSkip = findViewById(R.id.prerollSkip)

        // Shown at once and replaced after loading only if the server returns a non-empty title.
        playerTitle.text = intent.getStringExtra("title").orEmpty()

        // ExoPlayer 생성 + 화면에 연결
        player = ExoPlayer.Builder(this).build().also { exo ->
            playerView.player = exo
            exo.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    when (state) {
                        Player.STATE_BUFFERING -> playerLoading.visibility = View.VISIBLE
                        Player.STATE_READY -> playerLoading.visibility = View.GONE
                        Player.STATE_ENDED -> playerLoading.visibility = View.GONE
                        else -> {}
                    }
                }

                // Errors are only reported; no retry or switch to another source happens.
                override fun onPlayerError(error: PlaybackException) {
                    playerLoading.visibility = View.GONE
                    Toast.makeText(
                        this@PlayerActivity,
                        "재생 오류: ${error.errorCodeName}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
        }

        // Only this first load may show the preroll; chip taps pass false.
        load(currentIndex, allowPreroll = true)
    }

    // ---- 데이터 로드 ----------------------------------------------------
    private fun load(index: Int, allowPreroll: Boolean) {
        // Stops the countdown and current playback and shows the spinner before the fetch starts.
        currentIndex = index
        stopPreroll()
        player?.stop()
        playerLoading.visibility = View.VISIBLE

        loadJob?.cancel()
        loadJob = lifecycleScope.launch {
            try {
                // Any exception thrown from here down lands in the catch, which hides the spinner
                // and toasts the message or load_error.
                val data = ApiClient.play(slug, index)

                if (data.title.isNotEmpty()) playerTitle.text = data.title
                sources = data.sources
                // The server's index wins over the requested one: requesting 5 and getting back 0
                // highlights chip 0.
                currentIndex = data.selectedIndex
                buildEpisodeButtons(data.selectedIndex)

                val stream = data.stream
                // With no usable URL, loading ends with a toast, but the chips are already built
                // so another source can be picked.
                if (stream == null || stream.playUrl.isEmpty()) {
                    playerLoading.visibility = View.GONE
                    Toast.makeText(this@PlayerActivity, "등록된 재생 링크가 없습니다.", Toast.LENGTH_SHORT).show()
                    return@launch
                }

                val preroll = data.preroll
                // A preroll with an empty image is skipped and playback starts directly.
                if (allowPreroll && preroll != null && preroll.image.isNotEmpty()) {
                    startPreroll(preroll, stream)
                } else {
                    startPlayback(stream)
                }
            } catch (e: Exception) {
                // A fetch cancelled by a newer load ends here without a toast.
                ensureActive()
                playerLoading.visibility = View.GONE
                Toast.makeText(this@PlayerActivity, e.message ?: getString(R.string.load_error), Toast.LENGTH_LONG).show()
            }
        }
    }

    // ---- 재생/회차 버튼 -------------------------------------------------
    private fun buildEpisodeButtons(selectedIndex: Int) {
        // Called on every load, so old chips are cleared first.
        playerEpisodeContainer.removeAllViews()
        sources.forEachIndexed { i, src ->
            val tv = TextView(this).apply {
                // Unnamed sources get a one-based label, so index 0 shows as number 1.
                text = src.name.ifEmpty { "재생 ${i + 1}" }
                textSize = 13f
                val selected = (i == selectedIndex)
                setBackgroundResource(
                    if (selected) R.drawable.chip_bg_selected else R.drawable.chip_bg
                )
                setTextColor(if (selected) Color.WHITE else Color.parseColor("#CCFFFFFF"))
                setPadding(dp(14), dp(9), dp(14), dp(9))
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { rightMargin = dp(8) }
                setOnClickListener {
                    // Tapping the current chip does nothing; any other chip reloads without a
                    // preroll.
                    if (i != currentIndex) load(i, allowPreroll = false)
                }
            }
            playerEpisodeContainer.addView(tv)
        }
    }

    // ---- 광고(프리롤) ---------------------------------------------------
    private fun startPreroll(preroll: Preroll, stream: Source) {
        // The overlay covers the player while Coil loads the image asynchronously into
        // prerollImage.
        prerollOverlay.visibility = View.VISIBLE
        Coil.imageLoader(prerollImage.context)
            .enqueue(ImageRequest.Builder(prerollImage.context).data(preroll.image).target(prerollImage).build())

        // At least one second: seconds of 0 gives left 1, so after one tick left hits 0 and
        // playback starts.
        var left = preroll.seconds.coerceAtLeast(1)
        prerollCount.text = getString(R.string.ad_countdown, left)
        prerollSkip.isEnabled = false
        prerollSkip.setOnClickListener {
            if (prerollSkip.isEnabled) {
                stopPreroll()
                startPlayback(stream)
            }
        }

        // The runnable reposts itself every second until the captured left reaches 0.
        countdownTask = object : Runnable {
            override fun run() {
                left -= 1
                if (left <= 0) {
                    stopPreroll()
                    startPlayback(stream)
                } else {
                    prerollCount.text = getString(R.string.ad_countdown, left)
                    // Elapsed time is measured from preroll.seconds: with 10, after three ticks
                    // left is 7 and 10 minus 7 is 3, so Skip enables; with 3 or fewer the
                    // countdown ends first.
                    if (!prerollSkip.isEnabled && (preroll.seconds - left) >= 3) {
                        prerollSkip.isEnabled = true
                    }
                    handler.postDelayed(this, 1000)
                }
            }
        }
        // The first tick comes one second after the overlay appears.
        handler.postDelayed(countdownTask!!, 1000)
    }

    private fun stopPreroll() {
        // Removing the pending tick ends the chain, since only run reposts it.
        countdownTask?.let { handler.removeCallbacks(it) }
        countdownTask = null
        prerollOverlay.visibility = View.GONE
    }

    private fun startPlayback(stream: Source) {
        // After onDestroy the player is null, so a late tick or coroutine result does nothing.
        val exo = player ?: return
        playerLoading.visibility = View.VISIBLE
        val mediaItem = MediaItem.Builder()
            .setUri(stream.playUrl)
            .apply {
                // Only type "hls" sets a MIME type; other types set none.
                if (stream.type == "hls") setMimeType(MimeTypes.APPLICATION_M3U8)
            }
            .build()
        exo.setMediaItem(mediaItem)
        // The listener hides the spinner once the player reaches STATE_READY.
        exo.prepare()
        exo.playWhenReady = true
    }

    // ---- 생명주기 -------------------------------------------------------
    override fun onRestart() {
        super.onRestart()
        // A countdown held in onStop goes on from where it stopped.
        countdownTask?.let { handler.postDelayed(it, 1000) }
    }

    override fun onStop() {
        super.onStop()
        // The player and its media stay in place; release happens only in onDestroy. A running
        // countdown is held, so it cannot start playback in the background.
        countdownTask?.let { handler.removeCallbacks(it) }
        player?.pause()
    }

    override fun onDestroy() {
        // The countdown is stopped before release so no tick reaches startPlayback afterwards.
        stopPreroll()
        player?.release()
        player = null
        super.onDestroy()
    }

    /**
     * Truncates toward zero: at density 2.75, 14 becomes 38.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
