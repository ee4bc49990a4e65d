/*
 * Shows a diagnostic table of how much data the device and its container hold: call counts,
 * contacts, memos, schedules and storage used per file type. On creation it binds every cell of
 * the layout, hides rows for features DftFeature reports as unsupported, and warns through a
 * blocking dialog when the loaddata folder or the container is not ready. It then starts a
 * BackgroundTask, which gathers each figure off the UI thread and passes each view and its text
 * through publishProgress, so only onProgressUpdate writes to views. Two buttons open FileCopy or
 * DataCopy and close this screen.
 */
package com.sec.knox.containeragent.DFT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sec.knox.container.IEnterpriseContainerService;
import com.sec.knox.containeragent.R;

import java.io.File;
import java.text.DecimalFormat;

public class CurrentDataState extends Activity implements View.OnClickListener {

    private final String TAG = "ContainerDFT_CurrentDataState";
    
    private TableLayout mRootView;
    
    private TextView mIncomingCall;
    private TextView mOutgoingCall;
    private TextView mMissedCall;
    private TextView mSystemSpace;
    
    private TextView mPhotoUser1;
    private TextView mVideoUser1;
    private TextView mMP3User1;
    private TextView mVoiceUser1;
    private TextView mSnoteUser1;
    
    private TextView mPhotoUser2;
    private TextView mVideoUser2;
    private TextView mMP3User2;
    private TextView mVoiceUser2;
    private TextView mSnoteUser2;
    
    private TextView mPhoneBook;
    private TextView mPhoneBookSIM;
    
    private TextView mSchedule;
    private TextView mMemo;
    private TextView mSmemo;

    private TextView mContainerSpace;
    private TextView mContainerIncomingCall ;
    private TextView mContainerOutgoingCall ;
    private TextView mContainerMissedCall ;
    private TextView mContainerPhoto ;
    private TextView mContainerVideo ;
    private TextView mContainerMP3 ;
    private TextView mContainerPhoneBook;
    private TextView mContainerSmemo;
    private TextView mContainerSchedule;
    
    private DftFeature mFeature;
    private BackgroundTask mTask;
    
    /**
     * Two-decimal pattern for the double sizes; for example 3.456 prints as 3.46 and 1.5 as 1.50.
     */
    private final DecimalFormat mDoubleTypeFormat = new DecimalFormat("0.00");
    
    /**
     * These are child positions inside mRootView, not view ids. setVisibleViews hides
     * mRootView.getChildAt(i) for each one, so these lists must follow the row order of
     * current_data_state and be changed together with it.
     */
    private final int[] CALL_LOG_VIEW_INDEXS = new int[]{0, 1, 2, 3, 4};
    private final int[] USER_SPACE2_VIEW_INDEXS = new int[]{14, 15, 16, 17, 18, 19, 20};
    private final int[] MEMO_VIEW_INDEXS = new int[]{24, 25, 26, 27};
    private final int[] SCHEDULE_VIEW_INDEXS = new int[]{28, 29};
    
    private final int[] CONTAINER_CALL_LOG_VIEW_INDEXS = new int[]{32, 33, 34, 35, 36};
    private final int[] CONTAINER_PHONE_BOOK_VIEW_INDEXS = new int[]{42, 43};
    private final int[] CONTAINER_SMEMO_VIEW_INDEXS = new int[]{44, 45};
    private final int[] CONTAINER_SCHEDULE_VIEW_INDEXS = new int[]{46, 47};
    
    /**
     * Static, so once the binder lookup succeeds the proxy is reused by later instances of this
     * activity. While the service is absent it stays null and the lookup is retried on the next
     * check.
     */
    private static IEnterpriseContainerService mContainerService = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.current_data_state);
        
        // initialize must run before execute, since it creates mTask and binds the TextViews that
        // the task writes into.
        initialize();
        
        // The task runs even when a readiness dialog is showing. An AsyncTask instance can be
        // executed only once, so any rerun needs a new BackgroundTask.
        mTask.execute();
    }
    
    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        
        // Both buttons hand off to another screen in a new task and then finish this one, so going
        // back does not return here.
        switch (view.getId()) {
        case R.id.to_file_copy:
            intent.setClass(this, FileCopy.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            break;
        case R.id.to_data_copy:
            intent.setClass(this, DataCopy.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            break;
        }
        
        startActivity(intent);
        finish();
    }
    
    private void checkLoaddataReady() {
        // The folder name depends on the model: model X on storage path /p gives /p/loaddata_X/. A
        // missing property falls back to Unknown.
        String product = SystemProperties.get("ro.product.model", "Unknown");
        DftStorage storage = new DftStorage(this);
        String LOADDATA_PATH = storage.getStoragePath(0) + "/" + "loaddata_" + product + "/";

        File f = new File(LOADDATA_PATH);
        // Only existence is checked. The activity keeps running behind the dialog until Ok
        // finishes it, and setCancelable(false) stops Back from dismissing the dialog without
        // finishing.
        if(!f.exists()) {
        	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    
        	alertDialogBuilder.setTitle("Caution");
        	alertDialogBuilder
        		.setMessage("loaddata is not ready !!" + "\n\n" + LOADDATA_PATH + " does not exit !!")
        		.setCancelable(false)
        		.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog,int id) {
        				CurrentDataState.this.finish();
        			}
        		});
        
        	AlertDialog alertDialog = alertDialogBuilder.create();

        	alertDialog.show();		
        }			
    }
    
    private void checkContainerReady() {
        // check container is ready
        int CONTAINER_ID = 1;
        // Stays 0 when the service is missing or the remote call throws. That value falls to the
        // default branch and shows the not-ready dialog.
        int status = 0;
		try {
			if (mContainerService == null) {
                mContainerService = IEnterpriseContainerService.Stub.asInterface(ServiceManager
                       .getService("container_service"));
       		}
            if (mContainerService != null) {
                status = mContainerService.getStatus(CONTAINER_ID);
                Log.d(TAG, "mContainerService is NOT NULL");
            } else {
                status = 0;
                Log.d(TAG, "mContainerService is NULL");
            }
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		Log.d(TAG, "status:" + status);
		// Any status other than the two listed, 0 included, blocks the screen with a dialog whose
		// Ok closes the activity.
		switch(status) {
           // statuses accepted as ready
           case 82:
		   case 91:
		   	   break;
           default:
	    	   AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    
	    	   alertDialogBuilder.setTitle("Caution");
	    	   alertDialogBuilder
	    		.setMessage("Security mode is not ready !!" + "\n\n" + "Container is not active !!")
	    		.setCancelable(false)
	    		.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog,int id) {
	    				CurrentDataState.this.finish();
	    			}
	    		});
	    		
	    	   AlertDialog alertDialog = alertDialogBuilder.create();

	    	   alertDialog.show();		   
		}
    }
    
    /**
     * Binds views first, then hides what the device lacks, and runs the two readiness checks last
     * so their dialogs appear over a fully prepared table.
     */
    private void initialize() {
        Log.i(TAG, "initialize");
        mFeature = new DftFeature(this);
        mTask = new BackgroundTask(this);
        
        mRootView = (TableLayout) findViewById(R.id.view_root);
        mIncomingCall = (TextView) findViewById(R.id.incoming_call);
        mOutgoingCall = (TextView) findViewById(R.id.outgoing_call);
        mMissedCall = (TextView) findViewById(R.id.missed_call);
        mSystemSpace = (TextView) findViewById(R.id.system_space);
        
        mPhotoUser1 = (TextView) findViewById(R.id.photo_user1);
        mVideoUser1 = (TextView) findViewById(R.id.video_user1);
        mMP3User1 = (TextView) findViewById(R.id.mp3_user1);
        mVoiceUser1 = (TextView) findViewById(R.id.voice_memo_user1);
        mSnoteUser1 = (TextView) findViewById(R.id.snote_user1);

        mPhotoUser2 = (TextView) findViewById(R.id.photo_user2);
        mVideoUser2 = (TextView) findViewById(R.id.video_user2);
        mMP3User2 = (TextView) findViewById(R.id.mp3_user2);
        mVoiceUser2 = (TextView) findViewById(R.id.voice_memo_user2);
        mSnoteUser2 = (TextView) findViewById(R.id.snote_user2);

        mPhoneBook = (TextView) findViewById(R.id.phone_book);
        mPhoneBookSIM = (TextView) findViewById(R.id.phone_booksim);
        
        mSchedule = (TextView) findViewById(R.id.schedule);
        mMemo = (TextView) findViewById(R.id.memo);
        mSmemo = (TextView) findViewById(R.id.smemo);

        mContainerSpace = (TextView) findViewById(R.id.container_space);

        mContainerIncomingCall = (TextView) findViewById(R.id.container_incoming_call);
        mContainerOutgoingCall = (TextView) findViewById(R.id.container_outgoing_call);
        mContainerMissedCall = (TextView) findViewById(R.id.container_missed_call);
        mContainerPhoto = (TextView) findViewById(R.id.photo_container);
        mContainerVideo = (TextView) findViewById(R.id.video_container);
        mContainerMP3 = (TextView) findViewById(R.id.mp3_container);
        mContainerPhoneBook = (TextView) findViewById(R.id.phone_book_container);
        mContainerSmemo = (TextView) findViewById(R.id.smemo_container);
        mContainerSchedule = (TextView) findViewById(R.id.schedule_container);
        
        ((Button) findViewById(R.id.to_file_copy)).setOnClickListener(this);
        ((Button) findViewById(R.id.to_data_copy)).setOnClickListener(this);
        
        // Without call support, the call log rows and the SIM phone book row are hidden.
        // processCallLog skips its counting by the same test, but processPhoneBook still fills the
        // SIM view.
        if (!mFeature.isSupportCall()) {
            setVisibleViews(CALL_LOG_VIEW_INDEXS, View.GONE);
            ((TableRow) mPhoneBookSIM.getParent()).setVisibility(View.GONE);
        }
        
        // With a single user storage, the first storage header is relabelled with the generic user
        // space string.
        if (!mFeature.isSupportUserStorage2()) {
            setVisibleViews(USER_SPACE2_VIEW_INDEXS, View.GONE);
            ((TextView) findViewById(R.id.user_space1)).setText(getResources().getString(R.string.dft_user_space));
        }
        
        // If memo and smemo are both unsupported, the whole block is hidden by index. Otherwise
        // the memo row and the three snote rows are hidden one by one by walking up to their
        // TableRow parents.
        if (!mFeature.isSupportMemo() && !mFeature.isSupportSmemo()) {
            setVisibleViews(MEMO_VIEW_INDEXS, View.GONE);
        }
        else {
            ((TableRow) mMemo.getParent()).setVisibility(mFeature.isSupportMemo() ? View.VISIBLE : View.GONE);

            if(!mFeature.isSupportSmemo()) {
                ((TableRow) mSnoteUser1.getParent()).setVisibility(View.GONE);
                ((TableRow) mSnoteUser2.getParent()).setVisibility(View.GONE);
                ((TableRow) mSmemo.getParent()).setVisibility(View.GONE);
            }
        }
        
        if (!mFeature.isSupportSchedule()) {
            setVisibleViews(SCHEDULE_VIEW_INDEXS, mFeature.isSupportSchedule() ? View.VISIBLE : View.GONE);
        }

        // Each container section is hidden under the same feature test that its process method in
        // BackgroundTask checks before filling it.
        if (!mFeature.isSupportContainerCall())
            setVisibleViews(CONTAINER_CALL_LOG_VIEW_INDEXS, View.GONE);

        if (!mFeature.isSupportContainerContacts())
            setVisibleViews(CONTAINER_PHONE_BOOK_VIEW_INDEXS, View.GONE);

        if (!mFeature.isSupportContainerSmemo())
            setVisibleViews(CONTAINER_SMEMO_VIEW_INDEXS, View.GONE);

        if (!mFeature.isSupportContainerSchedule())
            setVisibleViews(CONTAINER_SCHEDULE_VIEW_INDEXS, View.GONE);

        // Both checks can fire and stack two dialogs; Ok on either one finishes the activity.
        checkLoaddataReady();
        checkContainerReady();
    }
    
    /**
     * getChildAt returns null for an index past the last child, so a stale index list fails here
     * with a NullPointerException.
     */
    private void setVisibleViews(int[] viewIndexs, int visibility) {
        for (int index : viewIndexs) {
            mRootView.getChildAt(index).setVisibility(visibility);
        }
    }
    
    /**
     * The Integer parameters are not read. Progress values are view and text pairs, and the result
     * 0 goes unused since no onPostExecute is defined.
     */
    private class BackgroundTask extends AsyncTask<Integer, Object, Integer> {

        /**
         * The activity, kept as the Context that every Dft helper below is built with.
         */
        private Context mContext;
        
        public BackgroundTask(Context context) {
            mContext = context;
        }
        
        @Override
        protected Integer doInBackground(Integer... params) {
            Log.i(TAG, "doInBackground");
            
            // Each step publishes its own results as soon as it has them, so the cells fill
            // section by section in this order rather than all at the end.
            processCallLog();
            processSystemSpace();
            processPhoneBook();
            processMemo();
            processSchedule();

            processContainerSpace();
            processContainerCallLog();
            processContainerMmFiles();
            processContainerPhoneBook();
            processContainerSMemo();
            processContainerSchedule();
            
            processUserSpace1();
            processUserSpace2();
            
            return 0;
        }
        
        @Override
        protected void onProgressUpdate(Object... values) {
            // Runs on the UI thread. updateView supplies values as the view followed by its text,
            // and a pair with a null member is dropped.
            if (values != null && values[0] != null && values[1] != null) {
                ((TextView) values[0]).setText(values[1].toString());
            }
        }
        
        private void processCallLog() {
            Log.i(TAG, "processCallLog");
            
            if (mFeature.isSupportCall()) {
                DftCallLog log = new DftCallLog(mContext);
                
                // Arguments 0, 1 and 2 feed the incoming, outgoing and missed cells in that order.
                updateView(mIncomingCall, String.valueOf(log.getCount(0)));
                updateView(mOutgoingCall, String.valueOf(log.getCount(1)));
                updateView(mMissedCall, String.valueOf(log.getCount(2)));
            }
        }
        
        private void processSystemSpace() {
            Log.i(TAG, "processSystemSpace");
            
            DftStorage dst = new DftStorage(mContext);
            // Storage index 2 is the one shown as system space. The second argument, 1048576, is
            // 1024 times 1024 and matches the M suffix on the printed whole numbers.
            long totalSize = dst.getSize(2, 1048576);
            long usedSize = dst.getUseSize(2, 1048576);
            
            updateView(mSystemSpace, String.valueOf(usedSize) + "M / " + String.valueOf(totalSize) + "M");
        }

        private void processUserSpace1() {
            if (mFeature.isSupportUserStorage1()) {

                Log.i(TAG, "processUserSpace1");

                DftStorage dst = new DftStorage(mContext);

            	// Sizes come back as doubles and are printed through mDoubleTypeFormat. Each
            	// category is looked up by its own extension list under the path of storage index
            	// 0.
            	double totalSize = dst.getPointSize(0, 1048576);
            	double photoSize = 0;
            	double audioSize = 0;
            	double videoSize = 0;
            	double voiceSize = 0;
            	double snoteSize = 0;
 
            	String path = dst.getStoragePath(0);

            	// The same five extension lists are used for storage 1, and the container reuses
            	// the photo, audio and video lists.
            	photoSize = dst.findFilesPointSizeByExtension(path, new String[] { "jpeg", "jpg", "gif", "bmp", "png", "wbmp" }, 1048576); 
            	audioSize = dst.findFilesPointSizeByExtension(path, new String[] { "mp3", "wav", "aac", "smaf", "wma", "imy"}, 1048576);
            	videoSize = dst.findFilesPointSizeByExtension(path, new String[] { "mpeg4", "3gp", "wmv", "avi", "mp4" }, 1048576);
            	voiceSize = dst.findFilesPointSizeByExtension(path, new String[] { "amr", "3ga" }, 1048576); 
            	snoteSize = dst.findFilesPointSizeByExtension(path, new String[] { "snb" }, 1048576); 
            
            	updateView(mPhotoUser1, mDoubleTypeFormat.format(photoSize) + "M / " + mDoubleTypeFormat.format(totalSize) + "M");
            	updateView(mVideoUser1, mDoubleTypeFormat.format(videoSize) + "M / " + mDoubleTypeFormat.format(totalSize) + "M");
            	updateView(mMP3User1, mDoubleTypeFormat.format(audioSize) + "M / " + mDoubleTypeFormat.format(totalSize) + "M");
            	updateView(mVoiceUser1, mDoubleTypeFormat.format(voiceSize) + "M / " + mDoubleTypeFormat.format(totalSize) + "M");
            	updateView(mSnoteUser1, mDoubleTypeFormat.format(snoteSize) + "M / " + mDoubleTypeFormat.format(totalSize) + "M");
            }
        }

        private void processUserSpace2() {
            if (mFeature.isSupportUserStorage2()) {
                Log.i(TAG, "processUserSpace2");
                
                DftStorage dst = new DftStorage(mContext);
                
            	// Same steps as processUserSpace1 but for storage index 1. It fills the second set
            	// of cells, which initialize hides when that storage is unsupported.
            	double totalSize = dst.getPointSize(1, 1048576);
            	double photoSize = 0;
            	double audioSize = 0;
            	double videoSize = 0;
            	double voiceSize = 0;
            	double snoteSize = 0;
 
            	String path = dst.getStoragePath(1);

            	photoSize = dst.findFilesPointSizeByExtension(path, new String[] { "jpeg", "jpg", "gif", "bmp", "png", "wbmp" }, 1048576); 
            	audioSize = dst.findFilesPointSizeByExtension(path, new String[] { "mp3", "wav", "aac", "smaf", "wma", "imy"}, 1048576);
            	videoSize = dst.findFilesPointSizeByExtension(path, new String[] { "mpeg4", "3gp", "wmv", "avi", "mp4" }, 1048576);
            	voiceSize = dst.findFilesPointSizeByExtension(path, new String[] { "amr", "3ga" }, 1048576); 
            	snoteSize = dst.findFilesPointSizeByExtension(path, new String[] { "snb" }, 1048576); 
            
            	updateView(mPhotoUser2, mDoubleTypeFormat.format(photoSize) + "M / " + mDoubleTypeFormat.format(totalSize) + "M");
            	updateView(mVideoUser2, mDoubleTypeFormat.format(videoSize) + "M / " + mDoubleTypeFormat.format(totalSize) + "M");
            	updateView(mMP3User2, mDoubleTypeFormat.format(audioSize) + "M / " + mDoubleTypeFormat.format(totalSize) + "M");
            	updateView(mVoiceUser2, mDoubleTypeFormat.format(voiceSize) + "M / " + mDoubleTypeFormat.format(totalSize) + "M");
            	updateView(mSnoteUser2, mDoubleTypeFormat.format(snoteSize) + "M / " + mDoubleTypeFormat.format(totalSize) + "M");
            }
        }

        private void processPhoneBook() {
            Log.i(TAG, "processPhoneBook");
            
            DftContacts contacts = new DftContacts(mContext);
            // Arguments 0 and 1 select the phone and SIM counts. There is no feature test here, so
            // the SIM cell is filled even when its row is hidden.
            int phoneCount = contacts.getCount(0); 
            int phoneSIMCount = contacts.getCount(1); 
            
            updateView(mPhoneBook, String.valueOf(phoneCount));
            updateView(mPhoneBookSIM, String.valueOf(phoneSIMCount));
        }
        
        private void processMemo() {
            if (mFeature.isSupportMemo()) {
            	Log.i(TAG, "processMemo");

            	// If the named provider package is installed, getApplicationInfo returns and
            	// getCount2 is used. Otherwise it throws NameNotFoundException, hasMemo2 stays
            	// false and getCount is used.
            	boolean hasMemo2 = false;
                int count;
                PackageManager pm = getPackageManager();
                
                try {
                    pm.getApplicationInfo("com.sec.android.provider.snote", 0);
                    hasMemo2 = true;
            	} catch (android.content.pm.PackageManager.NameNotFoundException e) {
            	//NOP
            	}
                
                if (hasMemo2) {
                    count = new DftMemo(mContext).getCount2();
                }
                else {
                    count = new DftMemo(mContext).getCount(); 
                }
            	updateView(mMemo, String.valueOf(count));
            }
            
            if (mFeature.isSupportSmemo()) {
            	Log.i(TAG, "processSmemo");

            	boolean hasPenMemo2 = false;
            	int count ;
                PackageManager pm = getPackageManager();

            	try {
            		// IsSupportSNote chooses which package to probe. Finding that package selects
            		// getCount2 over getCount, just as in the memo block above.
            		if(mFeature.IsSupportSNote()) {
            			pm.getApplicationInfo("com.sec.android.app.snotebook", 0);
            		}
            		else {
            			pm.getApplicationInfo("com.sec.android.provider.snote", 0);
            		}

            		hasPenMemo2 = true;
                } 
                catch (android.content.pm.PackageManager.NameNotFoundException e) {
                //NOP
                }
            	
            	if (hasPenMemo2) {
                    count = new DftPenMemo(mContext).getCount2();
                }
                else {
                    count = new DftPenMemo(mContext).getCount(); 
                }
            	updateView(mSmemo, String.valueOf(count));
            }
        }
        
        private void processSchedule() {
            if (mFeature.isSupportSchedule()) {
               	Log.i(TAG, "processSchedule");

            	int count = new DftSchedule(mContext).getCount(); 
            	updateView(mSchedule, String.valueOf(count));
            }
        }

        private void processContainerSpace() {
            Log.i(TAG, "processContinaerSpace");
            
            DftStorage dst = new DftStorage(mContext);
            // Index 3 is the storage used for every container size here and in
            // processContainerMmFiles.
            long totalSize = dst.getSize(3, 1048576);
            long usedSize = dst.getUseSize(3, 1048576);

            updateView(mContainerSpace, String.valueOf(usedSize) + "M / " + String.valueOf(totalSize) + "M");
	}
	
	/**
	 * The true argument picks the container call log rather than the device call log used in
	 * processCallLog.
	 */
	private void processContainerCallLog() {
            Log.i(TAG, "processContainerCallLog");
            	
            // The log line is written even when the feature is off; only the counting and the view
            // updates depend on the test.
            if (mFeature.isSupportContainerCall()) {
                DftCallLog log = new DftCallLog(mContext);
                
                updateView(mContainerIncomingCall, String.valueOf(log.getCount(0, true)));
                updateView(mContainerOutgoingCall, String.valueOf(log.getCount(1, true)));
                updateView(mContainerMissedCall, String.valueOf(log.getCount(2, true)));
            }
        }
		
        private void processContainerMmFiles() {
            if (mFeature.isSupportUserStorage1()) {

                Log.i(TAG, "processContainerMMFiles");

                DftStorage dst = new DftStorage(mContext);

            	double totalSize = dst.getPointSize(3, 1048576);
            	double photoSize = 0;
            	double audioSize = 0;
            	double videoSize = 0;
  
            	// Only photo, video and audio are counted for the container, with the same
            	// extension lists as the user storages and the same two-decimal output.
            	String path = dst.getStoragePath(3);

            	photoSize = dst.findFilesPointSizeByExtension(path, new String[] { "jpeg", "jpg", "gif", "bmp", "png", "wbmp" }, 1048576); 
            	audioSize = dst.findFilesPointSizeByExtension(path, new String[] { "mp3", "wav", "aac", "smaf", "wma", "imy"}, 1048576);
            	videoSize = dst.findFilesPointSizeByExtension(path, new String[] { "mpeg4", "3gp", "wmv", "avi", "mp4" }, 1048576);
            
            	updateView(mContainerPhoto, mDoubleTypeFormat.format(photoSize) + "M / " + mDoubleTypeFormat.format(totalSize) + "M");
            	updateView(mContainerVideo, mDoubleTypeFormat.format(videoSize) + "M / " + mDoubleTypeFormat.format(totalSize) + "M");
            	updateView(mContainerMP3, mDoubleTypeFormat.format(audioSize) + "M / " + mDoubleTypeFormat.format(totalSize) + "M");
            	
	    }

       }

	   private void processContainerPhoneBook() {
           if (mFeature.isSupportContainerContacts()) {
               Log.i(TAG, "processContainerPhoneBook");
            
               DftContacts contacts = new DftContacts(mContext);
               // Only the phone count (argument 0) is read for the container, with true passed as
               // in the other container queries.
               int phoneCount = contacts.getCount(0,true); 

               updateView(mContainerPhoneBook, String.valueOf(phoneCount));
          }
     }
	
	   private void processContainerSMemo() {
           if (mFeature.isSupportContainerSmemo()) {
               Log.i(TAG, "processContainerSmemo");

               boolean hasPenMemo2 = false;
               int count;

               PackageManager pm = getPackageManager();

               try {
            	 // The probed package names carry the sec_container_1. prefix, and
            	 // IsSupportContainerSNote picks which one is probed. Finding it selects
            	 // getCount2(true) over getCount(true).
            	 if(mFeature.IsSupportContainerSNote()) {
            		 pm.getApplicationInfo("sec_container_1.com.sec.android.app.snotebook", 0);
            	 }
                 else {  
                     pm.getApplicationInfo("sec_container_1.com.sec.android.provider.snote", 0);
               }
               hasPenMemo2 = true;
             }catch (android.content.pm.PackageManager.NameNotFoundException e) {
               //NOP
             }

               if (hasPenMemo2) {
                  count = new DftPenMemo(mContext).getCount2(true);
               }
               else {
                  count = new DftPenMemo(mContext).getCount(true); 
               }
              updateView(mContainerSmemo, String.valueOf(count));
         }
    }	
       
      private void processContainerSchedule() {
          if (mFeature.isSupportContainerSchedule()) {
             Log.i(TAG, "processContainerSchedule");
           
             // true is passed here as in the other container counts.
             int count = new DftSchedule(mContext).getCount(true); 
             updateView(mContainerSchedule, String.valueOf(count));
         }
     }
   
		           
	    private void updateView(TextView view, String data) {
            // Bridge from the worker thread: publishProgress queues the pair, and onProgressUpdate
            // then sets the text on the UI thread.
            publishProgress(view, data);
        }
    }
}
