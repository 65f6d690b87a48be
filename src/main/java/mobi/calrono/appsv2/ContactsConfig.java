/*
 * Interface offering a per-name boolean check, two parameterless boolean checks and a JSON array
 * of contact fields.
 */
package mobi.calrono.appsv2;

import org.json.JSONArray;

public interface ContactsConfig {

  boolean isFieldEnabled(String name);
  boolean canEditContacts();
  boolean hasContactsAccess();
  JSONArray getContactFields();
}
