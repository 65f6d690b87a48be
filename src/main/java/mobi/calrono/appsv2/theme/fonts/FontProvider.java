/*
 * Holds four system sans-serif typefaces in a lazily created singleton. The many getters each
 * return one of the four, with regular as the default. The typefaces are made once in the private
 * constructor and never replaced, so every caller gets the same objects.
 */
package mobi.calrono.appsv2.theme.fonts;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The typefaces of the app's text, created once and shared.
 */
public class FontProvider {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static FontProvider instance;

    private final Typeface regular;
    private final Typeface light;
    private final Typeface semiBold;
    private final Typeface bold;

    private FontProvider() {
        regular = Typeface.create("sans-serif", Typeface.NORMAL);
        light = Typeface.create("sans-serif-light", Typeface.NORMAL);
        // The semi-bold face is the medium sans-serif family at normal weight, not a synthetic
        // bold style.
        semiBold = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        bold = Typeface.create("sans-serif", Typeface.BOLD);
    }

    /**
     * synchronized so that two threads calling it first at the same time cannot build two
     * instances. The context argument is not used.
     */
    public static synchronized FontProvider getInstance(Context context) {
        if (instance == null) {
            instance = new FontProvider();
        }
        return instance;
    }

    public static FontProvider getSingletonInstance(Context context) {
        return getInstance(context);
    }

    public Typeface getRegularTypeface() {
        return regular;
    }

    public Typeface getLightTypeface() {
        return light;
    }

    public Typeface getSemiBoldTypeface() {
        return semiBold;
    }

    public Typeface getBoldTypeface() {
        return bold;
    }

    public Typeface getTypeface() {
        return getRegularTypeface();
    }

    public Typeface get() {
        return getRegularTypeface();
    }

    public Typeface regular() {
        return getRegularTypeface();
    }

    public Typeface regularTypeface() {
        return getRegularTypeface();
    }

    public Typeface bold() {
        return getBoldTypeface();
    }

    public Typeface boldTypeface() {
        return getBoldTypeface();
    }

    public Typeface getBodyTypeface() {
        return getRegularTypeface();
    }

    public Typeface getInputTypeface() {
        return getRegularTypeface();
    }

    public Typeface getPrimary() {
        return getRegularTypeface();
    }

    /**
     * "Secondary" text gets the light face; this is the only alias of getLightTypeface.
     */
    public Typeface getSecondary() {
        return getLightTypeface();
    }

    public Typeface getTitleTypeface() {
        return getSemiBoldTypeface();
    }

    public Typeface getLabelTypeface() {
        return getSemiBoldTypeface();
    }
}
