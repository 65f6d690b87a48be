/*
 * Shows a paged list of email threads, one row per CustomerEmail, and opens a thread's detail
 * screen when a row is tapped. PagedListAdapter passes each item to EmailViewHolder.bind. bind
 * fills in the sender, date, counts and attachment icon, and installs a click handler. On a tap,
 * the handler reads the item again from the adapter at the holder's current position. It sends
 * that item's ids to EmailListActivity as intent extras, together with the account details JSON
 * given to the constructor.
 */
package mobi.calrono.appsv2;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import mobi.calrono.app.email.EmailListActivity;
import mobi.calrono.app.email.models.CustomerEmail;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.DateUtils;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.util.DateFormatter;
import mobi.calrono.app.util.ImageLoader;

import org.json.JSONObject;

public class EmailThreadAdapter extends PagedListAdapter<CustomerEmail, EmailThreadAdapter.EmailViewHolder> {

  private static DiffUtil.ItemCallback<CustomerEmail> diffCallback =
    new DiffUtil.ItemCallback<CustomerEmail>() {
      @Override
      public boolean areItemsTheSame(
        CustomerEmail oldModel, CustomerEmail newModel) {
        // Rows are matched by _id, so an email whose fields change but keeps its id is updated in
        // place. get_id must be non-null on the old item because equals is called on it.
        return oldModel.get_id().equals(newModel.get_id());
      }

      @Override
      public boolean areContentsTheSame(
        CustomerEmail oldModel, CustomerEmail newModel) {
        // Contents count as unchanged when the two hashCode values are equal, so a row is rebound
        // only when CustomerEmail's hashCode differs.
        return oldModel.hashCode() == newModel.hashCode();
      }
    };
  JSONObject accountDetails;

  protected EmailThreadAdapter(JSONObject accountDetails) {
    super(diffCallback);
    this.accountDetails = accountDetails;
  }

  @Override
  public EmailThreadAdapter.EmailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view =
      LayoutInflater.from(parent.getContext())
        .inflate(R.layout.email_trail_layout, parent, false);

    return new EmailThreadAdapter.EmailViewHolder(view);
  }

  private void runAsyncTask(Context context, CustomerEmail item){
    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        // No background work is done for the opened thread.
        return null;
      }
    };

    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  @Override
  public void onBindViewHolder(EmailViewHolder holder, int position) {
    holder.bind(getItem(position));
  }

  class EmailViewHolder extends RecyclerView.ViewHolder {
    private TextView name;
    private TextView time;
    private ImageView profilePic;
    private TextView message;
    private TextView subject;
    private TextView defText;
    private TextView unreadCount;
    private TextView threadCount;
    private ImageView attachmentIcon;

    /**
     * This one pattern is used both to print and to reparse the timestamp in bindDate, so both
     * steps agree.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);

    EmailViewHolder(View view) {
      super(view);

      name = view.findViewById(R.id.name);
      time = view.findViewById(R.id.time);
      subject = view.findViewById(R.id.subject);
      message = view.findViewById(R.id.message);
      profilePic = view.findViewById(R.id.profilePic);
      defText = view.findViewById(R.id.defText);
      threadCount = view.findViewById(R.id.threadCount);
      unreadCount = view.findViewById(R.id.unreadMsgCount);
      attachmentIcon = view.findViewById(R.id.iv_attachment);
    }

    private void bindSender(CustomerEmail data) {
      // The picture is reset to the placeholder first because holders are recycled. Without this,
      // a row with no thumbnail would keep the previous row's picture.
      profilePic.setImageResource(R.drawable.circle_vector);

      if (data != null) {
        // A null or empty sender name falls back to the from address.
        if (data.getSender_name() != null && data.getSender_name().length() > 0) {
          name.setText(data.getSender_name());
        } else {
          name.setText(data.getFrom_mail());
        }

        if (data.getSender_profile_pic_thumbnail() != null
          && !data.getSender_profile_pic_thumbnail().equals("")) {
          ImageLoader.loadSmall(data.getSender_profile_pic_thumbnail(), profilePic);
          // Initials are cleared when a real picture is loaded so they do not draw over it.
          defText.setText("");
        } else {
          defText.setText(DialogUtils.getInitials(data.getFrom_mail()));
        }
      } else {
        name.setText(data.getFrom_mail());
        defText.setText(DialogUtils.getInitials(data.getFrom_mail()));
      }
    }

    private void bindDate(CustomerEmail data) {
      try {
        Calendar calendar = Calendar.getInstance();
        // getDate is read as epoch milliseconds. It is printed with dateFormat, normalized by
        // DateUtils, parsed back to a Date and passed to DateFormatter. Any exception along the
        // way is printed and the label is not updated.
        calendar.setTimeInMillis(data.getDate());

        time.setText(DateFormatter.format(dateFormat.parse(DateUtils.normalize(dateFormat.format(calendar.getTime())))));
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    public void bind(final CustomerEmail data) {
      subject.setText(data.getSubject());
      // A null snippet becomes an empty string before HTML parsing, so markup in the snippet
      // renders as styled text.
      message.setText(Html.fromHtml((data.getSnippet() == null) ? "" :data.getSnippet()));

      bindSender(data);
      bindDate(data);

      // getCount is both the plural quantity and the format argument, so a count of 1 selects the
      // singular form and prints 1.
      threadCount.setText(
        threadCount.getContext()
          .getResources()
          .getQuantityString(
            R.plurals.email_thread_count, data.getCount(), data.getCount()));

      unreadCount.setText(unreadCount.getContext().getResources().getString(R.string.open_count, data.getReceiver_open_mail_count()));

      attachmentIcon.setVisibility(data.getHas_attachment() ? View.VISIBLE : View.GONE);

      itemView.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // A click can arrive while the row is being removed or animated. NO_POSITION then
            // means there is no item to open.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
              return;
            }
            Intent intent = new Intent(view.getContext(), EmailListActivity.class);
            intent.putExtra("accountDetailsDto", accountDetails.toString());
            // Each extra reads the item from the adapter at the current position rather than the
            // bound data, so it reflects the list at click time.
            intent.putExtra("_id", outerAdapter().getItem(getAdapterPosition()).get_id());
            intent.putExtra("message-id", outerAdapter().getItem(getAdapterPosition()).getMessage_id());
            intent.putExtra("emailThread", outerAdapter().getItem(getAdapterPosition()).getEmailThread());
            // Unread ids are added only when the list is non-null and non-empty. The cast requires
            // the stored list to be an ArrayList.
            if (outerAdapter().getItem(getAdapterPosition()).getUnread_message_ids() != null && outerAdapter().getItem(getAdapterPosition()).getUnread_message_ids().size() > 0) {
              intent.putStringArrayListExtra("unread_message_ids", (ArrayList<String>)
                outerAdapter().getItem(getAdapterPosition()).getUnread_message_ids());
            }
            view.getContext().startActivity(intent);

            runAsyncTask(view.getContext(), outerAdapter().getItem(getAdapterPosition()));
          }
        });
    }

    final EmailThreadAdapter outerAdapter() {
      return EmailThreadAdapter.this;
    }
  }
}
