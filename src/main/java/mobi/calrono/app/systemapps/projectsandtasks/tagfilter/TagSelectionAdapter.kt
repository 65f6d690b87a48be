/*
 * Lets the user pick tags from a list. Each row shows a tag name as a chip, filled blue with white
 * text when the tag is in selectedTags and white with blue text otherwise. Tapping a row adds its
 * tag to selectedTags or removes it, then redraws just that row, and the caller reads selectedTags
 * afterwards to get the choice. setTags replaces the offered tags, and the constructor seeds
 * selectedTags with a copy of the starting selection.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tagfilter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.systemapps.projectsandtasks.models.TagsDetail
import mobi.calrono.app.views.SemiBoldTextView

class TagSelectionAdapter(mSelectedTags: List<TagsDetail>) : RecyclerView.Adapter<TagSelectionAdapter.TagSelectionViewHolder>() {
    val selectedTags: ArrayList<TagsDetail> = ArrayList<TagsDetail>()
    private val tags = ArrayList<TagsDetail>()
    init {
        selectedTags.addAll(mSelectedTags)
    }

    public override fun onBindViewHolder(holder: TagSelectionViewHolder, position: Int) {
        val tag = tags.get(position)
        // Membership is tested with TagsDetail equality, so a tag counts as selected only if it
        // equals one already in selectedTags.
        if (selectedTags.contains(tag)) {
            holder.tagText.setBackgroundResource(R.drawable.rounded_calrono_blue_shape)
            holder.tagText.setTextColor(ContextCompat.getColor(holder.rootView.getContext(), R.color.pure_white))
        } else {
            holder.tagText.setBackgroundResource(R.drawable.rounded_white_shape_grey_stroke)
            holder.tagText.setTextColor(ContextCompat.getColor(holder.rootView.getContext(), R.color.calrono_blue))
        }
        holder.tagText.setText(tag.name)
        // The bound tag is stored on the row view so the click listener can find which tag the row
        // shows now, even after the holder is reused for another position.
        holder.rootView.setTag(tag)
    }

    public override fun getItemCount(): Int {
        return tags.size
    }

    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagSelectionViewHolder {
        return TagSelectionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.projects_custom_tags_item, parent, false))
    }

    fun setTags(tagList: List<TagsDetail>) {
        this.tags.clear()
        this.tags.addAll(tagList)
        notifyDataSetChanged()
    }

    /**
     * Declared inner so the click listener can change the adapter's selectedTags and call
     * notifyItemChanged.
     */
    inner class TagSelectionViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val rootView: View
        val tagText: TextView

        init {
            rootView = mView
            tagText = mView.findViewById<SemiBoldTextView>(mobi.calrono.app.fair_exports.R.id.tagTxt)
            // Toggles the tag stored on the row in the selection
            itemView.setOnClickListener(View.OnClickListener { view: View? ->
                if (selectedTags.contains(rootView.getTag())) {
                    selectedTags.remove(rootView.getTag())
                    notifyItemChanged(this.getAdapterPosition())
                } else {
                    selectedTags.add(rootView.getTag() as TagsDetail)
                    notifyItemChanged(this.getAdapterPosition())
                }
            })
        }
    }
}
