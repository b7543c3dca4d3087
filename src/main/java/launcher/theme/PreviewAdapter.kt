/*
 * Lists the preview screenshots in a RecyclerView, loading each bundled asset with Picasso.
 * Tapping an item asks the hosting BaseActivity to open the full-screen pager at that index. The
 * companion array is shared with PagerAdapter, so both adapters show the same images in the same
 * order.
 */
package launcher.theme

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

class PreviewAdapter : RecyclerView.Adapter<PreviewAdapter.Holder>() {

    companion object {
        val previews = arrayOf(
            "screen_1.webp",
            "screen_2.webp",
            "screen_3.webp",
            "screen_4.webp",
            "screen_5.webp"
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.adapter_item_preview, parent, false)
        return Holder(view)
    }

    override fun getItemCount(): Int = previews.size


    override fun onBindViewHolder(holder: Holder, position: Int) {
        val name = previews[position]
        Picasso.with(holder.itemView.context).load("file:///android_asset/preview/$name")
            .into(holder.img)
        // The activity is taken from the view's context, and a non-BaseActivity context makes the
        // tap do nothing.
        holder.itemView.setOnClickListener { v ->
            val ac: Context = v.context
            if (ac is BaseActivity) {
                ac.showPager(position)
            }
        }
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val img: AppCompatImageView = itemView.findViewById(R.id.image)

    }
}
