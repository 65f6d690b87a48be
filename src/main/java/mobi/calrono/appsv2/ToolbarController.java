package mobi.calrono.appsv2;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import mobi.calrono.appsv2.theme.AppTheme;

/**
 * Drives one screen's toolbar: title, navigation icon and click, background, and the colour of
 * the icons. Icons set or styled through it are tinted with the theme's toolbar text colour, or
 * with the colour last given (setTitleTextColor, setTint, applyColor, or a call that takes one).
 */
public class ToolbarController {

    private final Toolbar toolbar;
    private final AppTheme theme;
    private Integer tintColor;
    private Integer pausedTintColor;

    /**
     * A toolbar that its layout leaves unpainted takes the theme's colour, and its title the theme's
     * title colour, at once, so a screen that never calls setup still has a readable toolbar.
     */
    public ToolbarController(Toolbar toolbar, AppTheme theme) {
        this.toolbar = toolbar;
        this.theme = theme;
        if (theme != null) {
            tintColor = theme.toolbarTextColor;
            if (toolbar.getBackground() == null) toolbar.setBackgroundColor(theme.toolbarColor);
            toolbar.setTitleTextColor(theme.titleColor);
            toolbar.setSubtitleTextColor(theme.titleColor);
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /*----------------- Title -----------------------*/
    public void setTitle(CharSequence title) {
        toolbar.setTitle(title);
    }

    public void setTitle(int resId) {
        toolbar.setTitle(resId);
    }

    public void setTitle(CharSequence title, int color) {
        setTitleTextColor(color);
        setTitle(title);
    }

    public void setTitleText(CharSequence title) {
        setTitle(title);
    }

    public void setTitleWithColor(CharSequence title, int color) {
        setTitle(title, color);
    }

    public void setSubtitle(CharSequence subtitle) {
        toolbar.setSubtitle(subtitle);
    }

    public void setSubtitle(int colorRes, CharSequence subtitle) {
        toolbar.setSubtitleTextColor(ContextCompat.getColor(toolbar.getContext(), colorRes));
        setSubtitle(subtitle);
    }

    /**
     * Also becomes the colour of the icons styled from now on.
     */
    public void setTitleTextColor(int color) {
        toolbar.setTitleTextColor(color);
        toolbar.setSubtitleTextColor(color);
        setTint(color);
    }

    /*----------------- Colours -----------------------*/
    public void setTint(int color) {
        tintColor = color;
        retintIcons();
    }

    public void applyColor(int color) {
        setTitleTextColor(color);
    }

    /**
     * 0 keeps the icons in their own colours; any other mode tints them.
     */
    public void setMode(int mode) {
        if (mode == 0) {
            if (tintColor != null) pausedTintColor = tintColor;
            tintColor = null;
        } else if (tintColor == null) {
            tintColor = pausedTintColor != null ? pausedTintColor : (theme != null ? theme.toolbarTextColor : null);
        }
    }

    /**
     * Paints the toolbar in the theme's colour and retints the navigation and overflow icons
     * already on it.
     */
    public void setup() {
        if (theme != null) {
            toolbar.setBackgroundColor(theme.toolbarColor);
        }
        retintIcons();
    }

    private void retintIcons() {
        if (toolbar.getNavigationIcon() != null) {
            toolbar.setNavigationIcon(tint(toolbar.getNavigationIcon()));
        }
        if (toolbar.getOverflowIcon() != null) {
            toolbar.setOverflowIcon(tint(toolbar.getOverflowIcon()));
        }
    }

    public void setBackgroundColor(int color) {
        toolbar.setBackgroundColor(color);
    }

    public void setBackground(int color) {
        setBackgroundColor(color);
    }

    public void setBackgroundDrawable(Drawable drawable) {
        toolbar.setBackground(drawable);
    }

    /**
     * A null drawable is returned as is. The drawable is mutated, so other users of the same
     * resource keep their colour.
     */
    public Drawable tint(Drawable icon) {
        if (icon == null || tintColor == null) {
            return icon;
        }
        Drawable tinted = icon.mutate();
        tinted.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        return tinted;
    }

    public void tintIcon(Drawable icon) {
        tint(icon);
    }

    public void applyIconTint(Drawable icon) {
        tint(icon);
    }

    public void setToolbarIcon(Drawable icon) {
        tint(icon);
    }

    public void setFilterIcon(Drawable icon) {
        tint(icon);
    }

    /*----------------- Navigation -----------------------*/
    public void setNavigationIcon(Drawable icon) {
        toolbar.setNavigationIcon(tint(icon));
    }

    public void setHomeIcon(Drawable icon) {
        setNavigationIcon(icon);
    }

    public void setBackIcon(Drawable icon) {
        setNavigationIcon(icon);
    }

    public void setIcon(Drawable icon) {
        setNavigationIcon(icon);
    }

    public void setNavigationIcon(Drawable icon, int color) {
        tintColor = color;
        setNavigationIcon(icon);
    }

    public void setNavigationIconWithColor(Drawable icon, int color) {
        setNavigationIcon(icon, color);
    }

    public void setOverflowIcon(Drawable icon) {
        toolbar.setOverflowIcon(tint(icon));
    }

    public void setNavigationOnClickListener(View.OnClickListener listener) {
        toolbar.setNavigationOnClickListener(listener);
    }

    public void setNavigationClickListener(View.OnClickListener listener) {
        setNavigationOnClickListener(listener);
    }

    public void setNavigationListener(View.OnClickListener listener) {
        setNavigationOnClickListener(listener);
    }

    public void setNavigationOnClick(View.OnClickListener listener) {
        setNavigationOnClickListener(listener);
    }

    public void setBackClickListener(View.OnClickListener listener) {
        setNavigationOnClickListener(listener);
    }

    public void setBackListener(View.OnClickListener listener) {
        setNavigationOnClickListener(listener);
    }

    public void setFilterClickListener(View.OnClickListener listener) {
        setNavigationOnClickListener(listener);
    }

    /*----------------- Menu -----------------------*/
    /**
     * Tints every item icon of the menu, and the overflow icon.
     */
    public void setMenu(Menu menu) {
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                styleMenuItem(menu.getItem(i));
            }
        }
        if (toolbar.getOverflowIcon() != null) {
            toolbar.setOverflowIcon(tint(toolbar.getOverflowIcon()));
        }
    }

    public void setMenu(Menu menu, int color) {
        tintColor = color;
        setMenu(menu);
    }

    public void setupMenu(Menu menu) {
        setMenu(menu);
    }

    public void setupMenu(Menu menu, int color) {
        setMenu(menu, color);
    }

    public void attachMenu(Menu menu) {
        setMenu(menu);
    }

    public void inflateMenu(Menu menu) {
        setMenu(menu);
    }

    public void styleMenu(Menu menu) {
        setMenu(menu);
    }

    public void tintMenu(Menu menu) {
        setMenu(menu);
    }

    public void tintMenu(Menu menu, int color) {
        setMenu(menu, color);
    }

    public void tintMenuIcons(Menu menu) {
        setMenu(menu);
    }

    public void styleMenuItem(MenuItem item) {
        if (item != null && item.getIcon() != null) {
            item.setIcon(tint(item.getIcon()));
        }
    }

    public void tintMenuItem(MenuItem item) {
        styleMenuItem(item);
    }

    public void applyMenuTheme(MenuItem item) {
        styleMenuItem(item);
    }

    /**
     * Tints the search item's icon and gives its SearchView's text the tint colour.
     */
    public void setSearchItem(MenuItem item) {
        styleMenuItem(item);
        if (item != null && item.getActionView() instanceof SearchView && tintColor != null) {
            EditText text = item.getActionView().findViewById(androidx.appcompat.R.id.search_src_text);
            if (text != null) {
                text.setTextColor(tintColor);
                text.setHintTextColor(tintColor);
            }
        }
    }

    public void setSearchMenuItem(MenuItem item) {
        setSearchItem(item);
    }

    public void styleSearchItem(MenuItem item) {
        setSearchItem(item);
    }

    public void configureSearchItem(MenuItem item) {
        setSearchItem(item);
    }

    public void bindSearchItem(MenuItem item) {
        setSearchItem(item);
    }

    public void toggleSearch(MenuItem item) {
        setSearchItem(item);
    }
}
