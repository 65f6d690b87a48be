/*
 * Shows the comp-off dates a leave can be taken against and lets the user choose some and return
 * them. The leave type and any dates already chosen come in as JSON strings in the intent; the
 * chosen dates are bound into the list first, then the server is asked for the leave's comp-off
 * dates and they are appended. Extra dates can be picked in DateMultiselectActivity when the leave
 * type allows custom dates, and its result is merged into the same adapter. The Done menu action
 * returns the adapter's selected dates as a JSON string under "dates" with RESULT_OK.
 */
package mobi.calrono.app.leavemanagement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.io.IOException;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.network.ApiCall;
import mobi.calrono.app.network.ApiCallback;
import mobi.calrono.app.network.ApiClient;
import mobi.calrono.appsv2.ToolbarController;
import mobi.calrono.appsv2.theme.ThemeHelper;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompOffDates extends BaseActivity {

    JSONObject leaveData;
    ListView datesList;
    CompOffDatesAdapter adapter;
    JSONArray selectedDates;
    Toolbar toolbar;
    ProgressBar progressBar;
    RelativeLayout customDateSection;
    RelativeLayout selectDatesSection;
    ThemeHelper themeHelper;
    /**
     * Request code used both to start DateMultiselectActivity and to recognise its result.
     */
    int dateRequestCode = 1;
    /**
     * Kept so the request can be cancelled in onDestroy.
     */
    private ApiCall<ResponseBody> apiCall;
    View.OnClickListener pickDatesListener = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
            Intent intent = new Intent(getApplicationContext(), DateMultiselectActivity.class );
            // The dates already in the list are sent so the multiselect screen can start from
            // them.
            intent.putExtra( "dates", adapter.addedDates.toString() );
            startActivityForResult( intent, dateRequestCode );
        }
    };
    View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
            finish();
        }
    };

    /**
     * The given dates are shown, marked selected and recorded as added; isUpdate does not change
     * this.
     */
    private void bindDates( JSONArray compOffDates, boolean isUpdate ) {
        adapter.setDates( compOffDates );
        adapter.addSelections( compOffDates );
        adapter.addAddedDates( compOffDates );
        adapter.notifyDataSetChanged();
    }

    private void readIntentExtras() {
        // Both extras are JSON text; leave_type carries the _id used in the request and the
        // custom_date_allowed flag.
        leaveData = JsonUtils.toJsonObject( getIntent().getStringExtra( "leave_type" ) );
        selectedDates = JsonUtils.toJsonArray( getIntent().getStringExtra( "selectedDate" ) );
    }

    private void bindViews() {
        datesList = findViewById( R.id.compOffDatesList );
        toolbar = findViewById( R.id.tool_bar );
        progressBar = findViewById( R.id.progress );
        // customDateSection and selectDatesSection are looked up by the same id, so this
        // visibility also shows or hides the clickable picker section.
        customDateSection = findViewById( R.id.select_dates_sec );
        toolbar.setTitle( getString( R.string.selected_dates ) );
        toolbar.setNavigationIcon( R.drawable.left_arrow_white );
        setSupportActionBar( toolbar );
        toolbar.setNavigationOnClickListener( closeListener );
        toolbar.setTitleTextColor( ContextCompat.getColor( this, R.color.pure_white ) );
        selectDatesSection = findViewById( R.id.select_dates_sec );
        selectDatesSection.setOnClickListener( pickDatesListener );
        adapter = new CompOffDatesAdapter( getApplicationContext() );
        datesList.setAdapter( adapter );
    }

    private void updateCustomDateVisibility() {
        // A missing flag reads as false and hides the section.
        if( leaveData.optBoolean( "custom_date_allowed" ) ) {
            customDateSection.setVisibility( View.VISIBLE );
        } else {
            customDateSection.setVisibility( View.GONE );
        }
    }

    @Override
    public String getScreenTitle() {
        return ( ( ApiConfig.ScreenInfo ) null ).title;
    }

    //set up the theme and the toolbar controller
    public void initPresenter() {
        themeHelper = new ThemeHelper( getApplicationContext() );
        toolbarController = new ToolbarController( toolbar, themeHelper );
        applyTheme( themeHelper.statusBarColor );
    }

    //fetch initial comp off data
    public void fetchCompOffDates() {
        JSONObject body = new JSONObject();
        // The leave's _id is wrapped in a JSON object and sent as the single multipart form field
        // "bulkData".
        JsonUtils.putValue( body, "leaveId", leaveData.optString( "_id" ) );
        MultipartBody postBody = new MultipartBody.Builder().setType( MultipartBody.FORM )
                .addFormDataPart( "bulkData", body.toString() )
                .build();
        apiCall = ApiClient.getInstance( getApplicationContext() ).createService( LeaveApi.class ).getCompensatoryDates( postBody );
        apiCall.enqueue( new ApiCallback<ResponseBody>() {
            @Override
            public void onNetworkError( IOException e ) {
                progressBar.setVisibility( View.GONE );
                updateCustomDateVisibility();
            }
            @Override
            public void onFailure( Throwable t ) {
                progressBar.setVisibility( View.GONE );
                updateCustomDateVisibility();
            }
            @Override
            public void onApiError( String message ) {
                progressBar.setVisibility( View.GONE );
                updateCustomDateVisibility();
                Toast.makeText( CompOffDates.this, message, Toast.LENGTH_SHORT ).show();
            }
            @Override
            public void onSuccess( ResponseBody response ) {
                JSONObject data;
                try {
                    // If the body cannot be read, an empty object makes the success check below
                    // false and nothing is appended.
                    data = JsonUtils.toJsonObject( response.string() );
                } catch( IOException e ) {
                    e.printStackTrace();
                    data = new JSONObject();
                }
                if( data.optBoolean( "success" ) ) {
                    adapter.appendDates( data.optJSONArray(  "result" ) );
                }
                progressBar.setVisibility( View.GONE );
                updateCustomDateVisibility();
            }

        } );
    }

    //handle the selected dates from the date multiselect activity
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        if( resultCode == Activity.RESULT_OK && data != null ) {
            if( requestCode == dateRequestCode ) {
                // The multiselect screen returns its dates as a JSON array string; an empty or
                // unparseable result leaves the list unchanged.
                JSONArray selectedDates = JsonUtils.toJsonArray( data.getExtras().getString( "dates" ) );
                if( selectedDates != null && selectedDates.length() > 0 ) {
                    adapter.setDates( selectedDates );
                    adapter.addSelections( selectedDates );
                    adapter.appendDates( selectedDates );
                }
            }
        }
    }
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_comp_off_dates );

        // Views are bound first because initPresenter needs the toolbar and bindDates needs the
        // adapter; the extras must be read before anything uses leaveData or selectedDates.
        bindViews();
        initPresenter();
        readIntentExtras();
        bindDates( selectedDates, false );
        fetchCompOffDates();
        // Applied once at once from the intent's leave type, before the request finishes.
        updateCustomDateVisibility();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if( apiCall != null ) {
            apiCall.cancel();
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        super.onCreateOptionsMenu( menu );
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate( R.menu.filter_page_menu, menu );
        menu.findItem( R.id.action_done ).setVisible( true );
        getToolbarController().setTitle( getString( R.string.selected_dates ) );
        // The Done item uses a custom action view; when it has none, no click handler is attached.
        View view = menu.findItem( R.id.action_done ).getActionView();

        if( view != null ) {
            TextView doneButton = ( TextView ) view;
            doneButton.setText( getString( R.string.done ).toUpperCase() );
            doneButton.setTextColor( themeHelper.toolbarTextColor );
            doneButton.setTypeface( themeHelper.fontHelper.getTypeface() );
            doneButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    JSONArray selectedDates = CompOffDates.this.adapter.getSelectedDates();
                    // At least one date must be selected before the result is returned; otherwise
                    // a toast asks for a selection and the screen stays open.
                    if( selectedDates != null && selectedDates.length() > 0 ){
                        Intent intent = new Intent();
                        intent.putExtra( "dates", CompOffDates.this.adapter.getSelectedDates().toString() );
                        CompOffDates.this.setResult( Activity.RESULT_OK, intent );
                        finish();
                    }else{
                        Toast.makeText( getApplicationContext(),
                                getApplicationContext().getResources().getString( R.string.select_date ), Toast.LENGTH_LONG ).show();
                    }
                }
            } );
        }
        getToolbarController().setNavigationIcon( ContextCompat.getDrawable( this, R.drawable.left_arrow_white ) );
        getToolbarController().setNavigationClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Leaving from the navigation icon reports RESULT_CANCELED, so the caller keeps
                // its previous dates.
                setResult( Activity.RESULT_CANCELED );
                finish();
            }
        } );
        return true;
    }
}
