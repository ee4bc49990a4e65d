/*
 * Reports total, free and used space of fixed mount points chosen by index, and finds files by
 * extension under a directory tree and totals their sizes. Space is the StatFs block count times
 * block size, divided by a caller-given unit, so unit 1024 yields KiB. The long variants truncate,
 * while the double variants keep the fraction.
 */
package com.sec.knox.containeragent.DFT;

import android.content.Context;
import android.os.StatFs;

import java.io.File;
import java.util.ArrayList;

public class DftStorage extends DftObject {

	/**
	 * Valid indexes are 0 to 3; any other index throws ArrayIndexOutOfBoundsException here and in
	 * every size method.
	 */
	private static final String STORAGE_PATH[] = { "/storage/sdcard0", "/storage/extSdCard", "/system", "/mnt_1/sdcard_1", };

	public DftStorage(Context context) {
		super(context, DftStorage.class.getSimpleName());
	}

	public String getStoragePath(int index) {
		return STORAGE_PATH[index];
	}

	public String[] findFilesByextension(String findPath, String[] extension) {
		ArrayList<String> result = new ArrayList<String>();
		findFilesByextension(new File(findPath), extension, result);
		return result.toArray(new String[0]);
	}

	private void findFilesByextension(File file, String[] extension, ArrayList<String> result) {
		// A path that is missing or is not a readable directory lists as null, so it adds no
		// matches.
		if (file == null || file.listFiles() == null)
			return;

		for (File childFile : file.listFiles()) {
			if (childFile.isDirectory()) {
				findFilesByextension(childFile, extension, result);
			} else {
				// The part after the last dot is compared ignoring case, so photo.JPG matches jpg;
				// a name with no dot is compared whole, and a duplicate extension adds the same
				// path twice.
				String exten = childFile.getName().substring(childFile.getName().lastIndexOf('.') + 1);
				for (String findextension : extension) {
					if (exten.equalsIgnoreCase(findextension)) {
						result.add(childFile.getPath());
					}
				}
			}
		}
	}

	public double findFilesPointSizeByExtension(String findPath, String[] extension, int unit) {
		String[] files = findFilesByextension(findPath, extension);

		long size = 0;
		for (String file : files) {
			size += new File(file).length();
		}

		return (double) size / unit;
	}

	public long getSize(int index, int unit) {
		StatFs stat = new StatFs(STORAGE_PATH[index]);
		long totalBlocks = stat.getBlockCount();
		long blockSize = stat.getBlockSize();
		return (totalBlocks * blockSize) / unit;
	}

	public double getPointSize(int index, int unit) {
		StatFs stat = new StatFs(STORAGE_PATH[index]);
		long totalBlocks = stat.getBlockCount();
		long blockSize = stat.getBlockSize();
		return (double) (totalBlocks * blockSize) / unit;
	}

	public long getAvailableSize(int index, int unit) {
		StatFs stat = new StatFs(STORAGE_PATH[index]);
		long availableBlocks = stat.getAvailableBlocks();
		long blockSize = stat.getBlockSize();
		return (availableBlocks * blockSize) / unit;
	}

	public long getUseSize(int index, int unit) {
		long sSize = getSize(index, unit);
		long sAvailableSize = getAvailableSize(index, unit);
		// Both values are truncated before subtracting: 2500 bytes total and 1300 free with unit
		// 1000 give 2 minus 1, which is 1.
		return sSize - sAvailableSize;
	}
}
