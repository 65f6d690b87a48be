/*
 * Stores My Day JSON strings by account id and reads them back, either once or as LiveData.
 */
package mobi.calrono.app.myday;

import androidx.lifecycle.LiveData;

import java.util.List;

public interface MyDayDao {

    void insert(MyDayEntity myDayEntity);

    LiveData<List<String>> observeValues(String accountId);

    List<String> getValues(String accountId);
}
