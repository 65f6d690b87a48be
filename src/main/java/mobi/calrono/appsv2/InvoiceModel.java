package mobi.calrono.appsv2;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The figures and parties of one invoice (or, when isInvoice is false, a proforma quote) built for
 * a record. The action configures it: its "fields" (discountField, invoiceDate, due_date, each
 * possibly read only), whether an advance is allowed, and the record field holding the amount.
 * The invoice config gives the seller's addresses (fromAddresses) and the GST settings; the
 * record gives the customer's addresses, emails and phones.
 *
 * total = subtotal - discount + tax, and amountPayable = total - advance. A GST invoice taxes
 * (subtotal - discount) at the invoice config's gst rate; otherwise the tax is the sum of the
 * selected tax's components (setTaxAmount).
 */
public class InvoiceModel {
    public JSONObject workingCopy;
    public JSONObject action;
    public JSONObject invoiceData;
    public JSONArray localTaxes;
    public JSONObject fields;

    public boolean isInvoice;
    public boolean discountEnabled;
    public boolean dueDateEnabled;
    public boolean advanceAllowed;
    boolean advanceEnabled;

    public double subTotalAmount;
    public double discount;
    public double advance;
    public double total;
    public double amountPayable;
    double taxAmount;

    public String invoiceDate = "";
    public String dueDate = "";
    public String email;
    public String phone;
    public JSONObject fromAddress = new JSONObject();
    JSONObject customerAddress;

    public DecimalFormat decimalFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);

    public InvoiceModel(JSONObject workingCopy, JSONObject action, JSONObject invoiceData, JSONArray localTaxes) {
        this.workingCopy = workingCopy != null ? workingCopy : new JSONObject();
        this.action = action != null ? action : new JSONObject();
        this.invoiceData = invoiceData != null ? invoiceData : new JSONObject();
        this.localTaxes = localTaxes;
        this.fields = this.action.optJSONObject("fields") != null ? this.action.optJSONObject("fields") : new JSONObject();
        isInvoice = !this.action.optString("type").equals("generateQuote");
        discountEnabled = fields.optJSONObject("discountField") != null;
        dueDateEnabled = fields.optJSONObject(ApiConfig.DUE_DATE) != null;
        advanceAllowed = this.action.optBoolean("advance");
        invoiceDate = dateFormat.format(Calendar.getInstance().getTime());
    }

    /**
     * Reads the amount, discount and dates the record already holds.
     */
    public void prepare() {
        subTotalAmount = readNumber(this.action.optString("amount_field", "amount"));
        if (discountEnabled) {
            discount = readNumber(fields.optJSONObject("discountField").optString("_id"));
        }
        if (dueDateEnabled && !workingCopy.optString(fields.optJSONObject(ApiConfig.DUE_DATE).optString("_id")).equals("")) {
            dueDate = workingCopy.optString(fields.optJSONObject(ApiConfig.DUE_DATE).optString("_id"));
        }
        if (isGst()) {
            JSONObject tax = getGstTax();
            taxAmount = tax != null ? tax.optDouble("amount", 0) : 0;
        }
        calculateTotal();
    }

    private double readNumber(String key) {
        Object value = workingCopy.opt(key);
        if (value instanceof JSONObject) value = ((JSONObject) value).opt("data");
        try {
            return value == null ? 0 : Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private double round(double value) {
        return Double.valueOf(decimalFormat.format(value));
    }

    public void calculateTotal() {
        if (isGst()) {
            JSONObject tax = getGstTax();
            taxAmount = tax != null ? tax.optDouble("amount", 0) : 0;
        }
        total = round(subTotalAmount - discount + taxAmount);
        amountPayable = round(total - (advanceEnabled ? advance : 0));
    }

    public boolean isReadOnly(JSONObject field) {
        return field != null && (field.optBoolean("readOnly") || field.optBoolean("read_only"));
    }

    public boolean isGst() {
        return invoiceData.optBoolean("gst");
    }

    /**
     * The GST of the invoice: its rate ("value"), amount and whether it is inter-state ("igst",
     * when the customer's state differs from the seller's). Null when the invoice config has no
     * rate.
     */
    public JSONObject getGstTax() {
        if (!invoiceData.has("gst_rate")) return null;
        double rate = invoiceData.optDouble("gst_rate", 0);
        JSONObject tax = new JSONObject();
        JsonUtils.put(tax, "value", rate);
        JsonUtils.put(tax, "amount", round((subTotalAmount - discount) * rate / 100));
        String fromState = fromAddress != null ? fromAddress.optString("state") : "";
        String toState = customerAddress != null ? customerAddress.optString("state") : "";
        JsonUtils.put(tax, "igst", !fromState.equals("") && !toState.equals("") && !fromState.equalsIgnoreCase(toState));
        return tax;
    }

    public JSONObject getTax() {
        return getGstTax();
    }

    public double getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(double taxAmount) {
        this.taxAmount = taxAmount;
    }

    public String getTaxLabel() {
        return invoiceData.optString("tax_label", "Tax");
    }

    public double getSubTotal() {
        return subTotalAmount;
    }

    public double getDiscountAmount() {
        return discount;
    }

    public String getDiscountText() {
        return String.valueOf(discount);
    }

    public String getAdvanceText() {
        return String.valueOf(advance);
    }

    public String getAmountPayableText() {
        return String.valueOf(amountPayable);
    }

    public void setAdvanceEnabled(boolean enabled) {
        advanceEnabled = enabled;
    }

    public String getInvoiceDateText() {
        return invoiceDate;
    }

    public void setInvoiceDate(String date) {
        invoiceDate = date;
    }

    public String getDueDateText() {
        return dueDate;
    }

    public void setDueDate(String date) {
        dueDate = date;
    }

    // Parties
    private JSONArray listOf(JSONObject source, String key) {
        JSONArray list = source.optJSONArray(key);
        return list != null ? list : new JSONArray();
    }

    public JSONArray getFromAddresses() {
        return listOf(invoiceData, "fromAddresses");
    }

    public int getFromAddressCount() {
        return getFromAddresses().length();
    }

    public JSONObject getDefaultFromAddress() {
        JSONObject first = getFromAddresses().optJSONObject(0);
        return first != null ? first : new JSONObject();
    }

    public JSONObject getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(JSONObject address) {
        fromAddress = address != null ? address : new JSONObject();
    }

    public JSONArray getCustomerAddresses() {
        return listOf(workingCopy, "addresses");
    }

    public int getCustomerAddressCount() {
        return getCustomerAddresses().length();
    }

    public JSONObject getDefaultCustomerAddress() {
        return getCustomerAddresses().optJSONObject(0);
    }

    public JSONObject getCustomerAddress() {
        return customerAddress;
    }

    public void setCustomerAddress(JSONObject address) {
        customerAddress = address;
    }

    public JSONArray getEmails() {
        return listOf(workingCopy, "emails");
    }

    public int getEmailCount() {
        return getEmails().length();
    }

    public String getDefaultEmail() {
        return getEmailCount() > 0 ? getEmails().optString(0) : null;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public JSONArray getPhones() {
        return listOf(workingCopy, "phones");
    }

    public int getPhoneCount() {
        return getPhones().length();
    }

    public String getDefaultPhone() {
        return getPhoneCount() > 0 ? getPhones().optString(0) : null;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
