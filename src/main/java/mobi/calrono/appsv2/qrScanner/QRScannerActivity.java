/*
 * Camera barcode scanner that turns scanned values into field selections and returns them as an
 * activity result. onResume asks for camera permission and starts ScannerComponent. Each barcode
 * reaches onScanResult, which drops repeats and scans already in progress, then posts processScan
 * to the main thread to pass the raw value to a ScanResultHandler. The ScannerView callbacks
 * onItemSelected and showError clear the scanning flag. With single input, the first selection
 * closes the screen; with multiple input, selections build up until the done item calls
 * finishWithResult.
 */
package mobi.calrono.appsv2.qrScanner;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import com.google.mlkit.vision.barcode.Barcode;

import java.util.ArrayList;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.util.PendingObjectStore;
import mobi.calrono.appsv2.ToolbarController;
import mobi.calrono.appsv2.dropdown.models.DropdownListItem;
import mobi.calrono.appsv2.dropdown.models.DropdownReqParams;
import mobi.calrono.appsv2.theme.AppTheme;

import org.json.JSONArray;
import org.json.JSONObject;

public class QRScannerActivity extends BaseActivity implements ScannerView, ItemRemovedListener{

    View listSection;
    TextView emptyView;
    public PreviewView previewView;
    private JSONObject fieldConfig;
    ScanResultHandler presenter;
    ScannerComponent scanner;
    Toolbar toolbar;
    DropdownReqParams reqParams;
    QrAppListAdapter selectionAdapter;
    ProgressBar progressBar;
    /**
     * volatile because onScanResult reads and sets this flag on the barcode-delivery thread before
     * passing work to the main looper.
     */
    volatile boolean scanning = false;
    /**
     * Stored as Object, but finishWithResult casts every entry to DropdownListItem.
     */
    private ArrayList<Object> selectedItems =new ArrayList<>();
    /**
     * Record _id strings used for duplicate checks. They can be seeded from the "unique" extra so
     * records chosen earlier are rejected.
     */
    private ArrayList<String> selectedIds =new ArrayList<>();
    /**
     * A raw value equal to this one is ignored by onScanResult, so a code held in front of the
     * camera is processed only once.
     */
    private String lastScanned;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_code_scanner_component_layout);
        previewView=findViewById(R.id.viewFinder);
        toolbar=findViewById(R.id.toolbar);
        emptyView=findViewById(R.id.emptyMsg);
        listSection=findViewById(R.id.listSection);
        setupToolbar();
        presenter=new ScanResultHandler(this);
        progressBar=findViewById(R.id.scanProgress);

        setupToolbar();
        readIntentExtras();
        setupRecyclerView();
        // The scanner is created here and used from onResume and onDestroy, which both run after
        // onCreate.
        scanner =new ScannerComponent(this);

    }
    // true when the field's first input config accepts multiple values
    private boolean isMultipleInput(){
        return (fieldConfig!=null && fieldConfig.optJSONArray("inputConfig")!=null && fieldConfig.optJSONArray("inputConfig").length()>0 && fieldConfig.optJSONArray("inputConfig").optJSONObject(0).optJSONObject("conf").optString("valueType").equals("multiple"));
    }
    private void processScan(Barcode barcode) {
        {

            scanning = true;
            progressBar.setVisibility(View.VISIBLE);
            lastScanned = barcode.getRawValue();

            // The scanned value becomes the search term in the parameters returned by
            // getReqParams.
            reqParams.setSearch(lastScanned);

            new ScanResultHandler(this).handleScanResult(lastScanned,fieldConfig);

        }
    }
    private void onCancelClicked(View view) {
        finish();
    }
    private void setupRecyclerView() {
        // The selection list exists only for "multiSelect" fields; otherwise selectionAdapter
        // stays null, and onItemSelected checks for that.
        if(fieldConfig.optString("type").equals("multiSelect")) {
            RecyclerView listView = findViewById(R.id.list);
            listSection.setVisibility(View.VISIBLE);
            selectionAdapter=new QrAppListAdapter(fieldConfig,this);
            listView.setAdapter(selectionAdapter);
            // The empty message is refreshed on full data changes and on removals.
            selectionAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    updateEmptyState();
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    super.onItemRangeRemoved(positionStart, itemCount);
                    updateEmptyState();
                }
            });
        }
    }
    private void updateEmptyState(){
        if(selectionAdapter.getDataset()==null || selectionAdapter.getDataset().size()==0){
            emptyView.setVisibility(View.VISIBLE);
        }else{
            emptyView.setVisibility(View.GONE);
        }
    }
    /**
     * With nothing selected, a toast is shown and the screen stays open. Otherwise "data" holds a
     * JSON array of each item's value; two scanned reports give an array of two objects.
     */
    private void finishWithResult() {

        if(selectedItems!=null && selectedItems.size()>0) {
            Intent intent = new Intent();
            if (selectedItems != null) {
                JsonArray array = new JsonArray();

                for (int i = 0; i < selectedItems.size(); i++) {
                    array.add(((DropdownListItem)selectedItems.get(i)).getValue());
                }

                intent.putExtra("data", array.toString());
            }
            if (fieldConfig != null) {
                intent.putExtra("field", fieldConfig.toString());
            }
            setResult(RESULT_OK, intent);
            finish();
        }else{
            Toast.makeText(getApplicationContext(),"Report not scanned",Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Titles by count: 0 gives "Scan", 1 gives "1 Report", 3 gives "3 Reports".
     */
    private void updateTitle(){
        String title="Scan";
        if(selectedItems.size()==1){
            title =selectedItems.size()+" Report";
        }else if(selectedItems.size()>1){
            title =selectedItems.size()+" Reports";
        }
        toolbar.setTitle(title);
    }
    /**
     * Duplicates are checked only for "multiSelect" fields, by comparing the value's _id with
     * selectedIds. A duplicate shows a toast and returns false.
     */
    private boolean checkNotDuplicate(Object object){

        if(fieldConfig.optString("type").equals("multiSelect")) {

            JsonObject value = ((DropdownListItem) object).getValue();

            if (selectedIds.contains(value.get("_id").getAsString())) {

                Toast.makeText(getApplicationContext(), getString(R.string.report_exists), Toast.LENGTH_LONG).show();

                return false;
            }
        }
        return true;
    }


    /**
     * Clearing scanning lets the next barcode through. lastScanned still holds the failed value,
     * so the same code is not retried until a different one is read.
     */
    @Override
    public void showError(String message) {
        Toast.makeText(getApplicationContext(),message,Toast.LENGTH_LONG).show();
        progressBar.setVisibility(View.GONE);
        scanning = false;
    }

    @Override
    public void onItemRemoved(DropdownListItem dropdownListItem) {
        selectedItems.remove(dropdownListItem);
        selectedIds.remove(dropdownListItem.id);
        updateTitle();
    }

    public void setupToolbar(){
        AppTheme theme = new AppTheme(this.getApplicationContext(), AppTheme.TYPE_LIGHT);
        this.toolbarController = new ToolbarController(this.toolbar, theme);
        this.applyHeaderStyle(theme.toolbarColor);
        this.setSupportActionBar(toolbar);


    }
    /**
     * Request code 121 is matched in onRequestPermissionsResult. Below API M no request is made,
     * and the camera does not start on that path.
     */
    void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 121);
            }
        }else{
            scanner.startCamera(getApplicationContext());
        }
    }

    @Override
    public PreviewView getPreviewView() {


        return previewView;
    }


    /**
     * scanning is set on the delivering thread straight away, so frames arriving before
     * processScan runs on the main thread are dropped.
     */
    @Override
    public void onScanResult(Barcode barcode) {

        if(barcode.getRawValue()!=null && !barcode.getRawValue().equals(lastScanned) && !scanning) {

            scanning = true;
            new Handler(Looper.getMainLooper()).post(() -> {
                processScan(barcode);
            });

        }


    }


    /**
     * Hides progress and clears scanning first, so a rejected duplicate still allows further
     * scans.
     */
    @Override
    public void onItemSelected(Object item) {
        progressBar.setVisibility(View.GONE);
        scanning=false;
        if(!checkNotDuplicate(item)){
            return;
        }
        // In multiple-input mode the item is added to the list and the title is updated. Otherwise
        // the item goes back at once as "data" and the activity finishes.
        if(isMultipleInput()) {
            selectedItems.add(item);
            updateTitle();
            if(item instanceof DropdownListItem){
                selectedIds.add(((DropdownListItem)item).getValue().get("_id").getAsString());
            }

            if(selectionAdapter!=null){
                selectionAdapter.addItem(((DropdownListItem)item));
            }

        }else {
            Intent intent = new Intent();
            if (item != null) {
                if (item instanceof DropdownListItem) {
                    // A DropdownListItem sends its Gson value object as JSON text; any other item
                    // sends its toString.
                    intent.putExtra("data", ((DropdownListItem) item).getValue().toString());
                } else {
                    intent.putExtra("data", item.toString());
                }
            }
            if (fieldConfig != null) {
                intent.putExtra("field", fieldConfig.toString());
            }
            setResult(RESULT_OK, intent);
            finish();
        }

    }

    @Override
    public DropdownReqParams getReqParams() {
        return reqParams;
    }

    @Override
    public String getSearchHint() {


        // No search hint is provided.
        return null;
    }

    /**
     * Must run before setupRecyclerView, which reads fieldConfig. "nodeUUID" is a key for a
     * JSONArray held in PendingObjectStore. A "unique" extra replaces selectedIds with the ids it
     * lists.
     */
    public void readIntentExtras() {
        reqParams=new DropdownReqParams();
        fieldConfig = JsonUtils.parseObject(getIntent().getStringExtra("field"));
        if(getIntent().hasExtra("nodeUUID")){
            reqParams.setNodes(((JSONArray) PendingObjectStore.take(getIntent().getStringExtra("nodeUUID"))));
        }
        reqParams.setFilterValues(JsonUtils.parseObject(getIntent().getStringExtra("ddFilterVal")));
        if(getIntent().getStringExtra("unique")!=null){
            selectedIds = (ArrayList) JsonUtils.toList(JsonUtils.parseArray(getIntent().getStringExtra("unique")));
        }
    }

    @Override
    public LifecycleOwner getLifecycleOwner() {
        return this;
    }

    @Override

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.submit_menu, menu);
        getToolbarController().setMenu(menu);
        getToolbarController().setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_back));
        getToolbarController().setTitle(this.getString(R.string.scan));
        getToolbarController().setNavigationClickListener((view) -> {
            onCancelClicked(view);
        });
        // "dd" fields hide the done item, so for them the screen closes from onItemSelected.
        if (fieldConfig.optString("type").equals("dd"))
            menu.findItem(R.id.done).setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Shuts down the executor of the scanner created in onCreate.
        this.scanner.getExecutor().shutdown();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == R.id.done) {
            finishWithResult();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {


        super.onPause();
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If permission is denied, or the request is cancelled with empty results, the screen
        // closes.
        if (requestCode == 121) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                scanner.startCamera(getApplicationContext());
            } else {
                finish();
            }
        }
    }

    @Override
    public void onResume() {


        super.onResume();

        // Runs on every resume, so the camera restarts after the screen returns to the foreground.
        this.requestCameraPermission();


    }
}
