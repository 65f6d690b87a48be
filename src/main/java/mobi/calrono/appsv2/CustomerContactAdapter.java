/*
 * Lists a customer's contacts in a RecyclerView, reading the rows from the public items list,
 * which is filled from outside. Each row shows the profile section and two labels from the contact
 * JSON. The call button dials directly or offers a choice of numbers. A long press opens a popup
 * menu whose clicks go to ContactMenuListener along with the row position.
 */
package mobi.calrono.appsv2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.DialogUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerContactAdapter extends RecyclerView.Adapter<CustomerContactAdapter.ContactViewHolder> {

    public ArrayList<JSONObject> items;
    ContactsInCustomerFragment host;

    public CustomerContactAdapter(ContactsInCustomerFragment contactsInCustomerFragment) {
        this.host = contactsInCustomerFragment;
    }

    public boolean showContactMenu(View v, int position){
        PopupMenu popUp = new PopupMenu(host.getActivity(), v);

        popUp.setOnMenuItemClickListener(new ContactMenuListener(this,position));
        popUp.inflate(R.menu.report_popup);
        // The shared report_popup menu is reused, so its second and third entries are hidden here
        // and only the rest stay visible.
        popUp.getMenu().getItem(2).setVisible(false);
        popUp.getMenu().getItem(1).setVisible(false);
        popUp.show();
        return false;
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty until items is assigned.
        if(items==null) return 0;
        return items.size();
    }


     public class ContactViewHolder extends RecyclerView.ViewHolder {
        ImageView callButton;
        TextView  leftTopLabel;
        TextView leftMiddleLabel;
        TextView rightLabel;
        View profileSection;

        /**
         * Gives the anonymous listeners below the enclosing adapter, whose items list they read at
         * click time.
         */
        final CustomerContactAdapter getOwner(){
            return CustomerContactAdapter.this;
        }

        public void bind(JSONObject jsonObject) {
            DialogUtils.bindProfileSection(profileSection,jsonObject);

            String leftTopString = jsonObject.optString("leftTopLbl");
            this.leftTopLabel.setText(leftTopString);

            // The middle label's text comes from the "leftMiddleLbl" key; rightLabel is not set by
            // bind.
            String rightString = jsonObject.optString("leftMiddleLbl");

            this.leftMiddleLabel.setText(rightString);

        }

        ContactViewHolder(View itemView){
            super(itemView);
            this.profileSection = itemView.findViewById(R.id.profilePicSection);
            this.leftTopLabel = (TextView)itemView.findViewById(R.id.val1);
            this.leftMiddleLabel = (TextView)itemView.findViewById(R.id.val2);
            this.rightLabel = (TextView)itemView.findViewById(R.id.val3);

            callButton = (ImageView)itemView.findViewById(R.id.call);
            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    int pos = getAdapterPosition();
                    // NO_POSITION (-1) is reported while the row has no current adapter position,
                    // for example during a removal, so the click is dropped instead of indexing
                    // items with -1.
                    if(pos == RecyclerView.NO_POSITION) return;
                    JSONArray phones = getOwner().items.get(pos).optJSONArray("phone");
                    if(phones!=null) {

                        // Exactly one number opens the dialer at once. Any other length, including
                        // an empty array, shows PhoneListSheet with the numbers as JSON text under
                        // "phone", and the chosen number is dialed from the listener.
                        if(phones.length()==1) {
                            CallUtils.openDialer(view.getContext(), phones.optString(0));
                        } else {

                            PhoneListSheet frag = new PhoneListSheet();
                            Bundle args = new Bundle();
                            args.putString("phone",phones.toString());
                            frag.setArguments(args);
                            frag.setListener(new PhoneSelectListener() {
                                @Override
                                public void onPhoneSelected(String phoneNumber) {
                                    CallUtils.openDialer(view.getContext(), phoneNumber);

                                }
                            });
                            frag.show(host.getActivity().getSupportFragmentManager(), "");

                        }

                    }
                }
            });


            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View itemView) {
                    int pos = getAdapterPosition();

                    // The position is read at press time, so a row that has moved since binding
                    // still opens the menu for its current item.
                    getOwner().showContactMenu(itemView,pos);
                    return true;
                }
            });


        }
    }

    @Override
    public CustomerContactAdapter.ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.customer_contact_list_item, parent, false);
        return new CustomerContactAdapter.ContactViewHolder(itemView);
    }
}
