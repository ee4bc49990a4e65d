/*
 * Runs the setup wizard's agreement screen, which has a terms box, a privacy policy box and an
 * "all" box that sets both. The three check listeners keep the boolean flags, the "all" box and
 * the Next button in step. Next is enabled when the terms box is checked; the policy choice is
 * optional and is saved when Next is pressed. If the activity manager refuses to move on, a
 * progress dialog is shown and a timer retries every 300 ms until the move succeeds. Back returns
 * to the previous wizard step.
 */
package com.sec.knox.containeragent.setupwizard;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.R;
import com.sec.knox.containeragent.app.util.ContainerUtils;
import com.sec.knox.containeragent.core.ContainerActivityManager;
import com.sec.knox.containeragent.core.ContainerServiceAdapter;

import java.util.Timer;
import java.util.TimerTask;

public class SetupWizardEulaViewActivity extends SetupWizardTitleWindow {
	
	/**
	 * These flags mirror the boxes; the Next click and the stored policy choice read the flags,
	 * not the views.
	 */
	private boolean isEulaChecked = false;
	private boolean isPolicyChecked = false;
	private boolean isAgreementChecked = false;
	

	private CheckBox eula_chk;
	private CheckBox pp_chk;
	private CheckBox all_chk;
	
	private ImageView nextImage;
	private TextView nextText;
	
	/**
	 * Built on a Next press only when the first attempt to move on fails, then run repeatedly by
	 * mTimer.
	 */
	private TimerTask mTask;	
	//Shown while waiting for the container recovery to finish
	private static ProgressDialog mProgressDialog = null;
	/**
	 * Runs mTask on the timer's own background thread. It is null until the first retry starts,
	 * which is why onDestroy checks it.
	 */
	private Timer mTimer;
	

	/**
	 * Only the first back event (repeat count 0) changes screens. The event is still passed to the
	 * superclass afterwards.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			ContainerActivityManager.getInstance().movePreviousActivity(
					getApplicationContext(), this);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setupwizard_create_eula);
		// Keeps this screen out of screenshots and off non-secure displays.
		getWindow().addFlags(LayoutParams.FLAG_SECURE);
		
		LOG.i("SetupWizardEulaViewActivity : setAdminActive()");
		ContainerServiceAdapter.getInstance().setAdminActive(getApplicationContext());
		
		isAgreementChecked = false;
		
		nextImage = (ImageView)findViewById(R.id.img_next);
		nextText = (TextView)findViewById(R.id.txt_next);
		all_chk = (CheckBox)findViewById(R.id.all_chk);
		eula_chk = (CheckBox)findViewById(R.id.eula_chk);
		pp_chk = (CheckBox)findViewById(R.id.pp_chk);
		setEventCallBack();
	}

	/**
	 * Labels and link listeners are set again on every resume. The two link texts open the full
	 * terms screen and the full policy screen.
	 */
	@Override
	protected void onResume() {  
	    super.onResume();
		setActionBarTitle(getString(R.string.str_knox));
		setTargetContext(this);
		
		all_chk.setText(R.string.all_agree);
		eula_chk.setText(R.string.i_agree);
		pp_chk.setText(R.string.i_agree);		
		TextView tv_eula = (TextView) findViewById(R.id.textview_agree1);
		TextView tv_policy = (TextView) findViewById(R.id.textview_agree2);
		tv_eula.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {			
				Intent intent = new Intent(SetupWizardEulaViewActivity.this, SetupWizardShowEulaActivity.class);
				startActivity(intent);
			}							
		}); 
		tv_policy.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {			
				Intent intent = new Intent(SetupWizardEulaViewActivity.this, SetupWizardShowPolicyActivity.class);
				startActivity(intent);
			}							
		});		

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the wait for the next step, so that the task does not outlive this screen.
		if (mTimer != null)
			mTimer.cancel();
	}
	
	/**
	 * Next starts disabled and becomes enabled only through the check listeners below.
	 */
	private void setEventCallBack() {

		final LinearLayout btnFinish = (LinearLayout) findViewById(R.id.btn_next);
		btnFinish.setEnabled(false);
		btnFinish.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This guard is kept even though the button is disabled while the terms box is
				// unchecked.
				if (!isEulaChecked){
					Toast.makeText(getApplicationContext(), R.string.please_check_terms_and_conditions, Toast.LENGTH_SHORT).show();
				}else{					
					// The policy choice is stored before moving on, so it is kept even when the
					// move has to wait.
					ContainerUtils.getInstance().setPrivacyPoilcyChecked(SetupWizardEulaViewActivity.this, isPolicyChecked);
					// A false result means the next step cannot be entered yet. The screen then
					// waits and retries instead of finishing.
					if (!ContainerActivityManager.getInstance().moveNextActivity(
							getApplicationContext(),
									SetupWizardEulaViewActivity.this)) {
						
						mTask = new TimerTask() {
							
							@Override
							public void run() {	
								if (ContainerActivityManager.getInstance().moveNextActivity(
										getApplicationContext(), SetupWizardEulaViewActivity.this)) {
									LOG.i("Waiting for CONTAINER_REMOVE_IN_PROGRESS is completed!!");									
									if (mProgressDialog != null) {
										mProgressDialog.dismiss();
										mProgressDialog = null;
									}
									if(mTimer != null)
										mTimer.cancel();
									LOG.i("SetupWizardEulaViewActivity : Removery mode is completed!!");									
									finish();										
								}								
							}
						};
												
						// The dialog and the timer are created on the UI thread. mTask is assigned
						// before this post, so it is set when scheduled. The dialog cannot be
						// cancelled by the user.
						runOnUiThread(new Runnable() {
							public void run() {							
								mProgressDialog = ProgressDialog.show(SetupWizardEulaViewActivity.this
										, getText(R.string.container_waiting),getText(R.string.container_is_recovering), false);								
								mTimer = new Timer();
								mTimer.schedule(mTask, 300, 300);	
							}
						});							
					}else{
						LOG.i("SetupWizardEulaViewActivity : Current mode is not recovery mode!");
						finish();
					}
				}
			}
		});
		
		// Checking the terms box sets the "all" box only if the policy is already checked.
		// Unchecking it clears the "all" box, which fires that box's listener; there the terms
		// flag is already false, so only Next is greyed out.
		eula_chk.setOnCheckedChangeListener(new OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				if(isChecked){
					isEulaChecked = true;
					if(isPolicyChecked){
						isAgreementChecked = true;
						all_chk.setChecked(true);
					}
					
					btnFinish.setEnabled(true);
					nextImage.setImageResource(R.drawable.security_bottom_next);   
					nextText.setTextColor(Color.WHITE);
				}else{
					isEulaChecked = false;
					all_chk.setChecked(false);
					
					btnFinish.setEnabled(false);
					nextImage.setImageResource(R.drawable.security_bottom_next_gray);   
					nextText.setTextColor(Color.GRAY);
				}
			}
			
		});
		
		// The policy box never changes Next. For example, unchecking it with the terms checked
		// clears the "all" box, but the "all" listener sees the terms flag still true and keeps
		// Next enabled.
		pp_chk.setOnCheckedChangeListener(new OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				if(isChecked){
					isPolicyChecked = true;
					if(isEulaChecked){
						isAgreementChecked = true;
						all_chk.setChecked(true);
					}
				}else{
					isPolicyChecked = false;
					all_chk.setChecked(false);
				}
			}			
		});
		
		// In safe mode checking "all" only shows a message: the two boxes stay as they were,
		// though "all" itself stays checked.
		all_chk.setOnCheckedChangeListener(new OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				if(isChecked){
					if (ContainerUtils.getInstance().isSafemode(SetupWizardEulaViewActivity.this)) {
						Toast.makeText(SetupWizardEulaViewActivity.this,
								R.string.not_available_in_safe_mode,
								Toast.LENGTH_SHORT).show();
					} else {
						// These calls fire the child listeners too. They set the same flags and,
						// since the other flag is already true, re-check "all" with no further
						// change.
						eula_chk.setChecked(true);
						pp_chk.setChecked(true);
						isEulaChecked = true;
						isPolicyChecked = true;
						isAgreementChecked = true;
						
						nextImage.setImageResource(R.drawable.security_bottom_next);   
						btnFinish.setEnabled(true);
						nextText.setTextColor(Color.WHITE);
					}
				}else{
					isAgreementChecked = false;
					
					// Both flags are true only when the user unchecks "all" directly, so only then
					// are both boxes cleared. When a child cleared "all", that child's flag is
					// already false and the other box is left alone.
					if(isEulaChecked && isPolicyChecked){
						isEulaChecked = false;
						isPolicyChecked = false;
						eula_chk.setChecked(false);
						pp_chk.setChecked(false);
					}
					
					// Next follows the terms flag alone, as in the terms listener.
					if (!isEulaChecked) {
						btnFinish.setEnabled(false);
						nextText.setTextColor(Color.GRAY);
						nextImage.setImageResource(R.drawable.security_bottom_next_gray);   
					} else {
						btnFinish.setEnabled(true);
						nextText.setTextColor(Color.WHITE);
						nextImage.setImageResource(R.drawable.security_bottom_next);   
					}
				}
			}			
		});
	}
}
