/*
 * Declares an empty class with no fields or methods.
 */
package mobi.calrono.app.feedsV2.models;

public class EmptyModelPlaceholder {
}
