/*
 * Drives a Bluetooth LE scanning pen through one shared instance: it connects, queues device
 * commands, and turns transferred scan data into a bitmap. Commands wait as WaitingCmd entries in
 * a list, and each run of onTimeRun on the static handler sends one of them. Each reply arrives
 * through the BLE callback, whose transfer-finished case reads the buffer according to the last
 * sent command code and then schedules onTimeRun again. A scanner-status change queues a status
 * read, and that reply queues one memory read per reported image; each image is saved as a raw
 * file, decoded to BMP by BluetoothMain, loaded into mScanData and announced by local broadcast.
 * init must supply a Context before connect, and close sets a lock that blocks connecting until
 * the disconnect-finish callback or an error clears it.
 */
package com.zenvetia.blemanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralavia.libble.BluetoothLeDataConnectActive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Almost all state lives in static fields, so the instance from getInstance shares the connection
 * flags, device object and scan settings. Only the command queue, the runnables, the callback,
 * mTerminate and mBluetoothMain belong to the instance.
 */
public class TrendScanPen {

	private static final String TAG = "TrendScanPen";

	/**
	 * While false, log() discards every message; set it true to write them at error level under
	 * TAG.
	 */
	private static final boolean DEBUG = false;

	/**
	 * 
	 * Handler used to schedule C-Pen commands
	 * 
	 */
	public static final Handler mTrendScanPenHandler = new Handler();

	/**
	 * 
	 * Available Handler Code
	 * 
	 */
	public static final int REQUEST_HANDLEBITMAP = 1000;

	/*
	 * CPEN connect result status code
	 */
	public static final int REQUEST_CONNECT = 1001;

	/*
	 * CPEN disconnect result status code
	 */
	public static final int REQUEST_DISCONNECT = 1002;

	/*
	 * CPEN button down result
	 */
	public static final int REQUEST_BUTTONDOWN = 1003;

	/*
	 * CPEN battery level
	 */
	public static final int REQUEST_UPDATE_BATTERY = 1007;

	/*
	 * CPEN firmware version
	 */
	public static final int REQUEST_UPDATE_FIRMWARE = 1008;

	/*
	 * for command
	 */
	private static final int BLE_CMD_READ_MEMORY = 1;
	/**
	 * When mCmdCode holds this value, processTransferredResult delays the next queued command by
	 * 50 times cmd_delay_time instead of the normal delay.
	 */
	private static final int BLE_CMD_NO_RESPOND = 14;

	/**
	 * Define CPEN Parameters
	 */

	// lower quality, 300 dpi
	public static final int FAIR_IMAGE_QUALITY = 0;

	// better, 600 dpi
	public static final int HIGH_IMAGE_QUALITY = 1;

	// resolution 0x10 = 300 dpi
	private static byte mScanParam = 0x10;

	// preset decode dpi
	private static int mDecodeDpi = 300;

	/**
	 * FIFO of pending commands. The connect-finish callback, the status-change callback, the
	 * scanner-status reply and the battery poll append to it, and onTimeRun removes one entry from
	 * the head per run.
	 */
	private ArrayList<WaitingCmd> mWaitingCmd = new ArrayList<WaitingCmd>();

	/**
	 * Created lazily by getInstance and shared by every caller.
	 */
	private static TrendScanPen mInstance;

	/**
	 * Set by init. connect returns false while it is null, and broadcast and the BLE object
	 * constructor both use it.
	 */
	private static Context mContext;
	private static Handler mHandler;
	/**
	 * Replaced by a fresh object on every connect. The callbacks read its ReceiveDataBuffer and
	 * byte counters.
	 */
	private static BluetoothLeDataConnectActive mCPen;

	/**
	 * Bytes of the last decoded BMP file, or null after a failed decode or after clearScanData.
	 */
	private static byte[] mScanData;
	/**
	 * Code of the command most recently taken from the queue. processTransferredResult reads the
	 * reply buffer according to this code, so only one command may be outstanding at a time.
	 */
	private static int mCmdCode;
	/**
	 * close sends the disconnect only while this is false and then sets it, so each connect is
	 * followed by at most one disconnect request.
	 */
	public boolean mTerminate = false;
	/**
	 * True from connect until close, an error or the disconnect-finish callback; close does
	 * nothing while both this and mIsConnect are false.
	 */
	private static boolean mIsCPenOpen = false;
	private static boolean mIsConnect = false;
	private static boolean mIsButtonDown = false;
	/**
	 * close waits while this is false; processTransferredResult sets it after handling a memory
	 * read with a non-zero height.
	 */
	private static boolean mImageSent = true;
	/**
	 * Lock set by close and cleared by ErrorProcess or the disconnect-finish callback; both
	 * connect overloads refuse to run while it is set.
	 */
	private static boolean mCloseCalled = false;
	/**
	 * Height carried by the memory-read entry now in progress. Zero makes processTransferredResult
	 * skip decoding the reply.
	 */
	private static int mImageHeight = 0;

	/**
	 * StartTime is taken when a memory read is sent and is used to log the transfer rate and
	 * decode time; both values are reset to 0 after decoding.
	 */
	private static long StartTime = 0;
	private static long EndTime = 0;
	private static short mPID = 0;
	private static short mVID = 0;

	/**
	 * Read by periodReconnect. close blanks it before it disconnects.
	 */
	private static String mDeviceAddress = ""; /* Record Last Scan Device Address */

	/**
	 * Supplies the output directory and base name through getImageParameter()[0] and [1], and
	 * performs the raw-to-BMP decode.
	 */
	private BluetoothMain mBluetoothMain;

	/*
	 * BLE command codes and scanner status values
	 */
	private static final int BLE_READ_VID = 0x02;
	private static final int BLE_READ_PID = 0x03;
	private static final int BLE_READ_SERIAL_NUMBERS = 0x04;
	private static final int BLE_READ_VERSION = 0x05;
	private static final int BLE_READ_BUTTON_STATUS = 0x06;
	private static final int BLE_BATTERY_STATUS = 0x07;
	private static final int BLE_READ_SCANNER_STATUS = 0x08;
	private static final int BLE_READ_SCAN_IMAGE_INFO = 0x09;
	private static final int BLE_WRITE_EOP = 0x0a;
	private static final int BLE_WRITE_SCAN_MODE = 0x0b;
	private static final int BLE_WRITE_ASSIGN_FILE_AREA = 0x0c;
	/**
	 * Message types found in the type/count pair of a scanner-status reply.
	 */
	private static final int BLE_INTERRUPT_IMAGE = 0x01;
	private static final int BLE_INTERRUPT_BUTTON = 0x02;
	/**
	 * Scanner states taken from byte 2 of a scanner-status reply.
	 */
	private static final int BLE_SCANNER_READY = 0x01;
	private static final int BLE_SCANNER_SCANNING = 0x02;
	/**
	 * A buffer-full error code is still processed for images and buttons; any other non-zero code
	 * abandons the status reply.
	 */
	private static final int BLE_ERROR_NO_ERROR = 0x00;
	private static final int BLE_ERROR_BUFFER_FULL = 0x03;

	/**
	 * Set to 0x06 or 0x07 by the checksum and transfer error callbacks, and to the callback status
	 * by ErrorProcess.
	 */
	private static int mStatusCode = 0; /* last BLE status or error code */

	public static TrendScanPen getInstance() {
		log("getInstance");

		// The first call builds the instance, and its constructor looks up BluetoothMain.
		if (mInstance == null) {
			mInstance = new TrendScanPen();
		}

		return mInstance;
	}

	/*
	 * Initial the this object
	 */
	public static void init(Context context) {
		log("init");
		// Must run before connect. connect(Handler, String) casts this context to Activity, so
		// that overload needs an Activity here.
		mContext = context;
	}

	/*
	 * Get current connect status to C-Pen
	 */
	public static boolean isConnect() {
		log("mIsConnect, ?" + mIsConnect);
		// Set true only by the connect-finish callback; ErrorProcess and the disconnect-finish
		// callback set it false.
		return mIsConnect;
	}

	/*
	 * Get scan result byte array
	 */
	public static byte[] getScanData() {
		// Returns the stored array itself. The next memory-read result replaces it or sets it to
		// null.
		return mScanData;
	}

	/*
	 * 清除暫存之影像。
	 */
	public static void clearScanData() {
		mScanData = null;
	}

	/**
	 * Pause in ms between handling a reply and sending the next queued command; after a no-respond
	 * reply it is multiplied by 50, giving 5000 ms.
	 */
	private static final int cmd_delay_time = 100; /* 100ms wait next command */

	/*
	 * Runnable that sends the next queued C-Pen command
	 */
	private Runnable onTimeRun = new Runnable() {
		// Sends at most one command per run. The next run is posted by the reply handling in the
		// callback, not here, so the queue advances one reply at a time.
		public void run() {
			if (mWaitingCmd.isEmpty() == false) {
				WaitingCmd waitingCmd = mWaitingCmd.remove(0);
				int cmd = waitingCmd.getCmd();
				Bundle bundle = waitingCmd.getData();

				// Recorded before the command goes out so that the reply is matched to this
				// command when it arrives.
				mCmdCode = cmd;

				switch (cmd) {
				case BLE_CMD_READ_MEMORY:
					try {

						// Keys are filled by the scanner-status handling: a 4-byte address, a
						// 4-byte size, the EOP flag and the image height.
						byte[] addr = bundle.getByteArray("Address");
						byte[] size = bundle.getByteArray("Size");
						byte eop = bundle.getByte("EOP");
						mImageHeight = bundle.getInt("Height");

						log("in runnable, image Height = " + mImageHeight);

						// Start of the transfer timing that processTransferredResult uses for the
						// rate log.
						StartTime = System.currentTimeMillis();
						mCPen.Read_Memory(addr, size, eop);
					} catch (Exception e) {
						// An exception is only printed. onTimeRun is not posted again here, so the
						// queue waits for a later callback to post it.
						e.printStackTrace();
					}

					break;
				case BLE_READ_VID:

					try {
						mCPen.Read_VID();
					} catch (Exception e) {
						e.printStackTrace();
					}

					break;
				case BLE_READ_PID:
					try {
						mCmdCode = BLE_READ_PID;
						mCPen.Read_PID();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case BLE_READ_SERIAL_NUMBERS:
					try {
						mCPen.Read_Serial_Number();
					} catch (Exception e) {
						e.printStackTrace();
					}

					break;
				case BLE_READ_VERSION:
					try {
						mCPen.Read_Version();
					} catch (Exception e) {
						e.printStackTrace();
					}

					break;
				case BLE_READ_BUTTON_STATUS:
					try {
						mCPen.Read_Button_Status();
					} catch (Exception e) {
						e.printStackTrace();
					}

					break;
				case BLE_BATTERY_STATUS:

					try {
						mCPen.Read_Battery_Status();
					} catch (Exception e) {
						e.printStackTrace();
					}

					break;
				case BLE_READ_SCANNER_STATUS:
					try {
						Log.i("ZenveTia", "******** command Read Scanner Status issuing");
						mCPen.Read_Scanner_Status();

					} catch (Exception e) {
						e.printStackTrace();
					}

					break;
				case BLE_READ_SCAN_IMAGE_INFO:
					try {
						mCPen.Read_Scan_Image_Info();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case BLE_WRITE_EOP:
					try {
						// Parameter byte read from the entry's bundle under "EOP".
						byte eop = bundle.getByte("EOP");
						mCPen.Write_EOP(eop);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				case BLE_WRITE_SCAN_MODE: /* Scan Mode Setting */
					try {
						// Byte from mScanParam, stored by the connect-finish callback.
						byte val = bundle.getByte("SCAN_MODE");

						log("before calling Write_Scan_Mode, mContext = "
								+ mContext);
						log("is it a activity? " + (mContext instanceof Activity));

						log("命令發送佇列 : 設置掃描影像品質, Param = " + Integer.toHexString(val));

						mCPen.Write_Scan_Mode(val);

					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				case BLE_WRITE_ASSIGN_FILE_AREA:
					try {
						byte FILE_AREA_NUMBER = bundle
								.getByte("AREA_NUMBER");
						mCPen.Write_Assign_File_Area(FILE_AREA_NUMBER);

					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				}
			} else {
				// With an empty queue the runnable polls again every 500 ms until a command is
				// added.
				mTrendScanPenHandler.postDelayed(this, 500);
			}
		}
	};

	/*
	 * The BLE command call back function
	 */
	private BluetoothLeDataConnectActive.BLEDataConnectCallback bleDataConnectCallback = new BluetoothLeDataConnectActive.BLEDataConnectCallback() {
		@Override
		public void BLEDataConnecttatus(int action_status) {
			// action_status values are the library's connection and transfer events. Each error
			// case that calls ErrorProcess ends the connection and broadcasts a disconnect.
			switch (action_status) {
			case 2: /* connect finish */
				log("BLE connect finish, mIsCPenOpen = " + mIsCPenOpen);
				log("################################ BLE 連線 ... 成功 !!");
				// Removes any pending run so the queue restarts from a single scheduled run.
				mTrendScanPenHandler.removeCallbacks(onTimeRun);
				mIsConnect = true;

				// After announcing the connection, three commands are queued in order: scan mode,
				// battery status and firmware version. The first runs 250 ms later, and each reply
				// schedules the next after cmd_delay_time.
				broadcast(REQUEST_CONNECT, null);

				// 設置掃描影像品質
				Bundle mode = new Bundle();

				mode.putByte("SCAN_MODE", mScanParam);
				log("設置掃描影像品質, Param = " + Integer.toHexString(mScanParam)
						+ " dpi = " + mDecodeDpi);
				mWaitingCmd.add(new WaitingCmd(BLE_WRITE_SCAN_MODE, mode));

				// The battery reply also schedules periodGetBatteryStatus one hour later.
				mWaitingCmd.add(new WaitingCmd(BLE_BATTERY_STATUS, null));

				// 讀取C-Pen的韌體版本
				mWaitingCmd.add(new WaitingCmd(BLE_READ_VERSION, null));

				mTrendScanPenHandler.postDelayed(onTimeRun, 250);

				break;
			case 18: /* command busy */
				log("BLE CMD BUSY");

				ErrorProcess(action_status);

				break;
			case 17: /* command no response */
				log("CMD NO RSP");

				ErrorProcess(action_status);
				break;
			case 5: /* data transfer finished */
				// Every command reply, image memory included, is handled here according to
				// mCmdCode.
				processTransferredResult();
				break;
			case 7: /* data transfer error */
				// Percent is computed as a double; for example, 250 of 1000 bytes logs 25.0.
				log("Data transfer error, total is "
						+ mCPen.cbTotalDataLength
						+ " completed = "
						+ mCPen.cbCurrentTransByte
						+ " percent = "
						+ (mCPen.cbCurrentTransByte * 100.0
						/ mCPen.cbTotalDataLength));

				// The failed command has already left the queue. It is not retried, and the next
				// queued command runs after cmd_delay_time.
				mStatusCode = 0x07;

				/* if data transfer error happen */
				mTrendScanPenHandler.postDelayed(onTimeRun, cmd_delay_time);

				break;
			case 6: /* data checksum error */
				log("Data transfer checksum failed");

				// Only the status is recorded; onTimeRun is not posted here.
				mStatusCode = 0x06;

				break;

			case 16: /* unknown command received */
				log("RECIEVE UNKNOW CMD");

				ErrorProcess(action_status);

				break;

			case 8: /* scanner status changed */
				// A cancelled pending run is replaced by one that runs 100 ms later. The status
				// read goes to the tail, behind any commands already queued.
				mTrendScanPenHandler.removeCallbacks(onTimeRun);
				log("BLE Scan Status Change");
				mWaitingCmd.add(new WaitingCmd(BLE_READ_SCANNER_STATUS, null));
				mTrendScanPenHandler.postDelayed(onTimeRun, 100);
				break;

			case 3: /* connect fail */
				log("BLE connect fail");

				ErrorProcess(action_status);

				break;

			case 9: /* disconnect error */
				log("BLE 斷線錯誤 DISCONNECT ERROR");

				ErrorProcess(action_status);

				break;

			case 4: /* disconnect finish */
				log("BLE disconnect finish");

				log("################################ BLE 斷線 ... 成功 !!");
				// Stops the queue. The disconnect broadcast goes out only if a connection had
				// finished, so a disconnect after a failed connect sends nothing.
				mTrendScanPenHandler.removeCallbacks(onTimeRun);

				if (mIsConnect) {
					broadcast(REQUEST_DISCONNECT, null);
				}

				mIsConnect = false;
				mIsCPenOpen = false;
				// Clearing the lock lets connect run again.
				mCloseCalled = false;
				break;

			case 19: /* status command next */
				log("BLE status command next");
				break;

			default:
				log("BLE unknown status code = " + action_status);
				break;
			}
		}

	};

	/**
	 * Writes data to imageName + ".raw" inside imagePath, replacing any existing file, and returns
	 * the path string. If external storage is not mounted, it writes nothing and returns "". On an
	 * I/O failure the exception is printed and the path is still returned.
	 */
	private String saveRaw(byte[] data) {

		String imagePath = null;
		String imageName = null;
		String absolutePath = null;
		String state = android.os.Environment.getExternalStorageState();

		// Both values are fetched from BluetoothMain on each call, so a change there applies to
		// the next image.
		imagePath =mBluetoothMain.getImageParameter()[0] ;

		imageName = mBluetoothMain.getImageParameter()[1] ;
		Log.i("Dana20201028","xxxx imagePath="+imagePath);
		Log.i("Dana20201028","xxxx imageName="+imageName);
		if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
			/* record the raw file path */
			absolutePath = imagePath + imageName + ".raw";

			try {
				File file = new File(imagePath , imageName + ".raw");


				// The old file is deleted first so the stream starts from an empty file.
				if(file.exists())
					file.delete();

				OutputStream write = new FileOutputStream(file);
				write.write(data);
				write.flush();
				write.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			absolutePath = "";
		}
		Log.i("Dana20201028","xxxx storePath="+absolutePath);
		return absolutePath;
	}

	/**
	 * Reads mCPen.ReceiveDataBuffer according to mCmdCode. Every parsed reply treats its first two
	 * bytes as a header, so values start at index 2. It always ends by scheduling onTimeRun, which
	 * keeps the queue moving even after a bad reply.
	 */
	private void processTransferredResult() {

		// Cancels any pending run so that only the one posted at the end remains.
		mTrendScanPenHandler.removeCallbacks(onTimeRun);

		byte[] data;
		boolean okey2read_another = false;

		log("BLE transfer finish");
		log("total_data_length = " + mCPen.cbTotalDataLength);
		log("current_transfered = " + mCPen.cbCurrentTransByte);

		data = mCPen.ReceiveDataBuffer;

		if (data != null) {
			log("data length = " + data.length);
		} else {
			log("data length == 0");
		}

		switch (mCmdCode) {

		case BLE_CMD_READ_MEMORY:
			if (null != data && 0 < data.length) {

				log("Read Memory returned");

				int imageSize;
				// for debugging
				log("in process_result, mImageHeight = " + mImageHeight);
				// A zero height, which the scanner-status handling resets before queuing reads,
				// means the reply is not decoded.
				if (mImageHeight != 0) {

					// Once close has started, the image is dropped but still counted as handled,
					// so close can proceed.
					if (mCloseCalled == false) {
						// The buffer minus its 2-byte header; for example, 10,002 received bytes
						// give 10,000 image bytes.
						imageSize = mCPen.ReceiveDataBuffer.length - 2;

						long TransferEndTime = System.currentTimeMillis(); // ms

						log("Start Time = " + StartTime + " TransferEndTime = "
								+ TransferEndTime);

						long TotalTime = TransferEndTime - StartTime;

						// KB per second; for example, 10,000 bytes in 2,000 ms give 10000 / 1024 *
						// 1000 / 2000 ≈ 4.88.
						double avg_rate = imageSize / 1024.0 * 1000.0 / TotalTime;
						Log.d("20160614robinLog", "******** Start Time = "
								+ StartTime + " TransferEndTime = "
								+ TransferEndTime + " bitmap size = "
								+ imageSize + "bytes" + ", transfer time = "
								+ TotalTime + " ms, about " + TotalTime / 1000
								+ " sec transfer_rate = " + avg_rate
								+ " Kbytes/sec");

						byte[] bgrArr = new byte[imageSize];

						// skip the 2-byte header of the received buffer
						for (int i = 0; i < imageSize; i++) {
							bgrArr[i] = data[i + 2];
						}

						log("before RawDecode");

						// The raw file is written first because RawDecode takes file paths rather
						// than the byte array.
						String rawFilePath = saveRaw(bgrArr);

						// Same directory and base name as the raw file, with a .bmp extension.
						String bmpFile = mBluetoothMain.getImageParameter()[0]+mBluetoothMain.getImageParameter()[1] + ".bmp";

						log("mScanParam = " + mScanParam + " mDecodedDpi = "
								+ mDecodeDpi);

						// The old BMP is removed so that a leftover file from an earlier scan is
						// not there after this decode.
						File fileBMP = new File(bmpFile);
						
						if (fileBMP.exists())
						{
							fileBMP.delete();
						}



						// The paths are passed as byte arrays in the platform default charset. A
						// status of 0 is treated as success.
						int status = mBluetoothMain.RawDecode(mDecodeDpi, rawFilePath.getBytes(), bmpFile.getBytes());

						log("RawDecoded, status = " + status);

						// Cleared first so a failed decode leaves null rather than the previous
						// image.
						mScanData = null;

						if (status == 0) {
							mScanData = readBMP(bmpFile);

							// Receivers are told to call getScanData only when a decoded image
							// exists.
							broadcast(REQUEST_HANDLEBITMAP, null);
						}

						EndTime = System.currentTimeMillis();
						log("Start Time = " + StartTime + " EndTime = "
								+ EndTime);
						TotalTime = EndTime - StartTime;

						long DecodeTime = EndTime - TransferEndTime;

						log("******** Total Time = " + TotalTime
								+ " ms,  about " + TotalTime / 1000 + " sec");

						if (mScanData != null) {
							log("******** decoded_size = " + mScanData.length
									+ " decode Total Time = " + DecodeTime
									+ " ms,  about " + DecodeTime / 1000
									+ " sec");
						}

						StartTime = 0;
						EndTime = 0;

					}

					// This lets a waiting close continue.
					mImageSent = true;
				}

			} else {
				// Read Memory Error if the received data length error
				log("Read Memory Error! data = " + data);

				if (data != null) {
					log("data length = " + data + " toString = "
							+ data.toString());
				}
			}
			break;
		case BLE_READ_VID:

			// A reply needs at least 4 bytes; the ID is bytes 2 and 3, high byte first, so 0x12,
			// 0x34 give 0x1234.
			if ((null != data) && (data.length >= 4)) {

				// Read VID process
				log("Read VID returned");

				short VID;

				int len = data.length;
				int i = 0, j = 0;

				for (i = 0; i < len; ++i) {
					log("data[" + (j++) + "] = "
							+ Integer.toHexString(data[i]));
				}

				VID = makeShort(data[2], data[3]);

				log("VID = " + Integer.toHexString(VID));

				mVID = VID;

			} else {
				// read VID Error if the received data length error
				log("Read VID Error! data = " + data);

				if (data != null) {
					log("data length = " + data + " toString = "
							+ data.toString());
				}
			}
			break;

		case BLE_READ_PID:

			// Same layout as the VID reply: at least 4 bytes, with bytes 2 and 3 high byte first.
			if ((null != data) && (data.length >= 4)) {

				// Read PID process
				log("Read PID returned");

				int len = data.length;
				int i = 0, j = 0;
				for (i = 0; i < len; ++i) {
					log("data[" + (j++) + "] = "
							+ Integer.toHexString(data[i]));
				}

				short PID = makeShort(data[2], data[3]);

				log("PID = " + Integer.toHexString(PID));

				mPID = PID;

			} else {
				// read PID Error if the received data length error
				log("Read PID Error! data = " + data);

				if (data != null) {
					log("data length = " + data + " toString = "
							+ data.toString());
				}
			}

			break;

		case BLE_READ_SERIAL_NUMBERS:
			if (null != data && 0 < data.length) {
				log("Read Serial Number returned");
                int len = data.length;
				int i = 0, j = 0;
				for (i = 0; i < len; ++i) {
					log("data[" + (j++) + "] = "
							+ Integer.toHexString(data[i]));
				}
			}
			break;

		case BLE_READ_VERSION: /* result data arriving */
			// Only a reply of exactly 6 bytes is accepted. Bytes 2 to 5 are each cast to a char,
			// forming a 4-character string that is broadcast under "FirmWare".
			if ((null != data) && (data.length == 6)) { /*
														 * Read VERSION process
														 */
				log("Read Version returned");
				int len = data.length;
				int i = 0, j = 0;
				for (i = 0; i < len; ++i) {
					log("data[" + (j++) + "] = "
							+ Integer.toHexString(data[i]));
				}

				String FirmWare;
				char[] ch = { (char) data[2], (char) data[3], (char) data[4],
						(char) data[5] };
				FirmWare = String.copyValueOf(ch, 0, 4);

				Bundle bundle = new Bundle();
				bundle.putString("FirmWare", FirmWare);
				broadcast(REQUEST_UPDATE_FIRMWARE, bundle);
			} else {
				log("Read Firmware Version Error! data = " + data);
				if (data != null) {
					log("data length = " + data + " toString = "
							+ data.toString());
				}
			}
			break;

		case BLE_READ_BUTTON_STATUS:
			if (null != data && 0 < data.length) { /*
													 * Read Button Status process
													 */
				log("Read Button Status returned");

				int len = data.length;
				int i = 0, j = 0;
				for (i = 0; i < len; ++i) {
					log("data[" + (j++) + "] = "
							+ Integer.toHexString(data[i]));
				}
			} else { /* not yet implemented */
				log("It should not be here! This command is not supported.");
				log("Read Button Status Error! data = " + data);

				if (data != null) {
					log("data length = " + data + " toString = "
							+ data.toString());

				}
			}
			break;

		case BLE_BATTERY_STATUS:

			// The reply needs 8 bytes, carrying min, max and current as high-first shorts at 2, 4
			// and 6.
			if ((null != data) && (data.length >= 8)) {
				log("Read Battery status returned");

				int len = data.length;
				int i = 0, j = 0;
				for (i = 0; i < len; ++i) {
					log("data[" + (j++) + "] = "
							+ Integer.toHexString(data[i]));
				}

				short min = makeShort(data[2], data[3]);
				short max = makeShort(data[4], data[5]);
				short cur = makeShort(data[6], data[7]);

				log("battery min = " + Integer.toHexString(min) + " max = "
						+ Integer.toHexString(max) + " cur = "
						+ Integer.toHexString(cur));

				// Clamping keeps the percentage at 100 or below.
				if (cur > max) {
					cur = max;
				}

				int percent = 0;

				// For example, min 3300, max 4200 and cur 3750 give 100 * 450 / 900 = 50. The
				// result is 0 when max is not above min or cur is below min, which also avoids
				// dividing by zero.
				if (max > min && cur >= min) {
					percent = 100 * (cur - min) / (max - min);
				}

				log("battery percent = " + percent);

				Bundle bundle = new Bundle();

				bundle.putInt("Battery", percent);
				broadcast(REQUEST_UPDATE_BATTERY, bundle);

			} else {
				// Read Battery Error if the received data length error
				log("Read Battery Status Error! data = " + data);

				if (data != null) {
					log("data length = " + data + " toString = "
							+ data.toString());
				}
			}
			// The next poll is scheduled whether or not the reply parsed; it only queues a read if
			// still connected.
			mTrendScanPenHandler.postDelayed(
					periodGetBatteryStatus, 1000 * 60 * 60);

			break;

		case BLE_READ_SCANNER_STATUS: /* original handle scanner status code */
			// Only a reply of exactly 69 bytes is parsed: byte 2 is the state, byte 3 the error
			// code and byte 4 the pair count.
			if ((null != data) && (data.length == 69)) { /* Scanner status */
				log("Read Scanner Status returned");

				int i;
				byte ScannerState = data[2];

				byte ErrorCode = data[3];

				byte NumPairs = data[4];

				// A state other than ready is only logged; processing continues.
				if (ScannerState != BLE_SCANNER_READY) { /*
														 * Scanner state before
														 * read image
														 */
					log("Scanner state error! expected is "
							+ BLE_SCANNER_READY + ", current state ="
							+ ScannerState);
				}
				if (ErrorCode != BLE_ERROR_NO_ERROR) {
					log("Scanner report error, error code = " + ErrorCode);
				}

				if (ErrorCode != BLE_ERROR_NO_ERROR
						&& ErrorCode != BLE_ERROR_BUFFER_FULL) {
					// This break leaves the switch, so no images are queued, but onTimeRun is
					// still scheduled below.
					break;
				}

				int mMessageType;
				int mImageCount = 0;
				int mButtonCount;
				int total_button_count = 0;
				// Runs once, so only the pair at bytes 5 and 6 (type, then count) is read; the
				// count is a signed byte.
				for (i = 0; i < 1; ++i) {
					mMessageType = data[5 + i * 2];
					if (mMessageType == BLE_INTERRUPT_IMAGE) {
						/*
						 * image message, followed by the image count
						 */
						mImageCount += data[5 + i * 2 + 1];
					} else if (mMessageType == BLE_INTERRUPT_BUTTON) { /*
																		 * button
																		 * message,
																		 * followed
																		 * by the
																		 * button
																		 * count
																		 */
						mButtonCount = data[5 + i * 2 + 1];
						log("Button message, count = " + mButtonCount
								+ " total_count = " + total_button_count);
						total_button_count += mButtonCount;
					}
				}

				log("ImageCount = " + mImageCount + " Button Count = "
						+ total_button_count);

				// Button presses without images send one button-down broadcast per counted press,
				// but none while the scanner reports the scanning state.
				if (total_button_count > 0 && mImageCount <= 0) {
					log(" mIsButtonDown = " + mIsButtonDown + " ScannerState = "
							+ ScannerState + " == "
							+ BLE_SCANNER_SCANNING);

					if (ScannerState != BLE_SCANNER_SCANNING) {
						int i1;
						for (i1 = 0; i1 < total_button_count; ++i1) {
							broadcast(REQUEST_BUTTONDOWN, null);

						}
					}
				} else if (mImageCount > 0) {
					/* find out the address and size of image file */
					byte[] addr, size;
					int height;

					// Reset before queuing so that a memory reply arriving before the queued reads
					// runs is not decoded.
					mImageHeight = 0;

					// Image entries take 12 bytes each, starting at byte 21: address, size and
					// height, 4 bytes each. The bound keeps the last byte in range, so a 69-byte
					// reply yields at most 4 entries (21 + 36 + 11 = 68 < 69).
					for (i = 0; i < mImageCount
							&& 5 + 16 + i * 12 + 11 < data.length; ++i) {
						addr = new byte[4];
						size = new byte[4];

						addr[0] = data[5 + 16 + i * 12];
						addr[1] = data[5 + 16 + i * 12 + 1];
						addr[2] = data[5 + 16 + i * 12 + 2];
						addr[3] = data[5 + 16 + i * 12 + 3];

						size[0] = data[5 + 16 + i * 12 + 4];
						size[1] = data[5 + 16 + i * 12 + 5];
						size[2] = data[5 + 16 + i * 12 + 6];
						size[3] = data[5 + 16 + i * 12 + 7];

						// makeInt32 reads the height bytes high byte first.
						height = makeInt32(data[5 + 16 + i * 12 + 8],
								data[5 + 16 + i * 12 + 9],
								data[5 + 16 + i * 12 + 10],
								data[5 + 16 + i * 12 + 11]);

						Bundle paramBundle = new Bundle();

						paramBundle.putByteArray("Address", addr);
						paramBundle.putByteArray("Size", size);

						paramBundle.putByte("EOP", (byte) (0x1));
						paramBundle.putInt("Height", height);
						// Queued at the tail; each read goes out on a later onTimeRun, one per
						// reply.
						WaitingCmd CmdLast = new WaitingCmd(BLE_CMD_READ_MEMORY, paramBundle);
						mWaitingCmd.add(CmdLast);

						log("image " + i + " : addr = "
								+ makeInt32(addr[0], addr[1], addr[2], addr[3])
								+ " size = "
								+ makeInt32(size[0], size[1], size[2], size[3])
								+ " height = " + height);
					}
				}
			} else {
				// Read Scanner Status Error
				log("Read Scanner status Error! data = " + data);
				if (data != null) {
					log("data length = " + data + " toString = "
							+ data.toString());
				}
			}
			break;

		case BLE_READ_SCAN_IMAGE_INFO:

			// Read Scan Image Info
			if (data != null && 0 < data.length) {
				log("Read Scan Image Info returned");
				int len = data.length;
				int i = 0, j = 0;
				for (i = 0; i < len; ++i) {
					log("data[" + (j++) + "] = "
							+ Integer.toHexString(data[i]));
				}
			} else {
				// not implemented in C-PEN
				log("Unsupported command! It should not be here!");
				log("Read Scan Image Info Error! data = " + data);
				if (data != null) {
					log("data length = " + data + " toString = "
							+ data.toString());
				}
			}
			break;
		case BLE_WRITE_EOP:
			if (data != null && 0 < data.length) {
				log("Write EOP returned");
				int len = data.length;
				int i = 0, j = 0;
				for (i = 0; i < len; ++i) {
					log("data[" + (j++) + "] = "
							+ Integer.toHexString(data[i]));
				}
			}
			break;
		case BLE_WRITE_SCAN_MODE:

			// Requires at least 2 bytes; the result is only logged.
			if (data != null && 1 < data.length) {
				log("WRITE_SCAN_MODE returned");

				if (0 < data.length) {
					log("data[0] = " + data[0]);
				}

				if (1 < data.length) {
					log("data[1] = " + data[1]);
				}
			}
			break;

		case BLE_WRITE_ASSIGN_FILE_AREA:
			if (data != null && 0 < data.length) {
				log("Write Assign file area returned");

				int len = data.length;
				int i = 0, j = 0;
				for (i = 0; i < len; ++i) {
					log("data[" + (j++) + "] = "
							+ Integer.toHexString(data[i]));
				}
			}
			break;

		case BLE_CMD_NO_RESPOND:
			// Selects the 5000 ms delay in the final scheduling below.
			okey2read_another = true;
			if (data != null && 0 < data.length) {
				log("Command no respond ");

				int len = data.length;
				int i = 0, j = 0;
				for (i = 0; i < len; ++i) {
					log("data[" + (j++) + "] = "
							+ Integer.toHexString(data[i]));
				}

			}
			mTrendScanPenHandler.postDelayed(onTimeRun, cmd_delay_time * 50);
			break;
		}

		// Normally the next command follows after cmd_delay_time; the longer wait applies after a
		// no-respond reply.
		if (okey2read_another) { /*
								 * while try to another bmp file, a command need
								 * to wait
								 */
			mTrendScanPenHandler.postDelayed(onTimeRun, cmd_delay_time * 50);

		} else {
			mTrendScanPenHandler.postDelayed(onTimeRun, cmd_delay_time);
		}
	}

	/**
	 * Cancels all three runnables and calls close, which sets the lock and requests a disconnect
	 * if one has not been sent. It then clears the lock and both connection flags, records the
	 * status, and broadcasts a disconnect carrying "StatusCode".
	 */
	private void ErrorProcess(int ActionStatus) {
		log("ErrorProcess : Actionstatus = " + ActionStatus);
		mTrendScanPenHandler.removeCallbacks(periodReconnect);
		mTrendScanPenHandler.removeCallbacks(periodGetBatteryStatus);
		mTrendScanPenHandler.removeCallbacks(onTimeRun);

		close();

		// Clears the lock that close() has just set, as no disconnect-finish callback may follow an
		// error. The flags set after it leave the object disconnected.
		mCloseCalled = false; /* Disable AntiConnection Lock */
		mIsConnect = false;
		mIsCPenOpen = false;
		mStatusCode = ActionStatus;

		Bundle statusBundle = new Bundle();
		statusBundle.putInt("StatusCode", ActionStatus);

		broadcast(REQUEST_DISCONNECT, statusBundle);
	}

	private TrendScanPen() {
		// Private, so the only instance comes from getInstance.
		mBluetoothMain = BluetoothMain.getInstance();
	}

	/*
	 * Change scan parameter, returns 0 on success or -1 for an unknown selection
	 */

	public int setScanParam(int param) {
		// Maps a selection to a scan-mode byte and decode dpi: FAIR gives 0x10 and 300, HIGH gives
		// 0x50 and 600. Any other value returns -1 and changes nothing.
		log("setScanQualityParam : 設置掃描影像品質參數 selection = " + param);

		int scanParam;
		int decodeDpi;

		switch (param) {

		case FAIR_IMAGE_QUALITY:
			scanParam = 0x10;
			decodeDpi = 300;
			break;

		case HIGH_IMAGE_QUALITY:
			scanParam = 0x50;
			decodeDpi = 600;
			break;
		default:
			return -1;
		}

		log("setScanQualityParam : mScanParam = 0x"
				+ Integer.toHexString(mScanParam));
		log("setScanQualityParam : Param_new = 0x"
				+ Integer.toHexString(scanParam));

		// An unchanged setting returns 0 without touching the connection. A change closes an open
		// connection, and the new mode byte is sent by the next connect-finish callback.
		if (mScanParam != scanParam) {

			mScanParam = (byte) scanParam;
			mDecodeDpi = decodeDpi;

			if (isConnect()) {
				// 直接將目前連線關閉
				close();

			}
		}

		return 0;
	}

	/*
	 * use to reconnect
	 */
	Runnable periodReconnect = new Runnable() {
		@Override
		public void run() {
			// Calls close first when connected, then connect with the current mDeviceAddress.
			if (TrendScanPen.isConnect()) {
				log("######## BLE 重新連結嘗試 : 必須先斷開連結 ");
				close();
			}
			log("######## BLE 重新連結嘗試 : 重新連結 ");
			connect(mDeviceAddress);
		}
	};

	/*
	 * use to get battery status
	 */
	Runnable periodGetBatteryStatus = new Runnable() {
		@Override
		public void run() {
			// Queues a battery read only while connected and runs it 100 ms later. The battery
			// reply posts this runnable again an hour later.
			if (TrendScanPen.isConnect()) { /* Get Battery Status Command */
				mWaitingCmd.add(new WaitingCmd(BLE_BATTERY_STATUS, null));
				mTrendScanPenHandler.postDelayed(onTimeRun, 100);
			}
		}
	};

	/*
	 * connect to C-Pen, the type of param is "Handler"
	 */
	public boolean connect(Handler handler, String DeviceAddress) {
		// Refuses while the close lock is set. If already connected, it re-announces the
		// connection and returns true; without a context it returns false.
		if (mCloseCalled == true) {
			log("######## AntiConnection Lock");
			return false;
		}

		if (isConnect()) { /* if have connected */
			broadcast(REQUEST_CONNECT, null);
			return true;
		}

		if (mContext == null) { /* Not initial yet */
			return false;
		}

		mTerminate = false;
		// A null handler keeps any handler stored earlier.
		if (handler != null) { /* Can for extra use */
			mHandler = handler;
		}

		// Unlike connect(String), this overload requires mContext to be an Activity and does not
		// cancel pending runnables.
		mCPen = new BluetoothLeDataConnectActive((Activity) mContext); /* Force to use BLE */
		mCPen.setDataConnectCallback(bleDataConnectCallback); /* register Callback Function */

		mIsCPenOpen = true;
		try {
			mDeviceAddress = DeviceAddress;
			mCPen.BLEDeviceConnect(DeviceAddress);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Returns true even if BLEDeviceConnect threw; the outcome arrives later through the
		// callback.
		return true;
	}

	/*
	 * when connect to C-Pen, the parameter is "Device Address" if return true,
	 * it would be call disconnect function when success or error.
	 */
	public boolean connect(String DeviceAddress) {

		// The same lock, already-connected and context checks as the other overload.
		if (mCloseCalled == true) { /* AntiConnection Lock enabled by close() */
			log("######## AntionConnection Lock");
			return false;
		}

		if (isConnect()) {
			broadcast(REQUEST_CONNECT, null);
			return true;
		}

		if (mContext == null) {
			return false;
		}

		mTerminate = false;

		// Pending reconnect, battery and queue runs from an earlier connection are cancelled
		// before a new device object is made.
		mTrendScanPenHandler.removeCallbacks(periodReconnect);

		mTrendScanPenHandler.removeCallbacks(periodGetBatteryStatus);

		mTrendScanPenHandler.removeCallbacks(onTimeRun);

		mCPen = new BluetoothLeDataConnectActive(mContext); /* Force to use BLE */

		mCPen.setDataConnectCallback(bleDataConnectCallback); /* register Callback Function */

		mDeviceAddress = DeviceAddress;

		// Unlike the other overload, an exception here is not caught and reaches the caller.
		mCPen.BLEDeviceConnect(DeviceAddress);

		mIsCPenOpen = true;

		return true;
	}

	/*
	 * close C- Pen connection. If the connection is already close, it would be
	 * not do any thing. If call close function, it would be waiting until the
	 * last image has been handled.
	 */
	public void close() {

		// Does nothing when neither a connection nor an attempt is active.
		if (isConnect() == false && mIsCPenOpen == false) {
			return;
		}

		mTrendScanPenHandler.removeCallbacks(periodReconnect);

		// stop battery polling
		mTrendScanPenHandler.removeCallbacks(periodGetBatteryStatus);

		// stop the command queue
		mTrendScanPenHandler.removeCallbacks(onTimeRun);

		// The flags change before the wait so that no new connect can start meanwhile.
		mIsCPenOpen = false;
		mCloseCalled = true;

		log("######## Enable AntiConnection Lock");

		// The loop below blocks the calling thread while mImageSent is false.
		log("TrendPen Try to close, mImageSent = " + mImageSent
				+ " mTerminate = " + mTerminate);

		/*
		 * busy-wait until the last image has been handled
		 */
		while (mImageSent == false) {
		}
		log("TrendPen Ready to close, mImageSent = " + mImageSent);

		// The disconnect request goes out at most once per connect; its completion callback clears
		// the lock.
		if (mTerminate == false) {
			mTerminate = true;

			mDeviceAddress = "";

			mCPen.BLEDeviceDisConnect();

		}
	}

	/*
	 * send broadcast to MainActivity to notice status change or handle scan
	 * image
	 */
	private static void broadcast(int what, Bundle bundle) {
		// Local broadcast with this action, so only receivers in the same process get it. The
		// request code maps to the "code" extra: bitmap 10, connect 15, disconnect 14, button 11,
		// firmware 17, battery 16.
		Intent intent = new Intent();
		intent.setAction("com.zenvetia.blemanager");
		switch (what) {
		case REQUEST_HANDLEBITMAP:
			intent.putExtra("code", 10);
			break;
		case REQUEST_CONNECT:
			intent.putExtra("code", 15);
			break;
		case REQUEST_DISCONNECT:
			intent.putExtra("code", 14);
			// A disconnect carries the optional bundle under "data".
			if (bundle != null) {
				intent.putExtra("data", bundle);
			}
			break;
		case REQUEST_BUTTONDOWN:
			intent.putExtra("code", 11);
			break;
		case REQUEST_UPDATE_FIRMWARE:
			// Firmware and battery merge the given bundle into the intent extras, so callers must
			// pass a non-null bundle for them.
			bundle.putInt("code", 17);
			intent.putExtras(bundle);
			break;
		case REQUEST_UPDATE_BATTERY:
			bundle.putInt("code", 16);
			intent.putExtras(bundle);
			break;

		}
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	/*
	 * return C-Pen Vendor ID
	 */
	public short getVID() {
		return mVID;
	}

	/*
	 * return C-Pen Product ID
	 */
	public short getPID() {
		return mPID;
	}

	public void SetupForCJKScan() {
	}

	public void SetupForNonCJKScan() {

	}

	/*
	 * Read BMP file after scan
	 */
	public static byte[] readBMP(String path) {

		// Reads the whole file into an array sized by file.length with a single read call. It
		// returns null if the file cannot be opened.
		byte[] data = null;
		File file;
		InputStream in;

		try {
			file = new File(path);
			in = new FileInputStream(file);
			long size = file.length();

			log("file size = " + size);
			data = new byte[(int) size];

			in.read(data);

			in.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
		}

		return data;
	}

	/*
	 * Combine high and low byte into a short
	 */
	private short makeShort(byte hi, byte lo) {
		short ia = hi, ib = lo;
		// Masking the low byte stops sign extension; for example, hi 0x01 and lo (byte) 0x90 give
		// 0x0190, which is 400.
		return (short) ((ia) << 8 & 0xff00 | ib & 0xff);
	}

	/*
	 * Combine four bytes (big endian) into an int
	 */
	private int makeInt32(byte byte1, byte byte2, byte byte3, byte byte4) {
		// Each byte is masked to 0 to 255 before shifting, high byte first; 0x00, 0x01, 0x02, 0x03
		// give 66051. A first byte of 0x80 or more makes the result negative.
		int i1 = (byte1 & 0xff);
		int i2 = (byte2 & 0xff);
		int i3 = (byte3 & 0xff);
		int i4 = (byte4 & 0xff);

		i1 = (i1 << 24) + (i2 << 16) + (i3 << 8) + i4;

		return i1;
	}

	/*
	 * wrapper Log
	 */
	@SuppressWarnings("unused")
	private static void log(String log) {
		if (DEBUG) {
			Log.e(TAG, log);
		}
	}

	/*
	 * queued C-Pen command with its parameters
	 */
	static class WaitingCmd {
		/**
		 * Command code plus an optional bundle of parameters; commands without parameters are
		 * queued with null.
		 */
		private int cmd;
		private Bundle data = null;

		public WaitingCmd(int cmd, Bundle data) {
			this.cmd = cmd;
			this.data = data;
		}
		public int getCmd() {
			return cmd;
		}
		public Bundle getData() {
			return data;
		}
	}
}
