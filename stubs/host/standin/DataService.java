/*
 * Stand-in for the phone's vendor secure store service (bound with action
 * com.sec.knox.store.ACTION_GET_DATA_SERVICE): keeps the one string it is given.
 */
package standin;

import com.sec.knox.store.IDataService;

public class DataService extends IDataService.Stub {
    private String mData;

    @Override
    public synchronized String getData() {
        return mData;
    }

    @Override
    public synchronized void setData(String data) {
        mData = data;
    }
}
