/*
 * Shows people search results as a RecyclerView list, one row per UserNew held in users.
 * replaceUsers swaps the whole list and redraws it. onBindViewHolder passes the user at each row's
 * position to PersonViewHolder.bind, which fills in the name, designations and avatar and sets a
 * click that opens ProjectsLandingActivity for that user. Fonts and colours are applied once, when
 * each holder is created, not on every bind.
 */
package mobi.calrono.app.systemapps.projectsandtasks.search

import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.ViewIds
import mobi.calrono.app.databinding.PersonItemBinding
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.systemapps.projectsandtasks.ProjectsUtils
import mobi.calrono.app.systemapps.projectsandtasks.models.UserNew
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsLandingActivity
import mobi.calrono.app.util.CircularImageView
import mobi.calrono.app.util.ImageLoader
import mobi.calrono.app.views.CalronoTextView
import mobi.calrono.appsv2.theme.fonts.FontProvider

class PeopleAdapter : RecyclerView.Adapter<PeopleAdapter.PersonViewHolder>() {
    /**
     * Backing list read by getItemCount and onBindViewHolder; change it through replaceUsers so
     * that the rows are redrawn.
     */
    val users = mutableListOf<UserNew>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PersonViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = PersonItemBinding.inflate(inflater, parent, false)
        return PersonViewHolder(binding)
    }

    override fun onBindViewHolder(holder: PersonViewHolder, position: Int) {
        holder.bind(users[position])
    }

    override fun getItemCount(): Int {
        return users.size
    }

    /**
     * Clears first and then copies listNew, so passing this adapter's own users list would leave
     * it empty; notifyDataSetChanged rebinds every visible row.
     */
    fun replaceUsers(listNew: List<UserNew>) {
        users.clear()
        users.addAll(listNew)
        notifyDataSetChanged()
    }

    inner class PersonViewHolder(private val binding: PersonItemBinding) :
        RecyclerView.ViewHolder(binding.root) {
        private val context = binding.root.context
        private val typefaces = FontProvider.getSingletonInstance(context)

        /**
         * Holders are reused across rows, so styles that don't depend on the user are set here
         * once rather than in bind.
         */
        init {
            applyTextStyles()
        }

        private fun applyTextStyles() {
            binding.name.run {
                typeface = typefaces.regular()
                setTextColor(Color.BLACK)
            }

            binding.designation.run {
                setTextColor(Color.DKGRAY)
                typeface = typefaces.regular()
            }
        }

        /**
         * Sends the user's uid as userId and a viewType of 2 to ProjectsLandingActivity, started
         * from the row's context.
         */
        private fun openProfile(holder: PersonViewHolder, user: UserNew, it: View) {
            val intent = Intent(
                holder.itemView.context,
                ProjectsLandingActivity::class.java
            )
            intent.putExtra("userId", user.uid)
            intent.putExtra("viewType", 2)
            holder.itemView.context.startActivity(intent)
        }

        fun bind(user: UserNew) {
            binding.name.text = ProjectsUtils.format(user.name)

            val designations = user.designations

            // A single designation goes through ProjectsUtils.format; otherwise all designations
            // are joined unformatted with " | ", so ["Lead", "Dev"] gives "Lead | Dev", and a null
            // or empty list gives empty text.
            if (designations?.size == 1) {
                binding.designation.text = ProjectsUtils.format(designations[0])
            } else {
                val builder = StringBuilder()
                designations?.forEachIndexed { index, s ->
                    builder.append(s)

                    if (index != designations.size - 1)
                        builder.append(" | ")
                }

                binding.designation.text = builder
            }

            // With a photo URL, the avatar's colour filter and text are cleared before the cropped
            // image loads; with no URL, the avatar image shows circle_vector.
            user.photoUrl?.let { url ->
                val photoContainer = binding.photoContainer

                val image = photoContainer.findViewById<CircularImageView>(ViewIds.avatarImage)
                image.setColorFilter(0)

                val id = photoContainer.findViewById<CalronoTextView>(ViewIds.avatarText)
                id.text = ""

                ImageLoader.loadCropped(url, image)
            } ?: binding.photoContainer.findViewById<CircularImageView>(ViewIds.avatarImage)
                .setImageResource(R.drawable.circle_vector)

            // Set on every bind, replacing the listener left by the row's previous user.
            itemView.setOnClickListener { openProfile(this, user, it) }
        }
    }
}
