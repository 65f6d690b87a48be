/*
 * Exposes the views of a sectioned list layout through final fields set once by the protected
 * constructor. These are a loading indicator, a search prompt view and five section containers.
 * Three sections own a RecyclerView (first, third, fifth) and three own a SemiBoldTextView title
 * (first, second, fourth). Callers show, hide and fill these views themselves, since no bindable
 * variable is declared.
 */
package mobi.calrono.app.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.views.SemiBoldTextView;

public abstract class RecyclerSectionsBinding extends ViewDataBinding {
    @NonNull
    public final LinearLayout root;
    @NonNull
    public final ProgressBar loadingIndicator;
    @NonNull
    public final LinearLayout firstSection;
    @NonNull
    public final LinearLayout secondSection;
    @NonNull
    public final RecyclerView firstList;
    @NonNull
    public final SemiBoldTextView firstTitle;
    @NonNull
    public final SemiBoldTextView secondTitle;
    @NonNull
    public final LinearLayout thirdSection;
    @NonNull
    public final RecyclerView thirdList;
    @NonNull
    public final LinearLayout fourthSection;
    @NonNull
    public final SemiBoldTextView fourthTitle;
    @NonNull
    public final LinearLayout fifthSection;
    @NonNull
    public final RecyclerView fifthList;
    /**
     * Typed as plain View, so only View methods are available here without a cast.
     */
    @NonNull
    public final View searchPromptView;

    /**
     * Order matters: several LinearLayout, RecyclerView and SemiBoldTextView parameters share a
     * type, so a swapped argument compiles and binds the wrong view.
     */
    protected RecyclerSectionsBinding(Object _bindingComponent, View _root, int _localFieldCount
        , LinearLayout root, ProgressBar loadingIndicator, LinearLayout firstSection
        , LinearLayout secondSection, RecyclerView firstList, SemiBoldTextView firstTitle
        , SemiBoldTextView secondTitle, LinearLayout thirdSection, RecyclerView thirdList
        , LinearLayout fourthSection, SemiBoldTextView fourthTitle, LinearLayout fifthSection
        , RecyclerView fifthList, View searchPromptView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.root = root;
        this.loadingIndicator = loadingIndicator;
        this.firstSection = firstSection;
        this.secondSection = secondSection;
        this.firstList = firstList;
        this.firstTitle = firstTitle;
        this.secondTitle = secondTitle;
        this.thirdSection = thirdSection;
        this.thirdList = thirdList;
        this.fourthSection = fourthSection;
        this.fourthTitle = fourthTitle;
        this.fifthSection = fifthSection;
        this.fifthList = fifthList;
        this.searchPromptView = searchPromptView;
    }
}
