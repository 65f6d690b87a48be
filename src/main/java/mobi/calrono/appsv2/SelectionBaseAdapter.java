/*
 * Abstract BaseAdapter that adds only an ordered id list and a map from id to JSON item.
 */
package mobi.calrono.appsv2;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

abstract class SelectionBaseAdapter extends BaseAdapter{

    public ArrayList<String> ids = new ArrayList<String>();
    HashMap<String, JSONObject> itemsById = new HashMap<String, JSONObject>();
}
