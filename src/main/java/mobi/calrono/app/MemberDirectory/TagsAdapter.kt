/*
 * Shows a list of tag strings, one text row each; setTags replaces the list and redraws it, and
 * until then the row count is zero.
 */
package mobi.calrono.app.MemberDirectory

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import mobi.calrono.app.fair_exports.R

class TagsAdapter(private val context: Context) : RecyclerView.Adapter<TagsAdapter.TagViewHolder>() {
    private var tags: List<String>? = null

    override fun onBindViewHolder(tagsVH: TagViewHolder, i: Int) {
        // Rows are only bound after setTags, since the count stays zero while tags is null.
        tagsVH.bind(tags?.get(i)!!)
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): TagViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.feeds_tag_list_item, parent, false)
        return TagViewHolder(view)
    }

    override fun getItemCount() = tags?.size ?: 0

    fun setTags(tags: List<String>) {
        this.tags = tags
        notifyDataSetChanged()
    }

    inner class TagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The text view is looked up once per holder, so bind only has to set its text.
         */
        private val tagText: TextView = itemView.findViewById(R.id.tagTxt)

        fun bind(name: String) {
            tagText.text = name

        }
    }
}
