/*
 * Hosts a horizontal banner grid with two rows that hides itself when empty and auto-scrolls one
 * column every 3.5 seconds. setBanners resets the state, sizes the view and calls schedule. The
 * attach, detach and window-visibility callbacks start or stop the same runnable on the
 * main-thread handler. Because schedule removes the runnable before posting it, at most one scroll
 * is ever pending.
 */
package com.welnevik.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class BannerCarouselView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val recycler = RecyclerView(context).apply {
        layoutManager = GridLayoutManager(context, 2, GridLayoutManager.HORIZONTAL, false)
        adapter = BannerAdapter()
        itemAnimator = null
        clipToPadding = true
        overScrollMode = RecyclerView.OVER_SCROLL_NEVER
    }
    private val adapter get() = recycler.adapter as BannerAdapter
    private val handler = Handler(Looper.getMainLooper())
    private val fullHeight = (172 * resources.displayMetrics.density).toInt()
    private var count = 0
    private var column = 0

    private val autoScroll = object : Runnable {
        override fun run() {
            // Two banners stack in each column, so the count rounds up: 5 banners give 3 columns.
            val columns = (count + 1) / 2
            if (columns <= 1 || visibility != VISIBLE) return
            // Wraps to 0 after the last column, so with 3 columns the target positions go 2, 4, 0.
            column = (column + 1) % columns
            // Position column * 2 is the first item of that column in the two-row grid.
            recycler.smoothScrollToPosition(column * 2)
            handler.postDelayed(this, 3500)
        }
    }

    init {
        addView(recycler, LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
        ))
        visibility = GONE
    }

    fun setBanners(list: List<Banner>) {
        count = list.size
        column = 0
        adapter.submit(list)
        recycler.scrollToPosition(0)
        // When layoutParams is null, because the view has no parent yet, the height is left
        // unchanged.
        val lp = layoutParams
        if (count == 0) {
            visibility = GONE
            lp?.height = 0
        } else {
            lp?.height = fullHeight
            visibility = VISIBLE
        }
        requestLayout()
        schedule()
    }

    private fun schedule() {
        handler.removeCallbacks(autoScroll)
        val columns = (count + 1) / 2
        if (columns > 1 && isAttachedToWindow && windowVisibility == VISIBLE) {
            handler.postDelayed(autoScroll, 3500)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        schedule()
    }

    override fun onDetachedFromWindow() {
        handler.removeCallbacks(autoScroll)
        super.onDetachedFromWindow()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility == VISIBLE) schedule() else handler.removeCallbacks(autoScroll)
    }
}
