package mobi.calrono.app.util;

import android.text.InputFilter;
import android.text.Spanned;

public class DecimalRangeFilter implements InputFilter{ //a filter that'll allow a range of decimals to be entered

    private double minValue;
    private double maxValue;

    public DecimalRangeFilter(double minValue, double maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /**
     * Throws NumberFormatException if either string does not parse.
     */
    public DecimalRangeFilter(String minValue, String maxValue) {
        this.minValue = Double.parseDouble(minValue);
        this.maxValue = Double.parseDouble(maxValue);
    }

    /**
     * Bounds are inclusive and may come in either order; (10, 1) accepts 5.
     */
    private boolean isInRange(double min, double max, double f) {
        return max > min ? f >= min && f <= max : f >= max && f <= min;
    }

    @Override
    public CharSequence filter(CharSequence src, int start, int end, Spanned dst,
                               int dstart, int dend) {

        try {
            // Put the new text in place of the edited part of the current text
            double input = Double.parseDouble(dst.subSequence(0, dstart).toString() + src.subSequence(start, end) + dst.subSequence(dend, dst.length()));
            if (isInRange(minValue, maxValue, input))
                return null;
        } catch (NumberFormatException nfe) { }
        return "";
    }



}
