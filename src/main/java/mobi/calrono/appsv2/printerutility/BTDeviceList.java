/*
 * Builds a plain list from the adapter's bonded devices, and tapping a row starts a connection on
 * a worker thread. On success the socket goes into the static field, the result is set to
 * RESULT_OK and the screen finishes. On failure the socket is closed, the static field is cleared,
 * a toast is shown and the screen stays open for another pick. When Bluetooth is missing or off,
 * the screen finishes at once without setting a result.
 */
package mobi.calrono.appsv2.printerutility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Lists the paired Bluetooth devices and connects to the one tapped over the serial port profile.
 * The open socket is kept for the screen that started this one, which reads it with
 * getConnectedSocket once this screen has closed.
 */
public class BTDeviceList extends Activity {

    /**
     * The same service UUID is used for every device's RFCOMM socket.
     */
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Static so it outlives this activity. It is written from the connect thread, holds the last
     * successful socket and is reset to null by a failed attempt.
     */
    private static BluetoothSocket connectedSocket;

    private final List<BluetoothDevice> devices = new ArrayList<>();

    public static BluetoothSocket getConnectedSocket() {
        return connectedSocket;
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        setContentView(listView);
        setTitle("Select printer");

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Toast.makeText(this, "Bluetooth is off", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        List<String> names = new ArrayList<>();
        // devices and names are filled in the same order, so a list position indexes straight into
        // devices.
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            devices.add(device);
            names.add(device.getName() + "\n" + device.getAddress());
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                connect(devices.get(position));
            }
        });
    }

    @SuppressLint("MissingPermission")
    private void connect(final BluetoothDevice device) {
        // connect() blocks, so it runs off the UI thread; each tap starts its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket socket = null;
                try {
                    socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                    // Discovery is cancelled before connect() because an ongoing discovery slows
                    // down a connection attempt.
                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                    socket.connect();
                    connectedSocket = socket;
                    // The result is set before finish(), which is reached only on this success
                    // path.
                    setResult(RESULT_OK);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException closeException) {
                            closeException.printStackTrace();
                        }
                    }
                    connectedSocket = null;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(BTDeviceList.this, "Could not connect to " + device.getName(),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                    // Returning skips finish(), so the list stays up for another choice.
                    return;
                }
                finish();
            }
        }).start();
    }
}
