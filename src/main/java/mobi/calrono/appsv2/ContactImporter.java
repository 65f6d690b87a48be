/*
 * readContact reads the picked contact's id and display name from the first row of the cursor. It
 * then finds the import configuration, maps the name's parts to their configured paths and adds
 * the contact's phone numbers and emails, each read with its own contacts-provider query by that
 * id. An exception is printed and the record built so far returned. Both public methods close the
 * cursor in finally, so callers must not use it again.
 */
package mobi.calrono.appsv2;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a contact picked from the device's contacts. readContact builds a record for the contacts
 * app from its import_conf: firstname and lastname are "section.field" paths, phone and email name
 * repeating fields stored as {"data": [...]}. readContacts gives just the contact's phone numbers.
 * The cursor is the one queried from the picked contact's Uri; it is closed here.
 */
public class ContactImporter {
    private final AppReportActivity activity;

    public ContactImporter(AppReportActivity activity) {
        this.activity = activity;
    }

    public JSONObject readContact(Cursor cursor, Uri uri) {
        JSONObject contact = new JSONObject();
        try {
            // A cursor with no rows gives an empty record.
            if (!cursor.moveToFirst()) return contact;
            String contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
            String displayName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
            JSONObject importConf = findImportConf();
            // Without an import_conf nothing can be mapped, and the empty record is returned.
            if (importConf == null) return contact;

            String firstName = displayName != null ? displayName.trim() : "";
            String lastName = "";
            // Splits at the first space of the trimmed name: "Ana Maria Lopez" gives first "Ana"
            // and last "Maria Lopez"; a one-word name keeps an empty last name, which putPath then
            // skips.
            int space = firstName.indexOf(' ');
            if (space > 0) {
                lastName = firstName.substring(space + 1).trim();
                firstName = firstName.substring(0, space);
            }
            putPath(contact, importConf.optString("firstname"), firstName);
            putPath(contact, importConf.optString("lastname"), lastName);

            JSONArray phones = readPhones(contactId);
            // Written only when a phone key is configured and the contact has at least one number;
            // the key is used as given, not as a section path.
            if (!importConf.optString("phone").equals("") && phones.length() > 0) {
                contact.put(importConf.optString("phone"), new JSONObject().put("data", phones));
            }
            JSONArray emails = readEmails(contactId);
            if (!importConf.optString("email").equals("") && emails.length() > 0) {
                contact.put(importConf.optString("email"), new JSONObject().put("data", emails));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return contact;
    }

    /**
     * Gives just the picked contact's numbers, or an empty array when the cursor has no rows.
     */
    public JSONArray readContacts(Cursor cursor, Uri uri) {
        JSONArray phones = new JSONArray();
        try {
            if (cursor.moveToFirst()) {
                String contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                phones = readPhones(contactId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return phones;
    }

    /**
     * The current app's import_conf wins; otherwise the contacts app's definition held under
     * "contacts" in the app summary is used, and null when neither has one.
     */
    private JSONObject findImportConf() {
        JSONObject config = activity.getAppConfig();
        if (config != null && config.optJSONObject("import_conf") != null) {
            return config.optJSONObject("import_conf");
        }
        JSONObject summary = activity.getAppSummary();
        if (summary != null && summary.optJSONObject("contacts") != null) {
            return summary.optJSONObject("contacts").optJSONObject("import_conf");
        }
        return null;
    }

    /**
     * Only the first two parts of the path count: "info.first" writes first inside info. A path
     * without a dot, or an empty value, writes nothing. An existing section is reused, so first
     * and last names set in the same section end up together.
     */
    private static void putPath(JSONObject target, String path, String value) throws JSONException {
        String[] parts = path.split("\\.");
        if (parts.length < 2 || value.equals("")) return;
        JSONObject section = target.optJSONObject(parts[0]);
        if (section == null) {
            section = new JSONObject();
            target.put(parts[0], section);
        }
        section.put(parts[1], value);
    }

    private JSONArray readPhones(String contactId) {
        return readColumn(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER, contactId);
    }

    private JSONArray readEmails(String contactId) {
        return readColumn(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                ContactsContract.CommonDataKinds.Email.ADDRESS, contactId);
    }

    /**
     * Runs one query with the contact id bound to the placeholder, keeps the trimmed non-blank
     * values in cursor order, and gives an empty array when the query returns null.
     */
    private JSONArray readColumn(Uri contentUri, String idColumn, String valueColumn, String contactId) {
        JSONArray values = new JSONArray();
        ContentResolver resolver = activity.getContentResolver();
        Cursor c = resolver.query(contentUri, new String[]{valueColumn}, idColumn + " = ?",
                new String[]{contactId}, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String value = c.getString(0);
                    if (value != null && !value.trim().equals("")) {
                        values.put(value.trim());
                    }
                }
            } finally {
                c.close();
            }
        }
        return values;
    }
}
