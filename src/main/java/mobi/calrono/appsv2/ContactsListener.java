package mobi.calrono.appsv2;

/**
 * Told when the contacts stored on a customer change (one added or removed), so the count shown
 * for them can be refreshed.
 */
public interface ContactsListener {

    void onContactsChanged();
}
