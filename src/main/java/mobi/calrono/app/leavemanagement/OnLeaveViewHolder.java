/*
 * A landing-screen row holding a horizontal list of users on leave, with sticky date headers drawn
 * by a StickyHeaderDecoration. A scroll listener keeps scrollDirection current, and the decoration
 * reads it through the callbacks built in createHeaderCallbacks. Each bindItems call gives the
 * adapter a new list and swaps in a new decoration built over that same list. The view-all link
 * opens the "on_leave_users_preview" screen.
 */
package mobi.calrono.app.leavemanagement;

import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity;
import mobi.calrono.app.leavemanagement.Fragment.LeaveUserAdapter;
import mobi.calrono.app.leavemanagement.model.BaseData;
import mobi.calrono.app.leavemanagement.model.LeaveCardData;
import mobi.calrono.app.views.CalronoTextView;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

class OnLeaveViewHolder extends BaseLeaveViewHolder {

    CalronoTextView viewAllText;
    RecyclerView recyclerView;
    LeaveUserAdapter userAdapter;
    LeaveLandingActivity activity;
    /**
     * 0 until the first scroll; after that, 1 for scrolling forward and -1 otherwise.
     */
    int scrollDirection = 0;
    LinearLayoutManager layoutManager;
    View emptySpace;
    StickyHeaderDecoration decoration;


    public OnLeaveViewHolder(View itemView, LeaveLandingActivity activity) {
        super(itemView);
        this.activity = activity;
        viewAllText = (CalronoTextView) itemView.findViewById(R.id.txt_view_all_onleave);
        recyclerView = (RecyclerView) itemView.findViewById(R.id.rv_onleave_user);
        emptySpace = itemView.findViewById(R.id.empty_space);
        // Allows only horizontal scrolling, so vertical drags pass to the enclosing list.
        layoutManager = new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false) {
            @Override
            public boolean canScrollHorizontally() {
                return true;
            }

            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView1, int newState) {
                super.onScrollStateChanged(recyclerView1, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A dx of 0 also counts as -1.
                scrollDirection = dx > 0 ? 1 : -1;
                Log.i("scrolldirection ", "onScrolled: " + scrollDirection);
            }
        });
        viewAllText.setOnClickListener(v -> {
            activity.openScreen("on_leave_users_preview", null);
        });
        userAdapter = new LeaveUserAdapter(activity);
        recyclerView.setAdapter(userAdapter);
    }

    /**
     * The callbacks close over the list passed in, so headers follow the same items the adapter
     * was given.
     */
    private StickyHeaderDecoration.HeaderCallbacks createHeaderCallbacks(List<LeaveCardData> items) {
        return new StickyHeaderDecoration.HeaderCallbacks() {
            @Override
            public int getScrollDirection() {
                return scrollDirection;
            }

            @Override
            public boolean isHeaderPosition(int position) {
                // Every position inside the list counts as a header position; only positions past
                // the end are excluded.
                if (position >= items.size())
                    return false;

                if (items.get(position).getDate() != null) {
                }
                return true;
            }

            @Override
            public CharSequence getHeaderLabel(int position) {
                // Out-of-range positions, null items and items without a date all get an empty
                // label.
                if (position >= items.size()) {
                    return "";
                }
                if (items.get(position) == null) {
                    return "";
                }
                return items.get(position).getDate() != null
                        ? formatDateLabel(items.get(position).getDate())
                        : "";
            }
        };
    }

    /**
     * The string is parsed by Joda's LocalDate, so it must be in ISO date form, or the constructor
     * throws. The result is "Today" or "Tomorrow" relative to the device's current date, and
     * otherwise the day without a leading zero followed by the short month name.
     */
    private String formatDateLabel(String date) {
        if (LocalDate.now().compareTo(new LocalDate(date)) == 0) {
            return "Today";
        } else if (LocalDate.now().plusDays(1).compareTo(new LocalDate(date)) == 0) {
            return "Tomorrow";
        } else {
            DateTimeFormatter formatter = DateTimeFormat.forPattern("d MMM");
            LocalDate localDate = new LocalDate(date);
            return localDate.toString(formatter);
        }
    }

    @Override
    public void bindItems(ArrayList<BaseData> items) {
        // An empty list clears the adapter and installs a decoration over an empty list, so no
        // stale header stays drawn.
        if (items.size() == 0) {
            ArrayList<LeaveCardData> emptyList = new ArrayList<>();
            userAdapter.setItems(emptyList);
            // The old decoration is removed first; otherwise each bind would stack another one and
            // headers would be drawn more than once.
            if (decoration != null) {
                recyclerView.removeItemDecoration(decoration);
            }
            decoration = new StickyHeaderDecoration(createHeaderCallbacks(emptyList));
            recyclerView.addItemDecoration(decoration);
        } else if (items.get(0) instanceof LeaveCardData) {
            // Arrays.asList gives a fixed-size view of the copied array.
            List<LeaveCardData> leaveCardDataList = Arrays.asList(items.toArray(new LeaveCardData[items.size()]));
            userAdapter.setItems(leaveCardDataList);
            if (decoration != null) {
                recyclerView.removeItemDecoration(decoration);
            }
            decoration = new StickyHeaderDecoration(createHeaderCallbacks(leaveCardDataList));
            recyclerView.addItemDecoration(decoration);
        }
    }
}
