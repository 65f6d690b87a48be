package mobi.calrono.app.myday.adapter;

import android.view.View;

import mobi.calrono.app.myday.data.models.MyDayBaseModel;

/**
 * A disabled or unknown card: it takes no space and shows nothing.
 */
public class EmptyViewHolder extends MyDayViewHolder {
    public EmptyViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(MyDayBaseModel model) {
    }
}
