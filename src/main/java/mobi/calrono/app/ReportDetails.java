/*
 * Parcelable with no state of its own: CREATOR rebuilds an instance through the protected Parcel
 * constructor, and describeContents reports no special contents.
 */
package mobi.calrono.app;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Details of the report whose workflow is shown, passed as a parcelable extra.
 */
public class ReportDetails implements Parcelable {

    public ReportDetails() {
    }

    protected ReportDetails(Parcel in) {
    }

    public static final Creator<ReportDetails> CREATOR = new Creator<ReportDetails>() {
        @Override
        public ReportDetails createFromParcel(Parcel in) {
            return new ReportDetails(in);
        }

        @Override
        public ReportDetails[] newArray(int size) {
            // Returns an array of nulls of the requested size for the parcel framework to fill.
            return new ReportDetails[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
