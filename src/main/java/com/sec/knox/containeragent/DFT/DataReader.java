/*
 * Reads UTF-16 text lines from one file and wraps around: at end of file it reopens the file and
 * returns the first line, so callers can read any number of lines. Errors are logged and leave the
 * reader closed, and the next readLine tries to open the file again.
 */
package com.sec.knox.containeragent.DFT;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class DataReader {

	private BufferedReader mReader;
	private boolean mExceptionFlag = false;
	private String mFilename;

	public DataReader(String filename) {

		try {

			mFilename = filename;
			mReader=  new BufferedReader(new InputStreamReader(new FileInputStream(filename), "UTF-16"));
		} catch (Exception e) {
			Log.i("DataReader", "mFilename - " + mFilename);
			mExceptionFlag = true;
			e.printStackTrace();

		} finally {

			if (mExceptionFlag) {

				close();
				mExceptionFlag = false;
			}
		}
	}

	public String readLine() {
		String line = null;
		try {

			if (mReader == null) {
				Log.i("DataReader", "mFilename - " + mFilename);
				mReader = new BufferedReader(new InputStreamReader(new FileInputStream(mFilename), "UTF-16"));
				if (mReader == null) {
					return line;
				}
			}
			line = mReader.readLine();
			// At end of file the stream is reopened, so a one-line file returns that line every
			// time; an empty file still yields null.
			if (line == null) {
				close();
				Log.i("DataReader", "mFilename - " + mFilename);
				mReader = new BufferedReader(new InputStreamReader(new FileInputStream(mFilename), "UTF-16"));
				line = mReader.readLine();
			}
		} catch (Exception e) {

			mExceptionFlag = true;
			e.printStackTrace();

		} finally {

			// After an error the reader is closed and set to null, so the next read opens the file
			// again.
			if (mExceptionFlag) {
				
				close();
				mExceptionFlag = false;
			}
		}

		return line;
	}

	public void close() {

		if (mReader != null) {

			try {
				mReader.close();
			} catch (Exception e) {

				e.printStackTrace();
			}
			mReader = null;
		}
	}

}
