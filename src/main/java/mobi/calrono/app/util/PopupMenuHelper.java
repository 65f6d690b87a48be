/*
 * Builds PopupMenus anchored to the given view and, through reflection, asks the menu's internal
 * popup helper to show item icons. Both methods run the same steps. If the field or method cannot
 * be reached, the error is printed and the menu is returned with icons not forced.
 */
package mobi.calrono.app.util;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PopupMenuHelper {

    Context context;
    View anchor;

    public PopupMenuHelper(Context context, View anchor) {
        this.context = context;
        this.anchor = anchor;
    }

    public PopupMenu createPopupMenu() {
        PopupMenu popupMenu = new PopupMenu(context, anchor);
        try {
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                // The helper object sits in a declared field named mPopup; setAccessible lets that
                // non-public field be read.
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    // Finds the public setForceShowIcon(boolean) on the helper's runtime class and
                    // calls it with true; the loop stops at the first match.
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return popupMenu;
    }

    // Returns a PopupMenu that shows the icons of its items.
    public PopupMenu createForcedIconPopupMenu() {
        // Same reflection steps as createPopupMenu; any exception still returns the menu, with
        // icons not forced.
        PopupMenu popupMenu = new PopupMenu(context, anchor);
        try {
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());

                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);

                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return popupMenu;
    }
}
