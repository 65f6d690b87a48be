/*
 * Declares ten binding steps, each taking one feed item, that a row holder implements to fill
 * separate parts of its row.
 */
package mobi.calrono.app.newfeeds;

import mobi.calrono.app.feedsV2.models.Feeds;

public interface FeedItemActions {

    void bindUser(Feeds item);

    void bindText(Feeds item);

    void bindTime(Feeds item);

    void bindTitle(Feeds item);

    void bindActions(Feeds item);

    void bindMedia(Feeds item);

    void bindLikes(Feeds item);

    void bindShare(Feeds item);

    void bindFooter(Feeds item);

    void bindCaption(Feeds item);
}
