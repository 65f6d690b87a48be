/*
 * Loads the image named by the "url" extra, scales it to a fixed on-screen width in the background
 * and, when the crop button is pressed, writes it as a JPEG under the app's files directory. The
 * activity returns that file's absolute path to its caller. ScaleImageTask decodes and scales the
 * image off the main thread, and its onPostExecute fills both cropBitmap and scaledBitmap. The
 * click handler reads cropBitmap, so it relies on that task having finished first. The caller gets
 * result code 1 with the path under the "uri" extra.
 */
package mobi.calrono.app.feeds;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;

import mobi.calrono.app.fair_exports.R;

public class ImageCropActivity extends Activity {
	ImageView image, croppedImage;
	RelativeLayout imageSelectorLayout, contentLayout;
	Button cropButton;
	Bitmap scaledBitmap;
	/**
	 * Display size is read in onCreate; the offset, last-position and drag fields are only
	 * initialised here.
	 */
	int displayWidth, displayHeight, offsetX=0,offsetY=0, lastX=0, lastY=0;
	Uri sourceUri;
	Bitmap cropBitmap;
	ImageStorage bitmapHelper;
	ScrollView scrollView;
	boolean dragging=false;
	float zoomFactor=2f;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_image_crop_activity);
		
		imageSelectorLayout = (RelativeLayout) findViewById(R.id.imageSelector);
		contentLayout = (RelativeLayout) findViewById(R.id.content);
		cropButton = (Button) findViewById(R.id.btCrop);
		image = (ImageView) findViewById(R.id.image);
		
		croppedImage = (ImageView) findViewById(R.id.image1);
		
		// The extra must hold a URI string that the content resolver can open, because
		// ScaleImageTask passes it to MediaStore.
		sourceUri = Uri.parse(getIntent().getStringExtra("url"));
		
		imageSelectorLayout=(RelativeLayout) findViewById(R.id.imageSelector);
		scrollView=(ScrollView) findViewById(R.id.scrollView);
		
		WindowManager wm = getWindowManager();
		
		Display display = wm.getDefaultDisplay();
		displayWidth = display.getWidth();
		displayHeight = display.getHeight();
		
		Log.v("time",""+new Date().toString());
		// The image load starts before bitmapHelper is created; the task does not use
		// bitmapHelper.
		new ScaleImageTask(image).execute(sourceUri);
        bitmapHelper = new ImageStorage(getApplicationContext());
        
        cropButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					File dir = new File(getFilesDir() + "/Eiris");
					if(!dir.exists())
						dir.mkdirs();
					// The same fixed file name is used on every press, so a later crop overwrites
					// the earlier one.
					File file = new File(getFilesDir() + "/Eiris/channel.jpg");
					file.createNewFile();
					OutputStream fOut = new FileOutputStream(file);
		
					// The inner finally closes the stream even when compress or flush throws; the
					// outer catch then only logs the failure and the activity stays open.
					try{
						cropBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
						fOut.flush();
					}finally{
						fOut.close();
					}
					
					Intent data=new Intent();
					data.putExtra("uri" , file.getAbsolutePath());
					// Result code 1 signals success to the caller; on any exception no result is
					// set before the user leaves.
					setResult(1, data);    
				    finish();
					
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
        
	}
	
	public class ScaleImageTask extends AsyncTask<Uri, Bitmap, Bitmap>{
		ImageView imageView;
		Uri uri;
		
		ScaleImageTask(ImageView imageView){
			this.imageView=imageView;
		}
		@Override
		protected Bitmap doInBackground(Uri... params) {
			Bitmap b=null;
			try{
				// The target width is 300 dp converted to pixels, for example 600 px at density 2.
				float dpWidth  = 300 * getResources().getDisplayMetrics().density;
				uri=params[0];
				b = MediaStore.Images.Media.getBitmap(getContentResolver(),params[0]);
				
				// The height keeps the aspect ratio: a 1200x1600 source at 600 px gives a scale of
				// 0.5 and a 600x800 bitmap.
				float scale = dpWidth / b.getWidth();
				int width = (int) dpWidth;
				int height = (int)(b.getHeight() * scale);
				b=Bitmap.createScaledBitmap(b, width, height, true);
			}catch(Exception e){
				e.printStackTrace();
				// On any decode or scale failure the task returns null, and onPostExecute then
				// stores null in both bitmap fields.
				b=null;
			}
			
			return b;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			scaledBitmap=result;
			cropBitmap=result;
			imageView.setImageBitmap(result);
			croppedImage.setImageBitmap(result);
			
            // After the scaled bitmap is shown, the main view is switched to the brush drawable,
            // while croppedImage keeps the scaled bitmap.
            imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                    R.drawable.brush));
            Log.v("time",""+new Date().toString());
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
	}
}
