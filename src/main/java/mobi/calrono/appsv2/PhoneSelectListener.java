package mobi.calrono.appsv2;

/**
 * Receives the number picked from a PhoneListSheet.
 */
public interface PhoneSelectListener {
    void onPhoneSelected(String phoneNumber);
}
