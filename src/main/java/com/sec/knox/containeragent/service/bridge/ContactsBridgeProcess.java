/*
 * Mirrors contacts from the platform contacts provider into a second contacts provider, reached
 * through the CON_* URIs and the authority "sec_container_1.com.android.contacts". Each copied
 * group and raw contact is tagged with a SYNC1 marker, and the source row's id and version go into
 * SYNC2 to SYNC4 so later passes can match source and copy. ContactsBridge runs on an AsyncTask.
 * On the first run it adds the account settings row, copies all groups, copies raw contacts with
 * their data rows in batches of 20, and re-joins copies that came from one source contact. On
 * later runs it works only when the stored change counter is above zero, calling syncGroup and
 * then syncContacts, which walk source and copy in the same key order and insert, update or delete
 * copies to match; insertContacts and replaceContacts rebuild one raw contact and then call
 * contactsJoin, which writes keep-together aggregation exceptions.
 */
package com.sec.knox.containeragent.service.bridge;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.Settings;
import android.util.Log;

import com.sec.knox.containeragent.LOG;

import java.util.ArrayList;

/**
 * All state is static: mContext, ContactsInitPrefs and the flags inherited from
 * ContainerBridgeDefine are shared by every call, so a ContactsBridge call made while a background
 * pass is running only replaces mContext and starts no new task.
 */
public class ContactsBridgeProcess extends ContainerBridgeDefine{

    /**
     * Set on every ContactsBridge call and read by every helper to get its ContentResolver; the
     * helpers only work after ContactsBridge has set it.
     */
    static Context mContext    = null;
        
    /**
     * Holds the SYNC_INIT_CONTACTS flag; it is opened inside the running-flag guard and written
     * from the background task once the account row has been added.
     */
    static SharedPreferences ContactsInitPrefs       = null;
    
    /**
     * Entry point. It returns at once if the package queried below is not installed; otherwise it
     * starts one background pass unless isRunningContactsFlag shows a pass is already under way.
     * The pass picks the full first copy or the incremental sync from SYNC_INIT_CONTACTS stored
     * under PREF_NAME.
     */
    public static void ContactsBridge(Context context){
    	mContext = context;
    	PackageManager pm        = mContext.getPackageManager();
    	
    	try{
    		// getApplicationInfo throws NameNotFoundException for an unknown package; the returned
    		// info is not used, so the call serves only as an installed check.
    		pm.getApplicationInfo("sec_container_1.com.android.providers.contacts", PackageManager.GET_META_DATA);
    	}
    	catch (PackageManager.NameNotFoundException nnfe)
    	{
    		LOG.v("ContactsBridgeProcess: sec_container_1.com.android.providers.contacts were not installed.");
    		return;
    	}
        	
        // The flag is set on the calling thread before the task starts and is cleared only in the
        // task's finally block, so calls that arrive while it is set start no second pass.
        if (!isRunningContactsFlag) {
            isRunningContactsFlag = true;
	        ContactsInitPrefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	        // Read once before the task starts, this value decides which branch the task takes;
	        // with no stored value the default false selects the full-copy branch.
	        initContactsFlag = ContactsInitPrefs.getBoolean("SYNC_INIT_CONTACTS", false);
            // All provider queries and batches run on the AsyncTask's background thread, so they
            // block that thread and not the caller.
            new AsyncTask<Void, Integer, Void>(){
                @Override
                protected Void doInBackground(Void... params) {
                    try{
                        if (!initContactsFlag)
                        {
                            LOG.v("ContactsBridgeProcess: ContactsBridgeProcess thread Start for init sync");
                            init_AddAccount();
                            
                            // The completion flag is committed before the group and contact copies
                            // run, so every later call takes the incremental branch even if this
                            // copy stops partway.
                            SharedPreferences.Editor editor_Contacts_complete = ContactsInitPrefs.edit();
                	        editor_Contacts_complete.putBoolean("SYNC_INIT_CONTACTS", true);
                	        editor_Contacts_complete.commit();
                	        
                	        // Groups are copied before contacts because init_syncContacts maps
                	        // each group-membership row to a container group through that group's
                	        // SYNC2; a membership whose group has no copy yet is dropped.
                	        LOG.v("ContactsBridgeProcess: init_syncGroup() Start");
                	        init_syncGroup();
                	        LOG.v("ContactsBridgeProcess: init_syncContacts() Start");
                	        init_syncContacts();
                	        LOG.v("ContactsBridgeProcess: init_syncContacts() End");
                            // The call-log bridge is started from this branch only, after the
                            // first full contacts copy.
                            CallLogBridgeProcess.CallLogBridge(mContext);
                        }
                        else
                        {
                            // Incremental branch: this method only reads and resets the
                            // onChange_Count_Contacts counter kept in PREF_onChange_Contacts, and
                            // a value of zero means there is nothing to sync.
                            SharedPreferences ContactsOnChangePrefs = mContext.getSharedPreferences(PREF_onChange_Contacts, Context.MODE_PRIVATE);
                            int count = ContactsOnChangePrefs.getInt("onChange_Count_Contacts", 0);
                            LOG.v("ContactsBridgeProcess: onChange count=" + count);
                            if (count > 0) {
                                // The counter is reset before the sync runs, so any change counted
                                // while the sync is running leaves it above zero and triggers
                                // another pass on the next call.
                                SharedPreferences.Editor editor_onChange = ContactsOnChangePrefs.edit();
                                editor_onChange.putInt("onChange_Count_Contacts", 0);
                                editor_onChange.commit();
                                
                                LOG.v("ContactsBridgeProcess: syncContacts()");
                                // Same order as the first copy: container groups must be current
                                // before raw contacts are rebuilt, because membership rows are
                                // translated through them.
                                syncGroup();
                                syncContacts();
                            }
                        }
                    }
                    finally{
                        // Cleared in finally so that an exception in either branch cannot leave
                        // the guard set and block every later call.
                        isRunningContactsFlag = false;
                    }
                    return null;
                }
            }.execute();
        }
        
        
    }
    
    /**
     * Inserts one Settings row for the account "vnd.sec.contact.phone_personal" into the container
     * provider, with UNGROUPED_VISIBLE set to 1. Any failure is only logged, and the first-run
     * pass goes on regardless.
     */
    static private void init_AddAccount()
    {
        ContentValues values = new ContentValues();
        values.clear();
                        
        values.put(Settings.ACCOUNT_NAME, "vnd.sec.contact.phone_personal");
        values.put(Settings.ACCOUNT_TYPE, "vnd.sec.contact.phone_personal");
        values.put(Settings.UNGROUPED_VISIBLE, Integer.valueOf(1));
        
        try{
            mContext.getContentResolver().insert(Uri.parse("content://sec_container_1.com.android.contacts/settings"), values);
        }
        catch (Exception e){
            LOG.v("ContactsBridgeProcess: Exception during init_AddAccount()="+Log.getStackTraceString(e));
        }
    }
    
    /**
     * Copies each live source group, except those titled ICE or with sync1 KNOX_Group, into
     * CON_GROUP_URI in one batch. Each copy is read-only and uses the fixed account, with SYNC1
     * "Personal_Group", SYNC2 set to the source _ID from column 0 and SYNC3 set to column 1;
     * syncGroup and the contact copy later match on these values.
     */
    static private void init_syncGroup()
    {
        int groupCount;
        ArrayList<ContentProviderOperation> ops_group = null;
        
        Cursor orig_group_cur = null;
        
        try{
        	// "is not" and "is NOT" are SQLite null-safe comparisons, so groups whose title or
        	// sync1 is NULL are still selected.
        	orig_group_cur = mContext.getContentResolver().query(Groups.CONTENT_URI,
        			ORI_GROUPS_PROJECTION,
                    "title is not ? AND sync1 is NOT ? AND deleted=?",
                    new String[] { "ICE", "KNOX_Group", "0" }, Groups._ID+" ASC");
            
            if (orig_group_cur != null) {
            	
            	groupCount = orig_group_cur.getCount();
            	
                // With no source groups nothing is inserted; the finally block still closes the
                // cursor.
                if (groupCount<=0) return;
                
                orig_group_cur.moveToFirst();
                
                ops_group = new ArrayList<ContentProviderOperation>();
                
                for (int i=0; i<groupCount; i++) {
                    ContentProviderOperation.Builder builder_group = ContentProviderOperation
                    		.newInsert(CON_GROUP_URI);
                    
                    builder_group.withValue(Groups.TITLE, orig_group_cur.getString(2));
                    
                    // A null system id in column 4 is replaced by "PersonalGroup", so every copy
                    // carries a non-null SYSTEM_ID.
                    if (orig_group_cur.getString(4) == null)
                    {
                        builder_group.withValue(Groups.SYSTEM_ID, "PersonalGroup");
                    }
                    else
                    {
                        builder_group.withValue(Groups.SYSTEM_ID, orig_group_cur.getString(4));
                    }
                    
                    builder_group.withValue(Groups.GROUP_IS_READ_ONLY, 1);
                    builder_group.withValue(Groups.ACCOUNT_NAME, "vnd.sec.contact.phone_personal");
                    builder_group.withValue(Groups.ACCOUNT_TYPE, "vnd.sec.contact.phone_personal");
                    builder_group.withValue(Groups.FAVORITES, orig_group_cur.getString(3));
                    builder_group.withValue(Groups.AUTO_ADD, orig_group_cur.getInt(5));
                    
                    ////for sync
                    builder_group.withValue(Groups.SYNC1, "Personal_Group");
                    // SYNC2 takes the source group _ID and SYNC3 its version; syncGroup's
                    // CursorJoiner pairs copies with sources on exactly these two columns.
                    builder_group.withValue(Groups.SYNC2, orig_group_cur.getString(0));  //id
                    builder_group.withValue(Groups.SYNC3, orig_group_cur.getString(1));  //version

                    ops_group.add(builder_group.build());
                    
                    orig_group_cur.moveToNext();
                }
                
                try {
                    // All inserts go in a single applyBatch call; a RemoteException or
                    // OperationApplicationException is only printed and not rethrown, so the
                    // caller goes on to copy contacts.
                    mContext.getContentResolver().applyBatch("sec_container_1.com.android.contacts", ops_group);
                    
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e){
            LOG.v("ContactsBridgeProcess: Exception during init_syncGroup()="+Log.getStackTraceString(e));
        }
        finally{
            if (orig_group_cur != null) {
            	orig_group_cur.close();
            }
        }
    }
    
    /**
     * Copies each live source raw contact not tagged KNOX_DB into the container, with its data
     * rows, in batches of up to 20 raw contacts. A second pass then joins the container copies
     * that shared one source contact. Source rows are sorted by CONTACT_ID, then name_verified
     * descending, then _ID, so the raw contacts of one contact sit next to each other with the
     * verified one first.
     */
    static private void init_syncContacts()
    {
    	int loopCount=0;
    	// Exclusive end index of the current batch, which starts at 20; it is lowered to the row
    	// count when fewer rows exist.
    	int loopMax=20;
        int contactsCount;
        ArrayList<ContentProviderOperation> ops = null;
        long prevrawContactsId = 0;
        long rawContactsId  = 0;
        long contact_id     = 0;
        long prevContactsId = 0;
        long currContactsId = 0;
        
        Cursor con_group_cur = null;  
        Cursor orig_raw_cur = null;
        Cursor orig_data_cur = null;
    	
    	try{ 
    		// Container groups already written by init_syncGroup; column 2 (SYNC2) holds the
    		// source group _ID and is used to translate group-membership rows.
    		con_group_cur = mContext.getContentResolver().query(CON_GROUP_URI,
                    new String[] { Groups._ID,Groups.TITLE,Groups.SYNC2 }, "sync1=? AND deleted=?" ,
                    new String[] { "Personal_Group", "0" },Groups._ID+" ASC");
            
    		// If the container group query returns null, nothing is copied, but the join pass
    		// after the finally block still runs on whatever copies exist.
    		if (con_group_cur != null) {
        		con_group_cur.moveToFirst();
                int conCount = con_group_cur.getCount();
        			
                orig_raw_cur = mContext.getContentResolver().query(RawContacts.CONTENT_URI,
                    	ORI_RAWCONTACTS_PROJECTION,
                        "sync1 is NOT ? AND deleted=?",
                        new String[] { "KNOX_DB", "0" }, RawContacts.CONTACT_ID+" ASC, " + "name_verified" + " DESC, " + RawContacts._ID+" ASC");
                
                if (orig_raw_cur != null) {	
                	contactsCount = orig_raw_cur.getCount();
                	LOG.v("ContactsBridgeProcess: contactsCount="+contactsCount);
            		
                	// With no source raw contacts no batch runs; the join pass below still runs.
                	if (contactsCount>0) {
                    
                	orig_raw_cur.moveToFirst();
        		
                	// With 7 contacts loopMax starts at 7 and a single batch covers them all.
                	if(contactsCount<loopMax)loopMax=contactsCount;
                	while(loopCount<contactsCount)
                	{
                    	// A new list for each batch, so every applyBatch carries only that batch's
                    	// operations and back-reference indexes count from 0 again.
                    	ops = new ArrayList<ContentProviderOperation>();
                        	
                		for(int i=loopCount; i<loopMax; i++)
                        {
        	        		// s_id is the source raw contact _ID; it is stored in SYNC2 and is
        	        		// also used to fetch this contact's data rows.
        	        		String s_id = orig_raw_cur.getString(orig_raw_cur.getColumnIndex(RawContacts._ID));

                            // SYNC3 and SYNC4 take columns 0 and 1 of the source row. syncContacts
                            // later compares these same source columns to find changed raw
                            // contacts, and the join pass sorts on SYNC4.
                            ops.add(ContentProviderOperation
                                    .newInsert(CON_RAW_CONTACTS_URI)
                                    .withValue(RawContacts.ACCOUNT_TYPE, "vnd.sec.contact.phone_personal")
                                    .withValue(RawContacts.ACCOUNT_NAME, "vnd.sec.contact.phone_personal")
                                    .withValue(RawContacts.STARRED, orig_raw_cur.getString(3))
                                    .withValue("name_verified", orig_raw_cur.getString(4))
                                    .withValue(RawContacts.SYNC1, "Personal_DB")
                                    .withValue(RawContacts.SYNC2, s_id)
                                    .withValue(RawContacts.SYNC3, orig_raw_cur.getInt(0))
                                    .withValue(RawContacts.SYNC4, orig_raw_cur.getString(1))
                                    .withValue(RawContacts.DISPLAY_NAME_SOURCE, orig_raw_cur.getInt(6))
                                    .build());
                                 
                            
                			try{
                    			orig_data_cur = mContext.getContentResolver().query(Data.CONTENT_URI,
                                    ORI_DATA_PROJECTION,
                                    Data.RAW_CONTACT_ID + "=?", new String[] { s_id },
                                    "mimetype_id ASC");
            	
            	                
                    	        if (orig_data_cur != null) {
                    	        	int curCount = orig_data_cur.getCount();
            	        		    if (curCount>0){
                	                
            	        		    orig_data_cur.moveToFirst();
            	        		    // ref is the batch index of the raw-contact insert just added,
            	        		    // and each data insert back-references it. Example: if the
            	        		    // first raw contact and its three data rows take indexes 0 to
            	        		    // 3, the next raw contact sits at 4 and its data rows use ref
            	        		    // 4.
            	        		    int ref = ops.size()-1;
            	        		    
            	                    for (int j=0; j<curCount; j++)
            	                    {
                	                    ContentProviderOperation.Builder builder_data = ContentProviderOperation.newInsert(CON_DATA_URI);
                	                    builder_data.withValue(Data.MIMETYPE, orig_data_cur.getString(0));
                	                    builder_data.withValue(Data.IS_PRIMARY, orig_data_cur.getInt(1));
                	                    // Columns 0, 1 and 18 give the mimetype, primary flag and
                	                    // super-primary flag for every kind that is copied.
                	                    builder_data.withValue(Data.IS_SUPER_PRIMARY, orig_data_cur.getInt(18));
                	                    
                	                    // Photo rows set only PHOTO_FILE_ID from column 15 and the
                	                    // PHOTO blob from column 16. This fits the layout of the
                	                    // generic branch, where column k+1 holds datak, with
                	                    // PHOTO_FILE_ID as data14 and PHOTO as data15.
                	                    if (Photo.CONTENT_ITEM_TYPE.equals(orig_data_cur.getString(0)))
                	                    {
                	                        builder_data.withValue(Photo.PHOTO_FILE_ID, orig_data_cur.getString(15));
                	                        builder_data.withValue(Photo.PHOTO, orig_data_cur.getBlob(16));
                	                    }
                	                    else if (Event.CONTENT_ITEM_TYPE.equals(orig_data_cur.getString(0)))
                	                    {
                	                    	// Event rows are never copied; the cursor still moves
                	                    	// forward before continue so that the next iteration
                	                    	// reads the next row.
                	                    	orig_data_cur.moveToNext();
                	                    	continue;
                	                    }                                   
                	                    else if (GroupMembership.CONTENT_ITEM_TYPE.equals(orig_data_cur.getString(0)))
                	                    {
                	                    	// With no container groups no membership can be
                	                    	// translated, so every membership row is dropped.
                	                    	if (conCount<=0){
                	                    		orig_data_cur.moveToNext();
                	                    		continue;
                	                    	}
                	                    	boolean starredFlag = false;
                	                    	// Linear search for the container group whose SYNC2
                	                    	// equals the membership's source group id in column 2
                	                    	// (data1). The group cursor is rewound for each
                	                    	// membership row.
                	                    	con_group_cur.moveToFirst();
                	                    	int cGroupId = 0;
                	                    	for( ; cGroupId < conCount; cGroupId++){
                	                    		if (con_group_cur.getString(2).equals(orig_data_cur.getString(2))){
                	                    			// A match with the group titled "Starred in Android"
                	                    			// is dropped, so the starred state is carried only
                	                    			// by the STARRED value copied onto the raw contact.
                	                    			if(!"Starred in Android".equals(con_group_cur.getString(1))){
                	                    				// data1 of the copy is rewritten to the container
                	                    				// group's own _ID (column 0), because the source
                	                    				// group id has no meaning in the container provider.
                	                    				builder_data.withValue("data1", con_group_cur.getString(0));
                	                    			}
                	                    			else{
                	                    				starredFlag = true;
                	                    			}
                	                    			break;
                	                    		}
                	                    		else{
                	                    			con_group_cur.moveToNext();
                	                    		}
                	                    	}
                	                    	// cGroupId == conCount means the search ended without
                	                    	// a match; such memberships are skipped, and so are
                	                    	// starred ones.
                	                    	if (starredFlag || cGroupId == conCount){
                	                    		orig_data_cur.moveToNext();
                	                    		continue;
                	                    	}
                	                    }
                	                    else
                	                    {
                	                        // Generic kinds: column k+1 is copied into datak for k
                	                        // from 1 to 15, for example column 2 into data1 and
                	                        // column 16 into data15. Null columns are left unset
                	                        // rather than written as null.
                	                        for (int k = 1; k<16 ;k++){
                		                		if (orig_data_cur.getString(k+1) != null){
                                   	                	builder_data.withValue("data"+k, orig_data_cur.getString(k+1));
                		                		}
                		                	}
                	                    }
                	                    // The back reference makes the provider fill
                	                    // RAW_CONTACT_ID with the id of the raw contact inserted
                	                    // earlier in this same batch.
                	                    builder_data.withValueBackReference(Data.RAW_CONTACT_ID, ref);
                	                    ops.add(builder_data.build());
                	                    
                	                    orig_data_cur.moveToNext();
                	                   
            	                    }// for data
            	        		    }
                    	        }
                    			
                			}// try data
                			catch (Exception e){
                	            // A failure while reading one contact's data returns from the
                	            // whole method, so the join pass is skipped too; the finally
                	            // blocks still close the cursors.
                	            LOG.v("ContactsBridgeProcess: Exception during init_syncContacts() add data="+Log.getStackTraceString(e));
                	            return;
                	        }
                			finally{
                	            if (orig_data_cur != null) {
                	                orig_data_cur.close();
                	            }
                	        }
                			
               			// The source cursor moves forward once per raw contact, which keeps its
               			// position in step with the loop index i.
               			orig_raw_cur.moveToNext();
                             	
                        } // for raw
                             
                        try {
                			// One applyBatch per batch of up to 20 raw contacts with their data;
                			// failures are printed and the loop goes on to the next batch.
                			mContext.getContentResolver().applyBatch("sec_container_1.com.android.contacts", ops);
                    			                   	
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        } catch (OperationApplicationException e) {
                            e.printStackTrace();
                            
                        }
                        
                        // Moves to the next batch. With 45 contacts: after the first batch
                        // loopCount=20 and loopMax=40; after the second 40 and 60, capped to 45;
                        // after the third loopCount=45 and the while loop ends.
                        loopCount=loopMax;
                        loopMax+=20;
                        if(loopMax>contactsCount)loopMax=contactsCount;
                	}// loop for 20
                	}
                    orig_raw_cur.close();   
           		}//if orig_raw_cur
                con_group_cur.close(); 
        	}// if con_group_cur
        }// try
        catch (Exception e){
            // Any other failure during the copy also returns before the join pass.
            LOG.v("ContactsBridgeProcess: Exception during init_syncContacts() add raw contacts="+Log.getStackTraceString(e));
            return;
        }
        finally{
            LOG.v("ContactsBridgeProcess: Bulk Insert Done");
        	if (orig_raw_cur != null) {	
        		orig_raw_cur.close();
            }
        	if (con_group_cur != null) {
        		con_group_cur.close();
            }
        }
        ////////////////////////////////////////
        ////////////////////////////////////////
        //////////// join all //////////////////
        ////////////////////////////////////////
        ////////////////////////////////////////
        String ContactsSortOrder = "CAST(" + RawContacts.SYNC4 + " AS INTEGER)ASC," +
        		"CAST(" + RawContacts.SYNC2 + " AS INTEGER)ASC ";
        
    	// Join pass: container raw contacts sorted by SYNC4 (the source contact id) and then SYNC2
    	// (the source raw contact id). Both are cast to integers so ids sort by number and not as
    	// text, which puts copies from the same source contact next to each other.
    	Cursor c_join = mContext.getContentResolver().query(CON_RAW_CONTACTS_URI, new String[] { RawContacts._ID,RawContacts.CONTACT_ID,RawContacts.SYNC4,RawContacts.SYNC2 },
    			"deleted=?", new String[] { "0" },ContactsSortOrder);
    	if (c_join != null) {
    		c_join.moveToFirst();
            int cursorCount = c_join.getCount();
        	for (int j = 0; j<cursorCount ; j++ ){
        		boolean bMainName = false;
        		// In this loop prevrawContactsId holds the container contact id of the previous
        		// row's aggregate, while prevContactsId and currContactsId hold SYNC4 values.
        		rawContactsId = c_join.getLong(0);
        		contact_id = c_join.getLong(1);
        		currContactsId = c_join.getLong(2);
        		
        		// A row is joined with the previous one when both come from the same source
        		// contact and are not already in one aggregate. Example: three copies with SYNC4 5
        		// and contact ids 10, 11 and 12. The first only records 10, the second joins 11
        		// with 10, and the third joins 12 with the aggregate the second ended up in.
        		if(prevContactsId != 0 && prevContactsId == currContactsId && contact_id != prevrawContactsId) {
        			// Reads name_verified of the source raw contact whose _ID is SYNC2 (column 3).
        			// The verified side is passed first to contactsJoin, whose first argument
        			// supplies the raw contact that gets name_verified.
        			Cursor c_name = mContext.getContentResolver().query(RawContacts.CONTENT_URI, new String[] 
        					{ "name_verified" }, RawContacts._ID +"=? AND deleted=?" ,
        					new String[] { c_join.getString(3) , "0" },null); 
        			if (c_name != null) {
        				c_name.moveToFirst();
        				if(c_name.getInt(0) == 0) bMainName = false;
        				else bMainName = true;
        				c_name.close();
        			}
        			if(bMainName) contactsJoin(contact_id,prevrawContactsId);
        			else contactsJoin(prevrawContactsId,contact_id);
        		
        			Cursor findafterId_Cur = null;
        			// Joining can give this raw contact a different contact id, so that id is read
        			// back and carried forward as the previous aggregate for the next row.
        			try{
        				findafterId_Cur = mContext.getContentResolver().query(CON_RAW_CONTACTS_URI, new String[] 
	        					{ RawContacts.CONTACT_ID}, RawContacts._ID + "=?" ,
	    	                    new String[] { String.valueOf(rawContactsId) }, null);
	        			if (findafterId_Cur != null) {
	        				 findafterId_Cur.moveToFirst();
	        			     if (findafterId_Cur.getCount()>0){
	        			    	 prevrawContactsId = findafterId_Cur.getLong(0);
	        			     }
	        			}
        			}// try
        			catch (Exception e){
        				LOG.v("ContactsBridgeProcess: Exception during init_syncContacts() to get contact_id after join="+Log.getStackTraceString(e));
        				return;
        			}
        			finally{
        				if (findafterId_Cur != null) {
        					findafterId_Cur.close();
            			}
        			}
        		}
        		else prevrawContactsId = contact_id;       		
        		
        		prevContactsId = currContactsId;
        		c_join.moveToNext();
        	}
        	c_join.close();
        }
    	LOG.v("ContactsBridgeProcess: Join All Done");
    }
    
    /**
     * Incremental group sync. A CursorJoiner walks live source groups (same filter as
     * init_syncGroup) and container copies, keyed on (_ID, VERSION) against (SYNC2, SYNC3). A
     * source group with no exact pair is added or updated, a copy with no exact pair is deleted
     * only if its source group is gone, and exact pairs are left alone.
     */
    static private void syncGroup()
    {
        ContentValues values = new ContentValues();
        String[] selectionArgs = new String[1];
        
        Uri updateUri = null;
        Cursor find_groupId_cur = null;
        Cursor find_groupId_toDelete_cur = null;
        
        Cursor orig_group_cur = null;
        Cursor con_group_cur = null;
        
        try{
        	orig_group_cur = mContext.getContentResolver().query(Groups.CONTENT_URI,
        			ORI_GROUPS_PROJECTION,
                    "title is not ? AND sync1 is NOT ? AND deleted=?",
                    new String[] { "ICE", "KNOX_Group", "0" }, Groups._ID+" ASC");
            
            if (orig_group_cur != null) {
        		// Copies are sorted by SYNC2 cast to integer to line up with the source's _ID ASC
        		// order, because CursorJoiner moves both cursors forward and expects each one
        		// sorted on its key columns.
        		con_group_cur = mContext.getContentResolver().query(CON_GROUP_URI,
                        CON_GROUPS_PROJECTION, "sync1=? AND sync2 NOT NULL AND deleted=?",
                        new String[] { "Personal_Group", "0" }, "CAST(sync2 AS INTEGER) ASC");
        		
        		if (con_group_cur != null) {
                    // compare two personal group
        			CursorJoiner joiner_group = new CursorJoiner(
        					orig_group_cur,
        					new String[] { Groups._ID, Groups.VERSION },
        			        con_group_cur,
        			        new String[] { Groups.SYNC2, Groups.SYNC3 });
                    for (CursorJoiner.Result joinerResult_group : joiner_group) {
                    	values.clear();
                        // A changed group shows up twice. Example: source group 7 at version 3 and
                        // its copy with SYNC3 2 give LEFT for the source row, which updates the
                        // copy, and RIGHT for the old copy row, which finds source group 7 still
                        // alive and keeps it.
                        switch (joinerResult_group) {
                            case LEFT:
                            	values.put(Groups.TITLE, orig_group_cur.getString(2));
                            	if (orig_group_cur.getString(4) == null){
                            		values.put(Groups.SYSTEM_ID, "PersonalGroup");
                            	}
                            	else{
                            		values.put(Groups.SYSTEM_ID, orig_group_cur.getString(4));
                            	}
                            	values.put(Groups.GROUP_IS_READ_ONLY, 1);
                            	values.put(Groups.FAVORITES, orig_group_cur.getString(3));
                            	values.put(Groups.AUTO_ADD, orig_group_cur.getInt(5));
                            	values.put(Groups.ACCOUNT_NAME, "vnd.sec.contact.phone_personal");
                                values.put(Groups.ACCOUNT_TYPE, "vnd.sec.contact.phone_personal");
                            	values.put(Groups.SYNC1, "Personal_Group");
                            	values.put(Groups.SYNC2, orig_group_cur.getString(0));
                            	values.put(Groups.SYNC3, orig_group_cur.getString(1));
                                ////// add group to Container phone
                                try{
                                	// The lookup uses SYNC2 alone, so a copy holding an older
                                	// version is updated in place rather than duplicated; a new
                                	// row is inserted only when no copy exists.
                                	find_groupId_cur = mContext.getContentResolver().query(
                                			CON_GROUP_URI, null,
                                			"sync1=? AND sync2=? AND deleted=?",
                                			new String[] { "Personal_Group", orig_group_cur.getString(0), "0" }, Groups._ID+" ASC");
                                	
                                    if (find_groupId_cur != null) {
                                        find_groupId_cur.moveToFirst();
                                        if (find_groupId_cur.getCount()>0){
                                        	// The existing copy is addressed by its own _ID
                                        	// appended to CON_GROUP_URI, so only that row is
                                        	// updated.
                                        	updateUri = ContentUris.withAppendedId(CON_GROUP_URI, find_groupId_cur.getLong(find_groupId_cur.getColumnIndex(Groups._ID)));
                                            mContext.getContentResolver().update(updateUri, values, null, null);
                                        }
                                        else{
                                        	mContext.getContentResolver().insert(CON_GROUP_URI, values);
                                        }
                                    }   
                                    
                                }// try
                                catch (Exception e)
                                {
                                    LOG.v("ContactsBridgeProcess: Exception during syncGroup() LEFT to add or update="+Log.getStackTraceString(e));
                                    // A failure here ends the whole group sync; the outer finally
                                    // still closes both cursors.
                                    return;
                                }                                
                                finally{
                                	if (find_groupId_cur != null) {
                                		find_groupId_cur.close();
                                    }
                                }
                                break;
                            case RIGHT:
                            	//////// delete group of Container phone
                            	try{
                            		// Column 0 of the copy is looked up as a source group _ID,
                            		// using the same filter as the copy step. Only when no such
                            		// live source group remains is a container group deleted,
                            		// namely the one whose _ID equals column 2 of the copy.
                            		find_groupId_toDelete_cur = mContext.getContentResolver().query(Groups.CONTENT_URI,
                                            null,
                                            Groups._ID + "=? AND title is not ? AND sync1 is NOT ? AND deleted=?",
                                            new String[] { con_group_cur.getString(0), "ICE", "KNOX_Group", "0" },
                                            "_id ASC");
                            		
                                	if (find_groupId_toDelete_cur != null) {
                                		find_groupId_toDelete_cur.moveToFirst();
                                        if (find_groupId_toDelete_cur.getCount()<=0){
                                        	selectionArgs[0] = con_group_cur.getString(2);
                                    	    mContext.getContentResolver().delete(
                                        	        CON_GROUP_URI,
                                        	        Groups._ID + "=?",
                                        	        selectionArgs);
                                        }
                            		}// if
                            	}//try
                            	catch (Exception e){
                                   	LOG.v("ContactsBridgeProcess: Exception during syncGroup() RIGHT to delete or leave it");
                                   	return;
                                }
                            	finally{
                                    if (find_groupId_toDelete_cur != null) {
                                        find_groupId_toDelete_cur.close();
                                    }
                            	}
                                break;
                            // Id and version both match, so the copy is current and nothing is
                            // done.
                            case BOTH:
                            	break;
                        } 
                    } 
                } 
            } 
        } 
        catch (Exception e)
        {
            LOG.v("ContactsBridgeProcess: Exception during syncGroup()="+Log.getStackTraceString(e));
        }
        finally
        {
            if (orig_group_cur != null) {
                orig_group_cur.close();
            }
        	
            if (con_group_cur != null) {
                con_group_cur.close();
            }
            
        }
    }   

    /**
     * Incremental raw-contact sync: a hand-written merge of live source raw contacts (sorted by
     * _ID) and container copies tagged Personal_DB (sorted by integer SYNC2), with column 2 of
     * each cursor as the shared source id. The method is synchronized on the class, so two callers
     * never run the merge at the same time.
     */
    synchronized static  private void syncContacts()
    {
    	String [] selectionArgs = new String[1];
    	
        Cursor orig_raw_cur = null;
        Cursor con_raw_cur = null;
        
        try{
            orig_raw_cur = mContext.getContentResolver().query(RawContacts.CONTENT_URI,
                    ORI_RAWCONTACTS_PROJECTION,
                    "sync1 is NOT ? AND deleted=?",
                    new String[] { "KNOX_DB", "0" }, RawContacts._ID+" ASC");
            if (orig_raw_cur != null) {
        	    con_raw_cur = mContext.getContentResolver().query(CON_RAW_CONTACTS_URI,
        			    CON_RAWCONTACTS_PROJECTION, "sync1=? AND sync2 NOT NULL" , 
                        new String[] { "Personal_DB" }, "CAST(sync2 AS INTEGER) ASC");
                if (con_raw_cur != null) {
               	 	int orig_row_num = 0;
               	 	int orig_count = orig_raw_cur.getCount();
               	 	int orig_id;
               	 	int con_row_num = 0;
               	 	int con_count = con_raw_cur.getCount();
               	 	int con_id;
               	 	long rawContactID;
               	 	
               	 	orig_raw_cur.moveToFirst();
               	 	con_raw_cur.moveToFirst();
               	 	
               	 	// Merge example: source ids 3, 5, 8 and copy ids 4, 5. 3<4 inserts 3, 5>4
               	 	// deletes copy 4, and 5==5 compares the pair. That ends the copies, so source
               	 	// 8 is inserted by the tail loop below.
               	 	while (orig_row_num != orig_count && con_row_num != con_count) {
               	 		// Both ids are parsed as int; a non-numeric value throws
               	 		// NumberFormatException, which ends the whole merge in the outer catch.
               	 		orig_id = Integer.parseInt(orig_raw_cur.getString(2));
                        con_id = Integer.parseInt(con_raw_cur.getString(2));
               	 		LOG.v("ContactsBridgeProcess: while");
                        // Same source raw contact: if columns 0 or 1 differ (the values compared
                        // as SYNC3 and SYNC4), the copy is rebuilt by replaceContacts using the
                        // container _ID in column 4. Otherwise only the starred value is brought
                        // in line.
                        if (orig_id == con_id){
                        	LOG.v("ContactsBridgeProcess: oirg_id == con_id");
	                       	if (!con_raw_cur.getString(0).equals(orig_raw_cur.getString(0)) || 
	                   			 !con_raw_cur.getString(1).equals(orig_raw_cur.getString(1))){
	                           //compare sync3 and sync4
	                			rawContactID = Long.parseLong(con_raw_cur.getString(4));
	                			// replaceContacts reads the source cursor's current row; both
	                			// cursors move forward only after it returns.
	                			replaceContacts(orig_raw_cur, rawContactID);
	                        }
	                	    else{
	                        //compare starred
	                		   if (!con_raw_cur.getString(6).equals(orig_raw_cur.getString(3))){
	                			   ContentValues vs = new ContentValues();
	                			   vs.put(RawContacts.STARRED, orig_raw_cur.getString(3));
	                			   mContext.getContentResolver().update(CON_RAW_CONTACTS_URI, vs,RawContacts._ID + "=?",
	                	                    new String[] { con_raw_cur.getString(4) });
	                		   }
	                	    }
	                	    orig_row_num++;
		                    con_row_num++;
		                    orig_raw_cur.moveToNext();
		                    con_raw_cur.moveToNext();
                        } 
                        else if (orig_id > con_id){
                        	LOG.v("ContactsBridgeProcess: oirg_id > con_id");
                        	//delete and move on
                            selectionArgs[0] = con_raw_cur.getString(2);
                            mContext.getContentResolver().delete(CON_RAW_CONTACTS_URI,"sync2=?", selectionArgs);
                            LOG.v("ContactsBridgeProcess: con delete");
                            con_row_num++;
                            con_raw_cur.moveToNext();
                        } 
                        else if (orig_id < con_id){
                        	// The source id is below the copy's id, so no copy exists yet and one
                        	// is inserted.
                        	LOG.v("ContactsBridgeProcess: orig_id < con_id");
                        	//add and move on
                        	insertContacts(orig_raw_cur);
                            LOG.v("ContactsBridgeProcess: orig insert");
                            orig_row_num++;
                            orig_raw_cur.moveToNext();
                        }
               	 	}// while end
               	 	
               	 	// Tail loops: once one cursor is used up, the remaining source rows are
               	 	// inserted and the remaining copies deleted. They test isAfterLast because the
               	 	// first loop moved each cursor in step with its counter.
               	 	while (!orig_raw_cur.isAfterLast()) {
               	 		LOG.v("ContactsBridgeProcess: con last, orig insert");
                        insertContacts(orig_raw_cur);
                        orig_raw_cur.moveToNext();
                    }
               	 	
                    while (!con_raw_cur.isAfterLast()) {
                    	LOG.v("ContactsBridgeProcess: orig last, con delete");
                 	    LOG.v("ContactsBridgeProcess: con get count"+con_raw_cur.getCount());
                 	    selectionArgs[0] = con_raw_cur.getString(2);
                 	    mContext.getContentResolver().delete(CON_RAW_CONTACTS_URI,"sync2=?", selectionArgs);
                 	    con_raw_cur.moveToNext();
                    }
                } 
            } 
        } 
        catch (Exception e)
        {
            LOG.v("ContactsBridgeProcess: Exception during syncContacts()="+Log.getStackTraceString(e));
        }
        finally
        { 
            if (orig_raw_cur != null) {
                orig_raw_cur.close();
            }

            if (con_raw_cur != null) {
                con_raw_cur.close();
            }
            
        }
        
    } 
    
    /**
     * Creates the container copy of the source raw contact at the cursor's current row, with its
     * translated data rows, in one batch: the raw-contact insert is operation 0 and every data row
     * back-references it. It then joins the new copy with a copy of another raw contact from the
     * same source contact. The caller's cursor is only read, never moved.
     */
    private static void insertContacts(Cursor c)
    {
    	ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        long rawContactsId = 0;
        long cur_Ori_ContactsId = 0;
        long cur_Ori_Id = 0;
        Cursor orig_data_cur = null;
        Cursor con_group_cur = null;
        Cursor findId_toJoin = null;
        Cursor findId_Cur = null;
        
        // raw contacts
        ops.add(ContentProviderOperation
                .newInsert(CON_RAW_CONTACTS_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, "vnd.sec.contact.phone_personal")
                .withValue(RawContacts.ACCOUNT_NAME, "vnd.sec.contact.phone_personal")
                .withValue(RawContacts.STARRED, c.getString(3))
                .withValue("name_verified", c.getString(4))
                .withValue(RawContacts.SYNC1, "Personal_DB")
                .withValue(RawContacts.SYNC2, c.getString(2))
                .withValue(RawContacts.SYNC3, c.getInt(0))
                .withValue(RawContacts.SYNC4, c.getInt(1))
                .withValue(RawContacts.DISPLAY_NAME_SOURCE, c.getInt(6))
                .build());
        try {
        	// Data rows are fetched with the source raw contact id from column 2, the same value
        	// stored as SYNC2.
        	orig_data_cur = mContext.getContentResolver().query(Data.CONTENT_URI,
                    ORI_DATA_PROJECTION,
                    Data.RAW_CONTACT_ID + "=?", new String[] { c.getString(2) },
                    null);
            
            if (orig_data_cur != null) {
            	int curCount = orig_data_cur.getCount();
	        	try{    
	        		// Container groups are read again on each call, so membership rows map through
	        		// the current SYNC2 values.
	        		con_group_cur = mContext.getContentResolver().query(CON_GROUP_URI,
                            new String[] { Groups._ID,Groups.TITLE,Groups.SYNC2 }, "sync1=? AND deleted=?" ,
                            new String[] { "Personal_Group", "0" },null);
    	        	// If the container group query returns null, no batch runs and no copy is
    	        	// made.
    	        	if (con_group_cur != null) {
    	        		int conCount = con_group_cur.getCount();
	        			orig_data_cur.moveToFirst();
	        	        for (int j=0; j<curCount; j++)
	                    {
    	                    ContentProviderOperation.Builder builder_data = ContentProviderOperation.newInsert(CON_DATA_URI);
    	                    builder_data.withValue(Data.MIMETYPE, orig_data_cur.getString(0));
    	                    builder_data.withValue(Data.IS_PRIMARY, orig_data_cur.getInt(1));
    	                    builder_data.withValue(Data.IS_SUPER_PRIMARY, orig_data_cur.getInt(18));
    	                    if (Photo.CONTENT_ITEM_TYPE.equals(orig_data_cur.getString(0)))
    	                    {
    	                        builder_data.withValue(Photo.PHOTO_FILE_ID, orig_data_cur.getString(15));
    	                        builder_data.withValue(Photo.PHOTO, orig_data_cur.getBlob(16));
    	                    }
    	                    else if (Event.CONTENT_ITEM_TYPE.equals(orig_data_cur.getString(0))){
    	                    	orig_data_cur.moveToNext();
    	                    	continue;
    	                    }                                   
    	                    else if (GroupMembership.CONTENT_ITEM_TYPE.equals(orig_data_cur.getString(0)))
    	                    {   
    	                    	if (conCount<=0){
        	        		    	orig_data_cur.moveToNext();
        	        		    	continue;
        	        		    }
    	                    	boolean groupStarred = false;
    	                    	// Same translation as in init_syncContacts: find the container
    	                    	// group whose SYNC2 matches data1, skipping starred and unmatched
    	                    	// groups.
    	                    	con_group_cur.moveToFirst();
    	                    	int cGroupId = 0;
    	                    	for( ; cGroupId < conCount; cGroupId++){
    	                    		if (con_group_cur.getString(2).equals(orig_data_cur.getString(2))){
    	                    			if(!"Starred in Android".equals(con_group_cur.getString(1))){
    	                    				builder_data.withValue("data1", con_group_cur.getString(0));
    	                    			}
    	                    			else{
    	                    				groupStarred = true;
    	                    			}
    	                    			break;
    	                    		}
    	                    		else{
    	                    			con_group_cur.moveToNext();
    	                    		}
    	                    	}
    	                    	if (groupStarred || cGroupId == conCount){
    	                    		orig_data_cur.moveToNext();
	                    		continue;
    	                    	}
    	                    	
    	                    }
        	                else
        	                {
        	                    for (int k = 1; k<16 ;k++){
        		                		if (orig_data_cur.getString(k+1) != null){
        	                   	                	builder_data.withValue("data"+k, orig_data_cur.getString(k+1));
        		                		}
        		                	}
        	                }
    	                  
    	                    // Back reference 0 points to the raw-contact insert, the first
    	                    // operation in ops.
    	                    builder_data.withValueBackReference(Data.RAW_CONTACT_ID, 0);
    	                    ops.add(builder_data.build());
    	                    
    	                    orig_data_cur.moveToNext();    
	        	        }
	        	        
	        	        try {
                			// applyBatch returns results in operation order, so result 0 belongs
                			// to the raw-contact insert, and its uri ends in the new container raw
                			// contact id used by the join below.
                			rawContactsId = ContentUris.parseId(mContext.getContentResolver()
                					.applyBatch("sec_container_1.com.android.contacts", ops)[0].uri);
                        	
                        } catch (RemoteException e1) {
                            e1.printStackTrace();
                        } catch (OperationApplicationException e) {
                            e.printStackTrace();
                        }
    	        	}
	        	}// try data
	        	catch (Exception e){
	        		LOG.v("ContactsBridgeProcess: Exception during insertContacts() add data="+Log.getStackTraceString(e));
	        		return;
	        	}
	        	finally {
	        		if (con_group_cur != null) {
	        			con_group_cur.close();
	        		}
	        	}
            }
        }
        catch (Exception e){
            LOG.v("ContactsBridgeProcess: Exception during insertContacts() add raw contacts");
            return;
        }
        finally {
            if (orig_data_cur != null) {
                orig_data_cur.close();
            }
            
        }

        // <<<<<<<<<< join
        cur_Ori_ContactsId = c.getLong(1);
        cur_Ori_Id = c.getLong(2);
        try{
            // Finds other copies from the same source contact: same SYNC4 (source column 1) but a
            // different SYNC2 (source column 2). Only the first one's contact id is used, and
            // contactsJoin then joins every raw contact of both aggregates.
            findId_toJoin = mContext.getContentResolver().query(CON_RAW_CONTACTS_URI,
                    new String[]{RawContacts.CONTACT_ID}, RawContacts.SYNC4 + "=? AND sync2!=? AND deleted=?",
                    new String[] { String.valueOf(cur_Ori_ContactsId),String.valueOf(cur_Ori_Id), "0" },null);
            if (findId_toJoin != null) {
            	if(findId_toJoin.getCount()>0){
            		findId_toJoin.moveToFirst();
            		try{
                        findId_Cur = mContext.getContentResolver().query(CON_RAW_CONTACTS_URI,
                                new String[] { RawContacts.CONTACT_ID,"name_verified"}, RawContacts._ID +"=? AND deleted=?" ,
                                new String[] { String.valueOf(rawContactsId), "0" }, null);
                        if (findId_Cur != null) {
                       		 findId_Cur.moveToFirst();
                       		 if (findId_Cur.getCount()>0){
                       			Long LfindId_toJoin = findId_toJoin.getLong(0);
                       			Long LfindId_Cur = findId_Cur.getLong(0);
                       			// If both are already in the same aggregate there is nothing to
                       			// join. Otherwise the side whose new copy has name_verified 1 goes
                       			// first, so contactsJoin marks a raw contact of that aggregate as
                       			// the name source.
                       			if(!LfindId_toJoin.equals(LfindId_Cur)){
                       				if (findId_Cur.getInt(1) == 1)
                       					contactsJoin(LfindId_Cur,LfindId_toJoin);
                       				else
                       					contactsJoin(LfindId_toJoin,LfindId_Cur);
                       			}
                       			else{
                       				LOG.d("ContactsBridgeProcess: already joined");
                       			}  		 
                       		 }
                        } 	
            		}
            		catch (Exception e){
            			LOG.v("ContactsBridgeProcess: Exception during insertContacts() to get contact_id to join");
            			return;
            		}
            		finally {
                        if (findId_Cur != null) {
                        	findId_Cur.close();
                        }
            		}
            	}	
            }
      
	    }
	    catch (Exception e){
	    	LOG.v("ContactsBridgeProcess: Exception during insertContacts() try to join="+Log.getStackTraceString(e));
	    	return;
	    }
	    finally {
            if (findId_toJoin != null) {
            	findId_toJoin.close();
            }
	    }
	    // >>>>>>>>>> join
    }
    
    /**
     * Rebuilds an existing container copy, rawContactID, from the source row at the cursor. One
     * batch updates the raw contact's fields, deletes all its data rows, writes keep-separate
     * exceptions for each keep-together pair it belongs to and inserts freshly translated data
     * rows; afterwards it joins again with other copies of the same source contact, as
     * insertContacts does.
     */
    private static void replaceContacts(Cursor c, long rawContactID)
    {
    	ArrayList<ContentProviderOperation> ops = null;
        long cur_Ori_ContactsId = 0;
        long cur_Ori_Id = 0;
        Cursor orig_data_cur = null;
        Cursor con_group_cur = null;
        Cursor findId_toJoin = null;
        Cursor findId_Cur = null;
        
        Uri rawContactsUri = ContentUris.withAppendedId(CON_RAW_CONTACTS_URI, rawContactID);
        final String joinContactsSelection = AggregationExceptions.TYPE + "=? AND ("
                + AggregationExceptions.RAW_CONTACT_ID1
                + "=? OR " + AggregationExceptions.RAW_CONTACT_ID2 + "=?)";
        
        // Keep-together exceptions (TYPE 1 is TYPE_KEEP_TOGETHER) in which this raw contact is
        // either side. This query runs outside the try, so an exception from it reaches
        // syncContacts' catch and ends the merge.
        Cursor joinCursor = mContext.getContentResolver().query(CON_AGGREGATE_URI,
        		CON_AGGREGATE_PROJECTION, joinContactsSelection, new String[]{"1", rawContactID + "", rawContactID + ""}, null);
        
    	ops = new ArrayList<ContentProviderOperation>();
    	
    	ops.add(ContentProviderOperation
                .newUpdate(rawContactsUri)
                .withValue(RawContacts.ACCOUNT_TYPE, "vnd.sec.contact.phone_personal")
                .withValue(RawContacts.ACCOUNT_NAME, "vnd.sec.contact.phone_personal")
                .withValue(RawContacts.STARRED, c.getString(3))
                .withValue("name_verified", c.getString(4))
                .withValue(RawContacts.SYNC1, "Personal_DB")
                .withValue(RawContacts.SYNC2, c.getString(2))
                .withValue(RawContacts.SYNC3, c.getInt(0))
                .withValue(RawContacts.SYNC4, c.getInt(1))
                .withValue(RawContacts.DISPLAY_NAME_SOURCE, c.getInt(6))
                .build());
        // The data delete is added before the inserts in the same batch, so the old rows are
        // removed and the new ones written together; in the reverse order the delete would remove
        // the rows just inserted.
        try {
            // clear all data of contact
        	ops.add(ContentProviderOperation
                    .newDelete(CON_DATA_URI)
                    .withSelection(Data.RAW_CONTACT_ID+"=?", new String[]{rawContactID + ""})
                    .build());

        	// clear all contact aggregation, and reaggregate
            if (joinCursor != null) {
                while (joinCursor.moveToNext()) {
                	// Columns 0 and 1 are read as the two raw contact ids of each pair; every pair
                	// is turned into keep-separate so the copy leaves its old aggregates, and the
                	// join step afterwards rebuilds joins with copies of the same source contact.
                	buildSplitContactDiff(ops, joinCursor.getLong(0), joinCursor.getLong(1));
                }
                joinCursor.close();
            }

        	orig_data_cur = mContext.getContentResolver().query(Data.CONTENT_URI,
                    ORI_DATA_PROJECTION,
                    Data.RAW_CONTACT_ID + "=?", new String[] { c.getString(2) },
                    null);
            
	        if (orig_data_cur != null) {
	        	int curCount = orig_data_cur.getCount();
	        	try{    
	        		con_group_cur = mContext.getContentResolver().query(CON_GROUP_URI,
                            new String[] { Groups._ID,Groups.TITLE,Groups.SYNC2 }, "sync1=? AND deleted=?" ,
                            new String[] { "Personal_Group", "0" },null);
    	        	// If either the data query or the group query returns null, the whole batch,
    	        	// including the update and the delete, is never applied.
    	        	if (con_group_cur != null) {
    	        		int conCount = con_group_cur.getCount();
	        			orig_data_cur.moveToFirst();
	        	        for (int j=0; j<curCount; j++)
	                    {
    	                    ContentProviderOperation.Builder builder_data = ContentProviderOperation.newInsert(CON_DATA_URI);
    	                    builder_data.withValue(Data.MIMETYPE, orig_data_cur.getString(0));
    	                    builder_data.withValue(Data.IS_PRIMARY, orig_data_cur.getInt(1));
    	                    builder_data.withValue(Data.IS_SUPER_PRIMARY, orig_data_cur.getInt(18));
    	                    // No back reference is needed here: the raw contact already exists, so
    	                    // its id is set directly.
    	                    builder_data.withValue(Data.RAW_CONTACT_ID, rawContactID);
    	                    if (Photo.CONTENT_ITEM_TYPE.equals(orig_data_cur.getString(0)))
    	                    {
    	                        builder_data.withValue(Photo.PHOTO_FILE_ID, orig_data_cur.getString(15));
    	                        builder_data.withValue(Photo.PHOTO, orig_data_cur.getBlob(16));
    	                    }
    	                    else if (Event.CONTENT_ITEM_TYPE.equals(orig_data_cur.getString(0))){
    	                    	orig_data_cur.moveToNext();
    	                    	continue;
    	                    }                                   
    	                    else if (GroupMembership.CONTENT_ITEM_TYPE.equals(orig_data_cur.getString(0))){
    	                  
    	                    	if (conCount<=0){
        	        		    	orig_data_cur.moveToNext();
        	        		    	continue;
        	        		    }
    	                    	boolean groupStarred = false;
    	                    	con_group_cur.moveToFirst();
    	                    	int cGroupId = 0;
    	                    	for( ; cGroupId < conCount; cGroupId++){
    	                    		if (con_group_cur.getString(2).equals(orig_data_cur.getString(2))){
    	                    			if(!"Starred in Android".equals(con_group_cur.getString(1))){
    	                    				builder_data.withValue("data1", con_group_cur.getString(0));
    	                    			}
    	                    			else{
    	                    				groupStarred = true;
    	                    			}
    	                    			break;
    	                    		}
    	                    		else{
    	                    			con_group_cur.moveToNext();
    	                    		}
    	                    	}
    	                    	if (groupStarred || cGroupId == conCount){
    	                    		orig_data_cur.moveToNext();
    	                    		continue;
    	                    	}
                               
    	                    }
        	                else
        	                {
        	                    for (int k = 1; k<16 ;k++){
        		                		if (orig_data_cur.getString(k+1) != null){
        	                   	                	builder_data.withValue("data"+k, orig_data_cur.getString(k+1));
        		                		}
        		                	}
        	                }
    	                  
    	                    ops.add(builder_data.build());
    	                    
    	                    orig_data_cur.moveToNext();
	                    }
	            	        
    	                try {
		                  	// The update, delete, split and insert operations are applied
		                  	// together; if the batch fails it is printed, and the join step below
		                  	// still runs.
		                  	mContext.getContentResolver().applyBatch("sec_container_1.com.android.contacts", ops);

		                } catch (RemoteException e1) {
		                    e1.printStackTrace();
		                } catch (OperationApplicationException e) {
		                    e.printStackTrace();
		                }
    	        	} ////if con 
	        	}// try data
	        	catch (Exception e){
	        		LOG.v("ContactsBridgeProcess: Exception during replaceContacts() add data="+Log.getStackTraceString(e));
	        		return;
	        	}
	        	finally {
	        		if (con_group_cur != null) {
	        			con_group_cur.close();
	        		}
	        	}
	        }// if orig 
        }
        catch (Exception e){
            LOG.v("ContactsBridgeProcess: Exception during replaceContacts() add raw contacts");
            e.printStackTrace();
            return;
        }
        finally {
            if (orig_data_cur != null) {
                orig_data_cur.close();
            }
          
        }

        // <<<<<<<<<< join
        cur_Ori_ContactsId = c.getLong(1);
        cur_Ori_Id = c.getLong(2);
        try{
            findId_toJoin = mContext.getContentResolver().query(CON_RAW_CONTACTS_URI,
                    new String[] { RawContacts.CONTACT_ID }, RawContacts.SYNC4 + "=? AND sync2!=? AND deleted=?",
                    new String[] { String.valueOf(cur_Ori_ContactsId),String.valueOf(cur_Ori_Id), "0" },null);
            if (findId_toJoin != null) {
            	if(findId_toJoin.getCount()>0){
            		findId_toJoin.moveToFirst();
            		try{
            			findId_Cur = mContext.getContentResolver().query(CON_RAW_CONTACTS_URI,
                                new String[] { RawContacts.CONTACT_ID,"name_verified" }, RawContacts._ID +"=? AND deleted=?" ,
                                new String[] { String.valueOf(rawContactID), "0" }, null);
                  		if (findId_Cur != null) {
                  			findId_Cur.moveToFirst();
                       		if (findId_Cur.getCount()>0){
                       			Long LfindId_toJoin = findId_toJoin.getLong(0);
                       			Long LfindId_Cur = findId_Cur.getLong(0);
                       			if(!LfindId_toJoin.equals(LfindId_Cur)){
                       				if (findId_Cur.getInt(1) == 1)
                       					contactsJoin(LfindId_Cur,LfindId_toJoin);
                       				else
                       					contactsJoin(LfindId_toJoin,LfindId_Cur);
                       			}
                       			else{
                       				LOG.d("ContactsBridgeProcess: already joined");
                       			}	  		 
                       		}
                        } 	
            		}
            		catch (Exception e){
            			LOG.v("ContactsBridgeProcess: Exception during replaceContacts() to get contact_id to join");
            			e.printStackTrace();
            			return;
            		}
            		finally {
                        if (findId_Cur != null) {
                        	findId_Cur.close();
                        }
            		}
            	}	
            }
      
	    }
	    catch (Exception e){
	    	LOG.v("ContactsBridgeProcess: Exception during replaceContacts() try to join="+Log.getStackTraceString(e));
	    	return;
	    }
	    finally {
            if (findId_toJoin != null) {
            	findId_toJoin.close();
            }
	    }
        // >>>>>>>>>> join
    }

    /**
     * Joins aggregates contactId1 and contactId2 by writing keep-together exceptions between every
     * ordered pair of their raw contacts, then sets name_verified on one raw contact of
     * contactId1. That raw contact must have the highest DISPLAY_NAME_SOURCE found across both
     * aggregates; among such rows the first one wins unless a later one already has name_verified
     * set.
     */
    public static void contactsJoin(long contactId1, long contactId2) {
        final ContentResolver resolver = mContext.getContentResolver();
        final Cursor c = resolver.query(CON_RAW_CONTACTS_URI, JoinContactQuery.PROJECTION,
                RawContacts.CONTACT_ID + "=? OR " + RawContacts.CONTACT_ID + "=?",
                new String[]{String.valueOf(contactId1), String.valueOf(contactId2)}, null);

        if (c == null) {
        	LOG.v("ContactsBridgeProcess: Null cursor, failed to load the number of joined contacts");
            return;
        }

        long verifiedNameRawContactId = -1;
        long[] rawContactIds;
        try {
            int maxDisplayNameSource = -1;
            // The array is sized from the cursor count; an empty result gives no join operations
            // and no name update.
            rawContactIds = new long[c.getCount()];
            for (int i = 0; i < rawContactIds.length; i++) {
                c.moveToPosition(i);
                long rawContactId = c.getLong(0);
                rawContactIds[i] = rawContactId;
                int nameSource = c.getInt(3);
                // First pass finds the highest name source across both aggregates; for example,
                // sources 20, 40 and 35 give 40.
                if (nameSource > maxDisplayNameSource) {
                    maxDisplayNameSource = nameSource;
                }
            }
            for (int i = 0; i < rawContactIds.length; i++) {
                c.moveToPosition(i);
                if (c.getLong(1) == contactId1) {
                    int nameSource = c.getInt(3);
                    // Example: contactId1 has two rows with source 40, the first with
                    // name_verified 0 and the second with 1. The first sets the id because it is
                    // still -1, and the second replaces it because its name_verified is non-zero.
                    if (nameSource == maxDisplayNameSource && (verifiedNameRawContactId == -1 ||
                            c.getInt(2) != 0)) {
                        verifiedNameRawContactId = c.getLong(0);
                    }
                }
            }
        } finally {
            c.close();
        }

        final ArrayList<ContentProviderOperation> operations =
                new ArrayList<ContentProviderOperation>();

        // n raw contacts produce n*(n-1) operations, one for each ordered pair; 3 raw contacts
        // give 6 keep-together updates.
        for (int i = 0; i < rawContactIds.length; i++) {
            for (int j = 0; j < rawContactIds.length; j++) {
                if (i != j) {
                    buildJoinContactDiff(operations, rawContactIds[i], rawContactIds[j]);
                }
            }
        }

        // -1 means no raw contact of contactId1 reached the highest name source, so no row is
        // marked.
        if (verifiedNameRawContactId != -1) {
            ContentProviderOperation.Builder builder =
                    ContentProviderOperation.newUpdate(
                            ContentUris.withAppendedId(CON_RAW_CONTACTS_URI,
                                    verifiedNameRawContactId));
            builder.withValue("name_verified", 1);
            operations.add(builder.build());
        }

        try {
            // Failures, including NullPointerException, are only logged; callers are not told
            // whether the join took effect.
            resolver.applyBatch("sec_container_1.com.android.contacts", operations);
            LOG.v("ContactsBridgeProcess: join complete");
        } catch (RemoteException e) {
            LOG.v("ContactsBridgeProcess: Failed to apply aggregation exception batch "+e);
        } catch (OperationApplicationException e) {
        	LOG.v("ContactsBridgeProcess: Failed to apply aggregation exception batch "+e);
        } catch (NullPointerException e) {
        	LOG.v("ContactsBridgeProcess: Failed to apply aggregation exception batch "+e);
        }
    }
    
    /**
     * Adds one update on the aggregation-exceptions URI that keeps the two raw contacts together;
     * contactsJoin calls it for both orders of each pair.
     */
    private static void buildJoinContactDiff(ArrayList<ContentProviderOperation> operations,
            long rawContactId1, long rawContactId2) {
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newUpdate(CON_AGGREGATE_URI);
        builder.withValue(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER);
        builder.withValue(AggregationExceptions.RAW_CONTACT_ID1, rawContactId1);
        builder.withValue(AggregationExceptions.RAW_CONTACT_ID2, rawContactId2);
        operations.add(builder.build());
    }
    
    /**
     * Counterpart of buildJoinContactDiff: replaceContacts uses it to turn each existing
     * keep-together pair into keep-separate before the contact's data is replaced.
     */
    private static void buildSplitContactDiff(ArrayList<ContentProviderOperation> operations,
    		long rawContactId1, long rawContactId2) {
    	ContentProviderOperation.Builder builder =
    			ContentProviderOperation.newUpdate(CON_AGGREGATE_URI);
    	builder.withValue(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_SEPARATE);
    	builder.withValue(AggregationExceptions.RAW_CONTACT_ID1, rawContactId1);
    	builder.withValue(AggregationExceptions.RAW_CONTACT_ID2, rawContactId2);
    	operations.add(builder.build());
    }
    
    /**
     * The column order matters: contactsJoin reads index 0 as the raw contact id, 1 as the contact
     * id, 2 as name_verified and 3 as the display-name source.
     */
    private interface JoinContactQuery {
        final String[] PROJECTION = {
                RawContacts._ID,
                RawContacts.CONTACT_ID,
                "name_verified",
                RawContacts.DISPLAY_NAME_SOURCE,
        };
    }
}
