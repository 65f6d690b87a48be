package mobi.calrono.app.formdata;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import mobi.calrono.app.feeds.FileUtils;
import mobi.calrono.app.helpers.ImageRotationHelper;

import org.apache.http.Consts;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class MediaPartWriter extends PartWriter {

    @Override
    void writeParts(MultipartEntityBuilder builder, Object value, Context context) {
        // Holds image paths already attached during this call, so the same image is added once;
        // only the image branch consults it.
        ArrayList<String> paths = new ArrayList<String>();
        // value must be a JSONArray, or the cast throws.
        JSONArray mediaContainer = (JSONArray) value;
        int size = mediaContainer.length();

        for (int i = 0; i < size; i++) {

            String mode = mediaContainer.optJSONObject(i).optString("mode");

            // Entries with any other mode, or with no mode (optString then gives ""), produce no
            // part.
            if ("new".equals(mode)) {
                JSONObject jsonObject = mediaContainer.optJSONObject(i);
                if (jsonObject.optString("type").equals("image")) {
                    String path = mediaContainer.optJSONObject(i).optString("filepath");
                    // Skips an empty filepath or one already attached: with two image entries
                    // sharing a path, only the first adds a part.
                    if (path.equals("") || paths.contains(path)) {
                        continue;
                    }

                    ImageRotationHelper imageRotationHelper = new ImageRotationHelper();
                    // When toFile returns null, the path string itself is used as a file path.
                    File mediaFile =
                            imageRotationHelper.toFile(context.getApplicationContext(), Uri.parse(path));
                    if (mediaFile == null) mediaFile = new File(path);

                    String name = mediaFile.getName();
                    // The content type is fixed at image/jpeg whatever the file holds, and the
                    // part's file name is the last segment of the File.
                    builder.addBinaryBody(path, mediaFile,
                            ContentType.create("image/jpeg", Consts.ISO_8859_1), name);
                    // The path is recorded only after its part is added, so a skipped entry never
                    // blocks a later one.
                    paths.add(path);
                } else {

                    String FilepathVal = null;
                    try {
                        // FileUtils.getFilePath picks the local destination from the entry's
                        // filename, and the picked content is copied there.
                        FilepathVal = FileUtils.getFilePath(context, jsonObject.optString("filename"));


                        File filepath = new File(FilepathVal);


                        // Copy the picked content into a local file before attaching it
                        {
                            Uri SelectedPath = Uri.parse(jsonObject.optString("filepath"));
                            InputStream in = null;
                            OutputStream out = null;
                            try {
                                in = context.getContentResolver().openInputStream(SelectedPath);
                                out = new FileOutputStream(filepath);
                                // The copy moves 1024 * 100 = 102400 bytes per read and stops when
                                // read returns 0 or -1.
                                byte[] buf = new byte[1024 * 100];
                                int len;
                                while ((len = in.read(buf)) > 0) {
                                    out.write(buf, 0, len);
                                }
                            } finally {
                                try {
                                    if (in != null) in.close();
                                } finally {
                                    if (out != null) out.close();
                                }
                            }
                        }


                        // The part is added only if the copy left a file at the destination.
                        if (filepath.exists()) {
                            builder.addBinaryBody(jsonObject.optString("filepath"), filepath, ContentType.create("application/*", Consts.UTF_8), filepath.getName());
                        }
                    } catch (Exception e) {
                        // Any failure in this branch, such as a null destination path or
                        // unreadable content, is logged and drops only this entry; the loop goes
                        // on with the next one.
                        Log.v("media", "----------------------error-----------------");
                        e.printStackTrace();
                    }


                }

            }


        }
    }

}
