/*
 * Shows a swipeable full-screen gallery of image URLs passed as a JSON array extra, and in invoice
 * mode adds send, print and share actions. onCreate reads the intent extras, wires the buttons,
 * then builds one page fragment per URL into a FragmentStatePagerAdapter and opens at the
 * requested position. Sharing saves the current page's bitmap to app storage on a background
 * thread, after a runtime read-permission check, and hands a FileProvider URI to an app chooser.
 * Printing writes the print text to a static Bluetooth socket. That socket is picked through
 * BTDeviceList when none is open, reused while it stays open, and closed on an I/O error or in
 * onDestroy.
 */
package mobi.calrono.app.feeds;

import android.Manifest;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mobi.calrono.app.StartActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.util.ActivityColorHelper;
import mobi.calrono.appsv2.printerutility.BTDeviceList;

import org.json.JSONArray;
import org.json.JSONException;

public class FullScreenImageDisply extends AppCompatActivity {

    ViewPager viewPager;
    /**
     * URLs, one per page in page order; replaced in onCreate from the "images" extra.
     */
    JSONArray images = new JSONArray();
    int imagePosition;
    boolean isLocalImages, isModeEnabled;
    RelativeLayout pieChartParentLayout;
    TextView sendButton, printButton;
    TextView shareButton;
    String printText;
    /**
     * Third byte of the format prefix that sendPrintData writes before the text.
     */
    byte printFontStyle;
    LinearLayout titleLayout;
    boolean isInvoice, isInventory;

    /**
     * Static, so one printer connection is shared by every instance of this screen and survives
     * between them until an I/O error or onDestroy closes it.
     */
    public static BluetoothSocket bluetoothSocket;
    /**
     * Stream of bluetoothSocket; sendPrintData fetches it again before each print.
     */
    private static OutputStream outputStream;
    /**
     * shareCurrentItem reads its images list to find the current page's bitmap.
     */
    FullScreenImagePagerAdapter pagerAdapter;

    /**
     * The file name is the name-based UUID of the URL's bytes plus .jpg, so the same URL always
     * maps to the same file. A second share of one image finds that file present, skips writing,
     * and shares the saved copy. File work runs in doInBackground off the main thread, and
     * onPostExecute starts the chooser on the main thread.
     */
    private void saveAndShareImage(String url,Bitmap imageBitmap){
        new AsyncTask(){
            File imageFile;
            @Override
            protected Object doInBackground(Object[] objects) {
                try {
                    imageFile = new File(FileUtils.getStorageFile(getApplicationContext(), UUID.nameUUIDFromBytes(url.getBytes()).toString() + ".jpg"));
                    String filePath = imageFile.getAbsolutePath();
                    // createNewFile makes an empty file first. If saveBitmap then fails it deletes
                    // that file, so the second exists check turns the failure into a null
                    // imageFile.
                    if (!imageFile.exists()) {
                        imageFile.createNewFile();
                        saveBitmap(filePath, imageBitmap);
                        if (!imageFile.exists()) {
                            imageFile = null;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // imageFile is null if building the storage path threw or the bitmap could not be
                // saved, and then nothing is shared.
                if(imageFile!=null) {
                    // The authority is the package name plus .fileprovider. FileProvider throws if
                    // no provider with that authority is declared or if the file lies outside its
                    // configured paths.
                    Uri uri = FileProvider.getUriForFile(getApplicationContext(), getApplication().getPackageName() + ".fileprovider", imageFile);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    // Lets the receiving app read the content URI without holding any storage
                    // permission of its own.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setType("*/*");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(intent, "Choose an app"));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Looks up the fragment at the pager's current index. When that fragment holds no bitmap, a
     * preview error toast is shown instead of sharing.
     */
    private void shareCurrentItem(){
       Bitmap imageBitmap = pagerAdapter.images.get(viewPager.getCurrentItem()).bitmap;
       String url = pagerAdapter.images.get(viewPager.getCurrentItem()).url;
       if(imageBitmap!=null) {
           saveAndShareImage(url,imageBitmap);
       }else{
           Toast.makeText(getApplicationContext(),getString(R.string.preview_error),Toast.LENGTH_LONG).show();
       }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // 180 is the request code the share button uses. Only the first result is checked because
        // exactly one permission is requested, and a denial does nothing.
        if (requestCode == 180) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                shareCurrentItem();
            }
        }
    }

    //printing code
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 8960 is the code that connectPrinter starts BTDeviceList with. Neither the result code
        // nor the data is read: success means only that BTDeviceList.getConnectedSocket returns a
        // socket, after which the text is printed and this screen closes.
        if (requestCode == 8960) {
            try {
                bluetoothSocket = BTDeviceList.getConnectedSocket();
                if (bluetoothSocket != null) {
                    sendPrintData();
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one ImagePageFragment per array entry, passing the entry as a string and its index.
     * Order follows the array, so pager index i shows images[i].
     */
    private List<ImagePageFragment> createImageItems(){
        List<ImagePageFragment> items = new ArrayList<>();
        for(int i=0; i < images.length(); i++){
            ImagePageFragment imagePage = new ImagePageFragment();
            imagePage.url = images.optString(i);
            imagePage.position = i;
            items.add(imagePage);
        }

        return items;
    }


    /**
     * Waits one second on the calling thread, then writes a three-byte format prefix ending in
     * printFontStyle, the print text in the platform default charset, and three 0x0D bytes, and
     * flushes. On an IOException the socket is closed and the static field cleared, so the next
     * print goes back through BTDeviceList.
     */
    private void sendPrintData() {
        try {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {

                e.printStackTrace();
            }

            outputStream = bluetoothSocket.getOutputStream();
            byte[] printformat = {0x1B, 0x21, printFontStyle};
            outputStream.write(printformat);
            outputStream.write(printText.getBytes());
            outputStream.write(0x0D);
            outputStream.write(0x0D);
            outputStream.write(0x0D);

            outputStream.flush();

        } catch (IOException e) {
            try {
                bluetoothSocket.close();
            } catch (IOException closeException) {
                closeException.printStackTrace();
            }
            bluetoothSocket = null;
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The stream and socket are closed and the static field cleared, so the next instance
            // of this screen starts with no connection.
            if (bluetoothSocket != null) {
                outputStream.close();
                bluetoothSocket.close();
                bluetoothSocket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // The activity is being re-created; restart from StartActivity.
            Intent intent = new Intent(this, StartActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            startActivity(intent);
            finish();
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Delay the enter transition until the decor view is about to be drawn.
            View decorView = getWindow().getDecorView();
            if (decorView == null) {
                return;
            }
            // The listener removes itself on the first pre-draw, so the postponed transition
            // starts only once; returning true lets that frame draw.
            postponeEnterTransition();
            decorView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            decorView.getViewTreeObserver().removeOnPreDrawListener(this);
                            startPostponedEnterTransition();
                            return true;
                        }
                    });
        }
        setContentView(R.layout.feed_activity_fullscreen_image);

        final ActivityColorHelper utils = new ActivityColorHelper();

        utils.applyColor(Color.parseColor("#000000"), this);
        try {
            viewPager = findViewById(R.id.viewPager);
            sendButton = findViewById(R.id.sendBtn);
            printButton = findViewById(R.id.printBtn);
            pieChartParentLayout = findViewById(R.id.pieChart_parentLayout);
            titleLayout = findViewById(R.id.title);
            shareButton = findViewById(R.id.shareBtn);
            // The page margin is 12 pixels, and up to 5 pages on each side of the current one stay
            // alive.
            viewPager.setClipToPadding(false);
            viewPager.setPageMargin(12);
            viewPager.setOffscreenPageLimit(5);


            isLocalImages = getIntent().getBooleanExtra("isLocal", false);
            isModeEnabled = getIntent().getBooleanExtra("mode", false);

            // Bad JSON raises a JSONException, which the catch below prints; the buttons and the
            // adapter, set up after this line, are then skipped.
            images = new JSONArray(getIntent().getStringExtra("images"));
            imagePosition = getIntent().getIntExtra("position", 0);

            isInvoice = getIntent().getBooleanExtra("invoice", false);
            isInventory = getIntent().getBooleanExtra("inventory", false);
            printText = getIntent().getStringExtra("print_text");

            // setupButtons reads isInvoice, so it must run after the extras are read.
            setupButtons();


            pagerAdapter = new FullScreenImagePagerAdapter(getSupportFragmentManager(), createImageItems());
            viewPager.setAdapter(pagerAdapter);
            viewPager.setPageTransformer(true, new PageTransformer());
            // imagePosition indexes the images array; ViewPager clamps values outside its page
            // range.
            viewPager.setCurrentItem(imagePosition);

            // Runs after setupButtons, so in inventory mode these two stay hidden even when
            // invoice mode is also set.
            if (isInventory){
                sendButton.setVisibility(View.GONE);
                printButton.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setupButtons() {
        // Outside invoice mode the title bar is hidden and none of the three buttons gets a click
        // listener.
        if (isInvoice) {
            titleLayout.setVisibility(View.VISIBLE);
            if(getIntent().getBooleanExtra("invoicePreview",false)){
                // INVISIBLE keeps the send button's layout space, unlike GONE.
                sendButton.setVisibility(View.INVISIBLE);
           }

            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent resultIntent = new Intent();
                    // Returns result code 1 with an empty intent to the activity that started this
                    // one for a result.
                    setResult(1, resultIntent);
                    finish();
                }
            });

            printButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    connectPrinter();
                }
            });

            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // API 33 and later check READ_MEDIA_IMAGES, and API 23 to 32 check
                        // READ_EXTERNAL_STORAGE. Below API 23 permissions are granted at install,
                        // so sharing starts at once. Code 180 routes the user's answer to
                        // onRequestPermissionsResult.
                        String permission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES: Manifest.permission.READ_EXTERNAL_STORAGE;
                        if (androidx.core.content.ContextCompat.checkSelfPermission(getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                            androidx.core.app.ActivityCompat.requestPermissions(FullScreenImageDisply.this,
                                    new String[]{permission},
                                    180);
                        } else {
                            shareCurrentItem();
                        }
                    }else{
                        shareCurrentItem();
                    }
                }
            });

        } else {
            titleLayout.setVisibility(View.GONE);
        }
    }

    protected void connectPrinter() {

        // With no open socket the device picker opens, and printing continues in onActivityResult.
        // Otherwise the existing socket is reused. sendPrintData fetches the socket's stream
        // itself, so the stream stored here is replaced there.
        if (bluetoothSocket == null) {
            Intent connectIntent = new Intent(getApplicationContext(), BTDeviceList.class);
            startActivityForResult(connectIntent, 8960);
        } else {
            OutputStream opStream = null;
            try {
                opStream = bluetoothSocket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
            outputStream = opStream;
            sendPrintData();

        }
    }

    /**
     * Saves as JPEG at quality 100. On failure the exception is printed and the file is deleted.
     */
    public void saveBitmap(String filename, Bitmap bitmap) {
        try {
            FileOutputStream localFileOutputStream = new FileOutputStream(filename);
            boolean saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, localFileOutputStream);
            localFileOutputStream.flush();
            localFileOutputStream.close();
            // compress returns false rather than throwing when it cannot encode; throwing here
            // sends that case to the delete in the catch.
            if (!saved) {
                throw new IOException("Bitmap could not be written");
            }
        } catch (
                Exception exc) {
            exc.printStackTrace();
            new File(filename).delete();
        }
    }

    /**
     * Serves the prebuilt fragments by index: getItem returns the same stored instance for a
     * position, and the count is the list size. shareCurrentItem reads images through this field.
     */
    class FullScreenImagePagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        public List<ImagePageFragment> images;

        public FullScreenImagePagerAdapter(FragmentManager fm, List<ImagePageFragment> items) {
            super(fm);
            images = items;
        }

        @Override
        public Fragment getItem(int pos) {
            return images.get(pos);
        }

        @Override
        public int getCount() {
            return images.size();
        }
    }
}
