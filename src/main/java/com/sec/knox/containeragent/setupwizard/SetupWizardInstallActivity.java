/*
 * Shows the container install's progress and lets the user cancel the request. The views, the
 * context, the current activity and the progress counts live in static fields, so other classes
 * can push progress and text through the static methods without holding the activity. These
 * methods use the views and context set in onCreate, so onCreate must have run first. When the
 * launching intent asks for it, onCreate also starts the install service if it is not already
 * running. Counts above zero are redrawn on resume.
 */
package com.sec.knox.containeragent.setupwizard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.R;
import com.sec.knox.containeragent.app.util.ContainerUtils;
import com.sec.knox.containeragent.core.ContainerActivityManager;
import com.sec.knox.containeragent.core.ContainerCreationInfo;
import com.sec.knox.containeragent.core.ContainerServiceAdapter;

public class SetupWizardInstallActivity extends SetupWizardTitleWindow {

	/**
	 * These static fields are shared with the static methods. mActivity is cleared in onDestroy,
	 * so a later finish request does nothing.
	 */
	private static ProgressBar progressBar;
	private static TextView textViewProgress;
	private static Context mContext;
	private static SetupWizardInstallActivity mActivity = null;

	private Button mBtCancel;
	/**
	 * Set once the adapter accepts a cancel request, and cleared on every onCreate.
	 */
	private static boolean mCancelling = false;
	/**
	 * Last known progress, default 100 total and 0 done, which is 0%.
	 */
	private static int totalCount = 100;
	private static int currentCount = 0;	
	
	private LinearLayout mLlCancel;
	/**
	 * Back sends the whole task to the background instead of closing this screen, and the key is
	 * consumed. Other keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			moveTaskToBack(true);
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	
   @Override
   public void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);
	   mActivity = this;
	   mContext = getBaseContext();
	   getWindow().addFlags(LayoutParams.FLAG_SECURE);
	   setContentView(R.layout.setupwizard_install_activity);
	   
	   // The service is started by its action string, and only when its own running flag is false.
	   if(getIntent().getBooleanExtra("doServiceLaunch", false)){
		   if(!SetupWizardInstallService.isServiceRunning()){
			   LOG.d("SetupWizardInstallActivity: Install service is not running now...");
	           Intent intent = new Intent();
	           intent.setAction(".setupwizard.SetupWizardInstallService");
	           startService(intent);
		   }else{
			   LOG.e("SetupWizardInstallActivity: Install service is already running...");
		   }	                       
	   }
	   
	   progressBar = (ProgressBar) findViewById(R.id.progressBarInstall);
	   textViewProgress = (TextView) findViewById(R.id.textViewProgress);
	   textViewProgress.setText(getString(R.string.Preparing));
	   
       reset(totalCount, currentCount);	   
	   
	   mBtCancel = (Button) findViewById(R.id.bt_cancel);
	   mLlCancel = (LinearLayout) findViewById(R.id.ll_cancel);
	   	   
	   // A request ID of -1 means no request exists; the message then shows the failure text
	   // followed by that ID. State changes only when the adapter reports the cancel as accepted,
	   // and the container type is then set to -1.
	   mBtCancel.setOnClickListener(new OnClickListener() {
		   @Override
		   public void onClick(View v) {
		   try {
			   int mRequsetId = ContainerCreationInfo.getRequestID();
			   if(mRequsetId != -1) {
				   boolean bCancelled = ContainerServiceAdapter.getInstance().cancelCreateContainer(mRequsetId);
				   if (bCancelled) {
				   mCancelling = true;
				   String message = getString(R.string.Cancelling_container);
				   updateText(message);
				   
				   // Hides the Cancel row so that the request is cancelled only once.
				   mLlCancel.setEnabled(false);
				   mLlCancel.setVisibility(View.INVISIBLE);

				   ContainerUtils.getInstance().setContainerType(-1);
				   }
			   }else{
				   Toast.makeText(mContext,
				   getString(R.string.Security_failed_for_request) + mRequsetId,
				   Toast.LENGTH_SHORT).show();
			   }
		   		} catch (Exception e) {
			   		e.printStackTrace();
		   		}
		   	}
	   	});	   

	   // Clears the cancel flag for this new screen, even if an earlier screen was cancelling.
	   mCancelling = false;	   
	   
	   int containerType = ContainerUtils.getInstance().getContainerType();
	   LOG.d("SetupWizardInstallActivity: getContainerType() = " + containerType);
	   // For container type 2 the Cancel button is hidden and disabled; for any other value it is
	   // shown.
	   if (containerType == 2){
		   	mBtCancel.setEnabled(false);
		   	mBtCancel.setVisibility(View.INVISIBLE);
	   }else{
		   	mBtCancel.setEnabled(true);
		   	mBtCancel.setVisibility(View.VISIBLE);
	   	}
	   }

   @Override
   public void onDestroy() {
	  super.onDestroy();
	  ContainerActivityManager.getInstance().resetSetupWizardState();
	  mActivity = null;
   }

   public static void finishSetupWizardInstallActivity(){
	   LOG.d("SetupWizardInstallActivity: finishSetupWizardInstallActivity = " + mActivity);
	   if(mActivity != null)
	       mActivity.finish();
	   }

   public static boolean isCancelled(){
	   LOG.d("SetupWizardInstallActivity: isCancelled() = " + mCancelling);
	   return mCancelling;
   }
  
   public static void reset() {
	   reset(100, 0);
   }

   public static void reset(int totalcount, int current) {
	   SetupWizardInstallActivity.totalCount = totalcount;
	   SetupWizardInstallActivity.currentCount = current;
   }
  
   /**
    * The counts are stored so onResume can redraw them. For example, 37 of 50 gives 0.74 * 100 =
    * 74, shown as "74" plus the percent string. A total of 0 divides in float: 0 of 0 gives NaN,
    * which casts to 0, and a positive count gives Infinity, which casts to Integer.MAX_VALUE.
    */
   public static void updateInstallProgress(String msg, int mTotalCount,
	       int mCurrentCount) {
	   LOG.d("SetupWizardInstallActivity: updateInstallProgress (" + mCurrentCount
		         + "/" + mTotalCount + "): " + msg);
	   
	   totalCount =  mTotalCount;
	   currentCount =  mCurrentCount;
	   
	   LOG.d("SetupWizardInstallActivity: totalCount (" + totalCount
	         + "/" + currentCount + "): " + msg);
	   progressBar.setMax(mTotalCount);
	   progressBar.setProgress(mCurrentCount);
	   
	   float per = ((float)mCurrentCount / mTotalCount ) * 100;
	   updateText(((int)per) + mContext.getString(R.string.persent));
   }
	   
   /**
    * Redraws only when some progress exists, so a fresh screen keeps its "Preparing" text.
    */
   @Override
   protected void onResume() {  
	    super.onResume();
	    
		setActionBarTitle(getString(R.string.install_knox));
		setTargetContext(this);
		if(currentCount > 0)
			progressLandscape();
   }   
   
   public static void updateText(final String msg) {
	   LOG.d("SetupWizardInstallActivity: updateText : " + msg);
	   // Posts to the view's handler so callers on any thread can update the text. getHandler() is
	   // null while the view is not attached, as after the screen is destroyed; then nothing is shown.
	   Handler progressHanadler = textViewProgress.getHandler();
	   if (progressHanadler == null)
		   return;
	   progressHanadler.post(new Runnable() {
		   @Override
		   public void run() {
			   textViewProgress.setText(msg);
		   }
	   });
   }
   
   /**
    * Same arithmetic as updateInstallProgress, but the text is set directly because this runs on
    * the UI thread from onResume.
    */
   private void progressLandscape() {
	   
       progressBar.setMax(totalCount);
       progressBar.setProgress(currentCount);

	   float per = ((float)currentCount / totalCount ) * 100;
       textViewProgress.setText(((int)per) + mContext.getString(R.string.persent));
       
       LOG.d("SetupWizardInstallActivity: progressLandscape : " + per);
   }   
}
