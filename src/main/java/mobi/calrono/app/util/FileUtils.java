package mobi.calrono.app.util;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;

public class FileUtils {
	
	private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8',
		'9', 'A', 'B', 'C', 'D', 'E', 'F'};
	
	/**
	 * Two uppercase digits per byte, high nibble first: {0x1F, 0xA0} gives "1FA0", and an empty
	 * array gives "".
	 */
	public static String toHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			// Masking stops sign extension: (byte) 0xF0 is -16, becomes 240, and gives "F0".
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = HEX_DIGITS[v >>> 4];
			 hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
		}
		return new String(hexChars);
	}
	
	/**
	 * Generate a new file name based on the file's content and save a copy of the
	 * file in the "uploads" folder. Then return the generated file name.
	 * 
	 * @param context Application context.
	 * @param uri Content URI of the selected image/video.
	 * @param fileName Original name of the file.
	 * @return Generated file name, or an empty string on failure.
	 */
	public static String saveUriAsBase64File(Context context, Uri uri, String fileName) {
		// Extract file type from the original file name.
		String type = fileName.substring(fileName.lastIndexOf(".") + 1);
		String path = ImagePathUtils.getPath(context, uri);
		
		// Logs.
		Log.d("FILE_UTILS", "URI : " + uri);
		Log.d("FILE_UTILS", "PATH : " + path);
		Log.d("FILE_UTILS", "NAME : " + fileName);
		Log.d("FILE_UTILS", "TYPE : " + type);
		
		// Load the file from URI path.
		try {
			// Load the file.
			InputStream is = context.getContentResolver().openInputStream(uri);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] chunk = new byte[8192];
				int n;
				while ((n = is.read(chunk)) != -1) {
					bytes.write(chunk, 0, n);
				}
			} finally {
				is.close();
			}
			byte[] buffer = bytes.toByteArray();
			
			// Convert the file's content into a Base64 string.
			String encoded = Base64.encodeToString(buffer, Base64.DEFAULT);
			Log.i("FILE_UTILS", "BASE64 CREATED!");
			
			// Generate a new file and save the decoded content inside it.
			try {
				// Get upload directory of application.
				File directory = new File(context.getExternalFilesDir("") + "/uploads");
				
				// Check if it is not exist, create it!
				if (!directory.exists()) {
					directory.mkdirs();
				}
				
				// Create the new file and save.
				// Use Just a unique number (md5), do not use file's original name.
				String newName = computeMd5(context, uri) + "." + type;
				// The name is the content's MD5 plus the text after the last dot of fileName
				// ("photo.jpg" gives "jpg"; a name with no dot uses the whole name). Identical
				// content therefore maps to one file, which append=false overwrites.
				File newFile = new File(directory, newName);
				// Round-trips through Base64, so data holds the same bytes as buffer.
				byte[] data = Base64.decode(encoded, Base64.DEFAULT);
				
				FileOutputStream os = new FileOutputStream(newFile, false);
				try {
					os.write(data);
					os.flush();
				} finally {
					os.close();
				}
				Log.i("FILE_UTILS", "NEW FILE CREATED!");
				
				// Log.
				Log.d("FILE_UTILS", "NAME : " + newName);

				Log.d("FILE_UTILS", "PATH : " + newFile.getAbsolutePath());
				
				// Return the new name.
				return newName;
			} catch (IOException e) {
				// Write failures land here and read failures in the outer catch; both fall through
				// to return "".
				e.printStackTrace();
				Log.e("FILE_UTILS", "NEW FILE CREATE FAILED!");
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("FILE_UTILS", "BASE64 CREATE EXCEPTION!");
		}
		
		// In case of error, return an empty string.
		return "";
	}
	
	public static String getUploadPath(Context context, String fileName) {
		return new File(context.getExternalFilesDir("") + "/uploads", fileName).getAbsolutePath();
	}

	/**
	 * Reads the URI again, independently of the saved bytes. On any failure it returns the current
	 * time in milliseconds instead of a digest.
	 */
	protected static String computeMd5(Context context, Uri uri) {
		try {
			MessageDigest digester = MessageDigest.getInstance("MD5");
			BufferedInputStream digestInput = new BufferedInputStream(context.getContentResolver().openInputStream(uri));
			DigestInputStream dis = new DigestInputStream(digestInput, digester);
			try {
				byte[] buf = new byte[1024];
				// Draining the stream is what feeds every byte into the digester.
				while (dis.read( buf, 0, 1024 ) != -1) {}
			} finally {
				dis.close();
			}
			byte[] digest = digester.digest();
			// The 16-byte digest becomes 32 lowercase hex characters.
			return FileUtils.toHex(digest).toLowerCase();
		} catch (Exception e) {
			e.printStackTrace();
			return "" + System.currentTimeMillis();
		}
	}
}
