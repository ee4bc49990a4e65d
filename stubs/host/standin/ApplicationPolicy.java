/*
 * Stand-in for the phone's vendor application policy service ("application_policy"): keeps the
 * packages whose data or cache the settings may not clear and those that may not be uninstalled.
 */
package standin;

import android.app.enterprise.IApplicationPolicy;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ApplicationPolicy extends IApplicationPolicy.Stub {
    private final Set<String> mClearDataBlackList = new LinkedHashSet<String>();
    private final Set<String> mClearCacheBlackList = new LinkedHashSet<String>();
    private final Set<String> mUninstallationDisabled = new LinkedHashSet<String>();

    @Override
    public synchronized void addPackagesToClearDataBlackList(int userId, List<String> packages) {
        mClearDataBlackList.addAll(packages);
    }

    @Override
    public synchronized void addPackagesToClearCacheBlackList(int userId, List<String> packages) {
        mClearCacheBlackList.addAll(packages);
    }

    @Override
    public synchronized void setApplicationUninstallationDisabled(String packageName, boolean disabled) {
        if (disabled) {
            mUninstallationDisabled.add(packageName);
        } else {
            mUninstallationDisabled.remove(packageName);
        }
    }

    public synchronized List<String> getClearDataBlackList() {
        return new ArrayList<String>(mClearDataBlackList);
    }

    public synchronized List<String> getClearCacheBlackList() {
        return new ArrayList<String>(mClearCacheBlackList);
    }

    public synchronized boolean isApplicationUninstallationDisabled(String packageName) {
        return mUninstallationDisabled.contains(packageName);
    }
}
