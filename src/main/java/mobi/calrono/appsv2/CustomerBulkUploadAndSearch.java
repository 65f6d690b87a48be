/*
 * Drives AppDatabase from a simple screen: it shows the stored report count, fills the database on
 * a long press of the sync button, and times customer searches as the user types. Each database
 * call runs off the UI thread, through AsyncTask or a plain Thread, and results reach the views
 * only through onPostExecute or onProgressUpdate. A shared counter lets only the newest search
 * write its timing text.
 */
package mobi.calrono.appsv2;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;

import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;

public class CustomerBulkUploadAndSearch extends AppCompatActivity implements DataCallback{

    TextView totalText, infoText, progressText;
    Button syncButton;
    EditText searchInput;
    private Handler handler=new Handler();

    /**
     * Sequence number of the latest search. Each text change increments it, and a search shows its
     * message only if its number still matches, so a slower earlier search cannot overwrite a
     * newer one. For example, typing "a" then "ab" gives searches 1 and 2; if search 1 reports
     * after search 2 has started, counter is 2 and its text is dropped.
     */
    int counter=0;


    /**
     * Counts reports on the AsyncTask serial executor; any exception yields 0, and the label is
     * set only if the activity is not finishing.
     */
    private void loadTotalReports(){
        new AsyncTask<Void,String,Integer>(){
            @Override
            protected Integer doInBackground(Void... voids) {
                try{
                   return AppDatabase.getInstance(getApplicationContext()).getReportCount();
                }catch (Exception e){

                }
                return 0;
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);
                if(!isFinishing()){
                    totalText.setText("Total reports : "+integer);
                }
            }
        }.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_bulk_upload_and_search);

        totalText=(TextView) findViewById(R.id.total);
        infoText=(TextView) findViewById(R.id.info);
        syncButton=(Button) findViewById(R.id.sync);
        searchInput=(EditText) findViewById(R.id.search);
        progressText=(TextView) findViewById(R.id.progress);

        loadTotalReports();


        syncButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Runs on a new thread so that asset reading and bulkInsert stay off the UI
                // thread. An IOException while opening or reading the asset is printed, and
                // bulkInsert is skipped.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                try {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(getAssets().open("names1.txt")));

                    // read the asset line by line until end of file
                    StringBuilder mLine = new StringBuilder();
                    String line = reader.readLine();
                    while (line != null) {
                        mLine.append(line);
                        line = reader.readLine();
                    }

                    reader.close();
                    AppDatabase.getInstance(getApplicationContext())
                            .bulkInsert();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                    }
                }).start();
                // Returning true consumes the long press, so no ordinary click follows.
                return true;
            }
        });



        searchInput.addTextChangedListener(new TextWatcher() {
            Runnable searchTask = new Runnable() {

                @SuppressWarnings("unchecked")
                @Override
                public void run() {


                }
            };

            @Override
            public void afterTextChanged(Editable editable) {

                final int seq = ++counter;
                // THREAD_POOL_EXECUTOR lets searches for successive keystrokes run in parallel
                // instead of queuing behind one another on the serial executor.
                new AsyncTask<Void, String, Integer>() {
                    @Override
                    protected Integer doInBackground(Void... voids) {
                        long startime=Calendar.getInstance().getTimeInMillis();
                        int result=
                        AppDatabase.getInstance(getApplicationContext())
                                .searchCustomers(searchInput.getText().toString(),CustomerBulkUploadAndSearch.this);
                        long timeDiff = Calendar.getInstance().getTimeInMillis()-startime;
                        // Splits elapsed milliseconds into whole minutes and leftover seconds,
                        // e.g. 125000 ms gives fs 125, fm 2, fds 5.
                        long fs = timeDiff/1000;
                        long fm = fs/60;
                        long fds = fs%60;
                        Log.v("insertion_complete_time", fm+" min "+fds+" sec");
                        String message="Milliseconds : "+timeDiff+"\nMin : "+fm+"\nSeconds : "+fds+"\nResult : "+result;
                        // Publishing the message sets the text on the UI thread, where the seq
                        // check runs against the current counter value.
                        publishProgress(message);
                        return result;
                    }

                    @Override
                    protected void onPostExecute(Integer integer) {
                        super.onPostExecute(integer);
                    }

                    @Override
                    protected void onProgressUpdate(String... values) {
                        super.onProgressUpdate(values);
                        if (seq == counter) {
                            infoText.setText(values[0]);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
    }
}
