package mobi.calrono.app.cart;

import org.json.JSONObject;

/**
 * One row of the cart: a filter header (view type 1) with the totals of its products, or a
 * product (view type 2).
 */
public class CartItem {

    private JSONObject data;
    private int viewType;
    private JSONObject totals;

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public JSONObject getTotals() {
        return totals;
    }

    public void setTotals(JSONObject totals) {
        this.totals = totals;
    }
}
