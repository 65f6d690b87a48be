/*
 * Shows an editable invoice or quote screen built from an app definition, a pending working copy
 * and the account's stored invoice configuration, and returns the result to the calling screen.
 * onCreate binds views, reads intent extras, then loads data on a background task; its completion
 * fills every row from an InvoiceModel and recomputes totals and tax lines. Discount, advance,
 * date, address, email and phone edits write into that shared model, and each change to money
 * fields re-runs updateTotals. The toolbar's take-action popup either returns the built invoice
 * JSON directly or asks the server for a preview whose acceptance also returns it.
 */
package mobi.calrono.appsv2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Callback;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.PickItemListActivity;
import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.db.AppLoader;
import mobi.calrono.app.stages.ProcessDefinition;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.feeds.FullScreenImageDisply;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.network.ApiCall;
import mobi.calrono.app.network.ApiCallback;
import mobi.calrono.app.network.ApiClient;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.ui.dialog.DatePickerDialog2;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.app.util.PendingObjectStore;
import mobi.calrono.app.views.SemiBoldAutoHideTextView;
import mobi.calrono.appsv2.theme.AppTheme;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class InvoiceActivity extends BaseActivity {

    /**
     * Request code for the full-screen preview; a result of 1 from that screen returns the
     * invoice. It sits apart from the picker codes 1, 2, 3 and 5 so onActivityResult can tell all
     * five apart.
     */
    public static int PREVIEW_REQUEST_CODE = 4;

    public static String VAT_KEY = "vat";
    public static String SERVICE_TAX_KEY = "serviceTax";
    AlertDialog taxDialog;
    Toolbar toolbar;
    JSONObject app;
    JSONObject action;
    JSONObject workingCopy;
    AlertDialog loaderDialog;
    TextView loaderMessage;
    ImageView previewPageView;
    ImageView moreNumbersIcon;
    PopupMenu takeActionMenu;
    View takeActionView;
    SemiBoldAutoHideTextView billingGstnView;
    ImageView dueDateIcon;
    ImageView invoiceDateIcon;
    TextView addressView;
    TextView emailView;
    TextView phoneView;
    AppTheme theme;
    JSONObject invoiceData;
    LinearLayout customTaxSection;
    EditText discountField;
    EditText advanceField;
    RelativeLayout subTotalSection;
    RelativeLayout discountSection;
    RelativeLayout advanceSection;
    TextView subTotalView;
    TextView discountView;
    TextView advanceView;
    TextView dueDateView;
    RelativeLayout taxListSection;
    RelativeLayout serviceTaxSection;

    SemiBoldAutoHideTextView invoiceDateView;
    TextView cgstLabel;
    TextView sgstLabel;
    TextView igstLabel;
    TextView cgstValue;
    TextView sgstValue;
    TextView igstValue;
    TextView totalView;
    TextView amountPayableView;
    TextView serviceTaxView;
    SemiBoldAutoHideTextView taxNameView;
    /**
     * Tax picked in the tax dialog; it stays null until a row there is tapped, and
     * applyTaxComponents does nothing while it is null.
     */
    JSONObject selectedTax;
    RelativeLayout igstSection;
    RelativeLayout cgstSection;
    RelativeLayout sgstSection;
    TextView serviceTaxLabel;
    LinearLayout taxSection;
    LinearLayout gstSection;
    /**
     * Shared model every row reads and writes. It is built on the background thread in
     * loadInvoiceData and stays null until that finishes, so handlers that touch it assume loading
     * is done.
     */
    InvoiceModel invoice;
    /**
     * Parses the discount text into the model on every edit: blank or unparsable text such as
     * "12a" counts as 0.0, while "12.5" gives 12.5. Custom tax components are recomputed before
     * totals because their taxable value subtracts the discount.
     */
    public TextWatcher discountWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            if (discountField.getText().toString().trim().length() == 0) {
                invoice.discount = 0.0;
            } else {
                try {
                    invoice.discount = Double.parseDouble(discountField.getText().toString().trim());
                } catch (NumberFormatException e) {
                    invoice.discount = 0.0;
                }
            }
            applyTaxComponents();
            updateTotals();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };
    /**
     * Same parsing as the discount watcher, but an advance does not change taxes, so only the
     * totals are refreshed.
     */
    public TextWatcher advanceWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            if (advanceField.getText().toString().trim().length() == 0) {
                invoice.advance = 0.0;
            } else {
                try {
                    invoice.advance = Double.parseDouble(advanceField.getText().toString().trim());
                } catch (NumberFormatException e) {
                    invoice.advance = 0.0;
                }
            }
            updateTotals();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };
    EditText etTax;
    RelativeLayout amountPayableSection;
    RelativeLayout phoneSection;
    ScrollView scrollView;
    RelativeLayout invoiceDateSection;
    RelativeLayout dueDateSection;
    DatePickerDialog2 invoiceDatePicker;
    DatePickerDialog2 dueDatePicker;
    Calendar invoiceDateCalendar;
    Calendar dueDateCalendar;
    /**
     * Pattern used for both picked dates; the US locale keeps digits and layout fixed whatever the
     * device language, giving day, month and four-digit year joined by hyphens.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
    RelativeLayout addressSection;
    RelativeLayout fromAddressHolder;
    RelativeLayout emailSection;
    EditText ccEmailField;
    LinearLayout discountRow;
    LinearLayout amountRow;
    SemiBoldAutoHideTextView fromGstnView;
    SemiBoldAutoHideTextView fromAddressView;
    LinearLayout gstnHolder;
    LinearLayout fromGstnHolder;
    ImageView moreAddressesIcon;
    ImageView fromAddressIcon;
    EditText emailField;
    String appId;
    String accountId;
    JSONArray localTaxes;
    String ruleId;
    String userId;
    String actionId;
    String buttonId;
    JSONObject nodes;
    View loaderView;
    ImageView moreEmailsIcon;
    /**
     * Held so handleBack can cancel a preview request that is still running when the user backs
     * out of the loader.
     */
    ApiCall<ResponseBody> previewCall;

    /**
     * Picker request codes; the result code 1 is what onActivityResult treats as a completed pick
     * for each of them.
     */
    final int billingRequestCode = 1;
    final int emailRequestCode = 2;
    final int phoneRequestCode = 3;
    final int shippingRequestCode = 5;

    public void setupToolbar(){
        setSupportActionBar(toolbar);
        theme = new AppTheme(getApplicationContext(), AppTheme.TYPE_LIGHT);
        toolbarController = new ToolbarController(toolbar, theme);
        applyThemeColor(theme.primaryColor);
    }

    @Override
    public String getScreenName() {
        return null;
    }

    private boolean isAnyEmailInvalid(String[] emails) {
        if (emails == null || emails.length <= 0) return false;
        for (int i = 0; i < emails.length; i++) {
            String current = emails[i];
            if (!current.trim().equals("") && !Patterns.EMAIL_ADDRESS.matcher(current.trim()).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Binds every view from activity_invoice. It must run before setupToolbar, which needs the
     * toolbar found here, and before any update method that shows or hides these views.
     */
    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        invoiceDateView = (SemiBoldAutoHideTextView) findViewById(R.id.invoiceDate);
        taxNameView = (SemiBoldAutoHideTextView) findViewById(R.id.selectedTax);
        invoiceDateIcon = (ImageView) findViewById(R.id.selectInvoiceDate);
        dueDateIcon = (ImageView) findViewById(R.id.selectDueDate);

        discountField = (EditText) findViewById(R.id.etDiscount);
        advanceField = (EditText) findViewById(R.id.etAdvance);
        etTax = (EditText) findViewById(R.id.etTax);
        ccEmailField = (EditText) findViewById(R.id.etCCEmailAddress);
        taxListSection = (RelativeLayout) findViewById(R.id.taxListSection);
        subTotalSection = (RelativeLayout) findViewById(R.id.subTotalSection);
        serviceTaxSection = (RelativeLayout) findViewById(R.id.serviceTaxSection);
        discountSection = (RelativeLayout) findViewById(R.id.discountSection);
        discountRow = (LinearLayout) findViewById(R.id.discountSection1);
        amountRow = (LinearLayout) findViewById(R.id.amountSection);
        gstSection = (LinearLayout) findViewById(R.id.gstSection);
        advanceSection = (RelativeLayout) findViewById(R.id.advanceSection);
        taxSection = (LinearLayout) findViewById(R.id.taxSection);
        gstnHolder = (LinearLayout) findViewById(R.id.gstnHolder);
        fromGstnHolder = (LinearLayout) findViewById(R.id.fromGstnHolder);
        fromAddressHolder = (RelativeLayout) findViewById(R.id.fromAddressHolder);

        customTaxSection = (LinearLayout) findViewById(R.id.customTaxSection);
        invoiceDateSection = (RelativeLayout) findViewById(R.id.invoiceDateSection);
        dueDateSection = (RelativeLayout) findViewById(R.id.dueDateSection);
        addressSection = (RelativeLayout) findViewById(R.id.addressSection);
        emailSection = (RelativeLayout) findViewById(R.id.emailSection);
        phoneSection = (RelativeLayout) findViewById(R.id.phoneSection);
        amountPayableSection = (RelativeLayout) findViewById(R.id.amountPayableSection);
        cgstSection = (RelativeLayout) findViewById(R.id.cgstSection);
        sgstSection = (RelativeLayout) findViewById(R.id.sgstSection);
        igstSection = (RelativeLayout) findViewById(R.id.igstSection);
        billingGstnView = (SemiBoldAutoHideTextView) findViewById(R.id.billingGstn);
        fromGstnView = (SemiBoldAutoHideTextView) findViewById(R.id.fromGstn);

        fromAddressView = (SemiBoldAutoHideTextView) findViewById(R.id.fromAddress);
        subTotalView = (TextView) findViewById(R.id.subTotal);
        serviceTaxView = (TextView) findViewById(R.id.serviceTax);
        discountView = (TextView) findViewById(R.id.discount);
        advanceView = (TextView) findViewById(R.id.advance);
        amountPayableView = (TextView) findViewById(R.id.amountPayable);
        serviceTaxLabel = (TextView) findViewById(R.id.serviceTaxLbl);
        totalView = (TextView) findViewById(R.id.total);
        addressView = (TextView) findViewById(R.id.address);
        emailView = (TextView) findViewById(R.id.emailAddress);
        phoneView = (TextView) findViewById(R.id.phoneNumber);
        dueDateView = (TextView) findViewById(R.id.dueDate);
        // Inflated with no parent so it can later become the loader dialog's content view in
        // createLoaderDialog; loaderMessage is taken from it so generatePreview can change the
        // text.
        loaderView = LayoutInflater.from(this).inflate(R.layout.invoice_loader_dlg_layout, null);
        loaderMessage = (TextView) loaderView.findViewById(R.id.dlgMsg);

		cgstLabel = (TextView) findViewById(R.id.cgstLbl);
        sgstLabel = (TextView) findViewById(R.id.sgstLbl);
        igstLabel = (TextView) findViewById(R.id.igstLbl);
        cgstValue = (TextView) findViewById(R.id.cgstVal);
        sgstValue = (TextView) findViewById(R.id.sgstVal);
        igstValue = (TextView) findViewById(R.id.igstVal);

        moreNumbersIcon = (ImageView) findViewById(R.id.moreNumbers);
        moreEmailsIcon = (ImageView) findViewById(R.id.moreEmails);
        moreAddressesIcon = (ImageView) findViewById(R.id.moreAddresses);
        fromAddressIcon = (ImageView) findViewById(R.id.fromAddressIcon);

        emailField = (EditText) findViewById(R.id.etEmailAddress);
        scrollView = (ScrollView) findViewById(R.id.scrollView);


        billingGstnView.setAutoHideView(gstnHolder);
        fromGstnView.setAutoHideView(fromGstnHolder);

    }

    /**
     * Sets visibility and click behaviour of each row from the loaded model. Order matters where
     * two calls touch the same view: updateFromAddressRow shows the from-address holder whenever a
     * list exists, and updateAddressRow, called later, hides it again when that list is empty.
     */
    private void initSections() {
        updateFromAddressRow();
        updateTaxVisibility();
        updateInvoiceFlags();
        updateDiscountVisibility();
        updateInvoiceDateRow();
        updateDueDateRow();
        updateBillingAddressRow();
        updateAddressRow();
        updateEmailRow();
        updatePhoneRow();
    }

    /**
     * Each picker is built around its own Calendar; the date-selection handlers later set these
     * calendars to the chosen date.
     */
    private void initDatePickers() {
        invoiceDateCalendar = Calendar.getInstance();
        dueDateCalendar = Calendar.getInstance();
        invoiceDatePicker = new DatePickerDialog2(this, invoiceDateCalendar, false);
        dueDatePicker = new DatePickerDialog2(this, dueDateCalendar, false);
    }

    /**
     * Copies the model's default customer address, email, phone and from-address into the model's
     * selected values and shows them. A missing customer address leaves its address and GSTN texts
     * empty.
     */
    private void populateFields() {
        invoiceDateView.setText(invoice.getInvoiceDateText());
        dueDateView.setText(invoice.getDueDateText());
        invoice.setCustomerAddress(invoice.getDefaultCustomerAddress());
        addressView.setText(invoice.getCustomerAddress()!=null?invoice.getCustomerAddress().optString("address"):"");
        billingGstnView.setText(invoice.getCustomerAddress()!=null?invoice.getCustomerAddress().optString("gstn"):"");
        invoice.setEmail(invoice.getDefaultEmail());
        emailView.setText(invoice.email);
        invoice.setPhone(invoice.getDefaultPhone());
        phoneView.setText(invoice.phone);
        invoice.setFromAddress(invoice.getDefaultFromAddress());
        fromAddressView.setText(invoice.fromAddress.optString("address"));
        fromGstnView.setText(invoice.fromAddress.optString("gstn"));
    }

    /**
     * Builds the model off the UI thread, then fills the screen on it. readIntentExtras must
     * already have run, since accountId and localTaxes are read here.
     */
    private void loadInvoiceData() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                // With no app definition found, an empty JSON object is used so the model still
                // receives a non-null app.
                ProcessDefinition processDefinition = new AppLoader(InvoiceActivity.this).getApp(getIntent().getStringExtra("appId"), getIntent().getStringExtra("accountId"));
                if (processDefinition != null) app = processDefinition.getJson();
                else app = new JSONObject();
                action = JsonUtils.toJsonObject(getIntent().getStringExtra("action"));
                // The working copy is handed over through PendingObjectStore under the key passed
                // in the intent rather than as an intent extra.
                workingCopy = (JSONObject) PendingObjectStore.take(getIntent().getStringExtra("workingCopyUUID"));
                // Missing configuration leaves invoiceData null, which onPostExecute treats as the
                // invoice feature being unavailable.
                invoiceData = AppDatabase.getInstance(getApplicationContext()).getAppConfig("invoice", getApplicationContext(), accountId);
                invoice = new InvoiceModel(workingCopy, action, invoiceData, localTaxes);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Only a present invoice configuration lets the screen continue; otherwise a toast
                // is shown and the screen closes.
                if (invoiceData != null) {
                    initSections();
                    populateFields();
                    // prepare runs after the rows are set up and before the first updateTotals so
                    // the totals are computed from prepared values.
                    invoice.prepare();
                    updateTotals();
                    updateTaxBreakdown();
                    // The loader dialog exists only from this point; handleBack checks it for
                    // null, and generatePreview shows it.
                    createLoaderDialog();
                    updateTaxListClick();
                    updateTitle();
                    // The scroll view is made visible only here, after every row has its data.
                    scrollView.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.invoice_app_not_avail), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }.execute();

    }



    /**
     * Builds the non-cancelable progress dialog used while a preview is generated. Its key
     * listener catches the back key, routes it to handleBack and returns true so the dialog does
     * not handle it further; other keys pass through.
     */
    private void createLoaderDialog() {
        loaderDialog = new AlertDialog.Builder(this).setCancelable(false).setView(loaderView).create();
        loaderDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                if (i == KeyEvent.KEYCODE_BACK) {
                    handleBack();
                    return true;
                }
                return false;
            }
        });
    }

	/**
	 * Sends the invoice back to the caller with result code 1 and closes. The extras carry a copy
	 * of nodes with the invoice merged in under "invoice", the invoice on its own, and the button,
	 * rule and action ids.
	 */
	private void returnInvoiceResult(){
        // Round-tripping nodes through a string gives a separate object, so adding "invoice"
        // leaves the stored nodes untouched for later previews.
        JSONObject data = JsonUtils.toJsonObject(nodes.toString());
        JsonUtils.put(data,"invoice" ,buildInvoiceJson());
        Intent result = new Intent();
        result.putExtra("data",data.toString());
        // buildInvoiceJson runs a second time here, giving a separate object with the same content
        // as the one placed in data.
        result.putExtra("invoice",buildInvoiceJson().toString());
        result.putExtra("buttonId",buttonId);
        result.putExtra("ruleId",ruleId);
        result.putExtra("actionId",actionId);
        setResult(1,result);
        finish();
    }

    /**
     * Opens the list picker over the model's from-addresses; the pick comes back under
     * shippingRequestCode and becomes the from address.
     */
    View.OnClickListener selectAddressListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), PickItemListActivity.class);
            intent.putExtra("lbl", getString(R.string.invoice_select_address));
            intent.putExtra("action", "address");
            intent.putExtra("source", invoice.getFromAddresses().toString());
            startActivityForResult(intent, shippingRequestCode);
        }
    };

    /**
     * Opens the list picker over the customer addresses; the pick comes back under
     * billingRequestCode and becomes the customer address.
     */
    View.OnClickListener selectBillingAddressListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), PickItemListActivity.class);
            intent.putExtra("lbl", getString(R.string.invoice_select_address));
            intent.putExtra("action", "address");
            intent.putExtra("source", invoice.getCustomerAddresses().toString());
            startActivityForResult(intent, billingRequestCode);
        }
    };



    /**
     * Opens the picker over the model's emails; it is attached only when there is more than one to
     * choose from.
     */
    View.OnClickListener selectEmailListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), PickItemListActivity.class);
            intent.putExtra("lbl", getString(R.string.select_email));
            intent.putExtra("action", "email");
            intent.putExtra("source", invoice.getEmails().toString());
            startActivityForResult(intent, emailRequestCode);
        }
    };
    /**
     * Opens the picker over the model's phone numbers; like the email picker it is attached only
     * when there are several.
     */
    View.OnClickListener selectPhoneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), PickItemListActivity.class);
            intent.putExtra("lbl", getString(R.string.invoice_select_number));
            intent.putExtra("action", "phone");
            intent.putExtra("source", invoice.getPhones().toString());
            startActivityForResult(intent, phoneRequestCode);
        }
    };

    /**
     * Routes each finished sub-screen by request code; any result code other than 1 is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Accepting the full-screen preview sends the same result as choosing send from the menu.
        if (requestCode == PREVIEW_REQUEST_CODE && resultCode == 1) {
            returnInvoiceResult();
        } else if (requestCode == billingRequestCode && resultCode == 1) {
            JSONObject selectedData = JsonUtils.toJsonObject(data.getStringExtra("selected"));
            invoice.setCustomerAddress(selectedData);
            addressView.setText(selectedData.optString("address"));
            billingGstnView.setText(selectedData.optString("gstn"));
            updateTotals();
            updateTaxBreakdown();
        }else if (requestCode == shippingRequestCode && resultCode == 1) {
            JSONObject selectedData = JsonUtils.toJsonObject(data.getStringExtra("selected"));
            invoice.setFromAddress(selectedData);
            fromAddressView.setText(selectedData.optString("address"));
            fromGstnView.setText(selectedData.optString("gstn"));
            updateTotals();
            updateTaxBreakdown();
        }
        else if (requestCode == emailRequestCode && resultCode == 1) {
            // Email and phone picks are plain strings and do not touch any amount, so no
            // recomputation follows.
            String selectedData = data.getStringExtra("selected");
            invoice.setEmail(selectedData);
            emailView.setText(selectedData);
        } else if (requestCode == phoneRequestCode && resultCode == 1) {
            String selectedData = data.getStringExtra("selected");
            invoice.setPhone(selectedData);
            phoneView.setText(selectedData);
        }
    }

    /**
     * Reads the ids, the nodes JSON and the locally held taxes from the intent. localTaxes arrives
     * through PendingObjectStore like the working copy; the button id is read from the extra
     * "button_id".
     */
    private void readIntentExtras() {
        ruleId = getIntent().getStringExtra("ruleId");
        appId = getIntent().getStringExtra("appId");
        accountId = getIntent().getStringExtra("accountId");
        userId = getIntent().getStringExtra("userId");
        actionId = getIntent().getStringExtra("actionId");
        buttonId = getIntent().getStringExtra("button_id");
        localTaxes = (JSONArray) PendingObjectStore.take(getIntent().getStringExtra("local"));
        nodes = JsonUtils.toJsonObject(getIntent().getStringExtra("nodes"));
    }

    /**
     * Builds the invoice JSON sent to the caller and to the preview service. For a quote, where
     * isInvoice is false, advance and amountPayable are written as 0.0 and performa as 1, so only
     * invoices carry payment figures.
     */
    private JSONObject buildInvoiceJson() {
        JSONObject invoice = new JSONObject();

        JsonUtils.put(invoice, "discountAmount", this.invoice.getDiscountAmount());
        JsonUtils.put(invoice, "invoiceDate", this.invoice.invoiceDate);
        JsonUtils.put(invoice, "advance", !this.invoice.isInvoice ? 0.0 : this.invoice.advance);
        JsonUtils.put(invoice, "total", this.invoice.total);
        JsonUtils.put(invoice, "performa", !this.invoice.isInvoice ? 1 : 0);
        JsonUtils.put(invoice, ApiConfig.DUE_DATE, this.invoice.dueDate.trim());
        JsonUtils.put(invoice, "amountPayable", !this.invoice.isInvoice ? 0.0 : this.invoice.amountPayable);
        JsonUtils.put(invoice, "subTotal", this.invoice.getSubTotal());
        JsonUtils.put(invoice, "action", "linkApp");
        JsonUtils.put(invoice, "customerAddress", this.invoice.getCustomerAddress());
        JsonUtils.put(invoice, "fromAddress", this.invoice.getFromAddress());
        // With no email selected in the model, the free-text email field shown by updateEmailRow
        // supplies the recipient.
        if (this.invoice.email != null) {
            JsonUtils.put(invoice, "toEmail", this.invoice.email);
        } else {
            JsonUtils.put(invoice, "toEmail", emailField.getText().toString());
        }
        // cc is added only when the cc field has any text; by the time this runs from the
        // take-action menu, hasInvalidCcEmail has already passed.
        if (!ccEmailField.getText().toString().equals("")) {
            JsonUtils.put(invoice, "cc", getCcEmails());
        }
        JsonUtils.put(invoice, "customerPhone", this.invoice.phone);
        // The tax object is included only for GST invoices; other tax modes send their effect only
        // through the totals.
        if (this.invoice.isGst()) {
            JsonUtils.put(invoice, "tax", this.invoice.getTax());
        }
        JsonUtils.put(invoice, "buttonId", buttonId);
        JsonUtils.put(invoice, "actionId", actionId);
        JsonUtils.put(invoice, "ruleId", ruleId);
        return invoice;
    }

    private JSONArray getCcEmails() {
        JSONArray copyEmails = new JSONArray();
        if (!ccEmailField.getText().toString().trim().equals("")) {
            String[] emailsString = ccEmailField.getText().toString().split(",| ");
            if (emailsString == null || emailsString.length <= 0) return copyEmails;
            for (int i = 0; i < emailsString.length; i++) {
                String current = emailsString[i];
                if (!current.trim().equals("") && Patterns.EMAIL_ADDRESS.matcher(current.trim()).matches()) {
                    copyEmails.put(emailsString[i]);
                }
            }
        }
        return copyEmails;
    }

    /**
     * True when the cc field has text and any comma- or space-separated token fails the email
     * check; an empty field is never invalid.
     */
    private boolean hasInvalidCcEmail() {
        if (!ccEmailField.getText().toString().trim().equals("")) {
            String[] emailsString = ccEmailField.getText().toString().split(",| ");
            if (isAnyEmailInvalid(emailsString)) return true;
        }
        return false;
    }

    /**
     * Redraws the money rows from the model. calculateTotal must run after the subtotal and
     * discount texts are read and before total, advance and amount payable are shown, as those
     * depend on the freshly computed total.
     */
    private void updateTotals() {
        subTotalView.setText(String.valueOf(invoice.getSubTotal()));
        discountView.setText(invoice.getDiscountText());
        invoice.calculateTotal();
        totalView.setText(String.valueOf(invoice.total));
        advanceView.setText(invoice.getAdvanceText());
        amountPayableView.setText(invoice.getAmountPayableText());
    }

    /**
     * While the preview loader is up, back dismisses it and cancels the request, keeping the user
     * on this screen; otherwise the screen closes.
     */
    private void handleBack() {
        if (loaderDialog != null && loaderDialog.isShowing()) {
            loaderDialog.dismiss();
            previewCall.cancel();
        } else finish();
    }

	/**
	 * The discount row and its watcher appear only when discounts are enabled and the configured
	 * discountField is not read-only. When hidden, no watcher is attached and the model keeps
	 * whatever discount it was built with.
	 */
	private void updateDiscountVisibility() {
        if (invoice.discountEnabled){
            if (invoice.fields != null && invoice.fields.optJSONObject("discountField") != null && (!invoice.isReadOnly(invoice.fields.optJSONObject("discountField")))) {
                discountRow.setVisibility(View.VISIBLE);
                discountField.addTextChangedListener(discountWatcher);
            } else {
                discountRow.setVisibility(View.GONE);
            }
        }else {
            discountRow.setVisibility(View.GONE);
        }
    }

    /**
     * Drives the due-date row: it is shown when due dates are enabled and, when the configured
     * due-date field is not read-only, a tap opens invoiceDatePicker and the chosen date is stored
     * as the model's due date.
     */
    private void updateInvoiceDateRow() {
        if (invoice.dueDateEnabled) {
            dueDateSection.setVisibility(View.VISIBLE);
            // A read-only field keeps the row visible but hides its picker icon and attaches no
            // click handler.
            if (!invoice.isReadOnly(invoice.fields.optJSONObject(ApiConfig.DUE_DATE))){
                dueDateSection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        invoiceDatePicker.showPicker();
                        invoiceDatePicker.setOnDateSelectedListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                invoiceDatePicker.dismiss();
                                Date date = invoiceDatePicker.getSelectedDate();
                                invoiceDateCalendar.setTime(date);
                                // The selected date is formatted with dateFormat, and that same
                                // string goes to both the model and the row's text.
                                String dateString = dateFormat.format(date);
                                invoice.setDueDate(dateString);
                                dueDateView.setText(dateString);
                            }
                        });
                    }
                });
            }
            else dueDateIcon.setVisibility(View.GONE);
        } else {
            dueDateSection.setVisibility(View.GONE);
        }
    }
    /**
     * With one email it is shown without the more icon; with several, tapping opens the picker;
     * with none the section and the manual email field are made visible so an address can be
     * typed.
     */
    private void updateEmailRow() {
        if (invoice.getEmailCount() > 0) {
            if (invoice.getEmailCount() == 1) {
                moreEmailsIcon.setVisibility(View.GONE);
            } else {
                emailSection.setOnClickListener(selectEmailListener);
            }
        } else {
            emailSection.setVisibility(View.VISIBLE);
            emailField.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Sets click behaviour for the from-address holder by count: one address hides the chooser
     * icon, several make the holder open the picker, none hide the holder.
     */
    private void updateAddressRow() {
        if (invoice.getFromAddressCount() > 0) {
            if (invoice.getFromAddressCount() == 1) {
                fromAddressIcon.setVisibility(View.GONE);
            } else {
                fromAddressHolder.setOnClickListener(selectAddressListener);
                fromAddressIcon.setVisibility(View.VISIBLE);
            }
        } else {
            fromAddressHolder.setVisibility(View.GONE);
        }
    }
    /**
     * Shows the from-address holder whenever the model returns a non-null list; updateAddressRow
     * runs later and settles the empty case.
     */
    private void updateFromAddressRow() {
        if(invoice.getFromAddresses()!=null){
            fromAddressHolder.setVisibility(View.VISIBLE);
        } else {
            fromAddressHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Drives the invoice-date row: when the configured invoiceDate field is editable, the row is
     * shown and a tap opens dueDatePicker, whose choice becomes the model's invoice date. A
     * read-only field only hides the picker icon.
     */
    private void updateDueDateRow() {
        if (!invoice.isReadOnly(invoice.fields.optJSONObject("invoiceDate"))) {
            invoiceDateSection.setVisibility(View.VISIBLE);
            invoiceDateSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dueDatePicker.showPicker();
                    dueDatePicker.setOnDateSelectedListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dueDatePicker.dismiss();
                            Date date = dueDatePicker.getSelectedDate();
                            dueDateCalendar.setTime(date);
                            String dateString = dateFormat.format(date);
                            // The take-action menu refuses to continue while this invoice date is
                            // blank, so this handler is the on-screen way to fill it.
                            invoice.setInvoiceDate(dateString);
                            invoiceDateView.setText(dateString);
                        }
                    });
                }
            });
        } else {
            invoiceDateIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Advance entry is enabled only for real invoices that allow it; the watcher is attached only
     * then, so for quotes typed advance text never reaches the model.
     */
    private void updateInvoiceFlags() {
        if (this.invoice.advanceAllowed && this.invoice.isInvoice) {
            invoice.setAdvanceEnabled(true);
            advanceField.addTextChangedListener(advanceWatcher);
        } else invoice.setAdvanceEnabled(false);
    }

    /**
     * Only non-GST invoices get a tappable tax list that opens the tax dialog; GST invoices use
     * the fixed CGST/SGST/IGST rows instead.
     */
    private void updateTaxListClick() {
        if (!invoice.isGst()) {
            taxListSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTaxDialog();
                }
            });
        }
    }

    /**
     * Same pattern as the email row, except that with no phone numbers the whole section is hidden
     * instead of offering a text field.
     */
    private void updatePhoneRow() {
        if (invoice.getPhoneCount() > 0) {
            if (invoice.getPhoneCount() == 1) {
                moreNumbersIcon.setVisibility(View.GONE);
            } else {
                phoneSection.setOnClickListener(selectPhoneListener);
            }
        } else {
            phoneSection.setVisibility(View.GONE);
        }
    }

    /**
     * Runs after initSections, so for a quote it overrides any due-date visibility set earlier and
     * hides that row.
     */
    private void updateTitle() {
        if (invoice.isInvoice) getToolbar().setTitle(getString(R.string.invoice_details));
        else {
			dueDateSection.setVisibility(View.GONE);
			getToolbar().setTitle(R.string.quote_details);
		}
    }

    /**
     * For GST, the model's tax object selects either one IGST line showing its amount, or CGST and
     * SGST lines that split the amount equally; no tax object hides all three. Non-GST invoices
     * show the model's tax amount and label in the service-tax row instead.
     */
    private void updateTaxBreakdown() {
        if (invoice.isGst()) {
            JSONObject tax = (invoice.getGstTax());
            if (tax != null) {
                if (tax.optBoolean("igst")) {
                    igstSection.setVisibility(View.VISIBLE);
                    sgstSection.setVisibility(View.GONE);
                    cgstSection.setVisibility(View.GONE);
                    igstLabel.setText(getString(R.string.igst));
                    igstValue.setText(String.valueOf(tax.optString("amount")));
                } else {
                    igstSection.setVisibility(View.GONE);
                    sgstSection.setVisibility(View.VISIBLE);
                    cgstSection.setVisibility(View.VISIBLE);
					Double taxRate = .0;
					Double halfAmount =  .0;
					if(tax.optDouble("value")!=0.0) taxRate = tax.optDouble("value");
					// A missing or zero amount leaves each half at 0.0; an amount of 180 shows
					// 90.0 on both the CGST and SGST lines.
					if(tax.optDouble("amount", 0.0)!=0.0) halfAmount = tax.optDouble("amount", 0.0)/2;
                    cgstLabel.setText(getString(R.string.cgst));
                    cgstValue.setText(String.valueOf(halfAmount));
                    sgstLabel.setText(getString(R.string.sgst));
                    sgstValue.setText(String.valueOf(halfAmount));
                }
            } else {
                igstSection.setVisibility(View.GONE);
                sgstSection.setVisibility(View.GONE);
                cgstSection.setVisibility(View.GONE);
            }
        } else {
            serviceTaxView.setText(String.valueOf(invoice.getTaxAmount()));
            serviceTaxLabel.setText(invoice.getTaxLabel());
        }
    }

    /**
     * The GST block is shown only for GST invoices. Whichever branch runs, the method ends with
     * the tax list and service-tax rows hidden.
     */
    private void updateTaxVisibility() {
        if (invoice.isGst()) {
            gstSection.setVisibility(View.VISIBLE);
            taxListSection.setVisibility(View.GONE);
        } else {
            gstSection.setVisibility(View.GONE);
            taxListSection.setVisibility(View.VISIBLE);
        }
        taxListSection.setVisibility(View.GONE);
        serviceTaxSection.setVisibility(View.GONE);
    }

    /**
     * Same count rule for customer addresses: one hides the more icon, several make the section
     * open the picker, none hide the section.
     */
    private void updateBillingAddressRow() {
        if (invoice.getCustomerAddressCount() > 0) {
            if (invoice.getCustomerAddressCount() == 1) {
                moreAddressesIcon.setVisibility(View.GONE);
            } else {
                moreAddressesIcon.setVisibility(View.VISIBLE);
                addressSection.setOnClickListener(selectBillingAddressListener);
            }
        } else {
            addressSection.setVisibility(View.GONE);
        }
    }

    /**
     * Order matters: views must exist before the toolbar is set up, and intent extras must be read
     * before loadInvoiceData starts its background work.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice);
        initViews();
        setupToolbar();
        initDatePickers();
        readIntentExtras();
        loadInvoiceData();
    }

    /**
     * Turns the done item's action view into a "take action" label coloured from the theme, so
     * setupToolbar must have created theme first. Tapping it shows the popup built by
     * showTakeActionMenu; with no action view, no popup is created.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.filter_page_menu, menu);
        menu.findItem(R.id.action_done).setVisible(true);
        getToolbarController().setTitle(getString(R.string.invoice_details));
        takeActionView = menu.findItem(R.id.action_done).getActionView();
        if (takeActionView != null) {
            ((TextView) takeActionView).setText(getString(R.string.take_action));
            ((TextView) takeActionView).setTextColor(theme.fontOverPrimaryColor);
            takeActionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    takeActionMenu.show();
                }
            });
            showTakeActionMenu();
        }
        // Both the toolbar back arrow and the loader's back key go through handleBack, so backing
        // out cancels a running preview before it can close the screen.
        getToolbar().setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_back));
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Builds the popup with item id 0 for send and 1 for preview. Every tap is checked in order
     * for network access, a non-blank invoice date and valid cc emails; the first failure shows a
     * toast and does nothing else.
     */
    public void showTakeActionMenu(){
        takeActionMenu = new PopupMenu(this, takeActionView);
        takeActionMenu.getMenu().add(0, 0, 0, DialogUtils.getLabel("send"));
        takeActionMenu.getMenu().add(0, 1, 1, DialogUtils.getLabel("preview"));
        takeActionMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (!NetworkUtils.isConnected(getApplicationContext()))
                    Toast.makeText(getApplicationContext(), getString(R.string.network_conn_problems), Toast.LENGTH_SHORT).show();
                else if (invoice.invoiceDate.trim().equals(""))
                    Toast.makeText(getApplicationContext(), getString(R.string.invoice_date_not_available), Toast.LENGTH_SHORT).show();
                else  if (hasInvalidCcEmail())
                        Toast.makeText(getApplicationContext(), getString(R.string.invalid_email), Toast.LENGTH_SHORT).show();
                    else {
                        // Send returns the invoice at once; preview asks the server for images
                        // first, and the invoice is returned only if the preview screen comes back
                        // with result 1.
                        switch (menuItem.getItemId()) {
                            case 0:
                                returnInvoiceResult();
                                break;
                            case 1:
                                generatePreview();
                                break;
                        }
                    }
                return true;
            }
        });
    }

    /**
     * Asks the server to render the invoice or proforma and opens the rendered pages full screen.
     * It relies on loadInvoiceData having finished, as it reads the model and shows loaderDialog.
     */
    public void generatePreview() {
        if (invoice.isInvoice) loaderMessage.setText(R.string.generating_invoice_msg);
        else loaderMessage.setText(R.string.generating_proforma_invoice_msg);
        loaderDialog.show();
        // The request carries the same merged nodes-and-invoice JSON that returnInvoiceResult
        // sends back, posted as one multipart form field named "bulkData".
        JSONObject data = JsonUtils.toJsonObject(nodes.toString());
        JsonUtils.put(data, "invoice", buildInvoiceJson());
        MultipartBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("bulkData", data.toString()).build();
        previewCall = ApiClient.getInstance(getApplicationContext()).create(ApiService.class)
                .previewInvoice(requestBody);
        // Network errors, failures and error responses all end the same way: a technical-error
        // toast and the loader dismissed, leaving the user on this screen.
        previewCall.enqueue(new ApiCallback<ResponseBody>() {
            @Override
            public void onNetworkError(IOException exception) {
                Toast.makeText(getApplicationContext(), R.string.technical_error, Toast.LENGTH_SHORT).show();
                loaderDialog.dismiss();
            }

            @Override
            public void onFailure(Throwable th) {
                Toast.makeText(getApplicationContext(), R.string.technical_error, Toast.LENGTH_SHORT).show();
                loaderDialog.dismiss();
            }

            @Override
            public void onErrorResponse(String responseString) {
                Toast.makeText(getApplicationContext(), R.string.technical_error, Toast.LENGTH_SHORT).show();
                loaderDialog.dismiss();
            }

            @Override
            public void onSuccess(ResponseBody response) {
                JSONObject result;
                // An unreadable or non-JSON body becomes an empty object, which then fails the
                // success check below.
                try {
                    result = JsonUtils.toJsonObject(response.string());
                } catch (Exception e) {
                    result = new JSONObject();
                }
                // A preview counts only when success is true and result.images holds at least one
                // entry; anything else dismisses the loader and shows the preview-failed toast.
                if (result.optBoolean("success")) {
                    if (result.optJSONObject("result") != null && result.optJSONObject("result").optJSONArray("images") != null
                            && result.optJSONObject("result").optJSONArray("images").length() > 0) {
                        JSONArray images = result.optJSONObject("result").optJSONArray("images");
                        // optString gives an empty string when print_text is absent, so the viewer
                        // always receives a non-null value.
                        final String printText = result.optJSONObject("result").optString("print_text");
                        if (images != null && images.length() > 0) {
                            final JSONObject resultJson = result;
                            Callback imageLoadCallback = new Callback() {

                                @Override
                                public void onSuccess() {
                                    loaderDialog.dismiss();

                                    // The viewer gets the full image list as a JSON string, the
                                    // invoice flag and the print text, and is started for a result
                                    // so its acceptance can return the invoice.
                                    Intent intent = new Intent(InvoiceActivity.this, FullScreenImageDisply.class);
                                    intent.putExtra("images", resultJson.optJSONObject("result").optJSONArray("images").toString());
                                    intent.putExtra("invoice", true);
                                    intent.putExtra("print_text", printText);
                                    startActivityForResult(intent, PREVIEW_REQUEST_CODE);

                                }

                                // If the first image cannot load, the loader is dismissed with no
                                // message and the viewer is not opened.
                                @Override
                                public void onError(Exception e) {

                                    loaderDialog.dismiss();
                                }

                            };
                            // The ImageView exists only so the loader fetches the high-resolution
                            // first image before the viewer opens. The loader holds its target
                            // weakly, so the screen keeps it until the image is in.
                            previewPageView = new ImageView(InvoiceActivity.this.getApplicationContext());
                            ImageLoader.loadHighRes(images.optString(0), previewPageView, imageLoadCallback);
                        } else {
                            loaderDialog.dismiss();
                            Toast.makeText(
                                    getApplicationContext(),
                                    getString(R.string.preview_generation_failed),
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    } else {
                        loaderDialog.dismiss();
                        Toast.makeText(
                                getApplicationContext(),
                                R.string.preview_generation_failed,
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                } else {
                    Toast.makeText(
                            getApplicationContext(),
                            R.string.preview_generation_failed,
                            Toast.LENGTH_SHORT
                    ).show();
                    loaderDialog.dismiss();
                }
            }
        });
    }

    /**
     * Rebuilds the custom tax rows from the selected tax's components and sums them into the
     * model's tax amount, which is reset to 0.0 first so repeated calls do not accumulate. Nothing
     * happens while no tax is selected.
     */
    public void applyTaxComponents() {
        JSONArray taxComponents = null;
        if(selectedTax!=null){
        taxComponents = selectedTax.optJSONArray("components");
        customTaxSection.removeAllViews();
        if(taxNameView!=null){
			invoice.setTaxAmount(0.0);
            for (int i = 0; i < taxComponents.length(); i++) {
                JSONObject obj = taxComponents.optJSONObject(i);
                double taxValue = obj.optDouble("value");
                LayoutInflater layoutInflater = getLayoutInflater();
                View taxView = layoutInflater.inflate(R.layout.invoice_custom_tax, null, false);
                ((TextView) taxView.findViewById(R.id.lbl)).setText(obj.optString("name") + " " + taxValue + "%");
                // Each component is taken on the subtotal after discount: subtotal 1000, discount
                // 100 and an 18% component give 900 × 18 / 100 = 162 before rounding.
                double taxableValue = invoice.subTotalAmount - invoice.discount;
                // The share is passed through the model's decimalFormat and parsed back, so the
                // row and the running sum use the rounded value.
                double val = (Double.valueOf(invoice.decimalFormat.format((taxableValue * taxValue / 100))));
                invoice.setTaxAmount(invoice.getTaxAmount() + val);
                // The computed share is stored on the component object itself under "tax",
                // changing the selected tax's JSON in place.
                JsonUtils.put(obj, "tax", val);
                ((TextView) taxView.findViewById(R.id.val)).setText(val + "");
                customTaxSection.addView(taxView);
            }
            updateTotals();
        }
        }
    }

    /**
     * Builds the tax dialog from invoice_tax_dialog with a TaxAdapter list, and keeps it in
     * taxDialog so a row tap in the adapter can dismiss it.
     */
    public void showTaxDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = getLayoutInflater();
        View taxView = layoutInflater.inflate(R.layout.invoice_tax_dialog, null);
        ((ListView) taxView.findViewById(R.id.list)).setAdapter(new TaxAdapter(new JSONArray()));
        builder.setView(taxView);
        taxDialog = builder.create();
        taxDialog.show();
    }

    /**
     * List adapter showing each tax in the array as a checkbox row; rows are read straight from
     * the array by position, which is why getItem and getItemId carry no data.
     */
    public class TaxAdapter extends BaseAdapter {

        JSONArray items;

        TaxAdapter(JSONArray taxes) {
            this.items = taxes;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.length();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses a recycled row through its ViewHolder and recomputes the checked state each time,
         * since recycled checkboxes keep their old state. A row is checked only when its "_id"
         * equals the selected tax's.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.invoice_tax_list, null, false);
                holder = new ViewHolder();
                holder.checkBox = (CheckBox) view.findViewById(R.id.chk);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            JSONObject tax = items.optJSONObject(position);
            holder.checkBox.setText(tax.optString("name"));
            if (selectedTax != null && tax.optString("_id").equals(selectedTax.optString("_id"))) holder.checkBox.setChecked(true);
            else holder.checkBox.setChecked(false);
            holder.checkBox.setTag(tax);
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checkbox's tag holds the whole tax object; findViewById on the clicked
                    // view finds the checkbox itself because the view searches its own id first.
                    selectedTax = (JSONObject) v.findViewById(R.id.chk).getTag();
                    notifyDataSetChanged();
                    // After the list is redrawn with the new checked row, the 300 ms delay keeps
                    // it on screen briefly before the label is set, the dialog is dismissed and
                    // the tax components are recomputed.
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            taxNameView.setText(selectedTax.optString("name"));
                            taxDialog.dismiss();
                            applyTaxComponents();
                        }
                    }, 300);
                }
            });
            return view;
        }

        /**
         * Holds the row's checkbox so recycled rows skip a fresh findViewById.
         */
        public class ViewHolder {
            private CheckBox checkBox;
        }
    }
}
