/*
 * Sets or clears the "isAutoMount" flag in the private "ContainerActivator" preferences on each
 * broadcast it receives. The flag is set when any account on the device has a type starting with
 * "sec_container" and cleared otherwise.
 */
package com.sec.knox.containeragent.app.receiver;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sec.knox.containeragent.LOG;

public class AccountChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	if (context!=null){
    		AccountManager acm = AccountManager.get(context);
    		if(acm!=null){
    			boolean isFound = false;
    			// The scan stops at the first matching type, so one match is enough. With no
    			// accounts at all, isFound stays false and the flag is cleared.
    			Account[] accounts = acm.getAccounts();
    			for (int i = 0; i < accounts.length; i++) {
    				Account account = accounts[i];
    				if(account.type.startsWith("sec_container")){
    					isFound = true;
    					break;
    				}
    			}
    			
    			// Both branches write the same key, so the stored value always mirrors the latest
    			// scan rather than only ever being turned on.
    			if (isFound){
	    			LOG.i("AccountChangeReceiver::automount:: account found, setting mount flag");
	    			SharedPreferences pref =  context.getSharedPreferences("ContainerActivator", Context.MODE_PRIVATE);
	    	        SharedPreferences.Editor e = pref.edit();
	    	        e.putBoolean("isAutoMount", true);
	    	        // commit() writes synchronously and its boolean result is ignored, so a failed
	    	        // write goes unnoticed.
	    	        e.commit();
    			}
    			else{
    				LOG.i("AccountChangeReceiver::automount:: no account, disable mount flag");
	    			SharedPreferences pref =  context.getSharedPreferences("ContainerActivator", Context.MODE_PRIVATE);
	    	        SharedPreferences.Editor e = pref.edit();
	    	        e.putBoolean("isAutoMount", false);
	    	        e.commit();
    			}
    		}
    	}
    }
}
