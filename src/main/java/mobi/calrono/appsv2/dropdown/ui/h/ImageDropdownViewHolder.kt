/*
 * Shows a dropdown row with three text lines, a checkbox and a profile image. Both the row and its
 * checkbox toggle the item through the shared base, then copy the item's flag back into the
 * checkbox. bindImage first tints the image with the item's colour and sets a placeholder name
 * text. A Picasso load then clears both if the picture arrives. Items without an image get a fixed
 * placeholder drawable instead.
 */
package mobi.calrono.appsv2.dropdown.ui.h

import android.graphics.Color
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.feeds.DialogUtils
import mobi.calrono.app.util.ImageLoader
import mobi.calrono.appsv2.dropdown.models.DropdownListItem
import mobi.calrono.appsv2.dropdown.ui.DropdownAdapterCallback

class ImageDropdownViewHolder(view: View, viewHolderReqCallBack: DropdownAdapterCallback): BaseDropdownViewHolder(view, viewHolderReqCallBack) {

    private val text1View = itemView.findViewById<TextView>(R.id.value1)
    private val text2View = itemView.findViewById<TextView>(R.id.value2)
    private val text3View = itemView.findViewById<TextView>(R.id.value3)

    private val imageView: ImageView = itemView.findViewById(R.id.profilePic)
    private val nameView: TextView = itemView.findViewById(R.id.defText)
    private val checkBox: CheckBox = itemView.findViewById(R.id.chk)

    init {

        // After toggleSelection flips the item, the checkbox is set from the item rather than
        // flipped itself, so the box and the data cannot drift apart.
        itemView.setOnClickListener(View.OnClickListener {
            toggleSelection()
            checkBox.isChecked = getCallback().getItem(adapterPosition).selected
        })

        // A click on the checkbox toggles the box on its own before this runs. Overwriting it from
        // the item afterwards leaves the item as the only source of truth.
        checkBox.setOnClickListener{
            toggleSelection()
            checkBox.isChecked = getCallback().getItem(adapterPosition).selected
        }
    }


    override fun bind(item: DropdownListItem?) {
        text1View.text = item?.displayItem1
        text2View.text = item?.displayItem2
        text3View.text = item?.displayItem3
        // The item must not be null here: the !! throws a NullPointerException, so the adapter has
        // to pass a real item.
        checkBox.isChecked = item?.selected!!

        bindImage(item)
    }

    fun getNameView(): TextView {
        return nameView
    }

    fun getImageView(): ImageView {
        return imageView
    }

    fun bindImage(item: DropdownListItem?) {

        // The colour string must be one Color.parseColor accepts, such as "#RRGGBB"; otherwise it
        // throws IllegalArgumentException.
        imageView.setColorFilter(Color.parseColor(item?.color))
        nameView.text = DialogUtils.getDefaultText(item?.name)

        if (item?.image != null) {

            // Once the picture is loaded, the colored placeholder and its text are cleared
            val callback: com.squareup.picasso.Callback = object : com.squareup.picasso.Callback {
                override fun onSuccess() {
                    getImageView().setColorFilter(0)
                    getNameView().setText("")
                }

                override fun onError(e: Exception) {}
            }

            ImageLoader.loadDefault(item?.image, imageView, callback)
        } else {
            // Holders are recycled, so a load started for an earlier item is cancelled. Otherwise
            // it could finish later and put that item's picture on this row.
            com.squareup.picasso.Picasso.get().cancelRequest(imageView)
            imageView.setImageResource(R.drawable.resapps_placeholder_icon)
        }
    }
}
