/*
 * Feeds a RecyclerView whose first row is a preview header and whose remaining rows are themes.
 * addItems replaces the whole list and refreshes. getItemViewType splits row 0 from the rest,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it. Because of the
 * header offset, adapter position p maps to apps[p - 1]. Tapping a theme row passes that ThemeApp
 * to the hosting BaseActivity's openTheme.
 */
package launcher.theme

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

class ThemeAdapter : RecyclerView.Adapter<ThemeAdapter.Holder>() {

    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_THEME = 1
    }

    val apps = ArrayList<ThemeApp>()

    /**
     * Any view type other than TYPE_HEADER falls through to a theme row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder = if (viewType == TYPE_HEADER) {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_preview, parent, false)
        PreviewHolder(view)
    } else {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_item, parent, false)
        ThemeHolder(view)
    }

    /**
     * Clears before adding, so the adapter shows exactly the new list, and an empty list leaves
     * only the header.
     */
    fun addItems(array: ArrayList<ThemeApp>) {
        apps.clear()
        apps.addAll(array)
        notifyDataSetChanged()
    }

    // one extra slot for the preview header at position 0
    override fun getItemCount(): Int {
        return apps.size + 1
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        if (holder is PreviewHolder) {
            holder.bind()
            // The header text depends on whether any themes are loaded, for example zero apps
            // shows the no-more-themes string.
            if (apps.size == 0)
                holder.tvMore.setText(R.string.tv_nomore_themes)
            else
                holder.tvMore.setText(R.string.tv_more_themes)
        } else if (holder is ThemeHolder) {
            // The header occupies position 0, so position 3 reads apps[2].
            val app = apps[position - 1]
            holder.bind(app)
            holder.itemView.setOnClickListener { v ->
                val ac: Context = v.context
                if (ac is BaseActivity) {
                    ac.openTheme(app)
                }
            }
        }
    }

    override fun getItemViewType(position: Int): Int = if (position == 0) TYPE_HEADER else TYPE_THEME

    open class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class PreviewHolder(itemView: View) : Holder(itemView) {
        val recyclerView: RecyclerView = itemView.findViewById(R.id.recyclerView_Previews)
        val tvMore: TextView = itemView.findViewById(R.id.tv_ad)

        /**
         * Each header holder gets its own PreviewAdapter once, and later binds only refresh it.
         */
        init {
            recyclerView.adapter = PreviewAdapter()
        }

        fun bind() {
            recyclerView.adapter?.notifyDataSetChanged()
        }
    }

    class ThemeHolder(itemView: View) : Holder(itemView) {
        val name: TextView = itemView.findViewById(R.id.name)
        val image: ImageView = itemView.findViewById(R.id.image)

        fun bind(app: ThemeApp) {
            // A null urlThumb is passed straight to Picasso as is.
            Picasso.with(itemView.context).load(app.urlThumb).into(image)
            name.text = app.name
        }
    }
}
