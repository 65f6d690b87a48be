/*
 * Maps the app's data-binding layouts to their binding classes, for the data binding runtime to
 * ask when it binds an inflated layout. A layout resource id is first turned into a small local
 * number by INTERNAL_LAYOUT_ID_LOOKUP, and a switch on that number checks the root view's tag and
 * builds the matching binding; InnerLayoutIdLookup goes the other way, from tag to resource id.
 * Layouts this mapper does not know give null, and collectDependencies names the base adapters
 * mapper so the runtime consults it too. Each lookup table is static and filled once, when its
 * class is first used.
 */
package mobi.calrono.app;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.lang.IllegalArgumentException;
import java.lang.Integer;
import java.lang.Object;
import java.lang.Override;
import java.lang.RuntimeException;
import java.lang.String;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mobi.calrono.app.databinding.ActivityAttachmentsBindingImpl;
import mobi.calrono.app.databinding.CreateTaskBindingImpl;
import mobi.calrono.app.databinding.DashboardMisFragmentBindingImpl;
import mobi.calrono.app.databinding.FragmentDuplicateBindingImpl;
import mobi.calrono.app.databinding.FragmentOrderListBindingImpl;
import mobi.calrono.app.databinding.PersonItemBindingImpl;
import mobi.calrono.app.databinding.ProfilePicSectionSmallTextBindingImpl;
import mobi.calrono.app.databinding.ProjectItemBindingImpl;
import mobi.calrono.app.databinding.ProjectTagItemBindingImpl;
import mobi.calrono.app.databinding.ProjectsSelectListBindingImpl;
import mobi.calrono.app.databinding.RecyclerSectionsBindingImpl;
import mobi.calrono.app.databinding.TaskActivityBindingImpl;
import mobi.calrono.app.databinding.TaskCreateBindingImpl;
import mobi.calrono.app.databinding.TaskDescriptionBindingImpl;
import mobi.calrono.app.databinding.TaskDetailBindingImpl;
import mobi.calrono.app.databinding.TaskSearchListItemBindingImpl;
import mobi.calrono.app.databinding.TasksListItemCollapsedBindingImpl;
import mobi.calrono.app.databinding.ToolbarAppBarBindingImpl;
import mobi.calrono.app.databinding.WidgetsFragmentBindingImpl;
import mobi.calrono.app.fair_exports.R;

/**
 * Its two lookup tables and the single-view switch each cover the same nineteen layouts, and each
 * case accepts only the tag "layout/<name>_0" of its own layout.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local numbers run from 1 to 19 and none is 0, because SparseIntArray.get returns 0 for a
   * missing key, so 0 means the layout is not one of these.
   */
  private static final int LAYOUT_ACTIVITYHUDDLESSHARE = 1;

  private static final int LAYOUT_ACTIVITYTASKDETAIL = 2;

  private static final int LAYOUT_CALRONODEFAULTTOOLBAR = 3;

  private static final int LAYOUT_DASHBOARDMISFRAGMENT = 4;

  private static final int LAYOUT_FRAGMENTCREATETASK = 5;

  private static final int LAYOUT_FRAGMENTDUPLICATE = 6;

  private static final int LAYOUT_FRAGMENTORDERLIST = 7;

  private static final int LAYOUT_FRAGMENTPROJECTSSELECTLIST = 8;

  private static final int LAYOUT_PERSONITEM = 9;

  private static final int LAYOUT_PROFILEPICSECTIONSMALLTEXT = 10;

  private static final int LAYOUT_PROJECTITEM = 11;

  private static final int LAYOUT_PROJECTTAGITEM = 12;

  private static final int LAYOUT_PROJECTSADDATTACHMENTSLAYOUT = 13;

  private static final int LAYOUT_TASKACTIVITY = 14;

  private static final int LAYOUT_TASKDESCRIPTION = 15;

  private static final int LAYOUT_TASKSEARCHLISTITEM = 16;

  private static final int LAYOUT_TASKSLISTITEMCOLLAPSED = 17;

  private static final int LAYOUT_WIDGETSFRAGMENT = 18;

  private static final int LAYOUT_TOPRESULTFRAGMENT = 19;

  /**
   * Capacity 19 matches the nineteen layouts put in below, so the array does not grow while the
   * static block runs.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(19);

  static {
    // Keys are layout resource ids; values are the local numbers that the switch in getDataBinder
    // tests.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_huddles_share, LAYOUT_ACTIVITYHUDDLESSHARE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_task_detail, LAYOUT_ACTIVITYTASKDETAIL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.calrono_default_toolbar, LAYOUT_CALRONODEFAULTTOOLBAR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dashboard_mis_fragment, LAYOUT_DASHBOARDMISFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_create_task, LAYOUT_FRAGMENTCREATETASK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_duplicate, LAYOUT_FRAGMENTDUPLICATE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_order_list, LAYOUT_FRAGMENTORDERLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_projects_select_list, LAYOUT_FRAGMENTPROJECTSSELECTLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.person_item, LAYOUT_PERSONITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.profile_pic_section_small_text, LAYOUT_PROFILEPICSECTIONSMALLTEXT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.project_item, LAYOUT_PROJECTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.project_tag_item, LAYOUT_PROJECTTAGITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.projects_add_attachments_layout, LAYOUT_PROJECTSADDATTACHMENTSLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.task_activity, LAYOUT_TASKACTIVITY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.task_description, LAYOUT_TASKDESCRIPTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.task_search_list_item, LAYOUT_TASKSEARCHLISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.tasks_list_item_collapsed, LAYOUT_TASKSLISTITEMCOLLAPSED);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.widgets_fragment, LAYOUT_WIDGETSFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.top_result_fragment, LAYOUT_TOPRESULTFRAGMENT);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // Example: R.layout.person_item gives 9, LAYOUT_PERSONITEM; a layout not put in above gives 0
    // and the method falls through to return null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The root's tag names the layout it was inflated from; a known layout whose root has no tag
      // throws instead of returning null.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        // Each case builds a binding only for its layout's "_0" tag and throws on any other tag,
        // so a view carrying a different tag fails here instead of getting this binding.
        case  LAYOUT_ACTIVITYHUDDLESSHARE: {
          if ("layout/activity_huddles_share_0".equals(tag)) {
            // The binding class for each layout is fixed in its case: activity_huddles_share gets
            // TaskCreateBindingImpl, so renaming either side means changing this case.
            return new TaskCreateBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_huddles_share is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYTASKDETAIL: {
          if ("layout/activity_task_detail_0".equals(tag)) {
            // activity_task_detail is bound with TaskDetailBindingImpl.
            return new TaskDetailBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_task_detail is invalid. Received: " + tag);
        }
        case  LAYOUT_CALRONODEFAULTTOOLBAR: {
          if ("layout/calrono_default_toolbar_0".equals(tag)) {
            // calrono_default_toolbar is bound with ToolbarAppBarBindingImpl.
            return new ToolbarAppBarBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for calrono_default_toolbar is invalid. Received: " + tag);
        }
        case  LAYOUT_DASHBOARDMISFRAGMENT: {
          if ("layout/dashboard_mis_fragment_0".equals(tag)) {
            return new DashboardMisFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dashboard_mis_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTCREATETASK: {
          if ("layout/fragment_create_task_0".equals(tag)) {
            // fragment_create_task is bound with CreateTaskBindingImpl, a different class from the
            // one activity_huddles_share gets.
            return new CreateTaskBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_create_task is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTDUPLICATE: {
          if ("layout/fragment_duplicate_0".equals(tag)) {
            return new FragmentDuplicateBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_duplicate is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTORDERLIST: {
          if ("layout/fragment_order_list_0".equals(tag)) {
            return new FragmentOrderListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_order_list is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTPROJECTSSELECTLIST: {
          if ("layout/fragment_projects_select_list_0".equals(tag)) {
            // fragment_projects_select_list is bound with ProjectsSelectListBindingImpl.
            return new ProjectsSelectListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_projects_select_list is invalid. Received: " + tag);
        }
        case  LAYOUT_PERSONITEM: {
          if ("layout/person_item_0".equals(tag)) {
            return new PersonItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for person_item is invalid. Received: " + tag);
        }
        case  LAYOUT_PROFILEPICSECTIONSMALLTEXT: {
          if ("layout/profile_pic_section_small_text_0".equals(tag)) {
            return new ProfilePicSectionSmallTextBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for profile_pic_section_small_text is invalid. Received: " + tag);
        }
        // Case order does not matter to the switch; this case sits apart from the order of the
        // constants.
        case  LAYOUT_TOPRESULTFRAGMENT: {
          if ("layout/top_result_fragment_0".equals(tag)) {
            // top_result_fragment is bound with RecyclerSectionsBindingImpl.
            return new RecyclerSectionsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for top_result_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_PROJECTITEM: {
          if ("layout/project_item_0".equals(tag)) {
            return new ProjectItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for project_item is invalid. Received: " + tag);
        }
        case  LAYOUT_PROJECTTAGITEM: {
          if ("layout/project_tag_item_0".equals(tag)) {
            return new ProjectTagItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for project_tag_item is invalid. Received: " + tag);
        }
        case  LAYOUT_PROJECTSADDATTACHMENTSLAYOUT: {
          if ("layout/projects_add_attachments_layout_0".equals(tag)) {
            // projects_add_attachments_layout is bound with ActivityAttachmentsBindingImpl.
            return new ActivityAttachmentsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for projects_add_attachments_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_TASKACTIVITY: {
          if ("layout/task_activity_0".equals(tag)) {
            return new TaskActivityBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for task_activity is invalid. Received: " + tag);
        }
        case  LAYOUT_TASKDESCRIPTION: {
          if ("layout/task_description_0".equals(tag)) {
            return new TaskDescriptionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for task_description is invalid. Received: " + tag);
        }
        case  LAYOUT_TASKSEARCHLISTITEM: {
          if ("layout/task_search_list_item_0".equals(tag)) {
            return new TaskSearchListItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for task_search_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_TASKSLISTITEMCOLLAPSED: {
          if ("layout/tasks_list_item_collapsed_0".equals(tag)) {
            return new TasksListItemCollapsedBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for tasks_list_item_collapsed is invalid. Received: " + tag);
        }
        case  LAYOUT_WIDGETSFRAGMENT: {
          if ("layout/widgets_fragment_0".equals(tag)) {
            return new WidgetsFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for widgets_fragment is invalid. Received: " + tag);
        }
      }
    }
    // Null rather than an exception for an unknown layout id, so the caller can go on to another
    // mapper.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns before any lookup, so views[0] below always exists.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first root view's tag is checked here.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // The switch has no cases, so even a known layout with a tagged first root ends at return
      // null; this overload builds no binding for any layout listed here.
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag gives 0, the value that means no layout, without touching the map.
    if (tag == null) {
      return 0;
    }
    // Example: "layout/person_item_0" gives R.layout.person_item; a tag not in InnerLayoutIdLookup
    // gives 0.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Only id 0 is known, as "_all"; SparseArray.get returns null for any other id.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // The only dependency is the base adapters mapper; this app mapper itself is added by
    // androidx.databinding.DataBinderMapperImpl.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Holder class, so the id-to-name table is built only when convertBrIdToString first runs.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(1);

    static {
      sKeys.put(0, "_all");
    }
  }

  /**
   * Holder class, so the tag-to-layout map is built only on the first getLayoutId call with a
   * non-null tag.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(19);

    static {
      // Keys are the same tags getDataBinder accepts, so the id that getLayoutId gives for a tag
      // leads getDataBinder to the case that accepts that tag.
      sKeys.put("layout/activity_huddles_share_0", R.layout.activity_huddles_share);
      sKeys.put("layout/activity_task_detail_0", R.layout.activity_task_detail);
      sKeys.put("layout/calrono_default_toolbar_0", R.layout.calrono_default_toolbar);
      sKeys.put("layout/dashboard_mis_fragment_0", R.layout.dashboard_mis_fragment);
      sKeys.put("layout/fragment_create_task_0", R.layout.fragment_create_task);
      sKeys.put("layout/fragment_duplicate_0", R.layout.fragment_duplicate);
      sKeys.put("layout/fragment_order_list_0", R.layout.fragment_order_list);
      sKeys.put("layout/fragment_projects_select_list_0", R.layout.fragment_projects_select_list);
      sKeys.put("layout/person_item_0", R.layout.person_item);
      sKeys.put("layout/profile_pic_section_small_text_0", R.layout.profile_pic_section_small_text);
      sKeys.put("layout/project_item_0", R.layout.project_item);
      sKeys.put("layout/project_tag_item_0", R.layout.project_tag_item);
      sKeys.put("layout/projects_add_attachments_layout_0", R.layout.projects_add_attachments_layout);
      sKeys.put("layout/task_activity_0", R.layout.task_activity);
      sKeys.put("layout/task_description_0", R.layout.task_description);
      sKeys.put("layout/task_search_list_item_0", R.layout.task_search_list_item);
      sKeys.put("layout/tasks_list_item_collapsed_0", R.layout.tasks_list_item_collapsed);
      sKeys.put("layout/widgets_fragment_0", R.layout.widgets_fragment);
      sKeys.put("layout/top_result_fragment_0", R.layout.top_result_fragment);
    }
  }
}
