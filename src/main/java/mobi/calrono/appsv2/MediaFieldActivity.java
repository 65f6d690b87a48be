package mobi.calrono.appsv2;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The files of a media field ("appData"), starting from its stored "data" array. An editable,
 * enabled field can add files; Done returns result 1 with the field's "_id", the field and the
 * whole "data" array.
 */
public class MediaFieldActivity extends BaseActivity {
    private static final int PICK_FILE = 1;

    JSONObject field;
    JSONArray files;
    ArrayAdapter<String> adapter;
    final ArrayList<String> names = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_field);
        field = JsonUtils.parseObject(getIntent().getStringExtra("appData"));
        if (field == null) field = new JSONObject();
        files = JsonUtils.parseArray(getIntent().getStringExtra("data"));
        if (files == null) files = new JSONArray();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(field.optString("lbl"));
        toolbar.setNavigationOnClickListener(v -> finish());

        ListView list = findViewById(R.id.mediaList);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        list.setAdapter(adapter);
        showFiles();

        boolean canAdd = getIntent().getBooleanExtra("isEditable", false) && !getIntent().getBooleanExtra("disabled", false);
        View addButton = findViewById(R.id.addMedia);
        addButton.setVisibility(canAdd ? View.VISIBLE : View.GONE);
        addButton.setOnClickListener(v -> {
            Intent picker = new Intent(Intent.ACTION_GET_CONTENT);
            picker.setType("*/*");
            picker.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(picker, PICK_FILE);
        });
        findViewById(R.id.doneMedia).setOnClickListener(v -> {
            Intent result = new Intent();
            result.putExtra("_id", field.optString("_id"));
            result.putExtra("field", field.toString());
            result.putExtra("data", files.toString());
            setResult(1, result);
            finish();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            // Same shape as the form's own image entries.
            JSONObject item = new JSONObject();
            JsonUtils.put(item, "mode", "new");
            JsonUtils.put(item, "filepath", uri.toString());
            // MediaPartWriter copies a non-image file to this name before uploading it.
            JsonUtils.put(item, "filename", displayName(uri));
            String type = getContentResolver().getType(uri);
            JsonUtils.put(item, "type", type != null && type.startsWith("image") ? "image" : "file");
            files.put(item);
            showFiles();
        }
    }

    private String displayName(Uri uri) {
        String name = null;
        Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) name = cursor.getString(0);
            cursor.close();
        }
        return name != null ? name : uri.getLastPathSegment();
    }

    private void showFiles() {
        names.clear();
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.optJSONObject(i);
            if (file == null) continue;
            String path = file.optString("filepath", file.optString("url"));
            names.add(JsonUtils.getFileName(path));
        }
        adapter.notifyDataSetChanged();
    }
}
