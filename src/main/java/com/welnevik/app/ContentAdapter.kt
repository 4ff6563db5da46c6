/*
 * RecyclerView adapter that shows two fixed header views followed by content rows. Adapter
 * positions are offset by HEADER_COUNT: positions 0 and 1 are the headers, and position p maps to
 * items[p - 2]. submit replaces the whole list, while append adds rows and notifies only the
 * inserted range. Content rows are inflated from item_content and bound by VH.
 */
package com.welnevik.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.load

/**
 * 위치 0 = 배너 헤더, 위치 1 = 검색 바 헤더,
 * 그 외 = 콘텐츠(ContentItem). 콘텐츠는 받은 순서대로 쌓는다.
 */
class ContentAdapter(
    private val bannerHeader: View,
    private val searchHeader: View,
    private val onClick: (ContentItem) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val TYPE_BANNER = 0
        const val TYPE_SEARCH = 1
        const val TYPE_CONTENT = 2
        const val HEADER_COUNT = 2
    }

    private val items = ArrayList<ContentItem>()

    fun submit(newItems: List<ContentItem>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    /** 새 항목을 기존 목록 뒤에 이어 붙인다. */
    fun append(more: List<ContentItem>) {
        if (more.isEmpty()) return
        // Computed before addAll so it points at the first new row: with 3 items, new rows start
        // at adapter position 5.
        val start = items.size + HEADER_COUNT
        items.addAll(more)
        notifyItemRangeInserted(start, more.size)
    }

    /**
     * The headers are always counted, so both appear even when the list is empty.
     */
    override fun getItemCount() = items.size + HEADER_COUNT

    override fun getItemViewType(position: Int): Int = when (position) {
        0 -> TYPE_BANNER
        1 -> TYPE_SEARCH
        else -> TYPE_CONTENT
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        // Header holders just wrap the views passed into the constructor instead of inflating new
        // ones.
        TYPE_BANNER -> HeaderVH(bannerHeader)
        TYPE_SEARCH -> HeaderVH(searchHeader)
        else -> VH(LayoutInflater.from(parent.context).inflate(R.layout.item_content, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Header holders are skipped; for content, position 2 reads items[0].
        if (holder is VH) holder.bind(items[position - HEADER_COUNT], onClick)
    }

    /** 헤더 홀더는 이미 생성된 고정 뷰를 담기만 하면 되므로 비워 둔다. */
    class HeaderVH(view: View) : RecyclerView.ViewHolder(view)

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        private val poster: ImageView = view.findViewById(R.id.poster)
        private val newBadge: TextView = view.findViewById(R.id.newBadge)
        private val title: TextView = view.findViewById(R.id.title)
        private val meta: TextView = view.findViewById(R.id.meta)

        fun bind(item: ContentItem, onClick: (ContentItem) -> Unit) {
            title.text = item.title
            poster.load(item.poster) {
                crossfade(true)
            }
            newBadge.visibility = if (item.isNew) View.VISIBLE else View.GONE

            // 메타 줄: "2024 · 액션 · 조회 1234" 처럼 값이 있는 것만 이어 붙인다.
            val parts = ArrayList<String>()
            // A null or non-positive year leaves the year out of the meta line.
            item.releaseYear?.takeIf { it > 0 }?.let { parts.add(it.toString()) }
            if (item.categoryName.isNotEmpty()) parts.add(item.categoryName)
            if (item.views > 0) parts.add("조회 ${item.views}")
            meta.text = parts.joinToString(" · ")

            // The listener is set again on every bind, so a recycled row reports the item it now
            // shows.
            itemView.setOnClickListener { onClick(item) }
        }
    }
}
