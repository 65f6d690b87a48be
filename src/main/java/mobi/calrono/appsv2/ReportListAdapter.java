/*
 * Shows report rows built from JSON objects in a RecyclerView and forwards taps and long presses
 * to an ItemActionListener. Callers fill the public items list. Each row's bind reads fixed keys
 * from its object for the labels, picture, status, time and read state. applyStatus picks the
 * status icon and text by checking custom_status, then a closed status, then saved drafts, then
 * pending. Colors, fonts and the date pattern are loaded once in the constructor and shared by all
 * holders.
 */
package mobi.calrono.appsv2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.DateUtils;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.util.DateFormatter;
import mobi.calrono.appsv2.theme.fonts.FontProvider;

import org.json.JSONObject;

public class ReportListAdapter extends RecyclerView.Adapter<ReportListAdapter.ReportViewHolder> {
  /**
   * Callers change this list directly and nothing here calls a notify method, so callers must
   * notify the adapter after edits.
   */
  public ArrayList<JSONObject> items = new ArrayList<>();
  Context context;
  ItemActionListener clickListener;
  SimpleDateFormat dateFormat;
  FontProvider fontProvider;

  /**
   * Resolved once from resources so binding a row does not look them up again.
   */
  int pendingColor, approvedColor, calronoBlueColor, workflowPendingColor;

  public ReportListAdapter(Context context, ItemActionListener clickListener) {
    super();

    this.context = context;
    this.clickListener = clickListener;

    this.fontProvider = FontProvider.getInstance(this.context);
    dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);

    loadColors();
  }

  private void loadColors() {
    approvedColor = context.getResources().getColor(R.color.approved);
    pendingColor = context.getResources().getColor(R.color.pending);
    workflowPendingColor = context.getResources().getColor(R.color.workflow_pending);
    calronoBlueColor = context.getResources().getColor(R.color.calrono_blue);
  }

  private void applyStatus(JSONObject data, ImageView imageView, TextView statusText) {
    // Precedence runs custom_status, then status "closed", then has_saved_reports (draft), then
    // is_pending_report (pending), else open. Example: a row with status "closed" and
    // has_saved_reports true shows closed.
    if (data.optJSONObject("custom_status") != null) {
      statusText.setText(data.optJSONObject("custom_status").optString("name"));
      imageView.setImageResource(R.drawable.circle_vector);
      imageView.setColorFilter(calronoBlueColor);
    } else {
      if (data.optString("status").equals("closed")) {
        imageView.setImageResource(R.drawable.workflow_close_vector);
        imageView.setColorFilter(workflowPendingColor);
        statusText.setText(R.string.report_closed);
      } else {
        if (data.optBoolean("has_saved_reports")) {
          imageView.setImageResource(R.drawable.circle_vector);
          imageView.setColorFilter(workflowPendingColor);
          statusText.setText(R.string.report_status_draft);
        } else {
          // Pending and open use the same circle icon and differ only by tint.
          imageView.setImageResource(R.drawable.circle_vector);
          if (data.optBoolean("is_pending_report")) {
            imageView.setColorFilter(pendingColor);
            statusText.setText(R.string.report_status_pending);
          } else {
            imageView.setColorFilter(approvedColor);
            statusText.setText(R.string.report_status_open);
          }
        }
      }
    }
  }

  @Override
  public int getItemCount() {
    // A null list counts as empty.
    return this.items == null ? 0 : this.items.size();
  }

  @Override
  public void onBindViewHolder(ReportListAdapter.ReportViewHolder holder, int position) {
    holder.bind(items.get(position));
  }

  @Override
  public ReportListAdapter.ReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view =
      LayoutInflater.from(parent.getContext()).inflate(R.layout.app_list_item_activity, parent, false);
    return new ReportListAdapter.ReportViewHolder(view);
  }

  class ReportViewHolder extends RecyclerView.ViewHolder {
    private TextView leftTopLabel;
    private TextView leftBottom1Label;
    private TextView leftBottom1Value;
    private TextView leftBottom2Label;
    private TextView leftBottom2Value;
    private TextView statusText;
    private TextView rightValue;
    private LinearLayout reportHolder;
    private ImageView statusImage;
    private View profilePicSection;

    public ReportViewHolder(View itemView) {
      super(itemView);

      bindViews();
      applyTypefaces();
    }

    private void bindViews() {
      reportHolder = (LinearLayout) itemView.findViewById(R.id.report_holder);
      leftTopLabel = (TextView) itemView.findViewById(R.id.leftTopLbl);
      leftBottom1Label = (TextView) itemView.findViewById(R.id.leftBottom1LblVal);
      leftBottom1Value = (TextView) itemView.findViewById(R.id.leftBottom1Val);
      leftBottom2Label = (TextView) itemView.findViewById(R.id.leftBottom2LblVal);
      leftBottom2Value = (TextView) itemView.findViewById(R.id.leftBottom2Val);
      rightValue = (TextView) itemView.findViewById(R.id.rightVal);
      statusText = (TextView) itemView.findViewById(R.id.statusText);
      profilePicSection = itemView.findViewById(R.id.profilePicSection);
      statusImage = (ImageView) itemView.findViewById(R.id.statusImg);
      itemView.setOnLongClickListener(
        new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View v) {
            // getAdapterPosition is passed through unchecked, so the listener receives NO_POSITION
            // if the row is no longer bound.
            clickListener.onItemLongClick(v, getAdapterPosition());
            // Returning true consumes the long press so the click listener does not also fire.
            return true;
          }
        });

      itemView.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            clickListener.onItemClick(view, getAdapterPosition());
          }
        });
    }

    private void applyTypefaces() {
      leftTopLabel.setTypeface(fontProvider.getTitleTypeface());

      leftBottom1Label.setTypeface(fontProvider.getBodyTypeface());
      leftBottom1Value.setTypeface(fontProvider.getBodyTypeface());
      leftBottom2Label.setTypeface(fontProvider.getBodyTypeface());
      leftBottom2Value.setTypeface(fontProvider.getBodyTypeface());
      rightValue.setTypeface(fontProvider.getBodyTypeface());
      statusText.setTypeface(fontProvider.getBodyTypeface());
    }

    public void bind(JSONObject data) {
      // Rows marked as temporarily deleted stay in items but are hidden and given a 0 by 0 size,
      // so they take no space.
      if (data.has("delete_status") && data.optString("delete_status").equals("temporary")) {
        itemView.setVisibility(View.GONE);
        itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
        return;
      } else {
        // A recycled holder may have been collapsed by a deleted row, so visibility and full-width
        // wrap-content size are restored each time.
        itemView.setVisibility(View.VISIBLE);
        itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
      }

      leftTopLabel.setText(data.optString("leftTopLbl"));
      leftBottom1Label.setText(data.optString("leftBottom1Lbl"));
      leftBottom2Label.setText(data.optString("leftBottom2Lbl"));
      leftBottom1Value.setText(data.optString("leftBottom1Val"));
      leftBottom2Value.setText(data.optString("leftBottom2Val"));
      DialogUtils.bindProfileSection(this.profilePicSection, data.optJSONObject("image"));

      applyStatus(data, statusImage, statusText);

      // The time is cleared first so a recycled row does not keep the previous row's time.
      rightValue.setText("");
      try {
        // If modified_on is empty or fails to parse, rightValue stays empty.
        if (!data.optString("modified_on").equals("")) {
          // The value is normalized by DateUtils before parsing with dateFormat, so the normalized
          // string must match the dd-MM-yyyy HH:mm:ss pattern.
          String milliseconds = DateUtils.normalize(data.optString("modified_on"));

          Date date = dateFormat.parse(milliseconds);
          String time = DateFormatter.format(date);
          rightValue.setText(time);
        }
      } catch (ParseException e) {
        e.printStackTrace();
      }

      // Read and unread rows use different background drawables.
      if (data.optBoolean("is_read")) {
        reportHolder.setBackgroundResource(R.drawable.report_click_effect);
      } else {
        reportHolder.setBackgroundResource(R.drawable.unread_report_click);
      }
    }
  }
}
