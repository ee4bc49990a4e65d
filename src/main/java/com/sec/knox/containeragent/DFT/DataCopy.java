/*
 * Fills the container's contacts, schedules, memos, pen memos and call logs with sample rows read
 * from a loaddata folder on storage. onCreate registers a storage receiver, binds seven count
 * fields preset to per-type maxima, and hides and zeroes the types the feature checks report
 * unsupported. A button click or an auto_start intent calls fillUp, which checks that the folder
 * exists and runs FillUpTask. Its background thread works through the types in a fixed order and
 * reopens one shared DataReader field for each source file. The volatile mStorageIsLow flag,
 * flipped by broadcasts, stops the fill between rows, and in auto mode a timer broadcasts a
 * generating notice until the task ends.
 */
package com.sec.knox.containeragent.DFT;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sec.knox.containeragent.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Timer;
import java.util.TimerTask;

public class DataCopy extends Activity implements View.OnClickListener {

	private final String TAG = "ContainerDFT_DataCopy";

	private DftFeature mFeature;
	private final String CALLLOG_FILE = "calllog.txt";
	private final String MEMO_FILE = "Memo.txt";
	private final String CONTACT_FILE = "Contact.txt";
	private final String SCHEDULE_FILE = "Schedule.txt";

	/**
	 * Subfolder of the loaddata folder that fillUpSMemo2 scans for .snb files.
	 */
	private final String SNB_PATH = "SMemo";
	/**
	 * Each source line is split on tabs into fields; each fill method needs its own minimum field
	 * count.
	 */
	private final String SPLIT_CHARACTER = "\t";
	/**
	 * Per-type maxima preset the count fields and are the counts Fill Up Max uses. With every type
	 * supported, a max fill takes 5000+1000+1000+50+166+168+166 = 7550 progress steps. setFeature
	 * runs after the fields are preset, so zeroing a value changes only Fill Up Max.
	 */
	private int FILL_UP_MAX_CONTACT = 5000;
	private int FILL_UP_MAX_SCHEDULE = 1000;
	private int FILL_UP_MAX_MEMO = 1000;
	private int FILL_UP_MAX_PEN_MEMO = 50;
	private int FILL_UP_MAX_CALLLOG_INCOMING_CALL = 166;
	private int FILL_UP_MAX_CALLLOG_OUTGOING_CALL = 168;
	private int FILL_UP_MAX_CALLLOG_MISSED_CALL = 166;
	private NumberEditText mContact;	
	private NumberEditText mSchedule;
	private NumberEditText mMemo;
	private NumberEditText mPenMemo;
	private NumberEditText mIncomingCall;
	private NumberEditText mOutgoingCall;
	private NumberEditText mMissedCall;

	/**
	 * Source folder with a trailing slash, so file names can be appended directly; null when user
	 * storage 1 is unsupported.
	 */
	private String LOADDATA_PATH;

	/**
	 * Written by the receiver on the main thread and read by FillUpTask's background thread, hence
	 * volatile; while it is true no new fill step starts.
	 */
	private volatile boolean mStorageIsLow = false;
	private FillUpTask mFillUpTask;
	private ResponseTask mResponseTask;
	/**
	 * A non-null timer marks auto mode as already started, and onResume checks it.
	 */
	private Timer mResponseTimer;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("android.intent.action.DEVICE_STORAGE_LOW")) {
				Log.d(TAG,"ACTION_DEVICE_STORAGE_LOW");
				mStorageIsLow = true;
			} else if (intent.getAction().equals("android.intent.action.DEVICE_STORAGE_OK")){
				Log.d(TAG,"ACTION_DEVICE_STORAGE_OK");
				mStorageIsLow = false;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG,"onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_copy);

		initialize();
		setFeature();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onResume() {
		Log.i(TAG,"onResume");
		super.onResume();

		// Started with auto_start: fill up to the maximum and report progress periodically, once
		// per screen; a later resume starts no second fill
		boolean autoStart = getIntent().getBooleanExtra("auto_start", false);
		if (autoStart && mResponseTimer == null) {
			// The default interval is 1000*60*5 = 300000 ms, five minutes.
			int interval = getIntent().getIntExtra("response_interval", 1000*60*5);
			autoStart(interval);			
		}
	}

	@Override
	public void onClick(View v) {

		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.fill_up:
			processFillUp();
			break;

		case R.id.fill_up_max:
			processFillUpMax();
			break;

		// Both navigation buttons open the next screen in a new task and finish this one, whose
		// onDestroy then unregisters the receiver.
		case R.id.to_file_copy:
			intent.setClass(DataCopy.this, FileCopy.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
			break;
		case R.id.to_current_state:
			intent.setClass(DataCopy.this, CurrentDataState.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG,"onDestroy");
		unregisterReceiver(mReceiver);

		mFeature = null;
		super.onDestroy();
	}

	private void initialize() {

		Log.d(TAG,"initilize");
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.DEVICE_STORAGE_LOW");
		filter.addAction("android.intent.action.DEVICE_STORAGE_OK");
		filter.addAction("TEST_INTENT_AAA");
		registerReceiver(mReceiver, filter);

		mFeature = new DftFeature(DataCopy.this);
		

		mContact = (NumberEditText) findViewById(R.id.fill_up_phone_book);
		mSchedule = (NumberEditText) findViewById(R.id.fill_up_schdeule);
		mMemo = (NumberEditText) findViewById(R.id.fill_up_memo);
		mPenMemo = (NumberEditText) findViewById(R.id.fill_up_smemo);
		mIncomingCall = (NumberEditText) findViewById(R.id.fill_up_incoming_call);
		mOutgoingCall = (NumberEditText) findViewById(R.id.fill_up_outgoing_call);
		mMissedCall = (NumberEditText) findViewById(R.id.fill_up_missed_call);

		((Button) findViewById(R.id.fill_up)).setOnClickListener(this);
		((Button) findViewById(R.id.fill_up_max)).setOnClickListener(this);
		((Button) findViewById(R.id.to_file_copy)).setOnClickListener(this);
		((Button) findViewById(R.id.to_current_state)).setOnClickListener(this);

		mContact.setInt(FILL_UP_MAX_CONTACT);
		mSchedule.setInt(FILL_UP_MAX_SCHEDULE);
		mMemo.setInt(FILL_UP_MAX_MEMO);
		mPenMemo.setInt(FILL_UP_MAX_PEN_MEMO);
		mIncomingCall.setInt(FILL_UP_MAX_CALLLOG_INCOMING_CALL);
		mOutgoingCall.setInt(FILL_UP_MAX_CALLLOG_OUTGOING_CALL);
		mMissedCall.setInt(FILL_UP_MAX_CALLLOG_MISSED_CALL);

		// The model name becomes part of the folder name, for example a model X gives <storage 0
		// path>/loaddata_X/.
		String mk2name = SystemProperties.get("ro.product.model", "Unknown");
		DftStorage dftStorage = new DftStorage(DataCopy.this);

		// When user storage 1 is not supported LOADDATA_PATH stays null, and isExistLoaddata
		// reports the loaddata folder as missing.
		if (mFeature.isSupportUserStorage1()) {
			LOADDATA_PATH = dftStorage.getStoragePath(0) + "/loaddata_" + mk2name + "/";
		}

		((TextView) findViewById(R.id.src_location)).setText(LOADDATA_PATH);
	}

	private void setFeature() {
		Log.i(TAG,"setFeature");
		if(!mFeature.isSupportContainerCall()){
			setVisibilityGroup((ViewGroup)findViewById(R.id.data_copy_call_log_group),View.GONE);
			FILL_UP_MAX_CALLLOG_OUTGOING_CALL = 0;
			FILL_UP_MAX_CALLLOG_MISSED_CALL = 0;
			FILL_UP_MAX_CALLLOG_INCOMING_CALL = 0;
		}
		if(!mFeature.isSupportContainerContacts()){
			setVisibilityGroup((ViewGroup)findViewById(R.id.data_copy_contact_group),View.GONE);
			FILL_UP_MAX_CONTACT = 0;
		}

		if(!mFeature.isSupportContainerMemo()){
			setVisibilityGroup((ViewGroup)findViewById(R.id.data_copy_text_memo_group),View.GONE);
			FILL_UP_MAX_MEMO = 0;
		}
		if(!mFeature.isSupportContainerSmemo() || mFeature.isSupportContainerPenMemo()){
			setVisibilityGroup((ViewGroup)findViewById(R.id.data_copy_pen_memo_group),View.GONE);
			FILL_UP_MAX_PEN_MEMO = 0;
		}
		if(!mFeature.isSupportContainerSchedule()){
			setVisibilityGroup((ViewGroup)findViewById(R.id.data_copy_schedule_group),View.GONE);
			FILL_UP_MAX_SCHEDULE = 0;
		}
	}
	/**
	 * Recurses into nested groups, so every descendant view is hidden, but the group view itself
	 * is left as it is.
	 */
	private void setVisibilityGroup(ViewGroup group, int visibility)
	{
		View child = null;
		for(int i = 0; i < group.getChildCount(); i++)
		{
			child = group.getChildAt(i);
			if(child instanceof ViewGroup)
			{
				setVisibilityGroup((ViewGroup)child, visibility);
			}
			child.setVisibility(View.GONE);
		}

	}
	private void processFillUp() {
		Log.i(TAG,"processFillUp");
		fillUp(	mContact.getInt(),
				mSchedule.getInt(),
				mMemo.getInt(),
				mPenMemo.getInt(),
				mIncomingCall.getInt(),
				mOutgoingCall.getInt(),
				mMissedCall.getInt());
	}

	private void processFillUpMax() {
		Log.i(TAG,"processFillUpMax");
		fillUp(	FILL_UP_MAX_CONTACT, 
				FILL_UP_MAX_SCHEDULE, 
				FILL_UP_MAX_MEMO, 
				FILL_UP_MAX_PEN_MEMO,
				FILL_UP_MAX_CALLLOG_INCOMING_CALL, 
				FILL_UP_MAX_CALLLOG_OUTGOING_CALL, 
				FILL_UP_MAX_CALLLOG_MISSED_CALL);
	}

	/**
	 * Argument order matters: doInBackground reads the seven counts by index 0 to 6 in this order.
	 */
	private void fillUp(int contact, int schedule, int memo, int pen_memo, int incoming_call, int outgoing_call, int missed_call) {

		if (isExistLoaddata()) {
			mFillUpTask = new FillUpTask(DataCopy.this);
			mFillUpTask.execute(contact, schedule, memo, pen_memo, incoming_call, outgoing_call, missed_call);
		} else {
			Toast.makeText(DataCopy.this, "Loaddata is not exist", Toast.LENGTH_SHORT).show();
		}
	}

	private boolean isExistLoaddata() {

		if (LOADDATA_PATH == null) {
			return false;
		}
		File f = new File(LOADDATA_PATH);
		return f.exists();
	}

	/**
	 * The timer fires immediately (delay 0) and then every interval ms until onPostExecute cancels
	 * the response task and its timer.
	 */
	private void autoStart(int interval) {

		mResponseTimer = new Timer();
		mResponseTask = new ResponseTask();
		mResponseTimer.schedule(mResponseTask, 0, interval);

		// Auto mode always uses the maxima, never the counts typed into the fields.
		processFillUpMax();
	}

	/**
	 * Progress values are pairs of (kind, text): kind 0 shows the text as a toast, and kind 1 sets
	 * it as the dialog message and advances the bar by one.
	 */
	private class FillUpTask extends AsyncTask<Integer, Object, Integer> {

		private final Integer MSG_SHOW_TOAST = 0;
		private final Integer MSG_UPDATE_PROGRESS = 1;
		/**
		 * Touched only on the UI thread. The bar reaches its maximum only if every type inserts
		 * its full count.
		 */
		private int mProgressCount = 0;
		private Context mContext;
		private ProgressDialog mProgress;
		private DataReader mDataReader;

		public FillUpTask(Context context) {
			mContext = context;

			mProgress = new ProgressDialog(mContext);
			mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// The dialog can't be cancelled by the user; only onPostExecute dismisses it.
			mProgress.setCancelable(false);
		}

		@Override
		protected void onPreExecute() {
			Log.i(TAG,"onPreExcute");
			super.onPreExecute();
			mProgress.setProgress(0);
			mProgress.setMessage("Waiting...");
			mProgress.show();
		}

		@Override
		protected Integer doInBackground(Integer... data) {

			Log.i(TAG,"doInBackground");
			int contact_count = data[0];
			int schedule_count = data[1];
			int memo_count = data[2];
			int pen_memo_count = data[3];
			int incoming_call_count = data[4];
			int outgoing_call_count = data[5];
			int missed_call_count = data[6];

			// The bar's maximum is the sum of all seven counts, one step per inserted row or
			// copied file.
			mProgress.setMax(contact_count + schedule_count + memo_count + pen_memo_count + incoming_call_count + outgoing_call_count + missed_call_count);

			// If storage is already low, nothing is inserted and onPostExecute shows the low-space
			// toast.
			if (!mStorageIsLow) {

				// Each type opens a reader on its own file and closes it before the next one.
				// Because DataReader wraps at end of file, a count larger than the file's line
				// count reuses lines from the top.
				mDataReader = new DataReader(LOADDATA_PATH + CONTACT_FILE);
				fillUpContact(contact_count);
				mDataReader.close();

				mDataReader = new DataReader(LOADDATA_PATH + SCHEDULE_FILE);
				fillUpSchedule(schedule_count);
				mDataReader.close();

				mDataReader = new DataReader(LOADDATA_PATH + MEMO_FILE);
				fillUpMemo(memo_count);
				mDataReader.close();
				//check smemo
				try{
					// If the container copy of the note app is installed, .snb files are copied.
					// If getApplicationInfo throws NameNotFoundException, text from the memo file
					// is saved through DftPenMemo instead.
					if(mFeature.IsSupportContainerSNote()){
						getPackageManager().getApplicationInfo("sec_container_1." + "com.sec.android.app.snotebook", 0);
						fillUpSMemo2(pen_memo_count);
					}else{
						getPackageManager().getApplicationInfo("sec_container_1." + "com.sec.android.provider.snote", 0);
						fillUpSMemo2(pen_memo_count);
					}
				}catch(PackageManager.NameNotFoundException e){
					// The memo file is opened again here, so pen memos start from its first line.
					mDataReader = new DataReader(LOADDATA_PATH + MEMO_FILE);
					fillUpPenMemo(pen_memo_count);
					mDataReader.close();
				}
				// One reader serves all three call types. Outgoing rows therefore continue from
				// where the incoming ones stopped, and missed rows follow on from there.
				mDataReader = new DataReader(LOADDATA_PATH + CALLLOG_FILE);
				// incoming, outgoing, missed
				fillUpCallLog(0, incoming_call_count);
				fillUpCallLog(1, outgoing_call_count);
				fillUpCallLog(2, missed_call_count);
				mDataReader.close();
			}
			return 0;
		}

	@Override
	protected void onProgressUpdate(Object... values) {

		if (((Integer) values[0]).equals(MSG_SHOW_TOAST)) {
			Toast.makeText(mContext, values[1].toString(), Toast.LENGTH_SHORT).show();
		} else if (((Integer) values[0]).equals(MSG_UPDATE_PROGRESS)) {
			mProgress.setMessage(values[1].toString());
			mProgress.setProgress(++mProgressCount);
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		Log.i(TAG,"onPostExcute");
		if (mProgress != null) {

			try {

				// The dialog's window may already be gone, so dismiss is guarded and any exception
				// is only printed; the dialog is dropped either way.
				if (mProgress.isShowing() && mProgress.getWindow() != null) {

					mProgress.dismiss();
				}
			} catch (Exception e) {

				e.printStackTrace();
			} finally {

				mProgress = null;
			}
		}

		if (mStorageIsLow) {
			Toast.makeText(mContext, "Memory is in low space", Toast.LENGTH_SHORT).show();
		}
		// Only autoStart sets mResponseTask, so only auto-started runs stop the timer and
		// broadcast the end notice.
		if (mResponseTask != null) {
			mResponseTask.cancel();
			mResponseTimer.cancel();
			Log.d(TAG,"Response DataCopy End");
			sendBroadcast(new Intent("com.sec.android.intent.DataCopy.END"));
		}
	}

	/**
	 * Rows with fewer than 29 fields are skipped without counting (i-- then continue), so
	 * contact_count counts inserted rows. The last insert argument is true on every tenth row and
	 * on the last one; for 25 contacts that is i = 9, 19 and 24.
	 */
	private void fillUpContact(int contact_count) {

		if (contact_count == 0 || mStorageIsLow) {
			return;
		}
		DftContacts dftContact = new DftContacts(mContext);
		Log.i(TAG,"fillUpSchedule");
		// Job
		for(int i=0; i < contact_count;i++){
			String contact_datas[] = mDataReader.readLine().split(SPLIT_CHARACTER);
			if(contact_datas.length < 29 ){
				i--;	continue;
			}

			if (mStorageIsLow) {
				return;
			}
			if((i+1) % 10 == 0 || i == (contact_count-1)){
				dftContact.insert(contact_datas, LOADDATA_PATH, true);
			}else{
				dftContact.insert(contact_datas, LOADDATA_PATH, false);
			}
			publishProgress(MSG_UPDATE_PROGRESS, "Fill Up Contacts...");
		}
		// Done

		publishProgress(MSG_SHOW_TOAST, "Contacts fill up is done");
		Log.d(TAG,"Contacts Fill Up is done");
	}
	/**
	 * Rows with fewer than 5 fields are skipped without counting; each remaining row is passed
	 * whole to DftSchedule.
	 */
	private void fillUpSchedule(int schedule_count) {

		if (schedule_count == 0 || mStorageIsLow) {
			return;
		}
		DftSchedule dftSchedule = new DftSchedule(mContext);
		Log.i(TAG,"fillUpSchedule");
		// Job
		for(int i=0; i < schedule_count;i++){
			String schedule_datas[] = mDataReader.readLine().split(SPLIT_CHARACTER);
			if(schedule_datas.length < 5 ){
				i--;	continue;
			}

			if (mStorageIsLow) {
				return;
			}

			dftSchedule.insert(schedule_datas);
			publishProgress(MSG_UPDATE_PROGRESS, "Fill Up Schedules...");
		}
		// Done

		publishProgress(MSG_SHOW_TOAST, "Schedules fill up is done");
		Log.d(TAG,"Schedules Fill Up is done");
	}
	/**
	 * A line made only of tabs splits to an empty array and is skipped. Any other line inserts
	 * just its first field.
	 */
	private void fillUpMemo(int memo_count) {

		if (memo_count == 0 || mStorageIsLow) {
			return;
		}
		DftMemo dftMemo = new DftMemo(mContext);
		Log.i(TAG,"fillUpMemo");
		// Job

		for(int i=0; i < memo_count;i++){
			String memo_datas[] = mDataReader.readLine().split(SPLIT_CHARACTER);
			if(memo_datas.length == 0 ){
				i--;	continue;
			}

			if (mStorageIsLow) {
				return;
			}

			dftMemo.insert(memo_datas[0]);
			publishProgress(MSG_UPDATE_PROGRESS, "Fill Up Memo...");
		}
		// Done

		publishProgress(MSG_SHOW_TOAST, "Memo fill up is done");
		Log.d(TAG,"Memo Fill Up is done");
	}
	/**
	 * No row is skipped here: each line's first field is saved under its loop index, and an empty
	 * line gives an empty first field.
	 */
	private void fillUpPenMemo(int pen_memo_count) {

		if (pen_memo_count == 0 || mStorageIsLow) {
			return;
		}
		DftPenMemo dftPenMemo = new DftPenMemo(mContext);
		Log.i(TAG,"fillUpPenMemo");
		for(int loop_index = 0; loop_index < pen_memo_count; loop_index++){
			if(mStorageIsLow)	return;
			String memo_datas[] = mDataReader.readLine().split(SPLIT_CHARACTER);
			dftPenMemo.saveMemoData(loop_index, memo_datas[0]);
			publishProgress(MSG_UPDATE_PROGRESS, "Fill Up Pen Memo...");
		}

		publishProgress(MSG_SHOW_TOAST, "Pen Memo fill up is done");
		Log.d(TAG,"Pen Memo Fill Up is done");
	}

	/**
	 * Copies all of src into dst with a single transferFrom from offset 0, creating dst first if
	 * it is missing. Both channels are closed even if the copy throws, target first.
	 */
	private void copyFile(File src,File dst) throws IOException {
		if(dst.exists() == false)
			dst.createNewFile();

		FileChannel target = null;
		FileChannel source = null;

		try {
			source = new FileInputStream(src).getChannel();
			target = new FileOutputStream(dst).getChannel();
			target.transferFrom(source, 0, source.size());
		} finally {
				if(target != null)
					target.close();
				if(source != null)
					source.close();		
		}//end of try

	}

	/**
	 * Copies the .snb files round-robin until pen_memo_count copies exist. With 3 files and a
	 * count of 7, the outer loop runs at 0, 3 and 6 and copies files 0,1,2,0,1,2,0. Each copy is
	 * named from its file index and the current time, and is followed by a wait of about 3
	 * seconds.
	 */
	private void fillUpSMemo2(int pen_memo_count) {
		if(pen_memo_count == 0 || mStorageIsLow || mFillUpTask.isCancelled()){
			return;
		}else{
			Log.i(TAG,"fillUpSMemo2");
			File files[] = new File(LOADDATA_PATH + SNB_PATH).listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(".snb");
				}
			});
			int files_len;
			if(files == null || files.length == 0){
				publishProgress(MSG_SHOW_TOAST, "SMemo+ fill up failed. SNB file does not exist");
				Log.d(TAG,"SMemo+ Fill Up failed. SNB file does not exist");
			}else{
				files_len = files.length;
				for(int loop_index = 0; loop_index < pen_memo_count ;loop_index += files_len){
					for(int j = 0 ; j < files_len && loop_index + j < pen_memo_count;j++){
						try {
							// The IsSupportSNote check picks the target folder.
							if(mFeature.IsSupportSNote())
								copyFile(files[j],new File("/mnt_1/sdcard_1/S Note/dft" + j + "_" + System.currentTimeMillis() + ".snb"));
							else
								copyFile(files[j],new File("/mnt_1/sdcard_1/SMemo/dft" + j + "_" + System.currentTimeMillis() + ".snb"));

							// Waits until 3000 ms have passed, looping in case sleep ends early.
							// Any Throwable from the copy or the wait is caught and ignored, and
							// progress still advances.
							long till = System.currentTimeMillis() + 3000;
							while (System.currentTimeMillis() < till) {
								Thread.sleep(till - System.currentTimeMillis()); // sleep
								// for "till minus
								// now" ms
							}

						} catch (Throwable t) {
						}

						// The message shows the running total, for example "Fill Up SMemo+ 4/7
						// ...".
						publishProgress(MSG_UPDATE_PROGRESS, "Fill Up SMemo+ " + (loop_index + j + 1) + "/" + pen_memo_count + " ...");
					}//end of sub loop for

				}//end of main loop for

				publishProgress(MSG_SHOW_TOAST, "SMemo+ fill up is done (" + pen_memo_count + ")");
				Log.d(TAG,"SMemo+ fill up is done");
			}//end of else
			return;
		}
	}
	/**
	 * Rows with fewer than 2 fields are skipped, and loop_index advances only after an insert, so
	 * log_count counts inserted rows. Only the second field of each row is used.
	 */
	private void fillUpCallLog(int call_type, int log_count) {
		 if (log_count == 0 || mStorageIsLow) { return; }
		 DftCallLog dftCallLog = new DftCallLog(mContext);
		 Log.i(TAG,"fillUpCallLog - " + dftCallLog.getCallLogTypeString(call_type));
		 for(int loop_index = 0; loop_index < log_count;){
			 String log_datas[] = mDataReader.readLine().split(SPLIT_CHARACTER);
			 if( log_datas.length < 2){
				 continue;
			 }else{

				 if (mStorageIsLow) { return; }
				 dftCallLog.insert(log_datas[1], call_type, 0);
				 publishProgress(MSG_UPDATE_PROGRESS, "Fill Up " + dftCallLog.getCallLogTypeString(call_type) + "...");
				 loop_index++;
			 }
		 }
		 publishProgress(MSG_SHOW_TOAST, dftCallLog.getCallLogTypeString(call_type) + " fill up is done");	
		 Log.d(TAG,"Call Log Fill Up is done");
	}
}

	/**
	 * Runs on the Timer's own thread, once per interval, while the fill is under way.
	 */
	private class ResponseTask extends TimerTask {

		@Override
		public void run() {

			Log.d(TAG,"Response DataCopy Generating");
			sendBroadcast(new Intent("com.sec.android.intent.DataCopy.GENERATING"));
		}
	}}
