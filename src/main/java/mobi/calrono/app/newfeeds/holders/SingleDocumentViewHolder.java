/*
 * Binds a feed row for a post with a document attachment. On each bind, bindActions resets the
 * DocumentBinder, takes the first document, and makes a download listener tied to that document.
 * It then passes both to FeedViewHolder.bindDocument and sets the file-type icon from the name's
 * extension. The field document holds the document currently bound, and each listener compares it
 * with its own document to decide whether to show progress.
 */
package mobi.calrono.app.newfeeds.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;
import java.util.Objects;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.FileUtils;
import mobi.calrono.app.feedsV2.DocumentBinder;
import mobi.calrono.app.feedsV2.models.DocumentModel;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.newfeeds.FeedsAdapter;
import mobi.calrono.appsv2.DownloadListener;

/**
 * Feed row that shows one document attachment with its download progress and action button.
 */
public class SingleDocumentViewHolder extends FeedViewHolder {
    View singleDocView;
    private TextView fileName;
    private TextView fileSize;
    private ProgressBar progressBar;
    private TextView percentage;
    private View progressSection;
    ImageView actionButton;
    ImageView fileTypeImage;
    /**
     * Holds the row's document views as one group, built once per holder and reset on every bind.
     */
    DocumentBinder docBinder;
    DownloadListener downloadListener;
    /**
     * This is the document this holder shows now; a listener's progress is drawn only while this
     * still equals the listener's document.
     */
    DocumentModel document;

    public SingleDocumentViewHolder(View itemView, Fragment fragment, FeedsAdapter feedsAdapter) {
        super(itemView, fragment, feedsAdapter);
        singleDocView = itemView.findViewById(R.id.singleDoc);
        fileName = singleDocView.findViewById(R.id.fileName);
        fileSize = singleDocView.findViewById(R.id.fileSize);
        progressBar = singleDocView.findViewById(R.id.circle_progress_bar);
        percentage = singleDocView.findViewById(R.id.downloadPercentage);
        progressSection = singleDocView.findViewById(R.id.progressSection);
        actionButton = singleDocView.findViewById(R.id.actionBtn);
        fileTypeImage = singleDocView.findViewById(R.id.fileTypeImage);
        docBinder = new DocumentBinder(progressBar, percentage, actionButton, fileName, fileSize, progressSection, singleDocView);
        // Each bind gets a listener tied to the document it started for, so a download reports
        // against that document even after this recycled holder is rebound.
        downloadListener = documentListener(null);
        bindClicks();
        contentView.setOnClickListener(tagsClickListener());
    }

    @Override
    public void bindCaption(Feeds feeds) {
        onBindEmpty(feeds);
    }

    @Override
    public void bindFooter(Feeds feeds) {
        bindPins(feeds);
    }

    @Override
    public void bindMedia(Feeds feeds) {
        bindLikes2(feeds);
    }

    @Override
    public void bindText(Feeds feeds) {
        bindDate(feeds);
    }

    @Override
    public void bindTime(Feeds feeds) {
        bindOverflow(feeds);
    }

    @Override
    public void bindLikes(Feeds feeds) {
        bindCommentCount(feeds);
    }

    @Override
    public void bindUser(Feeds feeds) {
        bindHeader(feeds);
    }

    @Override
    public void bindActions(Feeds feeds) {
        // The reset runs before the docs check, so it happens even when docs is null or empty. In
        // that case document and downloadListener keep their values from the earlier bind.
        docBinder.reset();
        List<DocumentModel> docs = feeds.getDocs();
        if (docs != null && docs.size() > 0) {
            // Only the first attachment is shown, even if there are more.
            document = docs.get(0);
            downloadListener = documentListener(document);
            FeedViewHolder.bindDocument(fragment.getActivity(), document, docBinder, downloadListener, feedsAdapter);
            // The extension is the text after the last dot, so "a.b.pdf" gives "pdf". A name with
            // no dot gives lastIndexOf of -1, so substring(0) returns the whole name. A null
            // filename throws NullPointerException.
            String extension = Objects.requireNonNull(document.getFilename()).substring(Objects.requireNonNull(document.getFilename()).lastIndexOf(".") + 1);
            fileTypeImage.setImageResource(FileUtils.getFileIcon(extension));
        }
    }

    @Override
    public void bindShare(Feeds feeds) {
        bindShare2(feeds);
    }

    @Override
    public void bindTitle(Feeds item) {
        bindText2(item);
    }

    private DownloadListener documentListener(final DocumentModel doc) {
        return new DownloadListener() {
            @Override
            public void onProgress(int progress) {
                // This is an identity check, so progress is dropped once the holder is rebound to
                // another document. The constructor's listener has doc null, which matches only
                // until the first bind that finds a document.
                if (document != doc) {
                    return;
                }
                progressBar.setProgress(progress);
                percentage.setText(progress + "%");
            }

            @Override
            public void onComplete(boolean status) {
                // Completion is not filtered by the current binding: it marks the listener's own
                // document as "local" and redraws the list, so whichever row shows that document
                // picks up the new status.
                doc.setStatus("local");
                feedsAdapter.notifyDataSetChanged();
            }
        };
    }

}
