/*
 * Shows paged event cards, each with name, attendee count, location, a date range, a cover image
 * and a status button for the current user. Rows come from a PagedList and are bound through
 * EventViewHolder.bind, which calls bindStatus to pick the status label, colours and click
 * behaviour. filterType decides whether a card is greyed out. The owning EventsFragment supplies
 * the search query and tags that go into the details intent, and it starts that screen. Tapping a
 * card opens EventDetailsActivity, and tapping the status button opens the status menu.
 */
package mobi.calrono.app.feedsV2;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.feedsV2.models.Events;
import mobi.calrono.app.newfeeds.DiffCallbacks;
import mobi.calrono.app.util.DateFormatter;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.app.views.SemiBoldTextView;
import mobi.calrono.appsv2.TagSearchActivity;

public class EventsAdapter extends PagedListAdapter<Events, EventsAdapter.EventViewHolder> {

    BaseActivity activity;
    /**
     * List type the fragment was created with; bindStatus checks it for "past", "tags" and
     * "global_search".
     */
    String filterType;
    /**
     * Owning fragment; rows read its viewModel and tags and use it to start the details screen.
     */
    EventsFragment fragment;

    public EventsAdapter(String filterType, BaseActivity activity, EventsFragment fragment) {
        // List updates are diffed with the callback from DiffCallbacks, not with the static
        // diffCallback declared below.
        super(DiffCallbacks.newInstance().eventsCallback());
        this.filterType = filterType;
        this.activity = activity;
        this.fragment = fragment;
    }

    private static DiffUtil.ItemCallback<Events> diffCallback = new DiffUtil.ItemCallback<Events>() {
        @Override
        public boolean areItemsTheSame(Events oldItem, Events newItem) {
            return false;
        }

        @Override
        public boolean areContentsTheSame(Events oldItem, Events newItem) {
            return false;
        }
    };

    @Override
    public void onBindViewHolder(@NonNull EventViewHolder holder, int position) {
        Events item = getItem(position);
        holder.bind(item);
    }

    @NonNull
    @Override
    public EventViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.event_card_item, parent, false);
        return new EventViewHolder(view);
    }

    public class EventViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView locationText;
        TextView dateText;
        TextView goingCountText;
        ImageView eventImage;
        TextView statusText;
        SemiBoldTextView statusBadge;

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.US);

        public EventViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.eventName);
            dateText = itemView.findViewById(R.id.eventDate);
            locationText = itemView.findViewById(R.id.eventLocation);
            goingCountText = itemView.findViewById(R.id.no_of_ppl_going);
            eventImage = itemView.findViewById(R.id.img_eventProfile);
            statusText = itemView.findViewById(R.id.txt_yourEventStatus);
            statusBadge = itemView.findViewById(R.id.event_status);
        }

        private void onStatusClick(Events item, View v) {
            // Passes the event, the current user id, the tapped view and this adapter to
            // EventDetailsActivity's status menu.
            EventDetailsActivity.changeStatusMenu(activity.getApplicationContext(), item, activity.getUserId(), v, EventsAdapter.this);
        }

        /**
         * Builds the details intent from the event id, the source "event" and, when the fragment
         * has a view model, the current search query.
         */
        private void openEventDetails(Events item, View v) {
            Intent intent = new Intent(activity, EventDetailsActivity.class);
            intent.putExtra("_id", item.getId());
            intent.putExtra("source", "event");
            if (fragment.viewModel != null) {
                intent.putExtra("search_key", fragment.viewModel.searchQuery.getValue());
            }

            // Inside TagSearchActivity the pins are added and the host activity starts the screen,
            // so request code 1 comes back to that activity's onActivityResult. In every other
            // host it comes back to the fragment's.
            if (fragment.getActivity() instanceof TagSearchActivity) {
                intent.putExtra("pins", fragment.tags.toString());
                fragment.getActivity().startActivityForResult(intent, 1);
            } else {
                fragment.startActivityForResult(intent, 1);
            }
        }

        /**
         * Picks the label first and then the look. For example, an event that is not canceled, has
         * a filterType of "tags" and has already ended is greyed out with no click listener, and
         * the early return keeps the check-in label from being applied. A live event where the
         * user has checked in shows the checked-in text with no listener. Otherwise the button is
         * white on the suggestion background and opens the status menu.
         */
        private void bindStatus(Events item) {
            statusText.setVisibility(View.VISIBLE);
            // An empty status and any unknown status both fall back to the "are you going" prompt.
            if (!item.getStatus().equals("")) {
                switch (item.getStatus()) {
                    case "maybe":
                        statusText.setText(itemView.getContext().getString(R.string.status_maybe));
                        break;
                    case "going":
                        statusText.setText(itemView.getContext().getString(R.string.status_going));
                        break;
                    case "ngoing":
                        statusText.setText(itemView.getContext().getString(R.string.status_not_going));
                        break;
                    default:
                        statusText.setText(itemView.getContext().getString(R.string.are_you_going));
                }
            } else {
                statusText.setText(itemView.getContext().getString(R.string.are_you_going));
            }
            // Canceled events and the "past" list always get the grey, unclickable style. Every
            // branch sets or clears the listener because holders are recycled, and a listener left
            // over from the previous event would otherwise stay on the view.
            if (!item.getCanceled() && !filterType.equals("past")) {
                if (filterType.equals("tags") || filterType.equals("global_search")) {
                    // Events that already ended are shown as inactive in tag and search results
                    if (DialogUtils.hasEnded(DialogUtils.parseDate(item.getEnd_date()))) {
                        statusText.setBackground(itemView.getContext().getResources().getDrawable(R.drawable.rounded_rect_shape_grey_shade4));
                        statusText.setTextColor(itemView.getContext().getResources().getColor(R.color.grey_text_clr));
                        statusText.setOnClickListener(null);
                        return;
                    }
                }
                statusText.setBackground(itemView.getContext().getResources().getDrawable(R.drawable.add_new_suggestions_bg));
                statusText.setTextColor(itemView.getContext().getResources().getColor(R.color.pure_white));
                if (item.getUser_checkin_status().equals("checkin")) {
                    statusText.setOnClickListener(null);
                    statusText.setText(itemView.getContext().getString(R.string.checked_in));
                } else {
                    statusText.setOnClickListener(v -> onStatusClick(item, v));
                }
            } else {
                statusText.setBackground(itemView.getContext().getResources().getDrawable(R.drawable.rounded_rect_shape_grey_shade4));
                statusText.setTextColor(itemView.getContext().getResources().getColor(R.color.grey_text_clr));
                statusText.setOnClickListener(null);
            }
        }

        /**
         * Resets every view on each bind, since a recycled holder still shows the previous event.
         */
        public void bind(Events item) {
            nameText.setText(item.getName());
            // The going count is used twice: once to choose the plural form and once as the number
            // that is formatted in.
            goingCountText.setText(itemView.getContext().getResources().getQuantityString(R.plurals.person_going, item.getGoing_count(), item.getGoing_count()));
            if (item.getLocation() != null) {
                // With no location name only the address is shown; otherwise the text is "name,
                // address". A missing location gives empty text.
                if (item.getLocation().getName() == null) {
                    locationText.setText(item.getLocation().getAddress());
                } else {
                    locationText.setText(item.getLocation().getName() + ", " + item.getLocation().getAddress());
                }
            } else {
                locationText.setText("");
            }
            // The canceled badge is hidden explicitly in the else branch so a recycled card does
            // not keep it.
            if (item.getCanceled()) {
                statusBadge.setVisibility(View.VISIBLE);
                statusBadge.setText(R.string.canceled);
                dateText.setTextColor(itemView.getContext().getResources().getColor(R.color.grey_text_clr));
            } else {
                statusBadge.setVisibility(View.GONE);
                dateText.setTextColor(itemView.getContext().getResources().getColor(R.color.exit_text_color));
            }
            bindStatus(item);
            itemView.setOnClickListener(v -> openEventDetails(item, v));
            try {
                // Both dates are reformatted from "dd-MM-yyyy HH:mm:ss" to "EEE d MMM" and joined
                // with " - ". The end date goes through DialogUtils.parseDate first, while the
                // start date is passed as the raw string. Any exception leaves just the raw start
                // string.
                dateText.setText(DateFormatter.formatDate(item.getStart_date(), "dd-MM-yyyy HH:mm:ss", "EEE d MMM") + " - " + DateFormatter.formatDate(DialogUtils.parseDate(item.getEnd_date()), "dd-MM-yyyy HH:mm:ss", "EEE d MMM"));
            } catch (Exception e) {
                dateText.setText(item.getStart_date());
            }

            List<String> imgUrls = item.getImages();
            // Only the first image is loaded. A null or empty list sets the default cover, which
            // also replaces an image left from a recycled row.
            if (imgUrls != null && imgUrls.size() > 0) {
                ImageLoader.loadSmall(imgUrls.get(0), eventImage);
            } else {
                eventImage.setImageResource(R.drawable.default_event_cover_pic);
            }
        }
    }
}
