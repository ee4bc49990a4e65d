/*
 * An Android test screen that fills storage with copies of sample media files. The user enters how
 * many photo, MP3, video and, on the listed models, S Note copies to make, and FileCopyThread
 * duplicates one source file per type into a FileCopy folder. The full button instead estimates
 * counts that would use most of the free space on the internal volume. The copy button reads the
 * fields, locks the buttons and starts a new thread. That thread copies each type in turn, then
 * posts onFinish and media-scan broadcasts through the shared static Handler. Folders, buttons,
 * the progress bar and the S Note flag are static so that the nested thread class can read them.
 */
package com.sec.knox.containeragent.DFT;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.os.SystemProperties;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sec.knox.containeragent.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Activity that owns the input fields and buttons. It also serves as the click listener for the
 * two buttons that navigate to other screens.
 */
public class FileCopy extends Activity implements View.OnClickListener {
	/**
	 * Count inputs, one per media type. threadStart parses them into the CopyNum fields, and
	 * setMaxNumber overwrites them with computed counts.
	 */
	private EditText mPhoto;
	private EditText mMp3;
	private EditText mVideo;
	private EditText mSnote;

	/**
	 * Copy counts taken from the inputs by threadStart. Each becomes 0 when its field is not a
	 * valid integer, and copyFile then skips that type. mSnoteNum is only parsed when mSnoteEnable
	 * is true.
	 */
	private int mPhotoCopyNum;
	private int mMp3CopyNum;
	private int mSnoteNum;
	private int mVideoCopyNum;
	
	/**
	 * Instance built once in init. It is used for source-file lookup, for setting destination
	 * paths and for toasts. The copy button starts a separate instance instead.
	 */
	private static FileCopyThread  mFileCopyThread;
	private static Button mResetButton;
	private static Button mButton;
	private static Button mFullButton;
	private static Button mToCurrentStateButton;
	private static Button mToDopyFileButton;
	
	private static ProgressBar mProgressBar;

	/**
	 * Shared by onFinish and the thread. Worker code posts Runnables here so that toasts and view
	 * changes run on the thread that created this Handler, not on the copy thread.
	 */
	private static Handler mHandler = new Handler();
	
	/**
	 * Null until init reads the storage volumes. The nested thread class builds its static source
	 * paths from these values when it is first initialized.
	 */
	private static String INTERNAL_SDCARD_FOLDER = null;
	private static String INTERNAL_CONTAINER_SDCARD_FOLDER = "/mnt_1/sdcard_1";
	private static String EXTERNAL_SDCARD_FOLDER = null;
	private static String SYSTEM_FILE_COPY_FOLDER = null;
	private static String USER_FILE_COPY_FOLDER = null;
	private static String SYSTEM_FILE_COPY_FOLDER_FOR_SNOTE = null;
	/**
	 * Read once, when the class is loaded. init matches it against a list of model strings to
	 * decide mSnoteEnable.
	 */
	private static String mProduct = SystemProperties.get("ro.product.model", "Unknown");
	private StorageManager mStorageManager;
	private StorageVolume[] mStorageVolumes;
	
	/**
	 * True only on the models listed in init. It controls whether S Note inputs are shown, whether
	 * S Note files are copied, and which branch setMaxNumber takes.
	 */
	private static boolean mSnoteEnable = false;
	
	private TextView mPhotoText;
	private TextView mVideoText;
	private TextView mMp3Text;
	private TextView mSnoteText;

	private TextView mPhotoText2;
	private TextView mVideoText2;
	private TextView mMp3Text2;
	private TextView mSnoteText2;
	private TextView mSnoteText3;
	
	private Context mContext;
	/**
	 * Private SharedPreferences file and key used to store which destination, system or user, was
	 * last chosen.
	 */
	private final String COPY_PATH_NAME = "filecopy.preferences_name";
	private final String USER_SPACE_VALUE = "user_space";
	private final String SYSTEM_SPACE_VALUE = "system_space";
	private final String PATH_KEY = "path";
	/**
	 * Selectors passed to setPath and startFileCalculation. SYSTEM means the container folder, and
	 * USER means the FileCopy folder on the second storage volume.
	 */
	private final int SYSTEM = 1;
	private final int USER = 2;
	/**
	 * Running total, in bytes, of files whose path contains "mdata_", which is the prefix copyFile
	 * gives its copies. The full button resets it to 0 before each recount.
	 */
	private long mCloneSize;
	
	boolean test = true;

	/**
	 * setContentView must run before init, because init looks up every view by id. On a first
	 * launch both log lines print null, because the folders are only assigned later in init.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("ContainerDFT_FileCopy", "system path : " +  INTERNAL_SDCARD_FOLDER);
		Log.i("ContainerDFT_FileCopy", "user path : " +  EXTERNAL_SDCARD_FOLDER);	
		setContentView(R.layout.file_copy);
		init();
		defaultSet();
	}
	
	/**
	 * Sets every count back to 1. It runs at startup and from the reset button. mSnote is filled
	 * even when it is hidden.
	 */
	private void defaultSet(){
		mPhoto.setText("1");
		mMp3.setText("1");
		mVideo.setText("1");
		mSnote.setText("1");
	}

	/**
	 * Undoes the locking done by threadStart: it hides the progress bar and makes the reset button
	 * visible and the buttons clickable again. It is static so the worker thread can post it
	 * through mHandler.
	 */
	public static void onFinish() {
		mProgressBar.setVisibility(View.INVISIBLE);
		mResetButton.setVisibility(View.VISIBLE);
		mResetButton.setClickable(true);
		mButton.setClickable(true);
		mFullButton.setClickable(true);
		mToCurrentStateButton.setClickable(true);
		mToDopyFileButton.setClickable(true);
	}

	/**
	 * Splits 90% of the internal volume's free space across the media types. Each type in turn
	 * takes an equal share of what the earlier types left over, and the last type takes the
	 * remainder. Counts are rounded down by long division. If any source file is missing, it shows
	 * one toast per missing type and leaves the fields unchanged.
	 */
	private void setMaxNumber(){
		// Only refreshes mCloneSize, which is then just logged. The split below does not use it.
		startFileCalculation(SYSTEM);
		long totalSpace = getSystemMemorySpace();
		long photoFullNumber, mp3FullNumber, videoFullNumber, SnoteFullNumber;

		Log.i("ContainerDFT_FileCopy", "totalSpace 1111111: " + totalSpace+"mCloneSize = "+mCloneSize);


		// Keeps a 10% margin. For example, 1,000,000 free bytes become 900,000 to distribute.
		totalSpace = (long)(totalSpace * 0.9);

		if(mSnoteEnable){

			File srcFilePhoto = mFileCopyThread.getSrcFile(Define.PHOTOFILE);
			File srcFileVoice = mFileCopyThread.getSrcFile(Define.VOICEFILE);
			File srcFileMp3 = mFileCopyThread.getSrcFile(Define.MP3FILE);
			File srcFileVideo = mFileCopyThread.getSrcFile(Define.VIDEOFILE);
			File srcFileSnote = mFileCopyThread.getSrcFile(Define.SNOTEFILE);

			if(srcFilePhoto != null && srcFileVoice != null && srcFileMp3 != null && srcFileVideo != null && srcFileSnote != null) {

				Log.i("ContainerDFT_FileCopy", "totalSpace : " + totalSpace);

				// With S Note enabled, the 900,000 bytes are divided five ways: S Note gets
				// 180,000. Voice gets a quarter of what is left, MP3 a third of the next
				// remainder, video half of the next, and photos the rest. The voice count only
				// reserves space here; no voice field is filled.
				long SnoteFullspace = totalSpace/5;
				SnoteFullNumber = SnoteFullspace / srcFileSnote.length();  //  total/5/size = Snote number
				Log.i("ContainerDFT_FileCopy", "Snote : space " + SnoteFullspace + ", " 
						+ srcFileSnote.length() + " * " 
						+ SnoteFullspace);

				long voiceFullSpace = ((totalSpace - srcFileSnote.length()*(SnoteFullNumber))/4);
				long voiceFullNumber = voiceFullSpace / srcFileVoice.length(); //  (total-snote)/4/size = voice number
				Log.i("ContainerDFT_FileCopy", "voice : space " + voiceFullSpace + ", " +
						srcFileVoice.length() + " * " +
						voiceFullNumber);

				long mp3FullSpace = ((totalSpace - srcFileVoice.length() * voiceFullNumber - (srcFileSnote.length()*(SnoteFullNumber)) )/3);  
				mp3FullNumber = mp3FullSpace / srcFileMp3.length();   
				Log.i("ContainerDFT_FileCopy", "mp3 : space " + mp3FullSpace + ", " +
						srcFileMp3.length() + " * " +
						mp3FullNumber);

				long videoFullSpace = ((totalSpace - srcFileVoice.length() * voiceFullNumber - srcFileMp3.length() * mp3FullNumber - (srcFileSnote.length()*(SnoteFullNumber)))/2);
				videoFullNumber = videoFullSpace / srcFileVideo.length();     
				Log.i("ContainerDFT_FileCopy", "video : space " + videoFullSpace + ", " +
						srcFileVideo.length() + " * " +
						videoFullNumber);

				long photoFullSpace = (totalSpace - srcFileVoice.length() * voiceFullNumber - srcFileMp3.length() * mp3FullNumber - srcFileVideo.length() * videoFullNumber - (srcFileSnote.length()*(SnoteFullNumber)));
				photoFullNumber = photoFullSpace / srcFilePhoto.length();    
				Log.i("ContainerDFT_FileCopy", "photo : space " + photoFullSpace + ", " +
						srcFilePhoto.length() + " * " +
						photoFullNumber);

				mPhoto.setText( String.valueOf(photoFullNumber));
				mVideo.setText( String.valueOf(videoFullNumber));
				mMp3.setText( String.valueOf(mp3FullNumber));
				mSnote.setText( String.valueOf(SnoteFullNumber));	

			}else{
				if(srcFilePhoto == null){
					mFileCopyThread.showToast("Photo File is not ready!!");
				}
				if(srcFileMp3 == null){
					mFileCopyThread.showToast("Mp3 File is not ready!!");
				}
				if(srcFileVideo == null){
					mFileCopyThread.showToast("Video File is not ready!!");
				}
				if(srcFileVoice == null){
					mFileCopyThread.showToast("Voice Memo is not ready!!");
				}
				if(srcFileSnote == null){
					mFileCopyThread.showToast("SNote is not ready!!");
				}
			}
		}else{

			File srcFilePhoto = mFileCopyThread.getSrcFile(Define.PHOTOFILE);
			File srcFileMp3 = mFileCopyThread.getSrcFile(Define.MP3FILE);
			File srcFileVideo = mFileCopyThread.getSrcFile(Define.VIDEOFILE);

			if(srcFilePhoto != null && srcFileMp3 != null && srcFileVideo != null) {
				Log.i("ContainerDFT_FileCopy", "totalSpace : " + totalSpace);

				// Without S Note, three shares. For example, with 900,000 bytes and a 4,000-byte
				// MP3: MP3 gets 300,000, which is 75 copies.
				long mp3FullSpace = totalSpace/3;
				mp3FullNumber = mp3FullSpace / srcFileMp3.length();  //  total/3/size = mp3 number
				Log.i("ContainerDFT_FileCopy", "mp3 : space " + mp3FullSpace + ", " 
						+ srcFileMp3.length() + " * " 
						+ mp3FullNumber);

				// Continuing the example with a 50,000-byte video: (900,000 - 300,000) / 2 =
				// 300,000, which is 6 copies. Photos then get the 300,000 left, which is 150
				// copies of a 2,000-byte picture.
				long videoFullSpace = ((totalSpace - srcFileMp3.length() * mp3FullNumber)/2);
				videoFullNumber = videoFullSpace / srcFileVideo.length(); //  (total-mp3)/2/size = video number
				Log.i("ContainerDFT_FileCopy", "video : space " + videoFullSpace + ", " +
						srcFileVideo.length() + " * " +
						videoFullNumber);

				long photoFullSpace = (totalSpace - srcFileMp3.length() * mp3FullNumber - srcFileVideo.length() * videoFullNumber);
				photoFullNumber = photoFullSpace / srcFilePhoto.length();     
				Log.i("ContainerDFT_FileCopy", "photo : space " + photoFullSpace + ", " +
						srcFilePhoto.length() + " * " +
						photoFullNumber);

				mPhoto.setText( String.valueOf(photoFullNumber));
				mVideo.setText( String.valueOf(videoFullNumber));
				mMp3.setText( String.valueOf(mp3FullNumber));
			}else{
				if(srcFilePhoto == null){
					mFileCopyThread.showToast("Photo File is not ready!!");
				}
				if(srcFileMp3 == null){
					mFileCopyThread.showToast("Mp3 File is not ready!!");
				}
				if(srcFileVideo == null){
					mFileCopyThread.showToast("Video File is not ready!!");
				}
			}
		}
	}

	/**
	 * Starts the recursive size scan at the system or user FileCopy folder. Any value other than
	 * SYSTEM is treated as USER. Results accumulate in mCloneSize, not in usedSpace.
	 */
	private void startFileCalculation(int folder) {
		File copyFolder;
		long usedSpace = 0;
		switch(folder){
		case(SYSTEM):
			copyFolder = new File(SYSTEM_FILE_COPY_FOLDER);
			calculateUsingSpace(copyFolder, usedSpace, 0);
			break;
		case(USER):
			copyFolder = new File(USER_FILE_COPY_FOLDER);
			calculateUsingSpace(copyFolder, usedSpace, 0);
			break;
		default:
			copyFolder = new File(USER_FILE_COPY_FOLDER);
			calculateUsingSpace(copyFolder, usedSpace, 0);
			break;
		}
	}

	/**
	 * Walks the directory tree depth first and adds the length of each regular file whose path
	 * contains "mdata_" to mCloneSize. It stops descending at depth 20 and logs the name where it
	 * stopped. A directory that cannot be listed (listFiles returns null) is skipped.
	 */
	private void calculateUsingSpace(final File file, long usedSize, int depth) {
		if(depth >= 20) {
			Log.i("ContainerDFT_FileCopy", "MemoryStatusCalculating : Stop Calculating in folder's depth ='" + depth + "'," + file.getName() );
		}else {
			if(file.isDirectory()) {
				final File[] files = file.listFiles();
				if(files != null) {
					for(File f : files) {
						calculateUsingSpace(f, usedSize, depth + 1);
					}
				}
			} else {
				if(file.toString().contains("mdata_")){
					mCloneSize += file.length();
				}
			}
		}    
	}

	/**
	 * Available bytes on the internal volume, computed as free blocks times block size. Returns 0
	 * before init has set the folder, which makes every computed count 0.
	 */
	private long getSystemMemorySpace() { 
		long remaining = 0L;
		if(INTERNAL_SDCARD_FOLDER==null){
			return 0L;	
		}else{
			String storageDirectory = INTERNAL_SDCARD_FOLDER;
			StatFs stat = new StatFs(storageDirectory);
			long blocksize = stat.getBlockSize();
			long blockcount = stat.getAvailableBlocks();
			remaining = blockcount*blocksize;
			Log.i("ContainerDFT_FileCopy", "getSystemMemorySpace : " + remaining + " (size " + blocksize + " * count " + blockcount + ")");
		}
		return remaining;
	}

	/**
	 * Must run before a copy thread is constructed, because the thread takes the counts by value
	 * in its constructor. It disables every button and shows the progress bar until onFinish
	 * reverses this. Each count falls back to 0 when its text is not a valid integer.
	 */
	private void threadStart() {
		mProgressBar.setVisibility(View.VISIBLE);
		mResetButton.setVisibility(View.INVISIBLE);
		mResetButton.setClickable(false);
		mButton.setClickable(false);
		mFullButton.setClickable(false);
		mToCurrentStateButton.setClickable(false);
		mToDopyFileButton.setClickable(false);

		try {
			mPhotoCopyNum = Integer.parseInt(mPhoto.getText()
					.toString().trim());
		} catch (NumberFormatException e) {
			mPhotoCopyNum = 0;
		}

		try {
			mMp3CopyNum = Integer.parseInt(mMp3.getText()
					.toString().trim());
		} catch (NumberFormatException e) {
			mMp3CopyNum = 0;
		}
		
		try {
			mVideoCopyNum = Integer.parseInt(mVideo.getText()
					.toString());
		} catch (NumberFormatException e) {
			mVideoCopyNum = 0;
		}
		if(mSnoteEnable){
			try {
				mSnoteNum = Integer.parseInt(mSnote.getText()
						.toString());
			} catch (NumberFormatException e) {
				mSnoteNum = 0;
			}
		}
	}
	
	/**
	 * Sets up the whole screen in dependency order: S Note flag, storage folders, views, the
	 * shared thread, button listeners, and finally the destination path.
	 */
	private void init() {
		// Exact matches for some models, and substring matches for model families such as
		// "GT-N710".
		mSnoteEnable = "GT-N8000".equals(mProduct) || "GT-N8010".equals(mProduct)
				|| "GT-N8020".equals(mProduct) || "GT-N8013".equals(mProduct)
				|| "GT-N8005".equals(mProduct) || "SHW-M480W".equals(mProduct)
				|| "SHW-M480S".equals(mProduct) || "SHW-M480K".equals(mProduct) || mProduct.contains("GT-N710")
				|| mProduct.contains("SGH-I317") || "SCH-I605".equals(mProduct) || "SCH-R950".equals(mProduct)
				|| "SPH-L900".equals(mProduct) || mProduct.contains("SGH-T889")
				|| mProduct.contains("SHV-E250") || mProduct.contains("SHV-E230") || mProduct.equals("Sailor") || mProduct.equals("SC-02E");
		

		mStorageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
		mStorageVolumes = mStorageManager.getVolumeList();

		// The first volume is treated as internal storage. The second volume counts as external
		// only when its state is exactly "mounted"; otherwise EXTERNAL_SDCARD_FOLDER is set to
		// null.
		INTERNAL_SDCARD_FOLDER = mStorageVolumes[0].getPath();
		if(mStorageManager.getVolumeState(mStorageVolumes[1].getPath()).equals("mounted")){
			EXTERNAL_SDCARD_FOLDER = mStorageVolumes[1].getPath();
		}else{
			EXTERNAL_SDCARD_FOLDER = null;
		}
		
		SYSTEM_FILE_COPY_FOLDER = INTERNAL_CONTAINER_SDCARD_FOLDER + "/FileCopy";
		USER_FILE_COPY_FOLDER = EXTERNAL_SDCARD_FOLDER + "/FileCopy";
		SYSTEM_FILE_COPY_FOLDER_FOR_SNOTE = INTERNAL_CONTAINER_SDCARD_FOLDER + "/S Note";

		// mkdir creates only the last path element, and its result is not checked. A folder that
		// already exists is left as it is.
		File mFolder = new File(SYSTEM_FILE_COPY_FOLDER);
		mFolder.mkdir();

		mFolder = new File(USER_FILE_COPY_FOLDER);
		mFolder.mkdir();

		mFolder = new File(SYSTEM_FILE_COPY_FOLDER_FOR_SNOTE);
		mFolder.mkdir();

		mPhotoText = (TextView)findViewById(R.id.info_image);
		mVideoText = (TextView)findViewById(R.id.info_video);
		mMp3Text = (TextView)findViewById(R.id.info_sound);

		mPhotoText2 = (TextView)findViewById(R.id.info_image2);
		mVideoText2 = (TextView)findViewById(R.id.info_video2);
		mMp3Text2 = (TextView)findViewById(R.id.info_sound2);

		mSnote = (EditText) findViewById(R.id.snote_input);
		mSnoteText = (TextView)findViewById(R.id.info_snote);
		mSnoteText2 = (TextView)findViewById(R.id.info_snote2);
		mSnoteText3 = (TextView)findViewById(R.id.snote_text);

		if(mSnoteEnable){
			mSnoteText.setVisibility(View.VISIBLE);
			mSnoteText2.setVisibility(View.VISIBLE);
			mSnoteText3.setVisibility(View.VISIBLE);
			mSnote.setVisibility(View.VISIBLE);
		}

		mContext = this;

		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		mProgressBar.setVisibility(View.INVISIBLE);

		mPhoto = (EditText) findViewById(R.id.image);
		mMp3 = (EditText) findViewById(R.id.sound);
		mVideo	 = (EditText) findViewById(R.id.video);

		// Constructed after the folders are set, so the nested class's static source paths see
		// real paths. The counts here are still their defaults.
		mFileCopyThread = new FileCopyThread(this, mPhotoCopyNum, mVideoCopyNum, mMp3CopyNum, mSnoteNum);

		mFullButton = (Button) findViewById(R.id.full_button);
		// Recomputes the suggested counts from current free space. The byte total is cleared first
		// so the scan does not add on top of an earlier run.
		mFullButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCloneSize = 0L;
				setMaxNumber();
			}
		});

		mResetButton = (Button) findViewById(R.id.reset_button);
		mResetButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				defaultSet();
			}
		});

		mButton = (Button) findViewById(R.id.button);
		// This local thread shadows the static one. It receives the freshly parsed counts but
		// shares the static destination paths that setPath configured.
		mButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				threadStart();
				FileCopyThread mFileCopyThread = new FileCopyThread(FileCopy.this, mPhotoCopyNum, mVideoCopyNum, mMp3CopyNum, mSnoteNum);
				mFileCopyThread.start();
			}
		});

		mToCurrentStateButton = (Button) findViewById(R.id.to_current_state);
		mToCurrentStateButton.setOnClickListener(this);

		mToDopyFileButton = (Button) findViewById(R.id.to_data_copy);
		mToDopyFileButton.setOnClickListener(this);
		
		// Reads the stored destination. "0" is getProperty's default, meaning nothing has been
		// stored yet.
		String pathIniString = getProperty(PATH_KEY);
		if(pathIniString.equals("0")){
			setPath(SYSTEM);
		}else{
			if(pathIniString.equals(SYSTEM_SPACE_VALUE)){

			}else{
				if(pathIniString.equals(USER_SPACE_VALUE)){
					setPath(USER);
				}
			}
		}

		// Runs after the branch above, so system paths end up active in every case, and the stored
		// value is rewritten to system_space.
		setPath(SYSTEM);
		setProperty(PATH_KEY, SYSTEM_SPACE_VALUE);
	}

	/**
	 * Updates the destination labels and points the shared thread's static destination paths at
	 * the system or user folder. Any other selector changes neither. It always sets the second row
	 * of labels, which shows the loaddata source folders.
	 */
	private void setPath(int user_or_system){
		Log.i("ContainerDFT_FileCopy", "setPath : " +  user_or_system);

		if(mSnoteEnable){
			switch(user_or_system){
			case SYSTEM:
				mPhotoText.setText("Image : " + SYSTEM_FILE_COPY_FOLDER + Define.PHOTODIR);
				mVideoText.setText("Video : " + SYSTEM_FILE_COPY_FOLDER + Define.VIDEODIR);
				mMp3Text.setText("Sound : " + SYSTEM_FILE_COPY_FOLDER + Define.MP3DIR);
				if(mSnoteEnable){
					mSnoteText.setText("SNote : " + SYSTEM_FILE_COPY_FOLDER_FOR_SNOTE + Define.SNOTEDIR);
				}
				mFileCopyThread.setSystemPath();
				break;
			case USER:
				mPhotoText.setText("Image : " + USER_FILE_COPY_FOLDER + Define.PHOTODIR);
				mVideoText.setText("Video : " + USER_FILE_COPY_FOLDER + Define.VIDEODIR);
				mMp3Text.setText("Sound : " + USER_FILE_COPY_FOLDER + Define.MP3DIR);

				if(mSnoteEnable){
					mSnoteText.setText("SNote : " + USER_FILE_COPY_FOLDER + Define.SNOTEDIR);
				}

				mFileCopyThread.setUserPath();
				break;
			default:
				break;
			}
		}else{
			switch(user_or_system){
			case SYSTEM:
				mPhotoText.setText("Image : " + SYSTEM_FILE_COPY_FOLDER + Define.PHOTODIR);
				mVideoText.setText("Video : " + SYSTEM_FILE_COPY_FOLDER + Define.VIDEODIR);
				mMp3Text.setText("Sound : " + SYSTEM_FILE_COPY_FOLDER + Define.MP3DIR);

				if(mSnoteEnable){
					mSnoteText.setText("SNote : " + SYSTEM_FILE_COPY_FOLDER_FOR_SNOTE + Define.SNOTEDIR);
				}

				mFileCopyThread.setSystemPath();
				break;
			case USER:
				mPhotoText.setText("Image : " + USER_FILE_COPY_FOLDER + Define.PHOTODIR);
				mVideoText.setText("Video : " + USER_FILE_COPY_FOLDER + Define.VIDEODIR);
				mMp3Text.setText("Sound : " + USER_FILE_COPY_FOLDER + Define.MP3DIR);

				if(mSnoteEnable){
					mSnoteText.setText("SNote : " + USER_FILE_COPY_FOLDER + Define.SNOTEDIR);
				}

				mFileCopyThread.setUserPath();
				break;
			default:
				break;
			}
		}

		// Built from the current model name under a fixed internal storage root. It is only used
		// for display here.
		String LOADDATA_PATH = "/storage/sdcard0/loaddata_" + SystemProperties.get("ro.product.model") + "/";
		String ImagePath = LOADDATA_PATH + "image";
		String Mp3Path = LOADDATA_PATH + "music";
		String VideoPath = LOADDATA_PATH + "video";

		mPhotoText2.setText("Image : " + ImagePath + Define.PHOTODIR);
		mVideoText2.setText("Video : " +  VideoPath + Define.VIDEODIR);
		mMp3Text2.setText("Sound : " + Mp3Path + Define.MP3DIR);

		if(mSnoteEnable){
			String SnotePath = LOADDATA_PATH + "snote";
			mSnoteText2.setText("SNote : " +  SnotePath + Define.SNOTEDIR);
		}
	}

	/**
	 * commit writes synchronously, so the value is saved before init returns.
	 */
	private void setProperty(String key, String value){
		SharedPreferences settings = mContext.getSharedPreferences(COPY_PATH_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	/**
	 * Returns "0" when the key has never been written.
	 */
	private String getProperty(String key){
		SharedPreferences settings = mContext.getSharedPreferences(COPY_PATH_NAME, Context.MODE_PRIVATE);
		return settings.getString(key, "0");
	}
	
	/**
	 * Opens either the current-state screen or the data-copy screen as a new task, then finishes
	 * this activity.
	 */
	public void onClick(View view) {
		Intent intent = new Intent();
		switch (view.getId()) {
		case R.id.to_current_state:
			intent.setClass(this, CurrentDataState.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			break;

		case R.id.to_data_copy:
			intent.setClass(this, DataCopy.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			break;
		default:
			break;
		}
		startActivity(intent);
		finish();
	}


	/**
	 * Integer codes used to select a media type in getSrcFile, copyFile and getName. The string
	 * suffixes are only appended to the path labels.
	 */
	static class Define {
		private final static int PHOTOFILE = 1;
		private final static int VOICEFILE = 2;
		private final static int MP3FILE = 3;
		private final static int VIDEOFILE = 4;
		private final static int SNOTEFILE = 5;
		private final static String PHOTODIR = "/.jpg";
		private final static String MP3DIR = "/.mp3";
		private final static String VIDEODIR = "/.mp4";
		private final static String SNOTEDIR = "/.snb";
	}

	/**
	 * Worker that writes numbered copies of one source file per type. Its destination and source
	 * paths are static, so every instance shares them.
	 */
	static class FileCopyThread extends Thread {
		private final String PHOTOTYPE = ".jpg";
		private final String VIDEOTYPE = ".mp4";
		private final String MP3TYPE = ".mp3";
		private final String VOICETYPE = ".amr";
		private final String SNOTETYPE = ".snb";
		/**
		 * Name prefixes for copies. Each one contains "mdata_", which is what calculateUsingSpace
		 * looks for when summing copied bytes.
		 */
		String voicePrefix = "mdata_vmemo";
		String mp3Prefix = "mdata_mp";
		String photoPrefix = "mdata_pic";
		String videoPrefix = "mdata_vid";
		String snotePrefix = "mdata_snote";

		/**
		 * Set by setUserPath or setSystemPath through setPath. They stay null until setPath has
		 * run.
		 */
		private static String mDstImagePath = null;
		private static String mDstMp3Path = null;
		private static String mDstVideoPath = null;
		private static String mDstSnotePath = null;
		/**
		 * Evaluated once, when this nested class is first initialized. They capture whatever
		 * INTERNAL_SDCARD_FOLDER held at that moment, so init must assign it first.
		 */
		private static String mSrcImagePath = INTERNAL_SDCARD_FOLDER + "/DCIM/Camera";
		private static String mSrcAmrPath =  INTERNAL_SDCARD_FOLDER;
		private static String mSrcMp3Path =  INTERNAL_SDCARD_FOLDER;
		private static String mSrcVideoPath = INTERNAL_SDCARD_FOLDER + "/DCIM/Camera";
		private static String mSrcSnotePath =  INTERNAL_SDCARD_FOLDER;

		/**
		 * Second source location, a per-model loaddata folder on the external volume. The third
		 * location uses the same layout on internal storage.
		 */
		private static String LOADDATA_PATH = EXTERNAL_SDCARD_FOLDER + "/loaddata_" + SystemProperties.get("ro.product.model") + "/";
		private static String mSecondSrcImagePath = LOADDATA_PATH + "image";
		private static String mSecondSrcAmrPath =  LOADDATA_PATH + "voicememo";
		private static String mSecondSrcMp3Path =  LOADDATA_PATH + "music";
		private static String mSecondSrcVideoPath = LOADDATA_PATH + "video";
		private static String mSecondSrcSnotePath =  LOADDATA_PATH + "snote";

		private static String LOADDATA_PATH_INTERNAL = INTERNAL_SDCARD_FOLDER + "/loaddata_" + SystemProperties.get("ro.product.model") + "/";
		private static String mThirdSrcImagePath = LOADDATA_PATH_INTERNAL + "image";
		private static String mThirdSrcAmrPath =  LOADDATA_PATH_INTERNAL + "voicememo";
		private static String mThirdSrcMp3Path =  LOADDATA_PATH_INTERNAL + "music";
		private static String mThirdSrcVideoPath = LOADDATA_PATH_INTERNAL + "video";
		private static String mThirdSrcSnotePath =  LOADDATA_PATH_INTERNAL + "snote";

		Context mContext;

		int photo;
		int video;
		int mp3;
		int snote;

		/**
		 * Stores the counts by value, so later edits to the input fields do not affect a thread
		 * that has already been built.
		 */
		public FileCopyThread(Context context, int photo, int video, int mp3, int snote) {
			mContext = context;
			this.photo = photo;
			this.video = video;
			this.mp3 = mp3;
			this.snote = snote;
		}

		/**
		 * The S Note destination is only assigned when S Note is enabled. setSystemPath applies
		 * the same rule but uses the separate S Note folder.
		 */
		private void setUserPath(){
			mDstImagePath = USER_FILE_COPY_FOLDER;
			mDstMp3Path = USER_FILE_COPY_FOLDER;
			mDstVideoPath = USER_FILE_COPY_FOLDER;

			if(mSnoteEnable){
				mDstSnotePath = USER_FILE_COPY_FOLDER;
			}
		}

		private void setSystemPath(){
			mDstImagePath = SYSTEM_FILE_COPY_FOLDER;
			mDstMp3Path = SYSTEM_FILE_COPY_FOLDER;
			mDstVideoPath = SYSTEM_FILE_COPY_FOLDER;

			if(mSnoteEnable){
				mDstSnotePath = SYSTEM_FILE_COPY_FOLDER_FOR_SNOTE;
			}
		}

		/**
		 * Safe to call from the worker thread, because it posts the toast to mHandler instead of
		 * showing it directly.
		 */
		private void showToast(final String content) {
			mHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(mContext, content, Toast.LENGTH_SHORT).show();
				}
			});
		}

		/**
		 * Copies photos, then MP3s, then videos, then S Notes if enabled. Voice files are never
		 * copied. Completion is handled on the Handler's thread.
		 */
		public void run() {

			copyFile(photoPrefix, photo, Define.PHOTOFILE, mDstImagePath);
			copyFile(mp3Prefix, mp3, Define.MP3FILE, mDstMp3Path);
			copyFile(videoPrefix, video, Define.VIDEOFILE, mDstVideoPath);

			if(mSnoteEnable){
				copyFile(snotePrefix, snote, Define.SNOTEFILE, mDstSnotePath);
			}

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onFinish();
					// Media-mounted broadcasts for both volumes and a container-specific action,
					// so that the new files can be picked up by media scanning.
					mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + INTERNAL_SDCARD_FOLDER)));
					mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + EXTERNAL_SDCARD_FOLDER)));
					String MediaScanIntent="sec_container_1."+Intent.ACTION_MEDIA_MOUNTED;
					String ContainerPath="file://mnt_1/";
					mContext.sendBroadcast(new Intent(new Intent(MediaScanIntent,Uri.parse(ContainerPath))));
					Log.i("ContainerDFT_FileCopy", "Broadcasted intent for try media scanning");
				}
			});
		}

		/**
		 * A count of 0 skips the type silently. A missing source file produces one toast and skips
		 * that type.
		 */
		private void copyFile(String prefix, int num, int fileType, String dst) {
			if (num != 0) {
				File srcFile = getSrcFile(fileType);
				if(srcFile == null) {
					showToast(getName(fileType) + "'s source file is not ready!!");
					return;
				}

				// Copy i is named prefix + i + the source's extension from its last dot. For
				// example, "mdata_pic" with i = 3 and source "a.jpg" gives "mdata_pic3.jpg".
				// FileOutputStream replaces any file already at that path.
				for (int i = 0; i < num; i++) {
					File dstFile = new File(dst + "/" + prefix + 
							+ i + "" + srcFile.getName().substring(srcFile.getName().lastIndexOf("."), 
									srcFile.getName().length()));
					FileInputStream from = null;
					FileOutputStream to = null;
					try {
						// Failures are logged per file and the loop moves on to the next index.
						// The "copy is done" toast still appears afterwards.
						try{
							from  = new FileInputStream(srcFile);
							to = new FileOutputStream(dstFile);
							byte[] buffer = new byte[8 * 1024];
							int count;

							while ((count = from.read(buffer)) != -1) {
								to.write(buffer, 0, count);
							}
							Log.i("FileCopy", "File (" +  dst + "/" + prefix + 
									+ i + "" + srcFile.getName().substring(srcFile.getName().lastIndexOf("."), 
											srcFile.getName().length()) + ") is cloned");
						}catch (Exception t) {
							Log.i("File Operation", "Error occured while copying file" + t.toString());
						}
					}finally {
						// Closes both streams on every path, including when opening the output
						// fails after the input was opened. Close errors are only printed.
						if (from != null) {
							try {
								from.close();
							}catch (IOException e) {
								e.printStackTrace();
							}
						}
						if (to != null) {
							try {
								to.close();
							}catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
				showToast(getName(fileType) + " copy is done!!");
			}
		}

		/**
		 * Looks in up to three folders and returns the first regular file whose name contains the
		 * type's extension anywhere in it. The result depends on listFiles order. If the external
		 * volume is mounted, the first folder tried is its loaddata folder; otherwise the internal
		 * camera folder or internal root is tried. Either way, a further folder is tried
		 * afterwards, and null is returned if nothing matches.
		 */
		private File getSrcFile(int fileType) {
			Log.i("ContainerDFT_FileCopy", "getting second path (" + fileType + ")");
			File folder = null;
			if(EXTERNAL_SDCARD_FOLDER != null){
				if(mSnoteEnable){
					switch(fileType) {
					case Define.PHOTOFILE:
						folder = new File(mSecondSrcImagePath);
						break;
					case Define.VOICEFILE:
						folder = new File(mSecondSrcAmrPath);
						break;
					case Define.MP3FILE:
						folder = new File(mSecondSrcMp3Path);	
						break;
					case Define.VIDEOFILE:
						folder = new File(mSecondSrcVideoPath);
						break;
					case Define.SNOTEFILE:
						folder = new File(mSecondSrcSnotePath);
						break;
					}
				}else{
					switch(fileType) {
					case Define.PHOTOFILE:
						folder = new File(mSecondSrcImagePath);
						break;
					case Define.VOICEFILE:
						folder = new File(mSecondSrcAmrPath);
						break;
					case Define.MP3FILE:
						folder = new File(mSecondSrcMp3Path);	
						break;
					case Define.VIDEOFILE:
						folder = new File(mSecondSrcVideoPath);
						break;
					}
				}
				// An unknown type code leaves folder null, so this search is skipped.
				if(folder != null && folder.exists()) {
					File[] files = folder.listFiles();
					for(File file : files) {
						if(file.isFile()) {
							if((fileType == Define.PHOTOFILE && file.getName().contains(PHOTOTYPE))
									|| (fileType == Define.VOICEFILE && file.getName().contains(VOICETYPE))
									|| (fileType == Define.MP3FILE && file.getName().contains(MP3TYPE))
									|| (fileType == Define.VIDEOFILE && file.getName().contains(VIDEOTYPE))
									|| (fileType == Define.SNOTEFILE && file.getName().contains(SNOTETYPE) && mSnoteEnable)){
								return file;
							}
						}
					}
				}
			}else{
				Log.i("ContainerDFT_FileCopy", "External SD card is not mounted");
				Log.i("ContainerDFT_FileCopy", "getting first path (" + fileType + ")");
				if(mSnoteEnable){
					switch(fileType) {
					case Define.PHOTOFILE:
						folder = new File(mSrcImagePath);
						break;
					case Define.VOICEFILE:
						folder = new File(mSrcAmrPath);
						break;
					case Define.MP3FILE:
						folder = new File(mSrcMp3Path);	
						break;
					case Define.VIDEOFILE:
						folder = new File(mSrcVideoPath);
						break;
					case Define.SNOTEFILE:
						folder = new File(mSrcSnotePath);
						break;
					}
				}else{
					switch(fileType) {
					case Define.PHOTOFILE:
						folder = new File(mSrcImagePath);
						break;
					case Define.VOICEFILE:
						folder = new File(mSrcAmrPath);
						break;
					case Define.MP3FILE:
						folder = new File(mSrcMp3Path);	
						break;
					case Define.VIDEOFILE:
						folder = new File(mSrcVideoPath);
						break;
					}
				}
				if(folder != null && folder.exists()) {
					File[] files = folder.listFiles();
					for(File file : files) {
						if(file.isFile()) {
							if((fileType == Define.PHOTOFILE && file.getName().contains(PHOTOTYPE))
									|| (fileType == Define.VOICEFILE && file.getName().contains(VOICETYPE))
									|| (fileType == Define.MP3FILE && file.getName().contains(MP3TYPE))
									|| (fileType == Define.VIDEOFILE && file.getName().contains(VIDEOTYPE))
									|| (fileType == Define.SNOTEFILE && file.getName().contains(SNOTETYPE) && mSnoteEnable)) {
								return file;
							}
						}
					}
				}
			}
			// Reached only when the earlier search found nothing. With S Note enabled it searches
			// the internal first-path folders again; otherwise it searches the internal loaddata
			// folders.
			Log.i("ContainerDFT_FileCopy", "getting third path (" + fileType + ")");
			
			if(mSnoteEnable){
				switch(fileType) {
				case Define.PHOTOFILE:
					folder = new File(mSrcImagePath);
					break;
				case Define.VOICEFILE:
					folder = new File(mSrcAmrPath);
					break;
				case Define.MP3FILE:
					folder = new File(mSrcMp3Path);	
					break;
				case Define.VIDEOFILE:
					folder = new File(mSrcVideoPath);
					break;
				case Define.SNOTEFILE:
					folder = new File(mSrcSnotePath);
					break;
				}
			}else{
				switch(fileType) {
				case Define.PHOTOFILE:
					folder = new File(mThirdSrcImagePath);
					break;
				case Define.VOICEFILE:
					folder = new File(mThirdSrcAmrPath);
					break;
				case Define.MP3FILE:
					folder = new File(mThirdSrcMp3Path);	
					break;
				case Define.VIDEOFILE:
					folder = new File(mThirdSrcVideoPath);
					break;
				}
			}
			if(folder != null && folder.exists()) {
				File[] files = folder.listFiles();
				for(File file : files) {
					if(file.isFile()) {
						if((fileType == Define.PHOTOFILE && file.getName().contains(PHOTOTYPE))
								|| (fileType == Define.VOICEFILE && file.getName().contains(VOICETYPE))
								|| (fileType == Define.MP3FILE && file.getName().contains(MP3TYPE))
								|| (fileType == Define.VIDEOFILE && file.getName().contains(VIDEOTYPE))
								|| (fileType == Define.SNOTEFILE && file.getName().contains(SNOTETYPE) && mSnoteEnable)) {
							return file;
						}
					}
				}
			}
			
			Log.i("ContainerDFT_FileCopy", "getting file fail (" + fileType + ")");
			return null;
		}

		/**
		 * Display name used in toasts. It returns null for any code not defined in Define.
		 */
		private String getName(int fileType) {
			String str = null;
			switch(fileType) {
			case Define.PHOTOFILE:
				str = "Photo";
				break;
			case Define.VOICEFILE:
				str = "Voice Memo";
				break;
			case Define.MP3FILE:
				str = "MP3";
				break;
			case Define.VIDEOFILE:
				str = "Video";
				break;
			case Define.SNOTEFILE:
				str = "Snote";
				break;
			}
			return str;
		}
	}
}
