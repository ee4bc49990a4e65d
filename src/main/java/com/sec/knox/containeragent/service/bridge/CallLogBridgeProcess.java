package com.sec.knox.containeragent.service.bridge;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.sec.knox.containeragent.LOG;

import java.io.File;

public class CallLogBridgeProcess extends ContainerBridgeDefine{
	/**
	 * Set on every CallLogBridge call and read by the worker thread and every helper; it stays
	 * null until CallLogBridge has run once.
	 */
	static Context mContext;
	/**
	 * Filled in lazily: CallLogInitPrefs when a worker is started, CallLogisCHNDUOS each time a
	 * duration copy begins.
	 */
	static SharedPreferences CallLogInitPrefs = null;
	static SharedPreferences CallLogisCHNDUOS = null;  	
		
	/**
	 * Returns without work if the container logs package is not installed or a worker is already
	 * running; otherwise the worker picks between the full copy and the incremental sync.
	 */
	public static void CallLogBridge (Context context){
		mContext = context;
		final PackageManager packageManager = mContext.getPackageManager();
		// NameNotFoundException is the only signal used here; the returned application info is
		// discarded.
		try {
			packageManager.getApplicationInfo("sec_container_1.com.sec.android.provider.logsprovider", PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			LOG.v("CallLogBridgeProcess: sec_container_1.com.sec.android.provider.logsprovider were not installed.");
			return;
	    }
		// Only one worker is started while the flag is clear. The flag is checked and set under
		// the lock before the worker starts, so two quick calls cannot both get past this check.
		synchronized (ContainerBridgeDefine.class) {
			if (isRunningCallLogFlag == false){
				isRunningCallLogFlag = true;
				CallLogInitPrefs = mContext.getSharedPreferences(ContainerBridgeDefine.PREF_NAME, Context.MODE_PRIVATE);
				// Read on the caller's thread before the worker starts, so the worker acts on the
				// value as it was at start; false means no full copy has been recorded yet.
				initCallLogFlag = CallLogInitPrefs.getBoolean("SYNC_INIT_CALL_LOG",false);
				Thread bridge_CallLog = new Thread(new Runnable() {
					public void run() {
						// The flag is written and committed before initCallLog runs, so every
						// later call takes the sync path, even when this copy fails partway.
						if (!initCallLogFlag){
							final SharedPreferences.Editor editor_CallLog_complete = CallLogInitPrefs.edit();
							editor_CallLog_complete.putBoolean("SYNC_INIT_CALL_LOG", true);
							editor_CallLog_complete.commit();
							isCHNDUOS(mContext);
							LOG.v("CallLogBridgeProcess: initCallLog() Start");
							initCallLog();
						}else{
							LOG.v("CallLogBridgeProcess: syncCallLog()");
						
							// Builds the path of the PREF_isCHNDUOS preference file under the
							// app's shared_prefs folder; isCHNDUOS is called only when that file
							// is absent, before syncCallLog reads isCHNDUOS_check from it.
							File file = new File("/data/data/"+mContext.getPackageName()
					    					+"/shared_prefs/"+ContainerBridgeDefine.PREF_isCHNDUOS+".xml");
							if(!file.exists()){
								LOG.v("CallLogBridgeProcess: pref is not exists");
								isCHNDUOS(mContext);
							}
							syncCallLog();
						}
						// Cleared when the worker's run ends, which lets the next CallLogBridge
						// call start a new worker; while it is set, calls return without work.
						isRunningCallLogFlag = false;
					}
				},"Bridge_CallLog");
				bridge_CallLog.start();
			}		
		}
	} 
	/**
	 * Full first-time copy: reads every source row matching log_type, oldest first, writes them
	 * all to CON_LOGS_URI, then mirrors the duration row. It is static synchronized, like
	 * syncCallLog and deleteCallLog, so none of them overlap.
	 */
	private static synchronized void initCallLog(){
    	Cursor ori_log = null;
        try{
        	ori_log = mContext.getContentResolver().query(Uri.parse("content://logs/historys"), ORI_CALLLOG_PROJECTION, 
        			log_type, null, "date ASC");
        	if (ori_log != null){
        		// Example: 3 source rows give an array of 3 ContentValues, each filled from the
        		// current row before moveToNext, and one bulkInsert of all 3; with 0 rows nothing
        		// is inserted, but the duration copy below still runs.
        		int count = ori_log.getCount();
        		if(count > 0){
        			ori_log.moveToFirst();
        			ContentValues[] valueCallLog = new ContentValues[count];
        			for(int i=0; i<count; i++){
        				valueCallLog[i] = new ContentValues();
        				valueCallLog[i].put("number", ori_log.getString(1)); //1
        				valueCallLog[i].put("date", ori_log.getLong(2)); //2
        				valueCallLog[i].put("duration", ori_log.getInt(3)); //3
        				valueCallLog[i].put("type", ori_log.getInt(4)); //4
        				valueCallLog[i].put("new", ori_log.getInt(5)); //5
        				valueCallLog[i].put("name", ori_log.getString(6)); //6
        				valueCallLog[i].put("numbertype", ori_log.getInt(7)); //7
        				valueCallLog[i].put("numberlabel", ori_log.getString(8)); //8
        				// Columns 9 and 25 of ORI_CALLLOG_PROJECTION are not copied; these indexes
        				// must stay in step with that projection and with insertCallLog.
        				valueCallLog[i].put("geocoded_location", ori_log.getString(10)); //10
        				valueCallLog[i].put("lookup_uri", ori_log.getString(11)); //11
        				valueCallLog[i].put("matched_number", ori_log.getString(12)); //12
        				valueCallLog[i].put("normalized_number", ori_log.getString(13)); //13
        				valueCallLog[i].put("photo_id", ori_log.getInt(14)); //14
        				valueCallLog[i].put("formatted_number", ori_log.getString(15)); //15
        				valueCallLog[i].put("frequent", ori_log.getInt(16)); //16
        				valueCallLog[i].put("e164_number", ori_log.getString(17)); //17
        				valueCallLog[i].put("cnap_name", ori_log.getString(18)); //18
        				valueCallLog[i].put("cdnip_number", ori_log.getString(19)); //19
        				valueCallLog[i].put("country_code", ori_log.getString(20)); //20
        				valueCallLog[i].put("cityid", ori_log.getString(21)); //21
        				valueCallLog[i].put("fname", ori_log.getString(22)); //22
        				valueCallLog[i].put("lname", ori_log.getString(23)); //23
        				valueCallLog[i].put("bname", ori_log.getString(24)); //24
        				// is_read is always written as 0 instead of being taken from the source
        				// row.
        				valueCallLog[i].put("is_read", 0);
        				valueCallLog[i].put("logtype", ori_log.getString(26)); //26
                       						 
        				// Runs once per row with the normalized_number column, before the bulk
        				// insert happens.
        				addUsageStat(ori_log.getString(13));
        				ori_log.moveToNext();
        			}
        			mContext.getContentResolver().bulkInsert(CON_LOGS_URI, valueCallLog);
        			}
        	}
        }catch (Exception e){
        	LOG.v("CallLogBridgeProcess: Exception during initCallLog()="+Log.getStackTraceString(e));
        	return;
        }finally{
        	if(ori_log != null){
			    ori_log.close();
		    }
        }
        CallLogisCHNDUOS = mContext.getSharedPreferences(ContainerBridgeDefine.PREF_isCHNDUOS, Context.MODE_PRIVATE);
        Cursor orig_duration_cur;
    	if(CallLogisCHNDUOS.getBoolean("isCHNDUOS_check", false)){
    		orig_duration_cur = mContext.getContentResolver().query(Uri.parse("content://logs/duration"), 
    				DURATION_PROJ_CTC_DUOS, null, null, null);
    	}else{
    		orig_duration_cur = mContext.getContentResolver().query(Uri.parse("content://logs/duration"), 
    				DURATION_PROJ, null, null, null);
    	}
    	
    	if (orig_duration_cur != null) {
    		try {
    			if (orig_duration_cur.moveToFirst()) {
		        	ContentValues duration = new ContentValues();
		        	// Each column except _id whose value is non-null is copied as a string under
		        	// its own name; null columns are left out, so the update does not change them.
		        	for(int t = 0 ; t <orig_duration_cur.getColumnCount() ; t++ ){
		        		if(	"_id".equals(orig_duration_cur.getColumnName(t)))continue;
		        		if(orig_duration_cur.getString(t)!=null){
		        			duration.put(orig_duration_cur.getColumnName(t), orig_duration_cur.getString(t));
		        		}
		        	}
		    		// Writes the copied values onto the container's duration row with _id 1.
		    		mContext.getContentResolver().update(Uri.parse("content://sec_container_1.logs/duration"), 
		    				duration, "_id=?", new String[]{"1"});
    			}
    		} finally {
    			orig_duration_cur.close();
    		}
    	}
	}
	/**
	 * Walks phone_lookup to get the contact id and stored number, then the first raw contact of
	 * that contact, then the first data row of that raw contact whose data1 equals that number. It
	 * then sends an empty update to usagefeedback/<data id>?type=call. A step with no row ends the
	 * walk quietly, and exceptions inside the walk are logged, not thrown.
	 */
	private static void addUsageStat(String normalized_number){

//co-work with usagestats
		Uri uri = Uri.withAppendedPath(Uri.parse("content://sec_container_1.com.android.contacts/phone_lookup"),
				Uri.encode(normalized_number));
		Cursor curLookup = null;

    	String[] phoneLookupPROJ = new String[]{	ContactsContract.PhoneLookup._ID, 
    			ContactsContract.PhoneLookup.NUMBER  };
    	String[] rawcontactsPROJ = new String[]{ContactsContract.RawContacts._ID};
    	String[] dataPROJ = new String[]{ContactsContract.Data._ID};
    	
		//get contact_id
		curLookup = mContext.getContentResolver().query(uri,phoneLookupPROJ , null, null, null);
		if (curLookup != null){
			try{
			if (curLookup.getCount() > 0){
				if(curLookup.moveToFirst()){
					//get raw_contact_id
			    	Cursor curRawcontacts = mContext.getContentResolver().query(CON_RAW_CONTACTS_URI , rawcontactsPROJ , "contact_id=?" ,
			                    new String[] {curLookup.getString(0)} , null);
			    	if (curRawcontacts != null){
			    		if(curRawcontacts.getCount()>0){
			    			if(curRawcontacts.moveToFirst()){
			    				//get _id from data table
				    	    	Cursor curData = mContext.getContentResolver().query(Uri.parse("content://sec_container_1.com.android.contacts/data") , dataPROJ , 
				    	    			"raw_contact_id =? AND data1=?" , new String[] {curRawcontacts.getString(0), curLookup.getString(1)} , null);
				    	    		
				        		if(curData != null){
				        			try{
					        			int dataCount = curData.getCount();
					    	    		if(dataCount>0){
					    	    			if(curData.moveToFirst()){
					    	    				Uri feedbackUri = Uri.parse("content://sec_container_1.com.android.contacts/data/usagefeedback").buildUpon()
					    	    						.appendPath(curData.getString(0))
					    	    						.appendQueryParameter("type", "call")
					    	    						.build();
					    	    				mContext.getContentResolver().update(feedbackUri, new ContentValues(), null, null);
					    	    			}
					    	    		}
				        			} catch (Exception e){
				        				LOG.v("CallLogBridgeProcess: Exception during addUsageStat() curData="+Log.getStackTraceString(e));
				        			}finally{
				        				if(curData != null){
							        		curData.close();
							        	}
				        			}
				        		}
			    	    	}
			    		}
			    		if (curRawcontacts!= null){curRawcontacts.close();}
			    	}
			    }
			}
			} catch (Exception e){
				LOG.v("CallLogBridgeProcess: Exception during addUsageStat() curLookup="+Log.getStackTraceString(e));
			}finally{
	        	if(curLookup != null){
	        		curLookup.close();
	        	}
			}
		}
	}

	/**
	 * Incremental sync: the first pass inserts each source row with no container row of the same
	 * number and date, and the second pass deletes each container row with no such source row. It
	 * then mirrors the duration row. Each pass makes up to count × con_count comparisons.
	 */
	private static synchronized void syncCallLog(){
		// get original callogs
		Cursor ori_log = null;
		try{
        	ori_log = mContext.getContentResolver().query(Uri.parse("content://logs/historys"), ORI_CALLLOG_PROJECTION, 
        			log_type, null, "date ASC");
        	if (ori_log != null){
        		int count = ori_log.getCount();
        		if(count > 0){
        			ori_log.moveToFirst();
        			// get container callogs
        			Cursor con_log = null;
        			try{
        		    	// Container rows are read once, before any insert, so rows inserted in the
        		    	// first pass are not in con_log and cannot be deleted by the second pass.
        		    	con_log = mContext.getContentResolver().query(CON_LOGS_URI,new String[]{"number", "date"}, 
        		    			log_type, null, "date ASC");
        		    	if (con_log != null){
        		    		int con_count = con_log.getCount();
        					// insert new logs
        		    		for(int ori=0; ori<count; ori++){	
        		    			boolean ismatched=false;
        		    			if(con_count!=0){
        		    				// Rewound for each source row because the inner loop leaves
        		    				// the cursor wherever the search stopped.
        		    				con_log.moveToFirst();
        		    				for(int con=0; con<con_count; con++){
        		    					// Source columns 1 and 2 are compared with container
        		    					// columns 0 and 1, all read with getLong. Example: source
        		    					// (A,t1),(B,t2) and container (B,t2),(C,t3): A is
        		    					// inserted, B matches, and the second pass deletes C.
        		    					if(ori_log.getLong(1)==con_log.getLong(0)
        		    					 && ori_log.getLong(2)==con_log.getLong(1)){
        		    						ismatched=true;
        		    						break;
        		    					}
        		    					con_log.moveToNext();
        		    				}
        		    			}
        		    			if (!ismatched){
        		    				insertCallLog(ori_log);
        		    			}
        		    		ori_log.moveToNext();
        		    		}
        		    		
        					// delete old logs
        		    		if(con_count!=0){
        		    			con_log.moveToFirst();
            		    		for(int con=0; con<con_count; con++){
            		    			boolean ismatched=false;
            		    			// Rewound for each container row so that every one is checked
            		    			// against the whole source list.
            		    			ori_log.moveToFirst();
            		    			for(int ori=0; ori<count; ori++){
            		    				if(ori_log.getLong(1)==con_log.getLong(0)
            		    				&& ori_log.getLong(2)==con_log.getLong(1)){
            		    					ismatched=true;
            		    					break;
            		    				}
            		    				ori_log.moveToNext();
            		    			}
            		    			if(!ismatched){
            		    				deleteCallLog(con_log);
            		    			}
            		    			con_log.moveToNext();
            		    		}
        		    		}
        		    	}
        			}catch (Exception e){
        				// A failure in either pass is logged and returns after con_log is closed;
        				// rows already inserted or deleted stay, and the duration copy is skipped.
        				LOG.v("CallLogBridgeProcess: Exception during syncCallLog() insert");
        				return;
        			}finally{
        	        	if(con_log != null){
        				    con_log.close();
        			    }
        	        }
        			// Same duration copy as in initCallLog, reached only when the source has rows
        			// and both passes finished.
        			CallLogisCHNDUOS = mContext.getSharedPreferences(ContainerBridgeDefine.PREF_isCHNDUOS, Context.MODE_PRIVATE);
        	        Cursor orig_duration_cur;
        	    	if(CallLogisCHNDUOS.getBoolean("isCHNDUOS_check", false)){
        	    		orig_duration_cur = mContext.getContentResolver().query(Uri.parse("content://logs/duration"), 
        	    				DURATION_PROJ_CTC_DUOS, null, null, null);
        	    	}else{
        	    		orig_duration_cur = mContext.getContentResolver().query(Uri.parse("content://logs/duration"), 
        	    				DURATION_PROJ, null, null, null);
        	    	}
        	    	
        	    	if (orig_duration_cur != null) {
        	    		try {
        	    			if (orig_duration_cur.moveToFirst()) {
		        	        	ContentValues duration = new ContentValues();
		        	        	for(int t = 0 ; t <orig_duration_cur.getColumnCount() ; t++ ){
		        	        		if(	"_id".equals(orig_duration_cur.getColumnName(t)))continue;
		        	        		if(orig_duration_cur.getString(t)!=null){
		        	        			duration.put(orig_duration_cur.getColumnName(t), orig_duration_cur.getString(t));
		        	        		}
		        	        	}
		        	    		mContext.getContentResolver().update(Uri.parse("content://sec_container_1.logs/duration"), 
		        	    				duration, "_id=?", new String[]{"1"});
        	    			}
        	    		} finally {
        	    			orig_duration_cur.close();
        	    		}
        	    	}
        		}else if(count == 0){	//clear the container's call logs when the original call log is empty
        			// Every container row matching log_type is removed, and the duration row is
        			// left as it is.
        			mContext.getContentResolver().delete(CON_LOGS_URI,log_type,null);
        		}
        		
        		ori_log.close();
        	}
        }catch (Exception e){
        	LOG.v("CallLogBridgeProcess: Exception during syncCallLog()="+Log.getStackTraceString(e));
        }finally{
        	if(ori_log != null){
        		ori_log.close();
        	}
        }
	}
	
	/**
	 * Copies the cursor's current row without moving it, using the same column mapping as
	 * initCallLog but with its own insert; addUsageStat runs before the insert.
	 */
	private static void insertCallLog(Cursor c){
		ContentValues value = new ContentValues();
	    value.put("number", c.getString(1)); //1
		value.put("date", c.getLong(2)); //2
		value.put("duration", c.getInt(3)); //3
		value.put("type", c.getInt(4)); //4
		value.put("new", c.getInt(5)); //5
		value.put("name", c.getString(6)); //6
		value.put("numbertype", c.getInt(7)); //7
		value.put("numberlabel", c.getString(8)); //8
		value.put("geocoded_location", c.getString(10)); //10
		value.put("lookup_uri", c.getString(11)); //11
		value.put("matched_number", c.getString(12)); //12
		value.put("normalized_number", c.getString(13)); //13
		value.put("photo_id", c.getInt(14)); //14
		value.put("formatted_number", c.getString(15)); //15
		value.put("frequent", c.getInt(16)); //16
		value.put("e164_number", c.getString(17)); //17
		value.put("cnap_name", c.getString(18)); //18
		value.put("cdnip_number", c.getString(19)); //19
		value.put("country_code", c.getString(20)); //20
		value.put("cityid", c.getString(21)); //21
		value.put("fname", c.getString(22)); //22
		value.put("lname", c.getString(23)); //23
		value.put("bname", c.getString(24)); //24
		value.put("is_read", 0);
		value.put("logtype", c.getString(26)); //26

		addUsageStat(c.getString(13));
		mContext.getContentResolver().insert(CON_LOGS_URI, value);
	}
	
	/**
	 * Deletes by the container row's number and date read as strings, so every container row with
	 * that same pair is removed together.
	 */
	private static synchronized void deleteCallLog(Cursor d){
		mContext.getContentResolver().delete(CON_LOGS_URI, "number=? AND date=? ", new String[] {d.getString(0),d.getString(1)});
	}
}
