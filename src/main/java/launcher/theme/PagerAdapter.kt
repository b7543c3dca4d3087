/*
 * Shows the same preview screenshots as PreviewAdapter in a ViewPager, one full page per asset
 * name. Each page's inflated view is itself the key object for that page. A tap on a page hands
 * its position back to the activity so the pager can be closed.
 */
package launcher.theme

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.squareup.picasso.Picasso

class PagerAdapter(val ac: BaseActivity) : androidx.viewpager.widget.PagerAdapter() {
    val layoutInflater: LayoutInflater = ac.layoutInflater

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view: View =
            layoutInflater.inflate(R.layout.adapter_item_pager, container, false)
        container.addView(view)
        // Positions line up with PreviewAdapter.previews because getCount reads the same array.
        val name = PreviewAdapter.previews[position]
        val img = view.findViewById<ImageView>(R.id.image)
        Picasso.with(ac).load("file:///android_asset/preview/$name").into(img)
        img.setOnClickListener { ac.hidePager(position) }
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // instantiateItem returns the View itself, so the page key is the view to remove.
        if (obj is View) container.removeView(obj)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    override fun getCount(): Int = PreviewAdapter.previews.size
}
