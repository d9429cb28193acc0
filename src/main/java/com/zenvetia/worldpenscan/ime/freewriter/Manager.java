package com.zenvetia.worldpenscan.ime.freewriter;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.zenvetia.ppbasicsupport.PPLog;
import com.zenvetia.worldpenscan.R;

import java.io.File;

/**
 * Manages some resources for FreeWriter IME.
 */
public class Manager {

	public static final String TAG = "Manager";
	public static final boolean Rom_Build = false;
	public final static boolean Settings_Help_Enable = true;
	public final static boolean Settings_Feedback_Enable = true;
	public static boolean Settings_Voice_Enable = true;
	public final static String Sys_DBPath = "/system/lib";

	/**
	 * Gets the size in megabytes of the internal storage.
	 * 
	 * @return the available size in megabytes of the internal storage.
	 */
	public static long getInternalStorageSize() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());

		long blockSize = stat.getBlockSizeLong();
		long availableBlocks = stat.getAvailableBlocksLong();

		// Integer division truncates toward zero. For example, 4096-byte blocks times 262144
		// available blocks is 1073741824 bytes, which gives 1024 MB.
		long availableMB = (blockSize * availableBlocks) / 1024 / 1024;
		PPLog.debugLog(TAG, "Available MB : " + availableMB);
		return availableMB;
	}

	/**
	 * Gets the required bytes (MB) of the internal storage.
	 * 
	 * @param context
	 *            the context
	 * @return the required size in megabytes of the internal storage.
	 */
	public static long getRequiredStorageSize(Context context) {
		// A Japanese environment needs 15 MB and any other needs 12 MB. No other factor changes
		// the figure.
		long size = 0; // MB

		if (Utility.isJapanEnv(context)) {
			size += 15;
		} else {
			size += 12;
		}

		return size;
	}

	/**
	 * Removes all of the handwriting core files from the /data/data directory of this app.
	 * 
	 * @param context
	 *            the context.
	 */
	public static void removeCoreFiles(Context context) {
		// This list of files matches the one checked in isCoreFilesExist. The Japanese files are
		// touched only when isJapanEnv is true.
		PPLog.releaseLog(TAG, "removeCoreFiles");

		// English
		Manager.removeCoreFile(context, "ppenbig.bin");
		Manager.removeCoreFile(context, "ai.dat");

		if (Utility.isJapanEnv(context)) {
			// Japanese
			Manager.removeCoreFile(context, "ppenjis.bin");
			Manager.removeCoreFile(context, "ai_jis.dat");
			Manager.removeCoreFile(context, "phjis30.dat");
			Manager.removeCoreFile(context, "phksc30.dat");
		}

		// Chinese
		Manager.removeCoreFile(context, "pphkcj.bin");
		Manager.removeCoreFile(context, "pphkqk.bin");
		Manager.removeCoreFile(context, "ppgbpy.bin");
		Manager.removeCoreFile(context, "ppb5zy.bin");
	}

	/**
	 * Removes the specific handwriting core file from the /data/data/packageName directory.
	 * 
	 * @param context
	 *            the context.
	 * @param filename
	 *            the core file name.
	 */
	private static boolean removeCoreFile(Context context, String filename) {
		File srcFile = new File(context.getApplicationInfo().dataDir + "/"
				+ filename);
		if (srcFile.exists()) {
			// Returns false both when the file is missing and when delete fails. removeCoreFiles
			// ignores the result.
			return srcFile.delete();
		}
		return false;
	}

	/**
	 * Checks whether all the handwriting core files exist in the /data/data directory of this app or not.
	 * 
	 * @param context
	 *            the context.
	 * @return true if all the handwriting core files exist. Otherwise, false.
	 */
	public static boolean isCoreFilesExist(Context context) {
		PPLog.releaseLog(TAG, "isCoreFilesExist");
		// &= keeps calling isFileExist for every file, without short-circuiting. The result is
		// false if any one file is missing.
		boolean result = true;

		// English
		result &= isFileExist(context, "ppenbig.bin");
		result &= isFileExist(context, "ai.dat");

		if (Utility.isJapanEnv(context)) {
			// Japanese
			result &= isFileExist(context, "ppenjis.bin");
			result &= isFileExist(context, "ai_jis.dat");
			result &= isFileExist(context, "phjis30.dat");
			result &= isFileExist(context, "phksc30.dat");
		}

		// Chinese
		result &= isFileExist(context, "pphkcj.bin");
		result &= isFileExist(context, "pphkqk.bin");
		result &= isFileExist(context, "ppgbpy.bin");
		result &= isFileExist(context, "ppb5zy.bin");

		PPLog.debugLog(TAG, "result = " + result);
		return result;
	}

	/**
	 * Checks whether the specific handwriting core file exist in the /data/data/packageName directory.
	 * 
	 * @param context
	 *            the context.
	 * @param filename
	 *            the core file name.
	 * @return true if the file exists. Otherwise, false.
	 */
	private static boolean isFileExist(Context context, String filename) {
		File srcFile = new File(context.getApplicationInfo().dataDir + "/"
				+ filename);
		return srcFile.exists();
	}

	/**
	 * Copies the English handwriting recognition core files.
	 * 
	 * @param context
	 *            the context.
	 * @return the sum of the results of the performed copies.
	 */
	public static int copyCoreFileForHWR(FreeWriterIme context) {
		// Returns the sum of the CopyTo results, not a count of the files copied.
		int success = 0;

		int inputStream[] = new int[8];
		// getIdentifier returns 0 for a missing resource. ppenbig.bin is built from eight raw
		// parts and is copied only when all eight exist.
		inputStream[0] = context.getResources().getIdentifier("ppenbig0", "raw",
				context.getPackageName());
		inputStream[1] = context.getResources().getIdentifier("ppenbig1", "raw",
				context.getPackageName());
		inputStream[2] = context.getResources().getIdentifier("ppenbig2", "raw",
				context.getPackageName());
		inputStream[3] = context.getResources().getIdentifier("ppenbig3", "raw",
				context.getPackageName());
		inputStream[4] = context.getResources().getIdentifier("ppenbig4", "raw",
				context.getPackageName());
		inputStream[5] = context.getResources().getIdentifier("ppenbig5", "raw",
				context.getPackageName());
		inputStream[6] = context.getResources().getIdentifier("ppenbig6", "raw",
				context.getPackageName());
		inputStream[7] = context.getResources().getIdentifier("ppenbig7", "raw",
				context.getPackageName());

		if (inputStream[0] != 0 && inputStream[1] != 0 && inputStream[2] != 0
				&& inputStream[3] != 0 && inputStream[4] != 0
				&& inputStream[5] != 0 && inputStream[6] != 0
				&& inputStream[7] != 0) {
			success += Utility.CopyTo(
					context,
					new int[] { inputStream[0], inputStream[1], inputStream[2],
							inputStream[3], inputStream[4], inputStream[5],
							inputStream[6], inputStream[7] },
					"ppenbig.bin");
		}

		// The ai resource is copied on every call, with no identifier check.
		success += Utility.CopyTo(context, R.raw.ai,
				"ai.dat", true);

		if (Utility.isJapanEnv(context)) {
			inputStream[0] = context.getResources().getIdentifier("ppenjis0",
					"raw", context.getPackageName());
			inputStream[1] = context.getResources().getIdentifier("ppenjis1",
					"raw", context.getPackageName());
			inputStream[2] = context.getResources().getIdentifier("ppenjis2",
					"raw", context.getPackageName());
			// The Japanese core is built from three raw parts, and all three must exist.
			if (inputStream[0] != 0 && inputStream[1] != 0 && inputStream[2] != 0) {
				success += Utility
						.CopyTo(context, new int[] { inputStream[0],
								inputStream[1], inputStream[2] },
								"ppenjis.bin");
			}

			int inputStreamD[] = new int[1];
			inputStreamD[0] = context.getResources().getIdentifier("ai_jis",
					"raw", context.getPackageName());
			if (inputStreamD[0] != 0) {
				success += Utility.CopyTo(context, inputStreamD[0],
						"ai_jis.dat", true);
			}
		}

		return success;
	}

	/**
	 * Copies the CJ handwriting recognition core files.
	 * 
	 * @param context
	 *            the context.
	 * @return the sum of the results of the performed copies.
	 */
	public static int copyCoreFileForCangjie(FreeWriterIme context) {
		int success = 0;

		// A missing raw resource yields 0 and skips the copy. The ai copy below still runs.
		int inputStream = context.getResources().getIdentifier("pphkcj", "raw",
				context.getPackageName());
		if (inputStream != 0) {
			success += Utility.CopyTo(
					context, inputStream,
					"pphkcj.bin");
		}

		// The same ai resource is copied under a per-engine file name. The other copy methods do
		// the same.
		success += Utility.CopyTo(
				context, R.raw.ai,
				"pphkcj_ai.bin", true);

		return success;
	}

	/**
	 * Copies the QK handwriting recognition core files.
	 * 
	 * @param context
	 *            the context.
	 * @return the sum of the results of the performed copies.
	 */
	public static int copyCoreFileForQKCangjie(FreeWriterIme context) {
		int success = 0;

		int inputStream = context.getResources().getIdentifier("pphkqk", "raw",
				context.getPackageName());
		if (inputStream != 0) {
			success += Utility.CopyTo(context,
					inputStream, "pphkqk.bin");
		}
		success += Utility.CopyTo(context,
				R.raw.ai, "pphkqk_ai.bin",
				true);

		return success;
	}

	/**
	 * Copies the CN handwriting recognition core files.
	 * 
	 * @param context
	 *            the context.
	 * @return the sum of the results of the performed copies.
	 */
	public static int copyCoreFileForPinyin(FreeWriterIme context) {
		int success = 0;

		int inputStream = context.getResources().getIdentifier("ppgbpy", "raw",
				context.getPackageName());
		if (inputStream != 0) {
			success += Utility.CopyTo(context,
					inputStream, "ppgbpy.bin");
		}

		success += Utility.CopyTo(context, R.raw.ai,
				"ppgbpy_ai.bin", true);

		return success;
	}

	/**
	 * Copies the TW handwriting recognition core files.
	 * 
	 * @param context
	 *            the context.
	 * @return the sum of the results of the performed copies.
	 */
	public static int copyCoreFileForZhuyin(FreeWriterIme context) {
		int success = 0;

		int inputStream = context.getResources().getIdentifier("ppb5zy", "raw",
				context.getPackageName());
		if (inputStream != 0) {
			success += Utility.CopyTo(context,
					inputStream, "ppb5zy.bin");
		}
		success += Utility.CopyTo(context, R.raw.ai,
				"ppb5zy_ai.bin", true);

		return success;
	}

}
