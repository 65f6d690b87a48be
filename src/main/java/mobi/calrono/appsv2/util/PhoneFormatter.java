package mobi.calrono.appsv2.util;

/**
 * Phone numbers as the records store them: digits only, keeping a leading "+".
 */
public class PhoneFormatter {

    public static String format(String number) {
        if (number == null) return null;
        String trimmed = number.trim();
        String digits = trimmed.replaceAll("[^0-9]", "");
        return trimmed.startsWith("+") ? "+" + digits : digits;
    }
}
