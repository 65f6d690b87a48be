/*
 * Shows a read-only row of tag names, each inflated from projects_display_tag_item. setTags copies
 * the given list into the adapter's own list and redraws every row. onBindViewHolder hands the tag
 * at each position to SelectedTagViewHolder.bindTag, which fills the row's tagTxt view.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tagfilter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.systemapps.projectsandtasks.models.TagsDetail

class SelectedTagsAdapter : RecyclerView.Adapter<SelectedTagsAdapter.SelectedTagViewHolder>() {
    private val tags = ArrayList<TagsDetail>()
    public override fun onBindViewHolder(holder: SelectedTagViewHolder, position: Int) {
        holder.bindTag(tags.get(position))
    }

    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectedTagViewHolder {
        val inflater = LayoutInflater.from(parent.getContext())
        return SelectedTagViewHolder(inflater.inflate(R.layout.projects_display_tag_item, parent, false))
    }

    public override fun getItemCount(): Int {
        return tags.size
    }

    fun setTags(newTags: List<TagsDetail>) {
        // The caller's list is copied rather than kept, so later changes to it do not reach the
        // adapter until setTags is called again.
        this.tags.clear()
        this.tags.addAll(newTags)
        notifyDataSetChanged()
    }

    class SelectedTagViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        private var tagText: TextView
        fun bindTag(tagsDetail: TagsDetail) {
            // Layout params are rebuilt on every bind: wrap-content size, no top margin, and a
            // left margin of default_margin. That margin is a pixel float that toInt truncates, so
            // 12.75px becomes 12.
            val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            layoutParams.topMargin = 0
            layoutParams.leftMargin = view.getResources().getDimension(R.dimen.default_margin).toInt()
            tagText.setLayoutParams(layoutParams)
            tagText.setText(tagsDetail.name)
        }

        init {
            tagText = view.findViewById<TextView>(R.id.tagTxt)
        }
    }
}
