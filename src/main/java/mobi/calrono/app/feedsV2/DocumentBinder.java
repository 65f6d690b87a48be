package mobi.calrono.app.feedsV2;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The views of one document row: name and size, the download button, and the progress section
 * with its bar and percentage text. Tapping the row (openButton) opens a downloaded document.
 */
public class DocumentBinder {
    public ProgressBar progressBar;
    public TextView descriptionView;
    public ImageView downloadButton;
    public TextView filenameView;
    public TextView filesizeView;
    public View progressView;
    public View openButton;

    public DocumentBinder(ProgressBar progressBar, TextView descriptionView, ImageView downloadButton, TextView filenameView,
                          TextView filesizeView, View progressView, View openButton) {
        this.progressBar = progressBar;
        this.descriptionView = descriptionView;
        this.downloadButton = downloadButton;
        this.filenameView = filenameView;
        this.filesizeView = filesizeView;
        this.progressView = progressView;
        this.openButton = openButton;
    }

    /**
     * Clears what a previous document left in the row: texts, progress and the click listeners.
     */
    public void reset() {
        filenameView.setText("");
        filesizeView.setText("");
        descriptionView.setText("");
        progressBar.setProgress(0);
        progressView.setVisibility(View.GONE);
        downloadButton.setVisibility(View.VISIBLE);
        downloadButton.setOnClickListener(null);
        openButton.setOnClickListener(null);
    }
}
