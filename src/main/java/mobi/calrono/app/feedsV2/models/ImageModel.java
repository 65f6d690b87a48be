package mobi.calrono.app.feedsV2.models;

/**
 * An image of a profile's image list; seq_id is the _id of the post it comes from and pages the
 * list.
 */
public class ImageModel {

    public String image;

    public String pic_color;

    public String seq_id;
}
