package mobi.calrono.app.feedsV2;

/**
 * The feeds data source factory under the name the home feed view model keeps it by.
 */
public class ItemDataSourceFactory extends FeedsDataSourceFactory {
}
