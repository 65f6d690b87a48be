/*
 * Builds a country picker. onCreate makes one JSON object for each ISO country whose dial code
 * DeviceInfoHelper knows, sorts them by name and shows "name (dial code)" labels in a plain
 * ListView. A tap returns the picked object and finishes. The labels and the countries field share
 * one order, so a tapped row's position selects its country.
 */
package mobi.calrono.app.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.util.DeviceInfoHelper;

/**
 * Lists the countries whose dial code is known. The picked one is returned as "countryJson":
 * {"country_code": "IN", "dialling_code": "+91", "name": "India"}.
 */
public class CountryCodesListActivity extends AppCompatActivity {

    private final List<JSONObject> countries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String code : Locale.getISOCountries()) {
            String dialCode = DeviceInfoHelper.getDialCode(code);
            // A country whose dial code comes back empty is left out of the list.
            if (!dialCode.equals("")) {
                // The name is the country's display name in the device's default locale; for code
                // "IN" under an English locale it is "India".
                countries.add(JsonUtils.buildJson("country_code", code, "dialling_code", dialCode,
                        "name", new Locale("", code).getDisplayCountry()));
            }
        }
        Collections.sort(countries, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                // The sort ignores case. It must run before the labels are built, because the tap
                // handler indexes countries by the label's position.
                return a.optString("name").compareToIgnoreCase(b.optString("name"));
            }
        });
        List<String> labels = new ArrayList<>();
        for (JSONObject country : countries) {
            labels.add(country.optString("name") + " (" + country.optString("dialling_code") + ")");
        }

        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // The result extra carries the chosen object as JSON text.
                data.putExtra("countryJson", countries.get(position).toString());
                setResult(RESULT_OK, data);
                finish();
            }
        });
        setContentView(listView);
    }
}
