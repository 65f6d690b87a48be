package mobi.calrono.app.inventory;

/**
 * The inventory screen as the inventory field opens it; the screen itself is InventoryActivity2.
 */
public class InventoryActivity extends InventoryActivity2 {
}
