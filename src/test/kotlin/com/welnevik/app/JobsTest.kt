package com.welnevik.app

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welnevik.stub.ApiServer
import java.net.ServerSocket
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** One test a job, through the real activities against the API server stand-in in stubs/. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {

    companion object {
        /**
         * Started on first use and shared with StartApp; nothing here stops it, so it serves every
         * test in the JVM.
         */
        val base: String by lazy { ApiServer.start() }

        /** Runs the main looper until [done] holds, while the server answers on other threads. */
        fun until(done: () -> Boolean) {
            // 400 rounds with a 25 ms sleep allow roughly ten seconds. idle() runs whatever the IO
            // threads have posted back to the main looper, and done is checked only after that.
            repeat(400) {
                shadowOf(Looper.getMainLooper()).idle()
                if (done()) return
                Thread.sleep(25)
            }
            throw AssertionError("timed out")
        }
    }

    /**
     * Runs before each test, so a test that leaves welnevik.api at a dead or held address does not
     * affect the next one.
     */
    @Before fun setUp() { System.setProperty("welnevik.api", base) }

    /**
     * setup() carries the activity through create, start and resume, which starts its first load.
     */
    private fun main(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * A RecyclerView that has never been measured and laid out binds no view holders, so
     * findViewHolderForAdapterPosition would return null. The layout is redone on every call, so
     * rows added by a load get bound too.
     */
    private fun AppCompatActivity.grid(): RecyclerView = findViewById<RecyclerView>(R.id.recycler).apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    private fun AppCompatActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The most recently shown dialog, which is the one the preceding click opened.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    @Test fun homeShowsSiteNoticeBannersAndLatestThenOpensDetail() {
        val a = main().get()
        // More than the two header rows means the home answer has arrived.
        until { a.grid().adapter!!.itemCount > 2 }
        assertEquals("웰네빅 TV", a.text(R.id.siteTitle))
        assertEquals("테스트 서버의 공지입니다.", a.text(R.id.noticeText))
        // The server's home answer holds the 12 newest items.
        assertEquals(12 + 2, a.grid().adapter!!.itemCount)
        // The carousel's first child is its inner RecyclerView; clicking a banner starts a view of
        // its URL.
        val banners = (a.grid().findViewHolderForAdapterPosition(0)!!.itemView as BannerCarouselView).getChildAt(0) as RecyclerView
        assertEquals(1, banners.adapter!!.itemCount)
        banners.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals("$base/files/banner.png", shadowOf(a).nextStartedActivity.dataString)
        // Position 2 is the first latest item, right after the two headers.
        a.grid().findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        val detail = shadowOf(a).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, detail.component!!.className)
        assertEquals("anime-30", detail.getStringExtra("slug"))
    }

    @Test fun categoryDialogListsCategoryAndPagesOnScroll() {
        val a = main().get()
        until { a.grid().adapter!!.itemCount > 2 }
        a.findViewById<View>(R.id.navMenu).performClick()
        // Dialog row 0 lists everything; the other rows are the catalogue's categories in order.
        assertEquals(listOf("전체", "드라마", "영화", "애니"), (0 until 4).map { dialog().listView.adapter.getItem(it) })
        shadowOf(dialog()).clickOnItem(1)
        // A page holds 24 items, the limit the server falls back to when none is given.
        until { a.grid().adapter!!.itemCount == 24 + 2 }
        System.setProperty("welnevik.api", "http://127.0.0.1:1")
        a.grid().scrollBy(0, 100_000)
        until { ShadowToast.getTextOfLatestToast() == "서버에 연결할 수 없습니다." }
        assertEquals(24 + 2, a.grid().adapter!!.itemCount)
        System.setProperty("welnevik.api", base)
        // Scrolling up and then down again produces a new scroll past the end, so the failed page
        // is requested again. It adds the last 2 items of this category.
        a.grid().scrollBy(0, -200)
        a.grid().scrollBy(0, 100_000)
        until { a.grid().adapter!!.itemCount == 26 + 2 }
        // A page still loading when home is tapped is dropped; a category picked meanwhile replaces it.
        a.findViewById<View>(R.id.navMenu).performClick()
        shadowOf(dialog()).clickOnItem(0)
        until { a.grid().adapter!!.itemCount == 24 + 2 }
        // A listening socket that never answers keeps the next-page request in flight while home
        // is tapped. soTimeout makes accept fail after 10 s if no request arrives.
        ServerSocket(0).apply { soTimeout = 10_000 }.use { held ->
            System.setProperty("welnevik.api", "http://127.0.0.1:${held.localPort}")
            a.grid().scrollBy(0, 100_000)
            held.accept().use { page ->
                System.setProperty("welnevik.api", base)
                a.findViewById<View>(R.id.navHome).performClick()
                until { a.grid().adapter!!.itemCount == 12 + 2 }
                // The request is read first. Then an HTTP/1.0 reply without a length is written,
                // and it ends when use closes the socket. The reply brings one item "x", which
                // must not be appended to the home list.
                page.getInputStream().read(ByteArray(4096))
                page.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n{\"ok\":true,\"data\":{\"items\":[{\"slug\":\"x\"}]}}".toByteArray())
            }
        }
        // The load-more indicator hides once the dropped page finishes.
        until { a.findViewById<View>(R.id.loadMore).visibility == View.GONE }
        assertEquals(12 + 2, a.grid().adapter!!.itemCount)
        a.findViewById<View>(R.id.navMenu).performClick()
        shadowOf(dialog()).clickOnItem(0)
        until { a.grid().adapter!!.itemCount == 24 + 2 }
        a.grid().scrollBy(0, 100_000)
        a.findViewById<View>(R.id.navMenu).performClick()
        shadowOf(dialog()).clickOnItem(2)
        // The 3 items of the category in row 2. Any item from the "all" page that was loading
        // would push the count past 3 + 2.
        until { a.grid().adapter!!.itemCount == 3 + 2 }
    }

    @Test fun searchByButtonAndKeyboardAndEmptyQueryListsAll() {
        val a = main().get()
        until { a.grid().adapter!!.itemCount > 2 }
        // The search box is in header row 1. The button is found through the root view because it
        // sits in the same header.
        val input = a.grid().findViewHolderForAdapterPosition(1)!!.itemView.findViewById<EditText>(R.id.searchInput)
        input.setText("winter")
        input.rootView.findViewById<Button>(R.id.searchBtn).performClick()
        // The server matches title or title_en, ignoring case.
        until { a.grid().adapter!!.itemCount == 1 + 2 }
        input.setText("Drama 1")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        until { a.grid().adapter!!.itemCount == 11 + 2 }
        // A query of a single space gives the full first page of 24, as an empty query does.
        input.setText(" ")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        until { a.grid().adapter!!.itemCount == 24 + 2 }
    }

    @Test fun failedLoadShowsErrorWithRetryAndRefreshAndEmptyResult() {
        // The first load fails, so the empty view shows the error. After a category is picked it
        // shows the error with the tap-to-retry line.
        System.setProperty("welnevik.api", "http://127.0.0.1:1")
        val a = main().get()
        until { a.text(R.id.emptyView).startsWith("서버에 연결할 수 없습니다.") }
        a.findViewById<View>(R.id.navMenu).performClick()
        shadowOf(dialog()).clickOnItem(0)
        until { a.text(R.id.emptyView) == "서버에 연결할 수 없습니다.\n(눌러서 다시 시도)" }
        System.setProperty("welnevik.api", base)
        // Tapping the empty view retries the load, and the empty view hides once items arrive.
        a.findViewById<View>(R.id.emptyView).performClick()
        until { a.grid().adapter!!.itemCount == 24 + 2 }
        assertEquals(View.GONE, a.findViewById<View>(R.id.emptyView).visibility)
        a.grid().findViewHolderForAdapterPosition(1)!!.itemView.findViewById<EditText>(R.id.searchInput).setText("없는 제목")
        a.grid().findViewHolderForAdapterPosition(1)!!.itemView.findViewById<Button>(R.id.searchBtn).performClick()
        // A search with no match shows the empty-content text instead of an error.
        until { a.text(R.id.emptyView) == "콘텐츠가 없습니다." }
        System.setProperty("welnevik.api", "http://127.0.0.1:1")
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, as a swipe would trigger it. This refresh goes to the dead address and
        // must show the error again.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        until { a.text(R.id.emptyView).startsWith("서버에 연결할 수 없습니다.") }
    }

    @Test fun detailShowsItemAndChipsOpenPlayerAndBackCloses() {
        val intent = Intent().putExtra("slug", "drama-01").putExtra("title", "목록 제목")
        val a = Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
        val chips = a.findViewById<LinearLayout>(R.id.episodeContainer)
        until { chips.childCount == 2 }
        assertEquals("드라마 1", a.text(R.id.title))
        // Built from the loaded detail: category name, year, episode count and a trailing episode
        // unit.
        assertEquals("드라마 · 2001 · 총 2화 · 화", a.text(R.id.meta))
        assertEquals("배우 1, 배우 2", a.text(R.id.cast))
        assertEquals("드라마 1의 줄거리.", a.text(R.id.synopsis))
        chips.getChildAt(1).performClick()
        val play = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        // Chip 1 passes index 1, and the title comes from the loaded detail rather than the
        // intent's "목록 제목".
        assertEquals(listOf("drama-01", 1, "드라마 1"), listOf(play.getStringExtra("slug"), play.getIntExtra("index", 0), play.getStringExtra("title")))
        a.findViewById<View>(R.id.backBtn).performClick()
        assertTrue(a.isFinishing)

        val crashes = mutableListOf<Throwable>()
        // Robolectric runs main-looper work on the test thread, so an exception thrown while
        // handling the server's 404 would land in this handler instead of passing quietly.
        Thread.currentThread().uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> crashes += e }
        val missing = Robolectric.buildActivity(DetailActivity::class.java, Intent().putExtra("slug", "none")).setup().get()
        // The server answers an unknown slug with ok false and this message, which the screen
        // shows as its error text.
        until { missing.text(R.id.errorText) == "콘텐츠를 찾을 수 없습니다." }
        Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test fun playerShowsPrerollThenPlaysHlsAndChipSwitchesSource() {
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, Intent().putExtra("slug", "drama-01")).setup()
        val a = controller.get()
        val chips = a.findViewById<LinearLayout>(R.id.playerEpisodeContainer)
        until { chips.childCount == 2 }
        val skip = a.findViewById<View>(R.id.prerollSkip)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.prerollOverlay).visibility)
        // The countdown waits while the app is in the background.
        controller.pause().stop()
        // Eleven seconds pass while the activity is stopped. The countdown still reads 10 after
        // resume, so it did not tick in the background.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        controller.restart().resume()
        assertEquals(a.getString(R.string.ad_countdown, 10), a.text(R.id.prerollCount))
        // Half a second's slack either side of the third tick: ticks may come a few ms late on Robolectric's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertFalse(skip.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(skip.isEnabled)
        skip.performClick()
        assertEquals(View.GONE, a.findViewById<View>(R.id.prerollOverlay).visibility)
        // The player is the stub ExoPlayer from stubs, which keeps the media item readable and
        // reports ready once the stream URL can be read.
        val player = a.findViewById<PlayerView>(R.id.playerView).player as ExoPlayer
        assertEquals(MimeTypes.APPLICATION_M3U8, player.currentMediaItem!!.mimeType)
        until { a.findViewById<View>(R.id.playerLoading).visibility == View.GONE }
        chips.getChildAt(1).performClick()
        // White text marks the selected chip. The overlay stays hidden, so a source switch does
        // not show the preroll again.
        until { (chips.getChildAt(1) as TextView).currentTextColor == 0xFFFFFFFF.toInt() }
        assertEquals(View.GONE, a.findViewById<View>(R.id.prerollOverlay).visibility)

        val movie = Robolectric.buildActivity(PlayerActivity::class.java, Intent().putExtra("slug", "movie-27")).setup().get()
        until { movie.findViewById<LinearLayout>(R.id.playerEpisodeContainer).childCount == 1 }
        // Eleven seconds let the 10-second preroll end by itself. This title's single source is
        // not HLS, so it gets no MIME type. The player fails to read it, and the error appears as
        // a toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertEquals(null, (movie.findViewById<PlayerView>(R.id.playerView).player as ExoPlayer).currentMediaItem!!.mimeType)
        until { ShadowToast.getTextOfLatestToast().orEmpty().startsWith("재생 오류: ") }
    }

    @Test fun updateAsksForInstallPermissionThenInstallsOnReturnOrAtOnce() {
        val controller = main()
        val a = controller.get()
        until { a.findViewById<View>(R.id.updateBadge).visibility == View.VISIBLE }
        a.findViewById<View>(R.id.navDownload).performClick()
        until { dialog()?.isShowing == true }
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Robolectric's package manager starts without install permission, so AppUpdater saves the
        // APK as pending and opens the unknown-sources setting.
        until { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).nextStartedActivity.action)
        shadowOf(a.packageManager).setCanRequestPackageInstalls(true)
        // pause and resume run the activity's onResume, which gives the pending APK to the package
        // installer now that installs are allowed.
        controller.pause().resume()
        val install = shadowOf(a).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer intent carries a FileProvider content URI, and it reads back the file the
        // server sent.
        assertEquals("placeholder APK of the API server stand-in\n", a.contentResolver.openInputStream(install.data!!)!!.reader().readText())
        // A new updater with permission already granted goes straight to the installer, with no
        // settings screen.
        AppUpdater(a).start("$base/files/update.apk")
        until { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).nextStartedActivity.action)
    }

    @Test fun updateAnswersLatestFailedAndDownloadErrors() {
        val a = main().get()
        until { a.findViewById<View>(R.id.updateBadge).visibility == View.VISIBLE }
        // A blank URL shows its toast at once, before any coroutine starts, so no waiting is
        // needed.
        AppUpdater(a).start(" ")
        assertEquals("업데이트 확인에 실패했습니다.", ShadowToast.getTextOfLatestToast())
        // The server answers 404 for a missing file, so openStream throws and the toast carries
        // the failure text.
        AppUpdater(a).start("$base/files/none.apk")
        until { ShadowToast.getTextOfLatestToast().startsWith("다운로드 실패: ") }
        // An installed versionCode of 2 is as new as the server's offer, so the check reports the
        // latest version and hides the badge.
        shadowOf(a.packageManager).getInternalMutablePackageInfo(a.packageName).longVersionCode = 2
        a.findViewById<View>(R.id.navDownload).performClick()
        until { ShadowToast.getTextOfLatestToast() == "최신 버전입니다." }
        assertEquals(View.GONE, a.findViewById<View>(R.id.updateBadge).visibility)
        System.setProperty("welnevik.api", "http://127.0.0.1:1")
        a.findViewById<View>(R.id.navDownload).performClick()
        until { ShadowToast.getTextOfLatestToast() == "업데이트 확인에 실패했습니다." }
    }

    @Test fun detailBottomMenuReturnsToMainInThatModeAndOpensUpdateUrl() {
        val d = Robolectric.buildActivity(DetailActivity::class.java, Intent().putExtra("slug", "drama-01")).setup().get()
        d.findViewById<View>(R.id.navDownload).performClick()
        until { dialog()?.isShowing == true }
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { shadowOf(d).peekNextStartedActivity() != null }
        // On DetailActivity the update dialog opens the APK URL as a view intent instead of
        // downloading it.
        assertEquals("$base/files/update.apk", shadowOf(d).nextStartedActivity.dataString)
        // Each tab click starts MainActivity with a nav_action extra; the three intents are read
        // in click order.
        val tabs = listOf(R.id.navHome, R.id.navSearch, R.id.navMenu).map { d.findViewById<View>(it).performClick(); shadowOf(d).nextStartedActivity }
        assertTrue(d.isFinishing)
        assertEquals(listOf("home", "search", "categories"), tabs.map { it.getStringExtra("nav_action") })
        val back = tabs.last()
        assertEquals(MainActivity::class.java.name, back.component!!.className)

        val main = main(back)
        val a = main.get()
        // Started with nav_action "categories", MainActivity opens the category dialog by itself.
        until { ShadowAlertDialog.getLatestAlertDialog()?.listView?.adapter?.count == 4 }
        shadowOf(dialog()).clickOnItem(1)
        until { a.grid().adapter!!.itemCount == 24 + 2 }
        // newIntent hands the intent to the running MainActivity. "home" brings back the home
        // list, and "search" focuses the search box.
        main.newIntent(Intent(a, MainActivity::class.java).putExtra("nav_action", "home"))
        until { a.grid().adapter!!.itemCount == 12 + 2 }
        main.newIntent(Intent(a, MainActivity::class.java).putExtra("nav_action", "search"))
        assertTrue(a.grid().findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.searchInput).hasFocus())
    }

    @Test fun parsersFallBackOnMissingAndOddEntries() {
        // The non-object entry 1 is skipped, and a null release_year stays null instead of
        // becoming 0. Missing paging fields give page 1 of 1, total 0 and no more pages.
        val page = ListPage.from(JSONObject("""{"items":[{"slug":"a","release_year":null},1]}"""))
        assertEquals(listOf(1, 1, 0, false), listOf(page.page, page.pages, page.total, page.hasMore))
        assertEquals(listOf<Int?>(null), page.items.map { it.releaseYear })
        // Empty cast names are dropped, and missing sources give an empty list.
        val detail = DetailData.from(JSONObject("""{"cast":["A",""]}"""))
        assertEquals(listOf("A"), detail.cast)
        assertTrue(detail.sources.isEmpty())
        assertEquals(null, Preroll.from(null))
        // A missing preroll gives null, while an empty one lasts 10 seconds.
        assertEquals(10, Preroll.from(JSONObject())!!.seconds)
        assertEquals("", HomeData.from(JSONObject()).siteName)
    }
}
