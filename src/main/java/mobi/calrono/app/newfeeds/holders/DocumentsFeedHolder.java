/*
 * Binds a feed item that shows up to two attached documents, each in its own copy of one document
 * layout. The constructor finds the two document subviews and wraps each slot's views in a
 * DocumentBinder. bindActions resets both binders, then binds the first and second entries of the
 * item's document list through the inherited bindDocument, sets icons from the file extensions and
 * counts any further documents in a "more" label. Each bound document gets its own
 * DownloadListener, which updates that slot's progress views and, on completion, marks the
 * document local and redraws the adapter. The other bind hooks each forward to one inherited
 * helper, whose name differs from the hook's.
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
import mobi.calrono.app.views.SemiBoldTextView;
import mobi.calrono.appsv2.DownloadListener;

public class DocumentsFeedHolder extends FeedViewHolder {
    View singleDocView;
    View secondDocView;
    private SemiBoldTextView firstFileName;
    private TextView firstFileSize;
    private ProgressBar firstProgressBar;
    private TextView firstPercentage;
    private View firstProgressSection;
    ImageView firstActionButton;
    ImageView firstFileTypeImage;
    private SemiBoldTextView secondFileName;
    private TextView secondFileSize;
    private ProgressBar secondProgressBar;
    private TextView secondPercentage;
    private View secondProgressSection;
    ImageView secondActionButton;
    ImageView secondFileTypeImage;
    private final TextView moreDocsText;
    View feedItemView;
    View bottomSectionView;
    DocumentBinder firstDocBinder;
    DocumentBinder secondDocBinder;
    DownloadListener firstDownloadListener;
    DownloadListener secondDownloadListener;
    /**
     * The document each slot currently shows; listeners compare against these to drop progress
     * from a document this recycled holder no longer displays.
     */
    DocumentModel firstDocument;
    DocumentModel secondDocument;

    public DocumentsFeedHolder(View itemView, Fragment fragment, FeedsAdapter feedsAdapter) {
        super(itemView, fragment, feedsAdapter);
        singleDocView = itemView.findViewById(R.id.singleDoc);
        secondDocView = itemView.findViewById(R.id.secondDoc);
        moreDocsText = itemView.findViewById(R.id.tv_more);
        // Lookups are scoped to each document subview, so the same ids resolve separately in the
        // two slots.
        firstFileName = singleDocView.findViewById(R.id.fileName);
        firstFileSize = singleDocView.findViewById(R.id.fileSize);
        firstProgressBar = singleDocView.findViewById(R.id.circle_progress_bar);
        firstPercentage = singleDocView.findViewById(R.id.downloadPercentage);
        firstProgressSection = singleDocView.findViewById(R.id.progressSection);
        firstActionButton = singleDocView.findViewById(R.id.actionBtn);
        firstFileTypeImage = singleDocView.findViewById(R.id.fileTypeImage);
        secondFileName = secondDocView.findViewById(R.id.fileName);
        secondFileSize = secondDocView.findViewById(R.id.fileSize);
        secondProgressBar = secondDocView.findViewById(R.id.circle_progress_bar);
        secondPercentage = secondDocView.findViewById(R.id.downloadPercentage);
        secondProgressSection = secondDocView.findViewById(R.id.progressSection);
        secondActionButton = secondDocView.findViewById(R.id.actionBtn);
        secondFileTypeImage = secondDocView.findViewById(R.id.fileTypeImage);
        feedItemView = this.itemView.findViewById(R.id.feedItem);
        bottomSectionView = this.itemView.findViewById(R.id.bottomSection);
        firstDocBinder = new DocumentBinder(firstProgressBar, firstPercentage, firstActionButton, firstFileName, firstFileSize, firstProgressSection, singleDocView);
        secondDocBinder = new DocumentBinder(secondProgressBar, secondPercentage, secondActionButton, secondFileName, secondFileSize, secondProgressSection, secondDocView);
        // Click handlers are attached once per holder here, not on every bind.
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
        // Both slots are reset first, so a slot this item does not fill starts from the binder's
        // reset state rather than the previous item's.
        firstDocBinder.reset();
        secondDocBinder.reset();
        List<DocumentModel> docs = feeds.getDocs();
        // With a null or empty list, nothing is bound and the "more" label is hidden.
        if (docs != null && docs.size() > 0) {
            firstDocument = docs.get(0);
            // A fresh listener per bind captures this exact document, so a download started for an
            // earlier item cannot update this slot.
            firstDownloadListener = documentListener(firstDocument, true);
            FeedViewHolder.bindDocument(fragment.getActivity(), firstDocument, firstDocBinder, firstDownloadListener, feedsAdapter);
            // The extension is the text after the last dot, e.g. "report.final.pdf" gives "pdf";
            // with no dot, lastIndexOf returns -1, so the whole name is used. A null filename
            // throws NullPointerException.
            String extFirst = Objects.requireNonNull(docs.get(0).getFilename()).substring(Objects.requireNonNull(docs.get(0).getFilename()).lastIndexOf(".") + 1);
            firstFileTypeImage.setImageResource(FileUtils.getFileIcon(extFirst));
            if (docs.size() > 1) {
                secondDocument = docs.get(1);
                secondDownloadListener = documentListener(secondDocument, false);
                FeedViewHolder.bindDocument(fragment.getActivity(), secondDocument, secondDocBinder, secondDownloadListener, feedsAdapter);
                String extSecond = Objects.requireNonNull(docs.get(1).getFilename()).substring(Objects.requireNonNull(docs.get(1).getFilename()).lastIndexOf(".") + 1);
                secondFileTypeImage.setImageResource(FileUtils.getFileIcon(extSecond));
            }
            // Only two documents are drawn; e.g. with 5 documents the label is formatted with 5 -
            // 2 = 3.
            if (docs.size() > 2) {
                moreDocsText.setVisibility(View.VISIBLE);
                moreDocsText.setText(fragment.getString(R.string.docs_more, docs.size() - 2));
            } else moreDocsText.setVisibility(View.GONE);
        } else moreDocsText.setVisibility(View.GONE);

    }

    @Override
    public void bindShare(Feeds feeds) {
        bindShare2(feeds);
    }

    @Override
    public void bindTitle(Feeds item) {
        bindText2(item);
    }

    /**
     * Each bind gets a listener tied to the document it started for, so a download reports against
     * that document even after this recycled holder is rebound.
     */
    private DownloadListener documentListener(final DocumentModel doc, final boolean first) {
        return new DownloadListener() {
            @Override
            public void onProgress(int progress) {
                // Reference comparison: progress is ignored unless this slot still holds the same
                // DocumentModel object the listener was made for.
                if ((first ? firstDocument : secondDocument) != doc) {
                    return;
                }
                (first ? firstProgressBar : secondProgressBar).setProgress(progress);
                (first ? firstPercentage : secondPercentage).setText(progress + "%");
            }

            @Override
            public void onComplete(boolean status) {
                // Whatever the status value, the model is marked "local" and the whole adapter is
                // redrawn, so the next bindDocument sees the new status.
                doc.setStatus("local");
                feedsAdapter.notifyDataSetChanged();
            }
        };
    }

}
