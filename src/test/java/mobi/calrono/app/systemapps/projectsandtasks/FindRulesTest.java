/*
 * Exercises search and tag filtering against the backend held by world. The tests fill its indexes
 * with JSON documents parsed by Gson. Each search fragment is hosted alone in a bare
 * AppCompatActivity and driven by setting the query on that activity's SearchViewModel. The tag
 * tests build the filter activity from an Intent that lists the selected tags. They open the tag
 * picker through the filter's toolbar menu and return the picker's result to the filter by hand.
 * Loading is asynchronous, so every check on what is shown goes through waitFor.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.find;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.idle;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.row;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.shows;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.backend.Backend;
import mobi.calrono.app.systemapps.projectsandtasks.models.TagsDetail;
import mobi.calrono.app.systemapps.projectsandtasks.search.PeopleSearchFragment;
import mobi.calrono.app.systemapps.projectsandtasks.search.SearchViewModel;
import mobi.calrono.app.systemapps.projectsandtasks.search.TopResultFragment;
import mobi.calrono.app.systemapps.projectsandtasks.tagfilter.HuddlesTagFilterActivity;
import mobi.calrono.app.systemapps.projectsandtasks.tagfilter.TagSelectActivity;

/** The rules of finding things: empty and long search results, and the tag picker and filter. */
@RunWith(RobolectricTestRunner.class)
public class FindRulesTest {

    private ProjectsWorld world;

    @Before
    public void signIn() throws Exception {
        world = new ProjectsWorld();
    }

    @Test
    public void aSearchWithoutMatchesSaysSo() {
        // One project in the projects index, so the prefix "gard" has exactly one hit.
        add("projects", "{\"_id\":\"p1\",\"name\":\"Garden\"}");
        AppCompatActivity top = host(new TopResultFragment());
        // The first search must show Garden. That way the later miss proves an earlier result gets
        // cleared, not that nothing was ever shown.
        search(top, "gard");
        waitFor(() -> shows(top, "Garden"));
        search(top, "zebra");
        // A miss is recognised by visibilities, not by a message: firstSection shown and
        // searchPromptView gone, then fourthSection gone as well.
        waitFor(() -> top.findViewById(R.id.firstSection).getVisibility() == View.VISIBLE
                && top.findViewById(R.id.searchPromptView).getVisibility() == View.GONE);
        assertEquals(View.GONE, top.findViewById(R.id.fourthSection).getVisibility());
        assertFalse(shows(top, "Garden"));

        // A new host activity means a new view model store, so the people fragment starts without
        // the earlier query.
        AppCompatActivity people = host(PeopleSearchFragment.newInstance());
        search(people, "zebra");
        // The people screen reports a miss through no_result_layout, and the empty-query layout
        // must be hidden at the same time.
        waitFor(() -> people.findViewById(R.id.no_result_layout).getVisibility() == View.VISIBLE
                && people.findViewById(R.id.empty_search_layout).getVisibility() == View.GONE);
    }

    @Test
    public void longResultsShowTwoTopHitsAndLoadThePeoplePageByPage() {
        // Twenty-five users, all matching "sam", with ids x1 to x25 and uids u1 to u25.
        for (int i = 1; i <= 25; i++) {
            add("users", "{\"_id\":\"x" + i + "\",\"uid\":\"u" + i + "\",\"name\":\"Sam " + i + "\"}");
        }
        AppCompatActivity top = host(new TopResultFragment());
        search(top, "sam");
        waitFor(() -> shows(top, "Sam 1") && shows(top, "Sam 2"));
        // The top results must stop at two people. Sam 3 is absent, and the view-all link is shown
        // instead.
        assertFalse(shows(top, "Sam 3"));
        assertEquals(View.VISIBLE, top.findViewById(R.id.peopleViewAll).getVisibility());

        AppCompatActivity people = host(PeopleSearchFragment.newInstance());
        search(people, "sam");
        RecyclerView list = people.findViewById(R.id.peopleList);
        // Each poll scrolls to the last loaded row so the list can ask for more. The wait ends
        // when all 25 rows are in the adapter.
        waitFor(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return list.getAdapter().getItemCount() == 25;
        });
        // Reads the backend's request log and keeps the pagination_index of each users query.
        // Exactly "0" then "1" means the 25 people took two page requests, and no page was fetched
        // twice.
        List<String> pages = new ArrayList<>();
        for (Backend.Request request : world.backend.log) {
            if ("users".equals(request.string("index"))) pages.add(request.string("pagination_index"));
        }
        assertEquals(Arrays.asList("0", "1"), pages);
    }

    @Test
    public void thePickerNeedsATagAndHandsTheChoiceBackToTheFilter() {
        // Tag g1 is Outdoor and g2 is Urgent. t1 carries both tags and t2 only g1, so switching
        // the selection from Outdoor to Urgent must drop t2 and keep t1.
        world.doc("tags/g1", "name", "Outdoor");
        world.doc("tags/g2", "name", "Urgent");
        world.backend.insert("tasks", JsonParser.parseString("{\"_id\":\"t1\",\"name\":\"Fix the fence\",\"tags\":[\"g1\",\"g2\"]}").getAsJsonObject());
        world.backend.insert("tasks", JsonParser.parseString("{\"_id\":\"t2\",\"name\":\"Plant roses\",\"tags\":[\"g1\"]}").getAsJsonObject());
        // The filter starts with Outdoor selected, passed as a Parcelable list of TagsDetail.
        ArrayList<TagsDetail> outdoor = new ArrayList<>(Arrays.asList(new TagsDetail("g1", "Outdoor")));
        Activity filter = Robolectric.buildActivity(HuddlesTagFilterActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                HuddlesTagFilterActivity.class).putParcelableArrayListExtra("selectedTags", outdoor)).setup().get();
        waitFor(() -> shows(filter, "Plant roses"));

        ((Toolbar) filter.findViewById(R.id.tool_bar)).getMenu().performIdentifierAction(R.id.tagSelect, 0);
        ShadowActivity.IntentForResult toPicker = shadowOf(filter).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(TagSelectActivity.class, toPicker.intent).setup().get();
        waitFor(() -> shows(picker, "Urgent"));
        // Tapping the already selected Outdoor row deselects it, which leaves no tag, so done must
        // refuse with a toast.
        row(find(picker.getWindow().getDecorView(), "Outdoor")).performClick();
        done(picker);
        assertEquals("Please select atleast one tag", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());

        // With only Urgent selected, done is accepted. Its result is then handed back to the
        // filter.
        row(find(picker.getWindow().getDecorView(), "Urgent")).performClick();
        done(picker);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(filter).receiveResult(toPicker.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        waitFor(() -> shows(filter, "Fix the fence") && !shows(filter, "Plant roses"));
    }

    @Test
    public void aFilterFromAProjectShowsOnlyThatProjectsTasks() {
        // Both tasks carry g1 but belong to different projects, p1 and p2. Only the projectId
        // given to the filter decides which one shows.
        world.backend.insert("tasks", JsonParser.parseString("{\"_id\":\"t1\",\"name\":\"Plant roses\",\"tags\":[\"g1\"],\"project\":{\"id\":\"p1\"}}").getAsJsonObject());
        world.backend.insert("tasks", JsonParser.parseString("{\"_id\":\"t2\",\"name\":\"Paint walls\",\"tags\":[\"g1\"],\"project\":{\"id\":\"p2\"}}").getAsJsonObject());
        Activity filter = Robolectric.buildActivity(HuddlesTagFilterActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                HuddlesTagFilterActivity.class).putExtra("projectId", "p1")
                .putParcelableArrayListExtra("selectedTags", new ArrayList<>(Arrays.asList(new TagsDetail("g1", "Outdoor"))))).setup().get();

        waitFor(() -> shows(filter, "Plant roses"));
        assertFalse(shows(filter, "Paint walls"));
        // Given a projectId, the filter hides its tab layout and keeps a single tab.
        assertEquals(View.GONE, filter.findViewById(R.id.tabLayout).getVisibility());
        assertTrue(((TabLayout) filter.findViewById(R.id.tabLayout)).getTabCount() == 1);
    }

    /** A search fragment alone in a plain activity, with which it shares its view model. */
    static AppCompatActivity host(Fragment fragment) {
        // commitNow attaches the fragment synchronously, so its views exist as soon as host
        // returns.
        AppCompatActivity screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return screen;
    }

    static void search(AppCompatActivity screen, String query) {
        // The provider is scoped to the activity, so setting the query here reaches a fragment
        // that asks for SearchViewModel with its activity as the owner.
        new ViewModelProvider(screen).get(SearchViewModel.class).setSearchQuery(query);
    }

    private void add(String index, String json) {
        // A malformed string makes JsonParser throw before anything is inserted.
        world.backend.insert(index, JsonParser.parseString(json).getAsJsonObject());
    }

    /**
     * Runs the done menu action directly on the toolbar menu and then idles, so a toast or result
     * is in place for the caller's asserts.
     */
    private static void done(Activity picker) {
        ((Toolbar) picker.findViewById(R.id.tool_bar)).getMenu().performIdentifierAction(R.id.done, 0);
        idle();
    }
}
