package mobi.calrono.app.myday;

/**
 * One row of myDayTable: the My Day JSON text of an account.
 */
public class MyDayEntity {

    private final String accountId;

    private final String value;

    public MyDayEntity(String accountId, String value) {
        this.accountId = accountId;
        this.value = value;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getValue() {
        return value;
    }
}
