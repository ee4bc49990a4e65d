package com.sec.knox.containeragent.DFT;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

public class DftUtil {

	/**
	 * Returns the image at the path as a 96x96 JPEG at quality 75, or null when it cannot be read.
	 */
	public static byte[] makeBitmapStream(String loadDataPath) {

		ByteArrayOutputStream sBos = null;
		FileInputStream sFileInput = null;

		try {
			sFileInput = new FileInputStream(new File(loadDataPath));

			Bitmap sBitmap = BitmapFactory.decodeStream(sFileInput);
			sBitmap = Bitmap.createScaledBitmap(sBitmap, 96, 96, true);
			sBos = new ByteArrayOutputStream();
			sBitmap.compress(Bitmap.CompressFormat.JPEG, 75, sBos);
			sBitmap.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (sFileInput != null) {
				try {
					sFileInput.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// If decoding or reading failed, sBos is still null here and there is no image.
		return sBos != null ? sBos.toByteArray() : null;
	}

	/**
	 * Returns the aIndx-th entry of the "file" folder under loadDataPath, or null if it is missing
	 * or the index is out of range.
	 */
	public static String makeImageFilePath(String loadDataPath, int aIndx) {
		String mDstImagePath = null;
		File fileSetImage = null;
		try {

			fileSetImage = new File(loadDataPath + "/" + "file");
			// The order of File.list() is not guaranteed, so an index may pick different files on
			// different runs.
			mDstImagePath = fileSetImage.getPath() + "/" + fileSetImage.list()[aIndx];

		} catch (Exception e) {
			Log.i("DftUtil", "File List iis NULL. loadDataPath : " + loadDataPath);
			String[] fileList = fileSetImage != null ? fileSetImage.list() : null;
			Log.i("DftUtil", "File Length : " + (fileList != null ? fileList.length : 0) + ", File Index : " + aIndx);
			e.printStackTrace();
		}
		return mDstImagePath;
	}
}
