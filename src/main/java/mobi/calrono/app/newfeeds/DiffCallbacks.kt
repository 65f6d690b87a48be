/*
 * Supplies RecyclerView DiffUtil item callbacks for four feed model types, all built the same way.
 * Row identity is decided by comparing `id`, and unchanged content is decided only by comparing
 * `hashCode()` results. The factory methods hand out a fresh callback object on each call.
 */
package mobi.calrono.app.newfeeds

import androidx.recyclerview.widget.DiffUtil
import mobi.calrono.app.feedsV2.models.ChannelModel
import mobi.calrono.app.feedsV2.models.Events
import mobi.calrono.app.feedsV2.models.Feeds
import mobi.calrono.app.feedsV2.models.GroupModel

class DiffCallbacks {

	
	fun feedsCallback(): DiffUtil.ItemCallback<Feeds> {
		return FeedsDiffCallback()
	}
	
	fun channelCallback(): DiffUtil.ItemCallback<ChannelModel> {
		return ChannelDiffCallback()
	}
	
	fun eventsCallback(): DiffUtil.ItemCallback<Events> {
		return EventsDiffCallback()
	}
	
	
	fun groupCallback(): DiffUtil.ItemCallback<GroupModel> {
		return GroupDiffCallback()
	}
	
	
	/**
	 * Items with equal `id` count as the same row. Their content counts as unchanged whenever the
	 * two hash codes match, so only the fields that `Feeds.hashCode()` covers decide whether a row
	 * is rebound.
	 */
	class FeedsDiffCallback: DiffUtil.ItemCallback<Feeds>() {
		override fun areItemsTheSame(oldItem: Feeds, newItem: Feeds): Boolean {
			return oldItem.id == newItem.id
		}
		override fun areContentsTheSame(oldItem: Feeds, newItem: Feeds): Boolean {

			return oldItem.hashCode().equals(newItem.hashCode())
		}
		
	}
	
	/**
	 * Uses the same id-then-hashCode rule as `FeedsDiffCallback`, applied to `ChannelModel`.
	 */
	class ChannelDiffCallback: DiffUtil.ItemCallback<ChannelModel>() {
		override fun areItemsTheSame(userModel: ChannelModel, t1: ChannelModel): Boolean {
			return userModel.id == t1.id
		}
		override fun areContentsTheSame(userModel: ChannelModel, t1: ChannelModel): Boolean {

			return userModel.hashCode().equals(t1.hashCode())
		}
		
	}
	
	class EventsDiffCallback: DiffUtil.ItemCallback<Events>() {
		override fun areItemsTheSame(userModel: Events, t1: Events): Boolean {
			return userModel.id == t1.id
		}
		override fun areContentsTheSame(userModel: Events, t1: Events): Boolean {

			return userModel.hashCode().equals(t1.hashCode())
		}
		
	}
	
	
	class GroupDiffCallback: DiffUtil.ItemCallback<GroupModel>() {
		override fun areItemsTheSame(userModel: GroupModel, t1: GroupModel): Boolean {
			return userModel.id == t1.id
		}
		override fun areContentsTheSame(userModel: GroupModel, t1: GroupModel): Boolean {

			return userModel.hashCode().equals(t1.hashCode())
		}
		
	}
	

	companion object {
		@JvmStatic
		fun newInstance() = DiffCallbacks()
	}
}
