/*
 * Lets the user finger-paint on an in-memory white bitmap shown in an ImageView, and can write the
 * result out as a PNG file. onCreateView loads the seven palette colours and works out the canvas
 * size: the display width by 200 dp, unless the "width", "height" or "lessInWidth" arguments
 * change it. bindViews then shows or hides the colour bar and the brush-size bar, and initDrawing
 * creates the bitmap, canvas and paint and installs the touch handler. The touch handler, the
 * brush and colour listeners, resetCanvas and saveToFile all share that bitmap, canvas and paint,
 * so initDrawing must run before any of them. When the "freedrawTitleBar" argument is set, the
 * host DetailedConversation's send state, drawing flag and colour indicator are kept in step with
 * the drawing.
 */
package mobi.calrono.app.systemapps.messaging;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.helpers.JsonUtils;

public class FreeDrawFragment extends Fragment {

    Activity activity;
    /**
     * Holds seven colours in swatch order; selectedColorIndex indexes into it, and each swatch's
     * tag holds its index here.
     */
    int[] colorPalette;
    Bitmap drawingBitmap;
    Canvas drawingCanvas;
    Paint paint;
    /**
     * Starts at 0, matching the initial paint colour and the swatch that buildColorPalette
     * highlights first.
     */
    int selectedColorIndex = 0;
    View selectedColorView = null;
    /**
     * Holds "thin", "medium" or "thick" and names the button currently tinted with the paint
     * colour. It starts at "thin" to match the initial 7 px stroke.
     */
    String brushSize = "thin";
    ImageView drawView, clearButton, thinBrushButton, mediumBrushButton, thickBrushButton;
    /**
     * touchX/touchY hold the current pointer position and lastX/lastY the previous event's
     * position, so each move segment starts where the last event ended.
     */
    float touchX = 0, touchY = 0, lastX = 0, lastY = 0;
    boolean isDirty, hasTitleBar, showColorsBar, showBrushSizeBar;
    DetailedConversation conversation;
    LinearLayout freeDrawLayout, colorsLayout;
    RelativeLayout brushOptionsLayout, separatorLayout;
    /**
     * Set once in onCreateView and reused by resetCanvas, so a cleared bitmap keeps the same pixel
     * size.
     */
    int canvasWidth;
    int canvasHeight;

    /**
     * In title-bar mode, clearing also disables send and drops the conversation's drawing flag, so
     * a blank canvas cannot be sent.
     */
    View.OnClickListener clearListener = new View.OnClickListener() {
        public void onClick(View view) {
            resetCanvas();
            if (hasTitleBar) {
                conversation.disableSend();
                conversation.hasDrawing = false;
            }
        }
    };
    /**
     * Each brush listener sets its stroke width (7, 10 or 15 px), clears any transfer mode,
     * reverts the old button to brown, tints its own button with the current colour, and only then
     * records the new size.
     */
    View.OnClickListener thinListener = new View.OnClickListener() {
        public void onClick(View v) {
            paint.setXfermode(null);
            paint.setStrokeWidth(7);

            // Must run before brushSize is overwritten, because it reads the old value to find the
            // button to revert.
            updateBrushHighlight();
            thinBrushButton.setColorFilter(colorPalette[selectedColorIndex]);
            brushSize = "thin";
        }
    };
    View.OnClickListener mediumListener = new View.OnClickListener() {
        public void onClick(View v) {
            paint.setXfermode(null);
            paint.setStrokeWidth(10);

            updateBrushHighlight();
            mediumBrushButton.setColorFilter(colorPalette[selectedColorIndex]);
            brushSize = "medium";
        }
    };
    View.OnClickListener thickListener = new View.OnClickListener() {
        public void onClick(View v) {
            paint.setXfermode(null);
            paint.setStrokeWidth(15);

            updateBrushHighlight();
            thickBrushButton.setColorFilter(colorPalette[selectedColorIndex]);
            brushSize = "thick";
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.freedraw_fragment, container, false);

        activity = getActivity();

        // The order of this array sets the swatch order, and index 0 is the default paint colour.
        int red_color = ContextCompat.getColor(activity.getApplicationContext(), R.color.freedraw_orange);
        int purple_color = ContextCompat.getColor(activity.getApplicationContext(), R.color.freedraw_purple);
        int blue_color = ContextCompat.getColor(activity.getApplicationContext(), R.color.freedraw_blue);
        int green_color = ContextCompat.getColor(activity.getApplicationContext(), R.color.freedraw_green);
        int yellow_color = ContextCompat.getColor(activity.getApplicationContext(), R.color.freedraw_yellow);
        int orange_color = ContextCompat.getColor(activity.getApplicationContext(), R.color.freedraw_red);
        int black_color = ContextCompat.getColor(activity.getApplicationContext(), R.color.freedraw_partial_black);
        colorPalette = new int[]{red_color, purple_color, blue_color, green_color, yellow_color, orange_color, black_color};

        // The default width is the full display width in pixels; the height is 200 dp converted to
        // pixels, e.g. 400 px at a density of 2.0.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        canvasWidth = size.x;
        canvasHeight = JsonUtils.dpToPx(200, activity.getApplicationContext());

        Bundle bundle = getArguments();
        if (bundle != null) {
            hasTitleBar = bundle.getBoolean("freedrawTitleBar");
            showColorsBar = bundle.getBoolean("colorsBar");
            showBrushSizeBar = bundle.getBoolean("brushSizeBar");

            // An explicit dp width replaces the display width, and "lessInWidth" is subtracted
            // afterwards from whichever width was chosen; width 300 with lessInWidth 20 gives 280
            // dp in pixels.
            if (bundle.containsKey("width")) {
                canvasWidth = JsonUtils.dpToPx(bundle.getInt("width"), activity.getApplicationContext());
            }
            if (bundle.containsKey("height")) {
                canvasHeight = JsonUtils.dpToPx(bundle.getInt("height"), activity.getApplicationContext());
            }
            if (bundle.containsKey("lessInWidth")) {
                canvasWidth -= JsonUtils.dpToPx(bundle.getInt("lessInWidth"), activity.getApplicationContext());
            }
        }

        if (hasTitleBar) {
            // Title-bar mode requires the host activity to be a DetailedConversation; otherwise
            // this cast throws ClassCastException.
            conversation = (DetailedConversation) getActivity();
        }

        // These lookups must come before bindViews, which toggles the visibility of these layouts.
        colorsLayout = rootView.findViewById(R.id.paintColors);
        brushOptionsLayout = rootView.findViewById(R.id.paintOptions);
        separatorLayout = rootView.findViewById(R.id.separator);

        bindViews(rootView);

        initDrawing(rootView);

        return rootView;
    }

    private void initDrawing(View rootView) {

        drawView = rootView.findViewById(R.id.freedraw);
        freeDrawLayout = activity.findViewById(R.id.freeDrawLayout);

        // Filling the bitmap with white gives the saved PNG an opaque background instead of
        // transparent pixels.
        drawingBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        drawingCanvas = new Canvas(drawingBitmap);
        drawingCanvas.drawColor(Color.WHITE);

        // Round joins and caps make the short line segments meet smoothly and make a single point
        // show as a round dot.
        paint = new Paint();
        paint.setStrokeWidth(7);
        paint.setColor(colorPalette[0]);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        drawView.setImageBitmap(drawingBitmap);

        drawView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // getAction is compared raw, so secondary-pointer actions, whose value carries
                // pointer-index bits, match no case and only re-store the last position.
                int motion = event.getAction();

                switch (motion) {
                    case MotionEvent.ACTION_DOWN:
                        // Touch-down only records the starting point; nothing is drawn until the
                        // finger moves or lifts.
                        touchX = event.getX();
                        touchY = event.getY();
                        break;
                    // Lifting draws a single dot at the lift point, so a plain tap still leaves a
                    // mark; after a drag, the dot lands on the end of the stroke.
                    case MotionEvent.ACTION_UP:
                        if (hasTitleBar) {
                            conversation.enableSend();
                            conversation.hasDrawing = true;
                        }
                        touchX = event.getX();
                        touchY = event.getY();

                        drawingCanvas.drawPoint(touchX, touchY, paint);
                        drawView.invalidate();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (hasTitleBar) {
                            conversation.enableSend();
                            conversation.hasDrawing = true;
                        }
                        touchX = event.getX();
                        touchY = event.getY();

                        // Each move draws a straight segment from the previous event's position,
                        // and many short segments together approximate the stroke.
                        drawingCanvas.drawLine(lastX, lastY, touchX, touchY, paint);
                        drawView.invalidate();
                        break;
                }
                // Saved after every event so the next move segment begins here; returning true
                // consumes the gesture, so move and up events keep arriving.
                lastX = touchX;
                lastY = touchY;
                return true;
            }
        });
    }

    private void bindViews(View rootView) {
        // Swatches are built only when the bar is shown; otherwise the paint keeps colour 0.
        if (showColorsBar) {
            colorsLayout.setVisibility(View.VISIBLE);
            separatorLayout.setVisibility(View.VISIBLE);
            buildColorPalette();
        } else {
            colorsLayout.setVisibility(View.GONE);
            separatorLayout.setVisibility(View.GONE);
        }

        if (showBrushSizeBar) {
            brushOptionsLayout.setVisibility(View.VISIBLE);
            // When the brush bar is hidden these buttons are never looked up and stay null, which
            // is why the colour listener only checks brushSize when showBrushSizeBar is set.
            thinBrushButton = rootView.findViewById(R.id.thin);
            mediumBrushButton = rootView.findViewById(R.id.medium);
            thickBrushButton = rootView.findViewById(R.id.thick);

            thinBrushButton.setOnClickListener(thinListener);
            mediumBrushButton.setOnClickListener(mediumListener);
            thickBrushButton.setOnClickListener(thickListener);
        } else {
            brushOptionsLayout.setVisibility(View.GONE);
        }
        // The clear button is wired whichever bars are shown.
        clearButton = rootView.findViewById(R.id.clear);
        clearButton.setOnClickListener(clearListener);
    }

    /**
     * Reverts the button named by the current brushSize to brown; callers tint the newly chosen
     * button afterwards. An unknown brushSize leaves every button unchanged.
     */
    private void updateBrushHighlight() {
        int brownColor = ContextCompat.getColor(activity.getApplicationContext(), R.color.freedraw_brown);
        switch (brushSize) {
            case "thin":
                thinBrushButton.setColorFilter(brownColor);
                break;
            case "medium":
                mediumBrushButton.setColorFilter(brownColor);
                break;
            case "thick":
                thickBrushButton.setColorFilter(brownColor);
                break;
        }
    }

    /**
     * Replaces the bitmap and canvas instead of erasing them, so later strokes and saveToFile use
     * the new blank bitmap.
     */
    public void resetCanvas() {
        drawingBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        drawingCanvas = new Canvas(drawingBitmap);
        drawingCanvas.drawColor(Color.WHITE);

        drawView.setImageBitmap(drawingBitmap);

        isDirty = false;
    }

    /**
     * Writes the current bitmap as a PNG (the quality value is ignored for PNG) to the file from
     * DialogUtils.getImageFile and returns a file Uri for it. Create or write errors are only
     * printed, and the Uri is returned either way.
     */
    public Uri saveToFile() {
        File file = DialogUtils.getImageFile(activity.getApplicationContext());

        Uri photoURI = Uri.fromFile(file);

        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            OutputStream out = new FileOutputStream(file);
            drawingBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("file", "" + file);
        return photoURI;
    }

    public void buildColorPalette() {
        // Setting the weight sum to the number of colours, combined with a weight of 1 per cell,
        // gives every swatch an equal share of the row.
        colorsLayout.setWeightSum(colorPalette.length);

        final int SIZE = JsonUtils.dpToPx(25, activity.getApplicationContext());
        final int PADDING = JsonUtils.dpToPx(3, activity.getApplicationContext());

        for (int i = 0; i < colorPalette.length; i++) {
            LinearLayout layout = new LinearLayout(activity);
            final ImageView img = new ImageView(activity.getApplicationContext());
            img.setImageResource(R.drawable.circle_vector);
            img.setColorFilter(colorPalette[i]);
            // The listener reads this tag back as the selected colour index.
            img.setTag(i);

            layout.addView(img);

            colorsLayout.addView(layout);

            // Read after addView because the parent LinearLayout assigns its own LayoutParams type
            // to the child at that point.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.weight = 1;
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.leftMargin = JsonUtils.dpToPx(8, activity.getApplicationContext());

            layout.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams) img.getLayoutParams();
            layoutParams.width = SIZE;
            layoutParams.height = SIZE;
            layoutParams.gravity = Gravity.CENTER;

            img.setLayoutParams(layoutParams);
            img.setPadding(PADDING, PADDING, PADDING, PADDING);

            // This grey circle is the background that marks the selected swatch.
            final Drawable bgColor = ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.circle_vector_grey);

            // The first swatch starts highlighted and becomes selectedColorView, matching
            // selectedColorIndex 0; setBackground needs API 16.
            if (i == 0) {
                if (Build.VERSION.SDK_INT >= 16) {
                    img.setBackground(bgColor);
                    selectedColorView = img;
                }
            }

            img.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // On click, the listener selects the colour from the tag, updates the
                    // title-bar indicator and the paint, then moves the grey highlight from the
                    // previous swatch to this one.
                    selectedColorIndex = (int) v.getTag();
                    if (hasTitleBar) {
                        conversation.colorIndicator.setColorFilter(colorPalette[selectedColorIndex]);
                    }
                    paint.setColor(colorPalette[selectedColorIndex]);

                    if (Build.VERSION.SDK_INT >= 16) {
                        selectedColorView.setBackground(null);
                        v.setBackground(bgColor);
                        selectedColorView = v;
                    }

                    // With the brush bar hidden, the switch gets an empty string that matches no
                    // case, so the null buttons are never touched; otherwise the active brush
                    // button takes on the new colour.
                    switch (showBrushSizeBar ? brushSize : "") {
                        case "thin":
                            thinBrushButton.setColorFilter(colorPalette[selectedColorIndex]);
                            break;
                        case "medium":
                            mediumBrushButton.setColorFilter(colorPalette[selectedColorIndex]);
                            break;
                        case "thick":
                            thickBrushButton.setColorFilter(colorPalette[selectedColorIndex]);
                            break;
                    }
                }
            });
        }
    }
}
