/*
 * Shows banners as images in a RecyclerView. submit replaces the whole list and redraws every row.
 * Tapping a row opens its link with an ACTION_VIEW intent.
 */
package com.welnevik.app

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import coil.load

class BannerAdapter : RecyclerView.Adapter<BannerAdapter.VH>() {

    private val items = mutableListOf<Banner>()

    fun submit(list: List<Banner>) {
        // The adapter keeps its own list, so later changes to the caller's list do not change what
        // is shown.
        items.clear(); items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_banner, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val b = items[position]
        holder.image.load(b.image) {
            crossfade(true)
        }
        holder.itemView.setOnClickListener {
            // A blank link does nothing. The empty catch swallows any exception from starting the
            // activity, such as when no app can open the link.
            if (b.link.isBlank()) return@setOnClickListener
            try {
                it.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(b.link)))
            } catch (_: Exception) {}
        }
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val image: ImageView = v.findViewById(R.id.bannerImage)
    }
}
