/*
 * Builds contacts as batches of insert operations for the container's contacts provider, and
 * counts raw contacts as phone or SIM entries. The array form of insert parses a row of 27 string
 * fields. It passes the image number and the load path to DftUtil.makeImageFilePath, then calls
 * the long form. That form queues one raw-contact insert, then one data-row insert per field, each
 * tied to the raw row by a back reference. Operations build up in mOperationList across calls
 * until a call passes is_apply true. That call applies the whole list in one batch and clears it
 * if the batch succeeds.
 */
package com.sec.knox.containeragent.DFT;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.util.ArrayList;

public class DftContacts extends DftObject {
	private final Uri CONTENT_URI_CONTACTS =	RawContacts.CONTENT_URI;	
	private final Uri CONTENT_URI_CONTAINER_CONTACTS_RAW = Uri.parse("content://sec_container_1.com.android.contacts/raw_contacts");
	private final Uri CONTENT_URI_CONTAINER_CONTACTS_DATA = Uri.parse("content://sec_container_1.com.android.contacts/data");

	/**
	 * Scratch builder shared by every section of insert; each section replaces it with a fresh
	 * newInsert builder before setting values, so no values carry over between rows.
	 */
	private ContentProviderOperation.Builder mBuilder = null;
	/**
	 * Pending operations kept across insert calls; their positions matter because each data row
	 * refers back to its raw-contact insert by index in this list.
	 */
	private ArrayList<ContentProviderOperation> mOperationList = new ArrayList<ContentProviderOperation>();
	
	public DftContacts(Context context) {
		super(context, "DftContacts");
	}
	
	/**
	 * contactsData needs at least 27 entries, and entries 2 and 13 must parse as integers;
	 * otherwise an exception is thrown before anything is queued.
	 */
	public void insert(String[] contactsData, String loaddataPath, boolean is_apply) {
		
		String path = DftUtil.makeImageFilePath(loaddataPath, Integer.parseInt(contactsData[2]));
		
		insert(	contactsData[0],  contactsData[1],  /* fName       ,  lName       ,   */
				path,			  /* image       ,                            */
				contactsData[3],  contactsData[4],  /* mobile      ,  home        ,   */
				contactsData[5],  contactsData[6],  /* work        ,  other1      ,   */
				contactsData[7],  contactsData[8],  /* other2      ,  h_email     ,   */
				contactsData[9],  contactsData[10], /* w_email     ,  m_email     ,   */
				contactsData[11], contactsData[12], /* other_email ,  gtalk       ,   */
				Integer.parseInt(contactsData[13]), /* groupname   ,                  */
				contactsData[14], contactsData[15], /* ringtone    ,  postadd     ,   */
				contactsData[16], contactsData[17], /* postPO      ,  postNei     ,   */
				contactsData[18], contactsData[19], /* postCity    ,  postState   ,   */
				contactsData[20], contactsData[21], /* postZIP     ,  postCountry ,   */
				contactsData[22], contactsData[23], /* com         ,  job         ,   */
				contactsData[24], contactsData[25], /* memo        ,  nickname    ,   */
				contactsData[26],					/* web 		   ,               */ 
				is_apply
				);
	}
	
	public void insert(String f_name, String l_name, String picture, String m_phone, String h_phone, String w_phone, String o_phone, 
			String o2_phone, String h_email, String w_email, String m_email, String o_email, String chat, int group, String ring, 
			String add, String po, String near, String city, String state, String zip, String country, String com, String job,
			String memo, String nickname, String web, boolean is_apply)
	{
		// Position the raw-contact insert is about to take. A contact with a picture queues 19
		// operations and one without queues 18, so with one pictured contact still pending, rawIdx
		// is 19.
		int rawIdx = mOperationList.size();
		
		Log.i(TAG, "inser contacts - firstName=" + f_name + ", lastName=" + l_name + ", ..."); 
		
		// RAW CONTACT
		mBuilder = ContentProviderOperation.newInsert(CONTENT_URI_CONTAINER_CONTACTS_RAW);
		
		mBuilder.withValue(RawContacts.CUSTOM_RINGTONE, "content://media/internal/audio/media/" + ring);
		mOperationList.add(mBuilder.build());
		
		// NAME 
		mBuilder = ContentProviderOperation.newInsert(CONTENT_URI_CONTAINER_CONTACTS_DATA);  
		
		// The raw contact id is filled in when the batch runs, from the result of operation
		// rawIdx; this only works because the raw insert was queued first and the batch runs in
		// list order.
		mBuilder.withValueBackReference(Data.RAW_CONTACT_ID, rawIdx);			
		mBuilder.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		mBuilder.withValue(StructuredName.GIVEN_NAME, f_name); 
		mBuilder.withValue(StructuredName.FAMILY_NAME, l_name);
		mOperationList.add(mBuilder.build());			
		
		// PICTURE
		if( picture != null)
		{
			mBuilder = ContentProviderOperation.newInsert(CONTENT_URI_CONTAINER_CONTACTS_DATA);  
		
			mBuilder.withValueBackReference(Data.RAW_CONTACT_ID, rawIdx);			
			mBuilder.withValue(Photo.PHOTO,  DftUtil.makeBitmapStream(picture) );
			mBuilder.withValue(Data.IS_SUPER_PRIMARY, 1);
			mBuilder.withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
			mOperationList.add(mBuilder.build());			
		}
		else {
			Log.i(TAG, "DFT Contact Image is NULL.");
		}
		
		// MOBILE PHONE
		mBuilder = ContentProviderOperation.newInsert(CONTENT_URI_CONTAINER_CONTACTS_DATA);  

		mBuilder.withValueBackReference(Data.RAW_CONTACT_ID, rawIdx);			
		mBuilder.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		mBuilder.withValue(Phone.TYPE, Phone.TYPE_MOBILE);
		mBuilder.withValue(Data.DATA1, m_phone);
		// Only the mobile number is marked primary; none of the other phone rows set IS_PRIMARY.
		mBuilder.withValue(Data.IS_PRIMARY, 1);
		mOperationList.add(mBuilder.build());			

		// HOME PHONE
		mBuilder = ContentProviderOperation.newInsert(CONTENT_URI_CONTAINER_CONTACTS_DATA);  

		mBuilder.withValueBackReference(Data.RAW_CONTACT_ID, rawIdx);			
		mBuilder.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		mBuilder.withValue(Phone.TYPE, Phone.TYPE_HOME);
		mBuilder.withValue(Data.DATA1, h_phone);
		mOperationList.add(mBuilder.build());			

		// WORK  PHONE
		mBuilder = ContentProviderOperation.newInsert(CONTENT_URI_CONTAINER_CONTACTS_DATA);  

		mBuilder.withValueBackReference(Data.RAW_CONTACT_ID, rawIdx);			
		mBuilder.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		mBuilder.withValue(Phone.TYPE, Phone.TYPE_WORK);
		mBuilder.withValue(Data.DATA1, w_phone);
		mOperationList.add(mBuilder.build());	

		// OTHER 1 PHONE
		mBuilder = ContentProviderOperation.newInsert(CONTENT_URI_CONTAINER_CONTACTS_DATA);

		mBuilder.withValueBackReference(Data.RAW_CONTACT_ID, rawIdx);			
		mBuilder.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		mBuilder.withValue(Phone.TYPE, Phone.TYPE_OTHER);
		mBuilder.withValue(Data.DATA1, o_phone);
		mOperationList.add(mBuilder.build());	

		// OTHER 2 PHONE
		mBuilder = ContentProviderOperation.newInsert(CONTENT_URI_CONTAINER_CONTACTS_DATA);

		mBuilder.withValueBackReference(Data.RAW_CONTACT_ID, rawIdx);			
		mBuilder.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		// Both other numbers share TYPE_OTHER, so only their order in the batch tells them apart.
		mBuilder.withValue(Phone.TYPE, Phone.TYPE_OTHER);
		mBuilder.withValue(Data.DATA1, o2_phone);
		mOperationList.add(mBuilder.build());			

		// HOME EMAIL
		mBuilder = ContentProviderOperation.newInsert(CONTENT_URI_CONTAINER_CONTACTS_DATA);  

		mBuilder.withValueBackReference(Data.RAW_CONTACT_ID, rawIdx);
		mBuilder.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
		// The four email rows differ only in their TYPE constant: home, work, mobile, other.
		mBuilder.withValue(Email.TYPE, Email.TYPE_HOME);
		mBuilder.withValue(Email.DATA, h_email);
		mOperationList.add(mBuilder.build());

		// WORK EMAIL
		mBuilder = ContentProviderOperation.newInsert(CONTENT_URI_CONTAINER_CONTACTS_DATA);

		mBuilder.withValueBackReference(Data.RAW_CONTACT_ID, rawIdx);            
		mBuilder.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
		mBuilder.withValue(Email.TYPE, Email.TYPE_WORK);
		mBuilder.withValue(Email.DATA, w_email);
		mOperationList.add(mBuilder.build());   		

		// MOBILE EMAIL
		mBuilder = ContentProviderOperation.newInsert(CONTENT_URI_CONTAINER_CONTACTS_DATA);

		mBuilder.withValueBackReference(Data.RAW_CONTACT_ID, rawIdx);            
		mBuilder.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
		mBuilder.withValue(Email.TYPE, Email.TYPE_MOBILE);
		mBuilder.withValue(Email.DATA, m_email);
		mOperationList.add(mBuilder.build());   
		
		// OTHER EMAIL
		mBuilder = ContentProviderOperation.newInsert(CONTENT_URI_CONTAINER_CONTACTS_DATA);

		mBuilder.withValueBackReference(Data.RAW_CONTACT_ID, rawIdx);            
		mBuilder.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
		mBuilder.withValue(Email.TYPE, Email.TYPE_OTHER);
		mBuilder.withValue(Email.DATA, o_email);
		mOperationList.add(mBuilder.build());   
		
		// CHAT
		mBuilder = ContentProviderOperation.newInsert(CONTENT_URI_CONTAINER_CONTACTS_DATA);

		mBuilder.withValueBackReference(Data.RAW_CONTACT_ID, rawIdx);
		mBuilder.withValue(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
		// Im type and protocol are fixed for every contact.
		mBuilder.withValue(Im.TYPE, Im.TYPE_HOME);
		mBuilder.withValue(Im.PROTOCOL, Im.PROTOCOL_GOOGLE_TALK);
		mBuilder.withValue(Im.DATA, chat);
		mOperationList.add(mBuilder.build());
		
		// GROUP
		mBuilder = ContentProviderOperation.newInsert(CONTENT_URI_CONTAINER_CONTACTS_DATA);

		mBuilder.withValueBackReference(Data.RAW_CONTACT_ID, rawIdx);
		mBuilder.withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
		// group is the integer parsed from field 13 and is written unchanged as the group's row
		// id.
		mBuilder.withValue(GroupMembership.GROUP_ROW_ID, group);
		
		mOperationList.add(mBuilder.build());
		
		// POSTAL ADDRESS
		mBuilder = ContentProviderOperation.newInsert(CONTENT_URI_CONTAINER_CONTACTS_DATA);

		mBuilder.withValueBackReference(Data.RAW_CONTACT_ID, rawIdx);            
		mBuilder.withValue(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
		// The address is always typed as home, and every part is set even when empty.
		mBuilder.withValue(StructuredPostal.TYPE, StructuredPostal.TYPE_HOME);
		mBuilder.withValue(StructuredPostal.STREET, add);
		mBuilder.withValue(StructuredPostal.POBOX, po);
		mBuilder.withValue(StructuredPostal.NEIGHBORHOOD, near);
		mBuilder.withValue(StructuredPostal.CITY, city);
		mBuilder.withValue(StructuredPostal.REGION, state);
		mBuilder.withValue(StructuredPostal.POSTCODE, zip);
		mBuilder.withValue(StructuredPostal.COUNTRY, country);
		mOperationList.add(mBuilder.build()); 
		
		// NOTES
		mBuilder = ContentProviderOperation.newInsert(CONTENT_URI_CONTAINER_CONTACTS_DATA);
		
		mBuilder.withValueBackReference(Data.RAW_CONTACT_ID, rawIdx);            
		mBuilder.withValue(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
		mBuilder.withValue(Note.NOTE, memo);
		mOperationList.add(mBuilder.build());   
		
		// NICKNAME
		mBuilder = ContentProviderOperation.newInsert(CONTENT_URI_CONTAINER_CONTACTS_DATA);
		
		mBuilder.withValueBackReference(Data.RAW_CONTACT_ID, rawIdx);            
		mBuilder.withValue(Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
		mBuilder.withValue(Nickname.NAME, nickname);
		mOperationList.add(mBuilder.build());   
		
		// WEB ADDRESS
        mBuilder = ContentProviderOperation.newInsert(CONTENT_URI_CONTAINER_CONTACTS_DATA);

        mBuilder.withValueBackReference(Data.RAW_CONTACT_ID, rawIdx);            
        mBuilder.withValue(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE);
        mBuilder.withValue(Website.URL, web);
        mOperationList.add(mBuilder.build());   		
		 
        // COMPANY 
        mBuilder = ContentProviderOperation.newInsert(CONTENT_URI_CONTAINER_CONTACTS_DATA);

        mBuilder.withValueBackReference(Data.RAW_CONTACT_ID, rawIdx);            
        mBuilder.withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
        mBuilder.withValue(Organization.COMPANY, com);
        // Company and job title go into one organization row.
        mBuilder.withValue(Organization.TITLE, job);
        mOperationList.add(mBuilder.build());   
        
        Log.i("JUST DB TEST", "applyBatch rawContactIdIndex = " + rawIdx);    
		
		// applyBatch is time-consuming, so is_apply decides
		// whether the queued operations are applied now.
		if(is_apply) 
		{
			Log.i("JUST DB TEST", "applyBatch(ContactsContract.AUTHORITY, mOperationList) D2");    
			try { 
				// The authority matches the one in the container URIs, so every queued operation
				// belongs to this batch.
				mContext.getContentResolver().applyBatch("sec_container_1.com.android.contacts", mOperationList);
				// clear runs only after applyBatch returns, so after an exception the operations
				// remain queued and a later apply sends them again along with any new ones.
				mOperationList.clear();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Counts raw contacts in the main contacts provider: type 0 returns non-SIM contacts and type
	 * 1 returns SIM contacts; any other type throws ArrayIndexOutOfBoundsException.
	 */
	public int getCount(int type) {
		int[] contacs = new int[2];

		
		// Only raw contacts already linked to an aggregate contact, with a non-null contact id,
		// are counted.
		Cursor cursor = mContext.getContentResolver().query(CONTENT_URI_CONTACTS, new String[] { RawContacts.ACCOUNT_TYPE }, RawContacts.CONTACT_ID + " IS NOT NULL", null, null);

		// A null or empty cursor skips the loop, so both counts stay 0.
		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();
			do {
				// A row with a null account type, as a local contact may have, counts as a phone
				// contact.
				if (!"vnd.sec.contact.sim".equals(cursor.getString(cursor.getColumnIndex(RawContacts.ACCOUNT_TYPE))))
					contacs[0]++;
				else
					contacs[1]++;
			} while (cursor.moveToNext());

		}
		if (cursor != null)
			cursor.close();

		Log.d(TAG, "count(type:" + type + ")=" + contacs[type]);
		return contacs[type];
	}

	/**
	 * Same counting as getCount(int), but isContainer chooses between the container's raw_contacts
	 * URI and the main provider.
	 */
	public int getCount(int type, boolean isContainer) {
		int[] contacs = new int[2];

		Cursor cursor = null;

		if (isContainer) {
			cursor = mContext.getContentResolver().query(CONTENT_URI_CONTAINER_CONTACTS_RAW, new String[] { RawContacts.ACCOUNT_TYPE }, RawContacts.CONTACT_ID + " IS NOT NULL", null, null);
		} else {
			cursor = mContext.getContentResolver().query(CONTENT_URI_CONTACTS, new String[] { RawContacts.ACCOUNT_TYPE }, RawContacts.CONTACT_ID + " IS NOT NULL", null, null);
		}

		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();
			do {
				// Any account type other than the SIM type, including null, goes to index 0.
				if (!"vnd.sec.contact.sim".equals(cursor.getString(cursor.getColumnIndex(RawContacts.ACCOUNT_TYPE))))
					contacs[0]++;
				else
					contacs[1]++;
			} while (cursor.moveToNext());

		}
		if (cursor != null)
			cursor.close();

		// For example, three rows with one SIM row give contacs {2, 1}, so type 0 returns 2 and
		// type 1 returns 1.
		Log.d(TAG, "count(type:" + type + ")=" + contacs[type]);
		return contacs[type];
	}
}
