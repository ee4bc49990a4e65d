/*
 * Probes the device once, at construction, for telephony, for a fixed set of installed packages in
 * both plain and sec_container_1-prefixed form, and for which of the first three storage volumes
 * are mounted. initialize does all the work and stores the results in boolean flags and volume
 * paths. The public getters only read those flags, so an app installed or a card mounted later is
 * not seen until a new instance is built. The storage scan goes through isMountedStorage, which
 * relies on mStorageManager being set earlier in initialize, and the computed flags are logged at
 * the end.
 */
package com.sec.knox.containeragent.DFT;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.List;

public class DftFeature {
    /**
     * Package names are matched exactly against each installed application; contacts accepts
     * either of two names.
     */
    final private String PACKAGE_CONTACTS = "com.android.contacts";
    final private String PACKAGE_JCONTACTS = "com.android.jcontacts";
    final private String PACKAGE_MEMO = "com.sec.android.app.memo";
    final private String PACKAGE_SMEMO = "com.sec.android.widgetapp.diotek.smemo";
    final private String PACKAGE_SNOTE = "com.sec.android.app.snotebook";
    final private String PACKAGE_PEN_MEMO = "com.diotek.penmemo";
    final private String PACKAGE_SCHEDULE = "com.android.calendar";

    /**
     * Same names with the sec_container_1. prefix, used to detect the copies inside the container;
     * the call entry names a logs provider package and counts only when telephony is present.
     */
    final private String CONTAINER_PACKAGE_CONTACTS = "sec_container_1.com.android.contacts";
    final private String CONTAINER_PACKAGE_JCONTACTS = "sec_container_1.com.android.jcontacts";
    final private String CONTAINER_PACKAGE_MEMO = "sec_container_1.com.sec.android.app.memo";
    final private String CONTAINER_PACKAGE_SMEMO = "sec_container_1.com.sec.android.widgetapp.diotek.smemo";
    final private String CONTAINER_PACKAGE_SNOTE = "sec_container_1.com.sec.android.app.snotebook";
    final private String CONTAINER_PACKAGE_PEN_MEMO = "sec_container_1.com.diotek.penmemo";
    final private String CONTAINER_PACKAGE_SCHEDULE = "sec_container_1.com.android.calendar";
    final private String CONTAINER_PACKAGE_CALL = "sec_container_1.com.sec.android.provider.logsprovider";

    /**
     * True when the telephony service reports a phone type other than PHONE_TYPE_NONE.
     */
    private boolean mIsSupportCall;

    /**
     * A storage flag is set only when the volume at the matching index reports the mounted state;
     * each path field is filled together with its flag and stays null otherwise.
     */
    private boolean mIsSupportUserStorage1;
    private boolean mIsSupportUserStorage2;
    private boolean mIsSupportUSBStorage;
    private boolean mIsSupportContacts;
    private boolean mIsSupportMemo;
    private boolean mIsSupportSMemo;
    private boolean mIsSupportSNote;
    private boolean mIsSupportPenMemo;
    private boolean mIsSupportSchedule;

    private boolean mIsSupportContainerContacts;
    private boolean mIsSupportContainerMemo;
    private boolean mIsSupportContainerSMemo;
    private boolean mIsSupportContainerSNote;
    private boolean mIsSupportContainerPenMemo;
    private boolean mIsSupportContainerSchedule;
    private boolean mIsSupportContainerCall;

    private String mPathOfUserStorage1;
    private String mPathOfUserStorage2;
    private String mPathOfUSBStorage;

    private Context mContext;
    /**
     * Set in initialize before the storage scan; isMountedStorage reads it, so it must not run
     * before initialize.
     */
    private StorageManager mStorageManager = null;

    public DftFeature(Context context) {
        initialize(context);
    }

    /**
     * Runs once from the constructor. Order matters: mIsSupportCall is set before the package loop
     * because the container call check reads it, and mStorageManager is set before the volume
     * scan.
     */
    private void initialize(Context context) {
        mContext = context;
        TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        mStorageManager = (StorageManager)mContext.getSystemService(Context.STORAGE_SERVICE);
        // Any phone type but PHONE_TYPE_NONE, such as GSM or CDMA, counts as call support.
        mIsSupportCall = (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)? false : true;

        // GET_UNINSTALLED_PACKAGES also returns packages uninstalled with their data kept, so
        // those count as present too.
        List<ApplicationInfo> installedPackages = context.getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        for (ApplicationInfo app : installedPackages) {
            // Each flag starts false and is only ever set to true; the false guard lets a later
            // match of the same name fall through to the next test. At most one branch of this
            // chain runs per application.
            if ((mIsSupportContacts == false)
                && (app.packageName.equals(PACKAGE_CONTACTS) || app.packageName.equals(PACKAGE_JCONTACTS))) {
                mIsSupportContacts = true;
            } else if (mIsSupportMemo == false && app.packageName.equals(PACKAGE_MEMO)) {
                mIsSupportMemo = true;
            }else if (mIsSupportSMemo == false && app.packageName.equals(PACKAGE_SMEMO)){
                mIsSupportSMemo = true;
            } else if (mIsSupportSNote == false && app.packageName.equals(PACKAGE_SNOTE)){
                // Finding the notebook package sets both the notebook flag and the S memo flag, so
                // isSupportSmemo is true on devices with either package.
                mIsSupportSMemo = true;
                mIsSupportSNote = true;
            } else if (mIsSupportPenMemo == false && app.packageName.equals(PACKAGE_PEN_MEMO)){
                mIsSupportPenMemo = true;
            } else if (mIsSupportSchedule == false && app.packageName.equals(PACKAGE_SCHEDULE)){
                mIsSupportSchedule = true;
            }

            //container
             if ((mIsSupportContainerContacts == false) && (app.packageName.equals(CONTAINER_PACKAGE_CONTACTS) || app.packageName.equals(CONTAINER_PACKAGE_JCONTACTS))) {
                 mIsSupportContainerContacts = true;
             } else if (mIsSupportContainerMemo == false && app.packageName.equals(CONTAINER_PACKAGE_MEMO)) {
                mIsSupportContainerMemo = true;
            } else if (mIsSupportContainerSMemo == false && app.packageName.equals(CONTAINER_PACKAGE_SMEMO)) {
                 mIsSupportContainerSMemo = true;
             } else if (mIsSupportContainerSNote == false && app.packageName.equals(CONTAINER_PACKAGE_SNOTE)) {
                 mIsSupportContainerSMemo = true;
                 mIsSupportContainerSNote = true;
            } else if (mIsSupportContainerPenMemo == false && app.packageName.equals(CONTAINER_PACKAGE_PEN_MEMO)) {
                mIsSupportContainerPenMemo = true;
            } else if (mIsSupportContainerSchedule == false && app.packageName.equals(CONTAINER_PACKAGE_SCHEDULE)) {
                mIsSupportContainerSchedule = true;
            } else if (mIsSupportContainerCall == false && mIsSupportCall && app.packageName.equals(CONTAINER_PACKAGE_CALL)) {
            	mIsSupportContainerCall = true;
            }
        }

        // Volumes are matched by position: index 0 is user storage 1, index 1 is user storage 2
        // and index 2 is USB storage. The path stored for each is that of its own volume.
        StorageVolume[] storageVolumes = mStorageManager.getVolumeList();
        // The loop runs once per volume and each pass sets at most one flag, trying indices 0, 1,
        // 2 in order. Example: three volumes where only volume 0 is unmounted; pass one sets user
        // storage 2, pass two sets USB, and index 0 is queried again on every pass.
        for (StorageVolume storage : storageVolumes) {
            if (mIsSupportUserStorage1 == false && isMountedStorage(0)) {
                mIsSupportUserStorage1 = true;
                mPathOfUserStorage1 = storageVolumes[0].getPath();
            } else if (mIsSupportUserStorage2 == false && isMountedStorage(1)) {
                mIsSupportUserStorage2 = true;
                mPathOfUserStorage2 = storageVolumes[1].getPath();
            } else if (mIsSupportUSBStorage == false && isMountedStorage(2)) {
                mIsSupportUSBStorage = true;
                mPathOfUSBStorage = storageVolumes[2].getPath();
            }
        }

        Log.d("ContainerDFT_DftFeature", "call="+mIsSupportContainerCall + ", contacts=" + mIsSupportContacts+", memo="+mIsSupportMemo+
                ", s-memo="+mIsSupportSMemo+", pen-memo=" + mIsSupportPenMemo + ", Schedule="+mIsSupportSchedule+
                ", User1="+mIsSupportUserStorage1+", User2="+mIsSupportUserStorage2+", Usb="+mIsSupportUSBStorage);

        Log.d("ContainerDFT_DftFeature", "Containercall="+mIsSupportContainerCall + ", Containercontacts=" + mIsSupportContainerContacts+", Containermemo="+mIsSupportContainerMemo+
                ", Containers-memo="+mIsSupportContainerSMemo+", Containers-note="+mIsSupportContainerSNote+", Containerpen-memo=" + mIsSupportContainerPenMemo + ", ContainerSchedule="+mIsSupportContainerSchedule);
    }

    /**
     * Returns true only when type is a valid index into a freshly fetched volume list, that volume
     * and its path are non-null, and the storage manager reports its state as
     * Environment.MEDIA_MOUNTED; every other case logs and returns false.
     */
    private boolean isMountedStorage(int type) {
        boolean mounted = false;
        StorageVolume[] storageVolumes = mStorageManager.getVolumeList();
        if ((type < storageVolumes.length) && (storageVolumes[type] != null))  {
            String path = storageVolumes[type].getPath();
            Log.i("ContainerDFT_DftFeature", "isMountedStorage: path : " + path);
            if (path == null) {
                Log.i("ContainerDFT_DftFeature", "isMountedStorage: another error");
            } else {
                String state = mStorageManager.getVolumeState(path);
                Log.i("ContainerDFT_DftFeature", "isMountedStorage: Environment.MEDIA_MOUNTED : " + Environment.MEDIA_MOUNTED);
                Log.i("ContainerDFT_DftFeature", "isMountedStorage: state : " + state);
                if (state.equals(Environment.MEDIA_MOUNTED)) {
                    mounted = true;
                }
            }
        } else {
            Log.i("ContainerDFT_DftFeature", "isMountedStorage: StorageVolumes[type] is null");
        }

        return mounted;
    }

    /**
     * The getters return the snapshot taken in initialize and never query the system again.
     */
    public boolean isSupportCall() {
        return (mIsSupportCall == true);
    }

    public boolean isSupportMemo() {
        return (mIsSupportMemo == true);
    }

    public boolean isSupportSmemo() {
        return (mIsSupportSMemo == true);
    }

    public boolean isSupportSchedule() {
        return (mIsSupportSchedule == true);
    }

    public boolean isSupportUserStorage1() {
        return (mIsSupportUserStorage1 == true);
    }

    public boolean isSupportUserStorage2() {
        return (mIsSupportUserStorage2 == true);
    }

    public boolean IsSupportSNote() {
        return (mIsSupportSNote == true);
    }

    public boolean isSupportContainerCall() {
        return (mIsSupportContainerCall == true);
    }

    public boolean isSupportContainerContacts() {
        return (mIsSupportContainerContacts == true);
    }

    public boolean isSupportContainerMemo() {
        return (mIsSupportContainerMemo == true);
    }

    public boolean isSupportContainerSmemo() {
        return (mIsSupportContainerSMemo == true);
    }

    public boolean isSupportContainerPenMemo() {
        return (mIsSupportContainerPenMemo == true);
    }

    public boolean isSupportContainerSchedule() {
        return (mIsSupportContainerSchedule == true);
    }

    public boolean IsSupportContainerSNote() {
        return (mIsSupportContainerSNote == true);
    }
}
