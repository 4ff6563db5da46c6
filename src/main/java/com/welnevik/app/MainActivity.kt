/*
 * Drives the main screen: a three-column grid of content from ApiClient, shown in home,
 * category-list or search mode according to the mode field. loadHome fills the site title,
 * scrolling notice, banners, category list and latest items. loadPage fetches 24-item pages for
 * list and search modes and appends more as the user nears the end. Bottom navigation, the search
 * box, the category dialog and swipe refresh change mode, currentCat and currentQuery, then call
 * reloadCurrent. A navigation action from an Intent waits in pendingNavAction until categories
 * have loaded, and update checks compare server and installed version codes.
 */
package com.welnevik.app

import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.max

class MainActivity : AppCompatActivity() {

    private lateinit var siteTitle: TextView
    private lateinit var noticeText: TextView
    private lateinit var recycler: RecyclerView
    private lateinit var emptyView: TextView
    private lateinit var bannerView: BannerCarouselView
    private lateinit var searchHeader: View
    private lateinit var searchInput: EditText
    private lateinit var loadMore: ProgressBar
    private lateinit var swipeRefresh: SwipeRefreshLayout

    private lateinit var navHomeIcon: ImageView
    private lateinit var navSearchIcon: ImageView
    private lateinit var navMenuIcon: ImageView
    private lateinit var navDownloadIcon: ImageView
    private lateinit var navHomeText: TextView
    private lateinit var navSearchText: TextView
    private lateinit var navMenuText: TextView
    private lateinit var navDownloadText: TextView
    private lateinit var updateBadge: View
    private val appUpdater by lazy { AppUpdater(this) }

    private lateinit var adapter: ContentAdapter
    private var noticeAnimator: ValueAnimator? = null
    private var latestVersion: VersionInfo? = null

    /**
     * Holds the categories from the last successful home load; it stays empty until then, and
     * onNewIntent treats that as home data not having arrived.
     */
    private val categories = ArrayList<Category>()

    private var mode = Mode.HOME
    private var currentCat: String = ""
    private var currentQuery: String = ""
    /**
     * The next page number to request, not the last one loaded; once it exceeds totalPages the
     * scroll listener stops asking for more.
     */
    private var page = 1
    private var totalPages = 1
    /**
     * Set while a loadPage request is running, so scroll events cannot start an overlapping
     * request; a reset replaces the running one instead.
     */
    private var loading = false
    /**
     * The running loadPage request, cancelled by a reset or by loadHome so its late reply is not
     * applied to the new view.
     */
    private var pageJob: Job? = null
    /**
     * Navigation action from an Intent that has not run yet; performPendingNavAction clears it
     * before acting, so each action runs at most once.
     */
    private var pendingNavAction: String? = null

    private enum class Mode { HOME, LIST, SEARCH }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        siteTitle = findViewById(R.id.siteTitle)
        noticeText = findViewById(R.id.noticeText)
        recycler = findViewById(R.id.recycler)
        emptyView = findViewById(R.id.emptyView)
        // Header views are inflated against the recycler without being attached, so the adapter
        // can place them as rows itself.
        searchHeader = layoutInflater.inflate(R.layout.view_search_header, recycler, false)
        searchInput = searchHeader.findViewById(R.id.searchInput)
        val searchBtn = searchHeader.findViewById<Button>(R.id.searchBtn)
        bannerView = layoutInflater.inflate(R.layout.view_banner_header, recycler, false) as BannerCarouselView
        // The banner header starts collapsed to zero height when it has layout params.
        bannerView.layoutParams?.height = 0
        loadMore = findViewById(R.id.loadMore)
        swipeRefresh = findViewById(R.id.swipeRefresh)

        navHomeIcon = findViewById(R.id.navHomeIcon)
        navSearchIcon = findViewById(R.id.navSearchIcon)
        navMenuIcon = findViewById(R.id.navMenuIcon)
        navDownloadIcon = findViewById(R.id.navDownloadIcon)
        navHomeText = findViewById(R.id.navHomeText)
        navSearchText = findViewById(R.id.navSearchText)
        navMenuText = findViewById(R.id.navMenuText)
        navDownloadText = findViewById(R.id.navDownloadText)
        updateBadge = findViewById(R.id.updateBadge)

        findViewById<View>(R.id.navHome).setOnClickListener { goHome() }
        findViewById<View>(R.id.navSearch).setOnClickListener { focusSearch() }
        findViewById<View>(R.id.navMenu).setOnClickListener { showCategoryDialog() }
        findViewById<View>(R.id.navDownload).setOnClickListener { handleUpdateClick() }

        // Tapping an item opens DetailActivity with the item's slug and title as extras.
        adapter = ContentAdapter(bannerView, searchHeader) { item ->
            val i = Intent(this, DetailActivity::class.java)
            i.putExtra("slug", item.slug)
            i.putExtra("title", item.title)
            startActivity(i)
        }
        val glm = GridLayoutManager(this, 3)
        // Adapter positions 0 and 1 span all three columns as full-width rows; every later item
        // takes one cell.
        glm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int =
                if (position < ContentAdapter.HEADER_COUNT) 3 else 1
        }
        recycler.layoutManager = glm
        recycler.adapter = adapter

        swipeRefresh.setOnRefreshListener {
            reloadCurrent()
        }

        searchBtn.setOnClickListener { doSearch() }
        searchInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { doSearch(); true } else false
        }
        emptyView.setOnClickListener { reloadCurrent() }

        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // Paging happens only on downward scrolls, outside home mode and while no request
                // is running.
                if (dy <= 0 || loading || mode == Mode.HOME) return
                val lm = rv.layoutManager as GridLayoutManager
                val last = lm.findLastVisibleItemPosition()
                // Prefetches near the end: for example, with itemCount 30, reaching visible
                // position 24 requests the next page.
                if (last >= adapter.itemCount - 6) {
                    if (page <= totalPages) loadPage(reset = false)
                }
            }
        })

        // 处理启动 Intent 携带的导航动作
        pendingNavAction = intent.getStringExtra("nav_action")

        loadHome()
        checkUpdate()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Intents without a nav_action are ignored, so a plain relaunch leaves the current screen
        // as it is.
        val action = intent.getStringExtra("nav_action") ?: return
        pendingNavAction = action
        // 若 home 数据已加载则立即执行，否则等 loadHome 完成后执行
        if (categories.isNotEmpty()) performPendingNavAction() else loadHome()
    }

    private fun performPendingNavAction() {
        val action = pendingNavAction ?: return
        pendingNavAction = null
        // The home action reloads only when the screen is not already an unfiltered home view,
        // which avoids a redundant fetch.
        when (action) {
            "home"       -> if (mode != Mode.HOME || currentCat.isNotEmpty() || currentQuery.isNotEmpty()) goHome()
            "search"     -> focusSearch()
            "categories" -> showCategoryDialog()
        }
    }

    private fun loadHome() {
        pageJob?.cancel()
        loading = false
        loadMore.visibility = View.GONE
        mode = Mode.HOME
        updateNavStyles()
        showLoading()
        lifecycleScope.launch {
            try {
                // On failure, categories and pendingNavAction are left unchanged, so a queued
                // action waits for the next successful load.
                val home = ApiClient.home()
                if (home.siteName.isNotEmpty()) siteTitle.text = home.siteName
                if (home.notice.isNotEmpty()) {
                    noticeText.text = home.notice
                    noticeText.visibility = View.VISIBLE
                    // Posted so the marquee starts after layout, when the notice and its box have
                    // real widths.
                    noticeText.post { startNoticeMarquee() }
                } else {
                    stopNoticeMarquee()
                    noticeText.visibility = View.GONE
                }
                // Categories are replaced before the pending action runs, so a queued categories
                // action lists the fresh entries.
                categories.clear()
                categories.addAll(home.categories)

                bannerView.setBanners(home.banners)
                performPendingNavAction()
                adapter.submit(home.latest)
                if (home.latest.isEmpty()) { emptyView.text = getString(R.string.empty); emptyView.visibility = View.VISIBLE }
                else emptyView.visibility = View.GONE
            } catch (e: Exception) {
                showError(e.message)
            } finally {
                // Runs on both success and failure, so the refresh spinner is always turned off.
                swipeRefresh.isRefreshing = false
            }
        }
    }

    /**
     * 横向循环滚动的跑马灯：文字从盒子最右侧起滚，向左滚动直到完全滚出
     * （文字最右端 ≤ 盒子左边），然后紧跟着再从右侧进场。
     */
    private fun startNoticeMarquee() {
        // Cancelling any earlier animator first keeps only one marquee running when home reloads.
        noticeAnimator?.cancel()
        noticeAnimator = null
        val box = findViewById<View>(R.id.noticeBox)
        val boxW = box.width
        val textW = noticeText.width
        // Without measured widths the marquee does not start, and the text keeps its current
        // offset.
        if (boxW <= 0 || textW <= 0) return

        // 起始位置 = 盒子最右侧
        noticeText.translationX = boxW.toFloat()

        // 总位移 = boxW + textW（起始右端 → 终点 -textW，文字完全滚出视区再重进下一轮）
        val total = boxW + textW.toFloat()
        // 滚动速度 55dp/秒，时长随文字长度自适应，最短 8 秒
        val density = resources.displayMetrics.density
        val pxPerSec = 55f * density
        // Example: boxW 1000, textW 600 and density 2 give 1600 / 110 * 1000, about 14545 ms. boxW
        // 400, textW 200 and density 3 give about 3636 ms, which is raised to 8000.
        val durationMs = (total / pxPerSec * 1000).toLong().coerceAtLeast(8000L)

        val anim = ValueAnimator.ofFloat(boxW.toFloat(), -textW.toFloat()).apply {
            duration = durationMs
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
            addUpdateListener { noticeText.translationX = it.animatedValue as Float }
        }
        anim.start()
        noticeAnimator = anim
    }

    private fun stopNoticeMarquee() {
        noticeAnimator?.cancel()
        noticeAnimator = null
        noticeText.translationX = 0f
    }

    override fun onResume() {
        super.onResume()
        appUpdater.onResume()
    }

    override fun onDestroy() {
        // The infinite animator runs until cancelled, so it is stopped here before the activity
        // goes away.
        stopNoticeMarquee()
        super.onDestroy()
    }

    /**
     * Highlights the tab that matches mode: home for HOME, search for SEARCH and the category menu
     * for LIST. The download tab is always drawn in the highlight color.
     */
    private fun updateNavStyles() {
        val on = Color.parseColor("#2FD8C4")
        val off = Color.parseColor("#B4B4B9")
        val homeOn = mode == Mode.HOME
        val searchOn = mode == Mode.SEARCH
        val listOn = mode == Mode.LIST
        navHomeIcon.setColorFilter(if (homeOn) on else off)
        navHomeText.setTextColor(if (homeOn) on else off)
        navSearchIcon.setColorFilter(if (searchOn) on else off)
        navSearchText.setTextColor(if (searchOn) on else off)
        navMenuIcon.setColorFilter(if (listOn) on else off)
        navMenuText.setTextColor(if (listOn) on else off)
        navDownloadIcon.setColorFilter(on)
        navDownloadText.setTextColor(on)
    }

    private fun goHome() {
        // Clears the category and query here because loadHome does not reset them itself.
        currentCat = ""
        currentQuery = ""
        searchInput.setText("")
        searchInput.clearFocus()
        recycler.scrollToPosition(0)
        loadHome()
    }

    private fun focusSearch() {
        searchInput.requestFocus()
        // The cast is nullable, so without the service the box only gains focus and no keyboard is
        // shown.
        val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun showCategoryDialog() {
        val items = ArrayList<Category>()
        // The first entry has an empty slug, which loadPage sends as a null category, so choosing
        // it lists everything.
        items.add(Category("", getString(R.string.all)))
        items.addAll(categories)
        val names = items.map { it.name }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.nav_category_title)
            .setItems(names) { _, which ->
                selectCategory(items[which].slug)
                recycler.scrollToPosition(0)
            }
            .show()
    }

    /**
     * Reads longVersionCode from API 28 up and the int versionCode below that. On any failure it
     * falls back to 0, so any positive server code counts as newer.
     */
    private fun currentVersionCode(): Long = try {
        val pi = packageManager.getPackageInfo(packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else pi.versionCode.toLong()
    } catch (_: Exception) { 0L }

    private fun checkUpdate() {
        lifecycleScope.launch {
            try {
                val v = ApiClient.version()
                latestVersion = v
                // Example: a server versionCode of 12 against an installed 10 shows the badge, and
                // equal codes hide it. Failures are ignored silently.
                updateBadge.visibility = if (v.versionCode > currentVersionCode()) View.VISIBLE else View.GONE
            } catch (_: Exception) { /* silent */ }
        }
    }

    /** 下载按钮：无论有无更新都先重新检查一次。 */
    private fun handleUpdateClick() {
        lifecycleScope.launch {
            try {
                val v = ApiClient.version()
                latestVersion = v
                // Unlike checkUpdate, this shows either the update dialog or an up-to-date toast,
                // and it reports failures with a toast.
                if (v.versionCode > currentVersionCode()) {
                    updateBadge.visibility = View.VISIBLE
                    showUpdateDialog(v)
                } else {
                    updateBadge.visibility = View.GONE
                    Toast.makeText(this@MainActivity, getString(R.string.update_latest), Toast.LENGTH_SHORT).show()
                }
            } catch (_: Exception) {
                Toast.makeText(this@MainActivity, getString(R.string.update_check_failed), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showUpdateDialog(v: VersionInfo) {
        // The message is the formatted version line, followed by the release notes after a blank
        // line when there are any. Confirming hands the APK URL to AppUpdater.
        val msg = buildString {
            append(getString(R.string.update_message, v.versionName))
            if (v.notes.isNotEmpty()) { append("\n\n"); append(v.notes) }
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.update_title)
            .setMessage(msg)
            .setPositiveButton(R.string.update_now) { _, _ -> appUpdater.start(v.apkUrl) }
            .setNegativeButton(R.string.update_later, null)
            .show()
    }

    private fun openUpdateUrl(url: String) {
        if (url.isBlank()) {
            Toast.makeText(this, getString(R.string.update_check_failed), Toast.LENGTH_SHORT).show()
            return
        }
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            Toast.makeText(this, getString(R.string.update_check_failed), Toast.LENGTH_SHORT).show()
        }
    }

    private fun selectCategory(slug: String) {
        currentCat = slug
        // Choosing a category clears any search, so the list request filters by category alone.
        currentQuery = ""
        searchInput.setText("")
        mode = Mode.LIST
        updateNavStyles()
        reloadCurrent()
    }

    private fun doSearch() {
        val q = searchInput.text.toString().trim()
        // An empty query does not search. It switches to LIST mode with no category, which lists
        // everything. Otherwise the query replaces any category.
        if (q.isEmpty()) {
            currentQuery = ""; currentCat = ""; mode = Mode.LIST; updateNavStyles(); reloadCurrent(); return
        }
        currentQuery = q
        currentCat = ""
        mode = Mode.SEARCH
        updateNavStyles()
        reloadCurrent()
    }

    private fun reloadCurrent() {
        // In home mode the swipe spinner is turned off at once, and loadHome shows its loading
        // text in emptyView instead.
        if (mode == Mode.HOME) { swipeRefresh.isRefreshing = false; loadHome() }
        else loadPage(reset = true)
    }

    private fun loadPage(reset: Boolean) {
        // A follow-on page is not queued while a request is running; a reset (refresh, category or
        // search) cancels that request and starts over.
        if (loading && !reset) return
        pageJob?.cancel()
        loading = true
        // A reset restarts at page 1 and shows the loading text; a follow-on page shows only the
        // bottom progress bar.
        if (reset) { page = 1; showLoading(); swipeRefresh.isRefreshing = false }
        else loadMore.visibility = View.VISIBLE

        pageJob = lifecycleScope.launch {
            try {
                // Search mode uses the search endpoint. List mode sends an empty category or query
                // as null, sorted by upload, 24 items per page.
                val data = if (mode == Mode.SEARCH)
                    ApiClient.search(currentQuery, page, 24)
                else
                    ApiClient.list(
                        currentCat.ifEmpty { null },
                        currentQuery.ifEmpty { null },
                        "upload",
                        page,
                        24
                    )
                // totalPages is at least 1, even if the server reports 0 pages.
                totalPages = max(1, data.pages)
                if (reset) {
                    adapter.submit(data.items)
                    if (data.items.isEmpty()) {
                        emptyView.text = getString(R.string.empty)
                        emptyView.visibility = View.VISIBLE
                    } else emptyView.visibility = View.GONE
                } else adapter.append(data.items)
                // Example: with 5 pages and data.page 2, page becomes 3. If hasMore is false, page
                // jumps to 6, past totalPages, and scrolling stops loading.
                page = data.page + 1
                if (!data.hasMore) page = totalPages + 1
            } catch (e: Exception) {
                // A cancelled request shows nothing.
                ensureActive()
                // With an empty grid the error appears in emptyView, where a tap retries. With
                // items already shown, a toast appears and page is left unchanged, so the next
                // scroll retries the same page.
                if (adapter.itemCount == ContentAdapter.HEADER_COUNT) showError(e.message)
                else Toast.makeText(this@MainActivity, e.message ?: getString(R.string.load_error), Toast.LENGTH_SHORT).show()
            } finally {
                // A cancelled request leaves these to the reset or loadHome that cancelled it.
                if (isActive) {
                    loading = false
                    loadMore.visibility = View.GONE
                    swipeRefresh.isRefreshing = false
                }
            }
        }
    }

    private fun showLoading() { emptyView.text = getString(R.string.loading); emptyView.visibility = View.VISIBLE }
    private fun showError(message: String?) {
        // A blank or null message falls back to the generic load error. The retry label on a
        // second line matches emptyView's tap-to-reload.
        val m = if (message.isNullOrBlank()) getString(R.string.load_error) else message
        emptyView.text = "$m\n(${getString(R.string.retry)})"
        emptyView.visibility = View.VISIBLE
    }

    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
