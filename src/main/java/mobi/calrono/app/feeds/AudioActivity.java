/*
 * Screen that runs two separate audio jobs: it streams a remote sample in the background, showing
 * its buffering percent on the seek bar, and it records the microphone to an AAC file in
 * app-private storage for later playback. The recorder is configured once in onCreate and driven
 * by three buttons in a fixed order: record enables stop, and stop releases the recorder and
 * enables play. The player field is filled by StreamLoadTask, started once preparation succeeds
 * and released on back. outputPath links the recording step to the playback step.
 */
package mobi.calrono.app.feeds;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import mobi.calrono.app.fair_exports.R;

public class AudioActivity extends Activity {

    Button recordButton;
    /**
     * Streaming player for the remote sample; it is assigned in StreamLoadTask.doInBackground, so
     * it stays null until that task has run.
     */
    MediaPlayer player;
    Button stopButton;
    Button playButton;
    SeekBar seekBar;
    /**
     * Configured once in onCreate; it is set to null after stop or destroy so that onDestroy does
     * not release it a second time.
     */
    private MediaRecorder recorder;
    /**
     * Set by prepareOutputFile and read later by the play button to open the finished recording.
     */
    private String outputPath = null;

    /**
     * Builds a path inside the app-private directory returned by getDir, creating the directory if
     * it is absent. The file name is DialogUtils.timestamp() followed by
     * DialogUtils.FILE_EXTENSION, and the path is both stored in outputPath and returned.
     */
    private String prepareOutputFile() {
        File outputFilePath = getDir("eiris", MODE_PRIVATE);
        if (!outputFilePath.exists()) {
            outputFilePath.mkdirs();
        }
        outputPath =
                outputFilePath.getAbsolutePath()
                        + "/"
                        + DialogUtils.timestamp()
                        + DialogUtils.FILE_EXTENSION;
        return outputPath;
    }

    @Override
    public void onBackPressed() {
        // Releases the streamed sample player so it does not keep playing after the screen closes.
        player.release();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Releases the recorder only when the stop button has not already released it and cleared
        // the field.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        playButton = (Button) findViewById(R.id.button3);
        stopButton = (Button) findViewById(R.id.button2);
        recordButton = (Button) findViewById(R.id.button);
        // At start only record is enabled; the click handlers below unlock stop and then play in
        // turn.
        stopButton.setEnabled(false);
        playButton.setEnabled(false);
        // A range of 0 to 100 lets the buffering percentage from the player go straight into the
        // bar's progress.
        seekBar.setMax(0);
        seekBar.setMax(100);
        // Preparing the remote stream blocks, so it runs off the main thread; playback begins in
        // onPostExecute only if preparation succeeded.
        new StreamLoadTask().execute(
                "https://media.example/social/audio/sample.mp3");

        // Configuration follows MediaRecorder's required order: source, then output format, then
        // encoder, then output file. prepare is left until record is tapped.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(prepareOutputFile());

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // If prepare or start throws, the handler returns early, so the button states
                    // stay unchanged and no toast appears.
                    recorder.prepare();
                    recorder.start();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }

                recordButton.setEnabled(false);
                stopButton.setEnabled(true);
                Toast.makeText(getApplicationContext(), "Recording started", Toast.LENGTH_LONG).show();
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After stopping, the recorder is released and nulled, and record stays disabled,
                // so this screen can make only one recording; playback is the only next step.
                recorder.stop();
                recorder.release();
                recorder = null;
                stopButton.setEnabled(false);
                playButton.setEnabled(true);
                Toast.makeText(getApplicationContext(), "Audio recorded successfully",
                        Toast.LENGTH_LONG).show();
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap creates a fresh player for the recorded file, prepared synchronously.
                // The player releases itself when playback completes.
                MediaPlayer m = new MediaPlayer();

                try {
                    m.setDataSource(outputPath);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    m.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                m.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                m.start();
                Toast.makeText(getApplicationContext(), "Playing audio", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Creates and prepares the streaming player on a background thread. The Boolean result tells
     * onPostExecute whether to start it, and every caught exception type returns FALSE.
     */
    class StreamLoadTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                player = new MediaPlayer();
                player.setDataSource(params[0]);
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // On completion the player is stopped and reset, which returns it to the
                        // idle state rather than keeping the prepared stream.
                        mp.stop();
                        mp.reset();
                    }
                });
                player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mp, int percent) {
                        // percent runs from 0 to 100 and is written directly to the seek bar's
                        // progress; for example, 40 shows the bar at 40 of 100.
                        Log.v("player", "buffer " + percent);
                        seekBar.setProgress(percent);
                    }
                });
                player.prepare();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return Boolean.FALSE;
            } catch (SecurityException e) {
                e.printStackTrace();
                return Boolean.FALSE;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return Boolean.FALSE;
            } catch (IOException e) {
                e.printStackTrace();
                return Boolean.FALSE;
            }
            // Returns TRUE only when preparation succeeded.
            return Boolean.TRUE;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Starts playback on the main thread only when doInBackground returned TRUE.
            if (aBoolean) {
                player.start();
            }
            Log.v("player", "post");
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Log.v("update", "" + values[0]);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returns true without inflating any menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without any action; every other item falls through to the
        // superclass.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private Handler handler = new Handler();

    private Runnable idleTask = new Runnable() {

        @Override
        public void run() {
        }
    };
}
