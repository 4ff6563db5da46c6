/*
 * Starts the server through JobsTest.base and MainActivity under Robolectric, waits until the grid
 * has rows beyond its headers, and prints the site title, the notice and each listed title.
 */
package com.welnevik.app

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The README's start command: the API server stand-in and MainActivity under Robolectric, printing the home screen. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        System.setProperty("welnevik.api", JobsTest.base)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val grid = a.findViewById<RecyclerView>(R.id.recycler)
        JobsTest.until { grid.adapter!!.itemCount > ContentAdapter.HEADER_COUNT }
        println("API server: ${JobsTest.base}")
        println(a.findViewById<TextView>(R.id.siteTitle).text)
        println(a.findViewById<TextView>(R.id.noticeText).text)
        // The layout is made 100,000 px tall so every row gets a bound view holder; at screen
        // height, rows below the fold would give null.
        grid.measure(0, 0); grid.layout(0, 0, 1080, 100_000)
        for (i in ContentAdapter.HEADER_COUNT until grid.adapter!!.itemCount)
            println("- " + grid.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<TextView>(R.id.title).text)
    }
}
