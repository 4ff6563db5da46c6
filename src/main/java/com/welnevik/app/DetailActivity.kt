/*
 * Shows one title's detail screen by reading a slug from the launching intent, fetching the detail
 * and the home banners at the same time, and filling the poster, meta line, cast, synopsis and a
 * row of episode chips. loadDetail must run after onCreate has bound every view, because render
 * and showError write to those views. Tapping a chip opens PlayerActivity with the slug, the
 * chip's position and the displayed title. A failed detail request shows an error message, while a
 * failed home request only leaves the carousel empty.
 */
package com.welnevik.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import coil.load
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class DetailActivity : AppCompatActivity() {

    /**
     * Set from the "slug" extra in onCreate; a missing extra becomes an empty string, which
     * loadDetail rejects.
     */
    lateinit var slug: String
    private lateinit var bannerCarousel: BannerCarouselView
    private lateinit var poster: ImageView
    private lateinit var title: TextView
    private lateinit var meta: TextView
    private lateinit var castLabel: TextView
    private lateinit var cast: TextView
    private lateinit var synopsisLabel: TextView
    private lateinit var synopsis: TextView
    private lateinit var episodeContainer: LinearLayout
    private lateinit var loading: ProgressBar
    private lateinit var errorText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)

        slug = intent.getStringExtra("slug") ?: ""
        poster = findViewById(R.id.poster)
        title = findViewById(R.id.title)
        meta = findViewById(R.id.meta)
        castLabel = findViewById(R.id.castLabel)
        cast = findViewById(R.id.cast)
        synopsisLabel = findViewById(R.id.synopsisLabel)
        synopsis = findViewById(R.id.synopsis)
        episodeContainer = findViewById(R.id.episodeContainer)
        loading = findViewById(R.id.loading)
        errorText = findViewById(R.id.errorText)
        bannerCarousel = findViewById(R.id.bannerCarousel)

        findViewById<TextView>(R.id.toolbarTitle).text = intent.getStringExtra("title") ?: "상세"
        findViewById<Button>(R.id.backBtn).setOnClickListener { finish() }

        BottomMenu.setup(this)

        loadDetail()
    }

    private fun loadDetail() {
        // An empty slug stops here before any request is made or the spinner is shown.
        if (slug.isEmpty()) { showError("잘못된 접근입니다."); return }
        loading.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                // 상세와 홈 배너를 병렬 요청
                // The detail result is kept as a Result, so a failed request does not fail the
                // launch and crash the app; getOrThrow below hands it to the catch.
                val detailDeferred = async { runCatching { ApiClient.detail(slug) } }
                // A banner failure is turned into null, so it never ends the screen; only detail
                // errors reach the catch below.
                val homeDeferred = async {
                    runCatching { ApiClient.home() }.getOrNull()
                }
                // A detail failure throws here, before the carousel is touched, and goes straight
                // to showError.
                val detail = detailDeferred.await().getOrThrow()
                bannerCarousel.setBanners(homeDeferred.await()?.banners ?: emptyList())
                render(detail)
            } catch (e: Exception) {
                // Falls back to the load_error string when the exception carries no message.
                showError(e.message ?: getString(R.string.load_error))
            }
        }
    }

    private fun render(detail: DetailData) {
        loading.visibility = View.GONE
        errorText.visibility = View.GONE

        val c = detail.item
        poster.load(c.poster) { crossfade(true) }
        title.text = c.title

        // Only non-empty parts are joined. For example, category "Drama", a null year, 16 episodes
        // and an empty broadcast day give "Drama · 총 16화".
        val metaParts = mutableListOf<String>()
        if (c.categoryName.isNotEmpty()) metaParts.add(c.categoryName)
        // A null, zero or negative year is left out.
        c.releaseYear?.let { if (it > 0) metaParts.add(it.toString()) }
        if (c.episodes > 0) metaParts.add("총 ${c.episodes}화")
        if (c.broadcastDay.isNotEmpty()) metaParts.add(c.broadcastDay)
        meta.text = metaParts.joinToString(" · ")

        if (detail.cast.isEmpty()) {
            castLabel.visibility = View.GONE; cast.visibility = View.GONE
        } else {
            castLabel.visibility = View.VISIBLE; cast.visibility = View.VISIBLE
            cast.text = detail.cast.joinToString(", ")
        }

        // isBlank also hides a synopsis made only of whitespace, unlike the isEmpty check used for
        // cast.
        if (detail.synopsis.isBlank()) {
            synopsisLabel.visibility = View.GONE; synopsis.visibility = View.GONE
        } else {
            synopsisLabel.visibility = View.VISIBLE; synopsis.visibility = View.VISIBLE
            synopsis.text = detail.synopsis
        }

        buildEpisodes(detail.sources)
    }

    private fun buildEpisodes(sources: List<Source>) {
        // Clearing first means a repeated call replaces the chips instead of adding to them.
        episodeContainer.removeAllViews()
        if (sources.isEmpty()) return
        sources.forEachIndexed { i, src ->
            val tv = TextView(this).apply {
                // An unnamed source is labelled by its 1-based position, so the third one reads
                // "재생 3", while openPlayer still gets the 0-based index.
                text = src.name.ifEmpty { "재생 ${i + 1}" }
                textSize = 13f
                setTextColor(Color.parseColor("#1F2733"))
                setBackgroundResource(R.drawable.chip_bg)
                setPadding(dp(14), dp(10), dp(14), dp(10))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { rightMargin = dp(8) }
                setOnClickListener { openPlayer(i) }
            }
            episodeContainer.addView(tv)
        }
    }

    private fun openPlayer(index: Int) {
        startActivity(Intent(this, PlayerActivity::class.java).apply {
            putExtra("slug", slug)
            putExtra("index", index)
            // Passes the title currently shown, which is the item's title once render has run.
            putExtra("title", title.text.toString())
        })
    }

    private fun showError(message: String) {
        loading.visibility = View.GONE
        errorText.text = message
        errorText.visibility = View.VISIBLE
    }

    /**
     * Converts dp to pixels and truncates the result. With a density of 2.75, dp(14) is 38.5,
     * which becomes 38.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
