/*
 * Binds an event feed item into a list row. The row shows the event name, cover image, RSVP status
 * pill, location, going count and date range, next to the shared header, counts and footer drawn
 * by FeedViewHolder helpers. Each bind override forwards its slot to one of those helpers, and
 * bindActions draws the event body through bindEvent. Tapping the content view or the card reads
 * the feed at the holder's current position and opens EventDetailsActivity. Tapping an active
 * status pill opens the status menu instead. Listeners and texts are set again on every bind
 * because the holder is reused for other positions.
 */
package mobi.calrono.app.newfeeds.holders;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Locale;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.feeds.FullScreenImageDisply;
import mobi.calrono.app.feedsV2.EventDetailsActivity;
import mobi.calrono.app.feedsV2.models.BaseFeeds;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.newfeeds.FeedsAdapter;
import mobi.calrono.app.util.DateFormatter;
import mobi.calrono.app.util.ImageLoader;

import org.json.JSONArray;

public class EventFeedViewHolder extends FeedViewHolder {

    SimpleDateFormat startDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
    SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.US);
    public TextView nameView2, dateView2, locationView, goingCountView;
    public ImageView eventProfileImage;
    public TextView statusView, canceledView;
    View cardView;

    /**
     * Looks up the event views once per holder. The click handlers read the adapter position when
     * the click happens, not when the holder is built, so a reused holder opens whatever event it
     * currently shows.
     */
    public EventFeedViewHolder(final View itemView,
                               Fragment fragment, FeedsAdapter adapter) {
        super(itemView, fragment,adapter);

        nameView2 = (TextView) itemView.findViewById(R.id.eventName);
        dateView2 = (TextView) itemView.findViewById(R.id.eventDate);
        locationView = (TextView) itemView.findViewById(R.id.eventLocation);
        goingCountView = (TextView) itemView.findViewById(R.id.no_of_ppl_going);
        eventProfileImage = (ImageView) itemView.findViewById(R.id.img_eventProfile);
        statusView = (TextView) itemView.findViewById(R.id.txt_yourEventStatus);
        canceledView = (TextView) itemView.findViewById(R.id.event_status);
        cardView = itemView.findViewById(R.id.event_card);

        bindClicks();
        contentView.setOnClickListener(this::onCardClick);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEventAt(getAdapterPosition());
            }
        });

    }

    /**
     * Opens the RSVP status menu anchored at the tapped view. The fragment's activity must be a
     * BaseActivity, because the cast supplies the current user id.
     */
    private void openEventDetails(final Feeds eventDTO, View v) {
        EventDetailsActivity.changeStatusMenu(fragment.getContext(),eventDTO,((BaseActivity) fragment.getActivity()).getUserId(), v, feedsAdapter);
    }

    /**
     * Builds the details intent from the adapter's feed at that position. The extras are the feed
     * id, a source tag and the adapter's search query.
     */
    private void openEventAt(int adapterPosition) {
        // A negative position means the holder is no longer tied to an adapter row, for example
        // the -1 that getAdapterPosition returns while the row is being removed, so nothing is
        // opened.
        if (adapterPosition < 0) {
            return;
        }
        BaseFeeds eventDTO = feedsAdapter.getFeed(adapterPosition);
        // A feed without an id has no details screen to open, so a null or empty id ends the
        // click.
        if ((eventDTO.getId() == null) || (eventDTO.getId().equals(""))) {
            return;
        }
        Intent intent = new Intent(fragment.getActivity(), EventDetailsActivity.class);
        intent.putExtra("_id", eventDTO.getId());

        // Only the feed type "wall" is tagged "main_feed". A null or any other feed type is tagged
        // "normal_post".
        if(feedsAdapter.feedType != null && feedsAdapter.feedType.equals("wall")){
            intent.putExtra("source", "main_feed");
        } else {
            intent.putExtra("source", "normal_post");
        }
        intent.putExtra("search_key",feedsAdapter.searchQuery);
        fragment.startActivity(intent);
    }

    /**
     * The old bitmap is cleared first so a reused row never shows the previous event's cover while
     * the new thumbnail loads. Only the first image is used. A tap sends it to the full-screen
     * viewer as a one-element JSON array at position 0.
     */
    private void showEventImage(final Feeds eventDTO) {
        eventProfileImage.setImageBitmap(null);
        if (eventDTO.getImages() != null && eventDTO.getImages().size() > 0) {
            final Intent intent = new Intent(fragment.getContext(), FullScreenImageDisply.class);
            ImageLoader.loadThumbnail(eventDTO.getImages().get(0), eventProfileImage);
            eventProfileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONArray jsonArrayImg = new JSONArray();
                    jsonArrayImg.put(eventDTO.getImages().get(0));
                    intent.putExtra("images", jsonArrayImg.toString());
                    intent.putExtra("root", "");
                    intent.putExtra("position", 0);
                    fragment.startActivity(intent);
                }
            });
        } else {
            // With no images the listener and clickability are removed, so the default cover a
            // reused row shows does not open the previous event's image.
            eventProfileImage.setOnClickListener(null);
            eventProfileImage.setClickable(false);
            ImageLoader.loadResource(R.drawable.default_event_cover_pic, eventProfileImage);
        }

    }

    /**
     * With a location that has a null name, only the address is shown. Otherwise name and address
     * fill the comma_with_space format in that order. Without a location the text is cleared so a
     * reused row loses the old value.
     */
    private void showLocation(final Feeds eventDTO) {
        if (eventDTO.getLocation() != null) {
            if(eventDTO.getLocation().getName() == null){
                locationView.setText(eventDTO.getLocation().getAddress());
            }else{
                locationView.setText(String.format(itemView.getContext().getString(R.string.comma_with_space), eventDTO.getLocation().getName(), eventDTO.getLocation().getAddress()));
            }

        } else {
            locationView.setText("");
        }
    }

    /**
     * Works in three steps: the pill text, the cancelled label, then the pill style and click.
     * Each step can overwrite the text set by an earlier one.
     */
    private void updateStatus(final Feeds eventDTO) {

        // With no RSVP status, the "are you going" prompt shows only while the end date is not
        // past. After the end date the pill is hidden.
        if (eventDTO.getStatus() == null || eventDTO.getStatus().equals("")) {
            if(!DialogUtils.isPastDate(DialogUtils.parseDate(eventDTO.getEnd_date()))) {
                statusView.setVisibility(View.VISIBLE);
                statusView.setText(itemView.getContext().getString(R.string.are_you_going));
            } else {
                statusView.setVisibility(View.GONE);
            }
        } else {
            statusView.setVisibility(View.VISIBLE);
            // Only the values "going", "maybe" and "ngoing" get their own label. Any other
            // non-empty status falls back to the prompt.
            switch (eventDTO.getStatus()) {
                case "going":
                    statusView.setText(itemView.getContext().getString(R.string.status_going));
                    break;
                case "maybe":
                    statusView.setText(itemView.getContext().getString(R.string.status_maybe));
                    break;
                case "ngoing":
                    statusView.setText(itemView.getContext().getString(R.string.status_not_going));
                    break;
                default:
                    statusView.setText(itemView.getContext().getString(R.string.are_you_going));
                    break;
            }
        }

        if (eventDTO.getCanceled()) {
            canceledView.setVisibility(View.VISIBLE);
        } else {
            canceledView.setVisibility(View.GONE);
        }

        // A disabled, cancelled or ended event gets a grey pill with no click, whatever text was
        // set above.
        if (eventDTO.getDisabled() || eventDTO.getCanceled() || DialogUtils.isPastDate(DialogUtils.parseDate(eventDTO.getEnd_date()))) {
            statusView.setBackground(itemView.getContext().getResources().getDrawable(R.drawable.rounded_rect_shape_grey_shade4));
            statusView.setTextColor(itemView.getContext().getResources().getColor(R.color.grey_text_clr));
            statusView.setOnClickListener(null);

            // For a disabled event that has not ended, a user who has checked in sees "checked in"
            // instead of the status text.
            if(eventDTO.getDisabled() && !DialogUtils.isPastDate(DialogUtils.parseDate(eventDTO.getEnd_date()))){
                if(eventDTO.getUser_checkin_status().equals("checkin")){
                    statusView.setText(itemView.getContext().getString(R.string.checked_in));
                }
            }


        } else {
            // An active event gets the highlighted pill. A checked-in user gets a plain "checked
            // in" label, and anyone else can tap to change their RSVP.
            statusView.setBackground(itemView.getContext().getResources().getDrawable(R.drawable.add_new_suggestions_bg));
            statusView.setTextColor(itemView.getContext().getResources().getColor(R.color.pure_white));

            if(eventDTO.getUser_checkin_status().equals("checkin")){
                statusView.setOnClickListener(null);
                statusView.setText(itemView.getContext().getString(R.string.checked_in));
            }else{
                statusView.setOnClickListener(v -> openEventDetails(eventDTO,v));
            }
        }
    }

    private void onCardClick(View v) {
        openEventAt(getAdapterPosition());
    }

    /**
     * Fills the whole event body. It is called through bindActions on every bind, so each view is
     * reset for the new feed.
     */
    public void bindEvent(final Feeds eventDTO) {
        nameView2.setText(eventDTO.getName());
        showEventImage(eventDTO);
        updateStatus(eventDTO);
        showLocation(eventDTO);
        // The going count is passed both as the plural quantity and as the format argument. A
        // count of 1 picks the singular form with 1 in it, and 3 picks the plural form with 3.
        goingCountView.setText(itemView.getContext().getResources().getQuantityString(R.plurals.person_going, eventDTO.getGoing_count(), eventDTO.getGoing_count()));
        try {
            // Both ends are read with the pattern "dd-MM-yyyy HH:mm:ss" and shown as "EEE d MMM"
            // joined by " - ". The end date goes through DialogUtils.parseDate first. Any
            // exception from either side shows the raw start string alone.
            dateView2.setText(DateFormatter.format(eventDTO.getStart_date(), "dd-MM-yyyy HH:mm:ss", "EEE d MMM") + " - " + DateFormatter.format(DialogUtils.parseDate(eventDTO.getEnd_date()), "dd-MM-yyyy HH:mm:ss", "EEE d MMM"));
        } catch (Exception e) {
            dateView2.setText(eventDTO.getStart_date());
        }

        // The date turns grey for cancelled events and takes the normal exit_text_color otherwise,
        // so a reused row never keeps the wrong color.
        if (eventDTO.getCanceled()) {
            dateView2.setTextColor(itemView.getContext().getResources().getColor(R.color.grey_text_clr));
        } else {
            dateView2.setTextColor(itemView.getContext().getResources().getColor(R.color.exit_text_color));
        }
    }
    /**
     * The slot overrides below forward to FeedViewHolder helpers whose names differ from the slot.
     * bindText draws the date, bindTime the overflow menu, bindUser the header, and bindCaption
     * draws nothing through onBindEmpty.
     */
    @Override
    public void bindText(Feeds feed) {
        bindDate(feed);
    }
    @Override
    public void bindTime(Feeds feed) {
        bindOverflow(feed);
    }
    @Override
    public void bindLikes(Feeds feed) {
        bindCommentCount(feed);
    }
    @Override
    public void bindCaption(Feeds feed) {
        onBindEmpty(feed);
    }
    @Override
    public void bindUser(Feeds feed) {
        bindHeader(feed);
    }
    @Override
    public void bindActions(Feeds feed) {
        bindEvent(feed);
    }
    @Override
    public void bindMedia(Feeds feed) {
        bindLikes2(feed);
    }
    @Override
    public void bindShare(Feeds feed) {
        bindShare2(feed);
    }
    @Override
    public void bindFooter(Feeds feed) {
        bindPins(feed);
    }
    @Override
    public void bindTitle(Feeds feed) {
        bindText2(feed);
    }
}
