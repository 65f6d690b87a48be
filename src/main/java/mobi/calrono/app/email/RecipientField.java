package mobi.calrono.app.email;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The addresses of one recipient line (to or cc), built inside the given container: the added
 * addresses, then an input for the next one. A tap on the added addresses removes the last one. Every
 * line takes its addresses from the user; the third argument (whether the mail is a forward) does
 * not change that.
 */
public class RecipientField {

    private final ArrayList<String> addresses = new ArrayList<>();
    private final ArrayList<String> pending = new ArrayList<>();
    private final TextView addressesView;
    private final EditText inputView;

    public RecipientField(Context context, View container, boolean forward) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        addressesView = new TextView(context);
        addressesView.setOnClickListener(view -> removeLast());
        inputView = new EditText(context);
        inputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        inputView.setHint("Add recipient");
        layout.addView(addressesView);
        layout.addView(inputView);
        ((ViewGroup) container).addView(layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setAddresses(JSONArray newAddresses) {
        addresses.clear();
        for (int i = 0; newAddresses != null && i < newAddresses.length(); i++) {
            if (!newAddresses.optString(i).equals("")) {
                addresses.add(newAddresses.optString(i));
            }
        }
        showAddresses();
    }

    public JSONArray getAddresses() {
        return new JSONArray(addresses);
    }

    /**
     * The address being typed.
     */
    public String getInput() {
        return inputView.getText() == null ? null : inputView.getText().toString().trim();
    }

    /**
     * Holds an address until commit adds it to the field.
     */
    public void addRecipient(String address) {
        if (!addresses.contains(address) && !pending.contains(address)) {
            pending.add(address);
        }
    }

    public void commit() {
        addresses.addAll(pending);
        pending.clear();
        inputView.setText("");
        showAddresses();
    }

    /**
     * Clears the address being typed.
     */
    public void reset() {
        pending.clear();
        inputView.setText("");
    }

    private void removeLast() {
        if (!addresses.isEmpty()) {
            addresses.remove(addresses.size() - 1);
            showAddresses();
        }
    }

    private void showAddresses() {
        addressesView.setText(TextUtils.join(", ", addresses));
        addressesView.setVisibility(addresses.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
