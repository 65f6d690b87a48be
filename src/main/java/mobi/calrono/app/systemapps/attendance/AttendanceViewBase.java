package mobi.calrono.app.systemapps.attendance;

import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * One state of the attendance button: not at work, at work, or paused. The state owns the big
 * button (the activity's first layer) while it is shown, and the caption inside it.
 */
abstract class AttendanceViewBase {

    AttendanceMainActivity activity;
    private final Map<String, ViewCache> caches = new HashMap<>();
    private boolean shown;

    AttendanceViewBase() {
    }

    AttendanceViewBase(AttendanceMainActivity activity) {
        this.activity = activity;
    }

    /**
     * The caption of the big button, added to the first layer on first use.
     */
    TextView caption() {
        View layer = activity.firstLayer;
        TextView caption = layer.findViewWithTag("attnd_caption");
        if (caption == null && layer instanceof LinearLayout) {
            caption = new TextView(layer.getContext());
            caption.setTag("attnd_caption");
            caption.setTextColor(0xFFFFFFFF);
            caption.setTextSize(18);
            caption.setGravity(Gravity.CENTER);
            ((LinearLayout) layer).addView(caption);
        }
        return caption;
    }

    /**
     * Makes this state the visible one: the button takes its look, its click and its long press.
     */
    void show() {
        shown = true;
        activity.setCurrentState(this);
        activity.firstLayer.setOnClickListener(v -> onButtonClicked());
        activity.firstLayer.setOnLongClickListener(v -> onButtonLongClicked());
        refresh();
    }

    void hide() {
        shown = false;
    }

    boolean isShown() {
        return shown;
    }

    /**
     * Redraws the state from the screen's current data; only while it is shown.
     */
    void refresh() {
        if (shown) {
            bindViews();
        }
    }

    /**
     * Called once a minute by the screen while this state is current.
     */
    void tick() {
        onTick();
    }

    void onTick() {
    }

    void onResumeButton() {
    }

    void bindViews() {
    }

    void onButtonClicked() {
    }

    /**
     * A long press on the button; true when the state used it.
     */
    boolean onButtonLongClicked() {
        return false;
    }

    /**
     * The action failed or was refused: the button comes back as it was.
     */
    void onActionFailed() {
        activity.firstLayer.setAlpha(1);
        refresh();
    }

    ViewCache getCache(String action) {
        ViewCache cache = caches.get(action);
        if (cache == null) {
            cache = new ViewCache();
            caches.put(action, cache);
        }
        return cache;
    }

    Animation createShowAnimation() {
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(300);
        return animation;
    }
}
