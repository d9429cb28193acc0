/*
 * Drives a Bluetooth LE scanning pen through the library object m_cpen. It connects by MAC address
 * and queues device commands in waiting_cmd. The onTimeRun runnable issues them one at a time, and
 * process_transfered_result decodes each reply and then posts onTimeRun again, so only one command
 * is outstanding at a time. A scan status change triggers a scanner status read, which queues one
 * memory read per reported image; each image is saved as a raw file, converted to a bitmap by
 * raw2bmp at the chosen dpi, read back and announced with a local broadcast. Connection flags,
 * scan data and command state are static and shared with the single instance that getInstance
 * creates, and close() holds back its disconnect while an image reply is still pending.
 */
package com.zenvetia.worldpenscan.TrendScanPen;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.zenvetia.utility.raw2bmp.raw2bmp;
import com.zenvetia.worldpenscan.utility.Const;
import com.bralavia.libble.BluetoothLeDataConnectActive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Singleton wrapper around one pen connection; most state is static, while the command queue and
 * the runnables that use it belong to the instance.
 */
public class TrendScanPen {

	/**
	 * Request codes passed to broadcast(), which maps them to the integer in the intent's "code"
	 * extra; for example REQUEST_HANDLEBITMAP becomes 10 and REQUEST_CONNECT becomes 15.
	 */
	public static final int REQUEST_HANDLEBITMAP = 1000;
	public static final int REQUEST_CONNECT = 1001;
	public static final int REQUEST_DISCONNECT = 1002;
	public static final int REQUEST_BUTTONDOWN = 1003;
	public static final int REQUEST_BUTTONUP = 1004;
	public static final int REQUEST_SCANSTART = 1005;
	public static final int REQUEST_SCANSTOP = 1006;
	public static final int REQUEST_UPDATE_BATTERY = 1007;
	public static final int REQUEST_UPDATE_FIRMWARE = 1008;

	public static String Trend_ScanPen_UUID = "";

	// Trend Dynamic setting
	public final static int FAIR_IMAGE_QUALITY = 0;
	/**
	 * Selectors accepted by setScanParam: FAIR maps to scan mode byte 0x10 decoded at 300 dpi,
	 * HIGH maps to 0x50 decoded at 600 dpi.
	 */
	public final static int HIGH_IMAGE_QUALITY = 1;

	private static final String TAG = "TrendScanPen";

	/**
	 * Created lazily by getInstance and never replaced.
	 */
	private static TrendScanPen instance = null;
	private static Object mWaitDisconnectObject = null;

    /**
     * Bitmap bytes of the latest decoded image. It is set to null before every decode, so it stays
     * null when decoding fails, and clearScanData also resets it.
     */
    private static byte[] mScanData = null;
    /**
     * Library connection object, rebuilt on every successful connect call. All commands and the
     * disconnect go through it, and its ReceiveDataBuffer holds the reply that
     * process_transfered_result parses.
     */
    private static BluetoothLeDataConnectActive m_cpen = null;
    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that initializes
     * this class. Every runnable in this class is posted here.
     */
    public static final Handler mTrendScanPenHandler = new Handler();
    /**
     * Handler kept from connect(Handler, String); a null argument leaves the previous one in
     * place.
     */
    private static Handler mHandler;
    /**
     * Mode byte written to the pen by BLE_WRITE_SCAN_MODE after each connect, paired with
     * mDecodeDpi for RawDecode; the defaults match FAIR_IMAGE_QUALITY.
     */
    private static byte mScanParam = 0x10;
    private static int  mDecodeDpi = 300;
    /**
     * Set when a memory read is issued and used to time the transfer and the decode; reset to 0
     * after each decoded image.
     */
    private static long StartTime = 0;
    private static long EndTime   = 0;
    /**
     * Filled from VID/PID replies, where bytes 2 and 3 form a big-endian short; both stay 0 until
     * such a reply is parsed.
     */
    private static short mPID = 0;
    private static short mVID = 0;
    /**
     * Last address given to connect, which periodReconnect uses again; it is emptied when the
     * disconnect is sent.
     */
    private static String mDeviceAddress = "";
    private static String mDeviceName = "";
    private static BluetoothDevice mDevice = null;
    /**
     * Last status stored by ErrorProcess and by the transfer-failure callbacks.
     */
    private static int mStatusCode = 0;
    /**
     * Becomes true once the disconnect has been sent, so close() and closeWhenImageSent send it at
     * most once per connection; each connect resets it to false.
     */
    public  boolean terminate = false;
    private BlockingQueue<byte[]> m_bq = new LinkedBlockingQueue<byte[]>();
   

	/**
	 * Private, so the only way to get an instance is getInstance.
	 */
	private TrendScanPen() {
    }


     /**
      * Returns -1 for an unknown selection and leaves the settings unchanged, otherwise 0. The
      * mode byte reaches the pen only in the connect-finished callback, so a change made while
      * connected closes the link and takes effect on the next connect. For example, moving from
      * FAIR to HIGH while connected stores 0x50 and 600 dpi, then calls close().
      */
     public int  setScanParam(int Selection) {
    	 byte Param_new = 0;
    	 int Dpi_new = 0;

    	 log("setScanParam : 設置掃描影像品質參數 selection = " + Selection);
    	 switch(Selection) {
    	 case FAIR_IMAGE_QUALITY :
    		 Param_new = 0x10;
    		 Dpi_new = 300;
    		 break;
    	 case HIGH_IMAGE_QUALITY :
    		 Param_new = 0x50;
    		 Dpi_new = 600;
    		 break;
    		 default : return -1;
    	 }

    	 log("setScanParam : mScanParam = 0x" + Integer.toHexString(mScanParam));
    	 log("setScanParam : Param_new = 0x" + Integer.toHexString(Param_new));

    	 // Choosing the quality that is already active changes nothing and does not close the
    	 // connection.
    	 if (mScanParam != Param_new) {
    		 mScanParam = Param_new;
    		 mDecodeDpi = Dpi_new;
    		 if (TrendScanPen.isConnect() == true) {
    			 TrendScanPen.this.close();
             }
    	 }

    	 return 0;
    }

    /**
     * Must be called before connect. The context is used to build the library connection, to show
     * toasts and to get the LocalBroadcastManager, and connect(Handler, String) casts it to
     * Activity.
     */
    public static void init(Context context) {
		log("init");

		mContext = context;
	}

    
	/**
	 * The instance owns waiting_cmd and the runnables, so callers need this same object for
	 * connect, close and setScanParam.
	 */
	public static TrendScanPen getInstance() {
		log("getInstance");

		if (instance == null) {
			instance = new TrendScanPen();
		}

		return instance;
	}


	/**
	 * True from the connect-finished callback until a disconnect-finished callback or
	 * ErrorProcess.
	 */
	public static boolean isConnect() {
		log("isConnect, ?" + isConnect);
    	return isConnect;
    }
 
        /**
         * Returns the decoded bitmap of the latest image, or null if none has been decoded or it
         * was cleared.
         */
        public static byte[] getScanData() {
        
        return mScanData;
    }


        public static void clearScanData() {
		mScanData = null;
	}


    /**
     * Sizes the array from File.length() and fills it with a single read. Returns null when the
     * file cannot be opened.
     */
    public static byte[] readBMP(String path) {
		byte file_data[] = null;

		try {
			File f = new File(path);
			InputStream is = new FileInputStream(f);
			long size = f.length();
			log("file size = " + size);
			file_data = new byte[(int)size];
			is.read(file_data);
			is.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
		}

		return file_data;
	}

    /**
     * Writes the bytes to WorldPenScan.bmp in Const.TMP_DIR when external storage is mounted.
     * Returns the path, or an empty string when storage is not mounted.
     */
    public static String saveBMP(byte[] bmp) {
		String StorageState = android.os.Environment.getExternalStorageState();
		String store_path = "";
		if (StorageState.equals(android.os.Environment.MEDIA_MOUNTED)) {
			try {
				store_path = Const.TMP_DIR
						+ "WorldPenScan.bmp";
				File f = new File(Const.TMP_DIR,
						"WorldPenScan.bmp");
				Log.d("20170602samLog","saveBMP store_path: "+store_path);
				OutputStream fout = new FileOutputStream(f);
				fout.write(bmp);
				fout.flush();
				fout.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
			}
		}
		return store_path;
	}

    /**
     * Replaces WorldPenScan.raw in Const.TMP_DIR and returns its path, or an empty string when
     * external storage is not mounted; the raw path is then handed to RawDecode.
     */
    private static String saveRaw(byte[] bmp) {
		String StorageState = Environment.getExternalStorageState();
		String store_path = "";
		if (StorageState.equals(Environment.MEDIA_MOUNTED)) {
			store_path = Const.TMP_DIR
					+ "WorldPenScan.raw";
			try {
				store_path = Const.TMP_DIR
						+ "WorldPenScan.raw";
				File f = new File(Const.TMP_DIR,
						"WorldPenScan.raw");

				// Any earlier raw file is removed before the new one is written.
				if (f.exists()) {
					f.delete();
				}

				OutputStream fout = new FileOutputStream(f);
				fout.write(bmp);
				fout.flush();
				fout.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
			}
		}
		return store_path;
	}
    
    
    /**
     * Broadcasts REQUEST_BUTTONDOWN only when isButtonDown was already true and no scan is
     * running, then flips the flag; button_nbr and up are not read. Traced from false: the first
     * call flips to true without a broadcast, and the second broadcasts and flips back.
     */
    public static void ButtonCallback(int button_nbr, int up) {
    	log("ButtonCallback") ;
    	log("isButtonDown = " + isButtonDown) ;
    	log("isScaning = " + isScaning) ;
    	if (isButtonDown == true && isScaning == false) {
    		broadcast(REQUEST_BUTTONDOWN, null);
    	}
        isButtonDown = !isButtonDown;
   	}

    /**
     * Marks a scan as running and clears bImageSent, so a close() from now on waits until the
     * image reply has been handled. Always returns 1.
     */
    public static long ScanStartCallback() {
    	log("ScanStartCallback");
    	isScaning = true;
    	bImageSent = false;
    	return 1;
    }

    /**
     * Clears both the scanning and button flags; bImageSent stays as it is until the image reply
     * arrives.
     */
    public static void ScanStopCallback(long scanId) {
    	log("ScanStopCallback");
    	isScaning = false;
    	isButtonDown = false;
    }

    /**
     * Joins four bytes big-endian; masking with 0xFF stops sign extension. For example
     * 0x00,0x00,0x01,0x2C gives 300, and an h0 of 0x80 or more gives a negative int.
     */
    private int make_int32(byte h0, byte h1, byte h2, byte h3)
    {
        return  ((h0 & 0xFF) << 24) +
                ((h1 & 0xFF) << 16) +
                ((h2 & 0xFF) << 8) +
                ((h3 & 0xFF));
    }


    /**
     * Joins two bytes big-endian into a short. For example 0x0F,0xA0 gives 4000; an h0 of 0x80 or
     * more gives a negative value.
     */
    private short make_short(byte h0, byte h1)
    {
        return  (short) ((((short)h0 & 0xFF) << 8) +
                         ((short)h1 & 0xFF));
    }

    /**
     * Runs on transfer-finished status 5. It cancels any pending onTimeRun and parses the reply
     * according to mCMD_CODE, the command onTimeRun issued last. It then posts onTimeRun again,
     * which is the only thing that moves the queue forward after a reply.
     */
    private void process_transfered_result() {
        mTrendScanPenHandler.removeCallbacks(onTimeRun);          
        log("BLE transfer finish");
        log("total_data_length = " + m_cpen.cbTotalDataLength);
        log("current_transfered = " + m_cpen.cbCurrentTransByte);

        // Library reply buffer; every case below reads its payload from index 2 and skips the
        // first two bytes.
        byte[] data = m_cpen.ReceiveDataBuffer;
        if (data != null) {
        	log("data length = " + data.length);
        }
        else {
        	log("data length == 0");
        }

        // Set only for the no-respond case, which stretches the pause before the next command from
        // 100 ms to 5 s.
        boolean bNeedRealDelay = false;

        switch (mCMD_CODE) {
        case BLE_CMD_READ_MEMORY :
        	if (data != null && data.length > 0) {
        		log("Read Memory returned");
        		log("in process_result, mImageHeight = " + mImageHeight);
        		// A height of zero means this reply does not match a queued image read, so it is
        		// neither decoded nor counted as the image being sent.
        		if (mImageHeight != 0) {
        			// While close() is in progress the image is dropped, but bImageSent is still
        			// set below, so the deferred disconnect can go ahead.
        			if (bCloseCalled != true) {
        				// process raw image
        				int size = m_cpen.ReceiveDataBuffer.length - 2;  // remove file header
        				long TransferEndTime = System.currentTimeMillis();
        				log("Start Time = " + StartTime + " TransferEndTime = " + TransferEndTime);
        				long transfer_time = TransferEndTime - StartTime;
        				// Rate in KB/s is size/1024*1000/ms; for example 51200 bytes in 2000 ms
        				// gives 50*1000/2000 = 25.
        				log("******** type = " + ("0x" + Integer.toHexString(mScanParam)) + " == " + mDecodeDpi + "dpi, bitmap size = " + size + "bytes, transfer time = " + transfer_time + " ms, about " + (transfer_time/1000) + " sec transfer_rate = " + (((double)size / (double)1024) * 1000 / (double) transfer_time) + " Kbytes/sec");

        				// Prepare raw data
        				byte[] rawdata = new byte[size];
        				log( " rawdata = null? " + (rawdata == null));

        				if (rawdata != null) {
        					for (int i = 0; i < size; i++) {
        						rawdata[i] = data[i + 2];
        					}

        					log("before RawDecode");

        					// Save raw file
        					String rawPath = saveRaw(rawdata);
        					String bmpPath = Const.TMP_DIR + "WorldPenScan.bmp";

        					log("mScanParam = " + mScanParam + " mDecodedDpi = " + mDecodeDpi);

        			        // Deletes the previous bitmap so the file read after a successful
        			        // decode comes from this image.
        			        File f = new File(bmpPath);
        			        if (f.exists()) {
        			        	f.delete();
        			        }

        					// Paths are passed as byte arrays in the platform default charset.
        					// Only a status of 0 is treated as success.
        					int status = raw2bmp.RawDecode(2, mDecodeDpi, rawPath.getBytes(), bmpPath.getBytes());
        					log("RawDecoded, status = " + status);
        					// Cleared first, so a failed decode leaves no stale bitmap and no
        					// REQUEST_HANDLEBITMAP is sent.
        					mScanData = null;
        					if (status == 0) {
        						mScanData = readBMP(bmpPath);

        						// notify activity for bitmap being received.
        						broadcast(REQUEST_HANDLEBITMAP, null);
        					}

        					EndTime = System.currentTimeMillis();
        					log("Start Time = " + StartTime + " EndTime = " + EndTime);
        					long total_time = EndTime - StartTime;
        					log("******** Total Time = " + total_time + " ms,  about " + (total_time/1000) + " sec");

        					// Covers saving the raw file, decoding and reading the bitmap back.
        					long decoded_time = EndTime - TransferEndTime;

        					if (mScanData != null) {
        						log("******** decoded_size = " + mScanData.length + " decode Total Time = " + decoded_time + " ms,  about " + (decoded_time/1000) + " sec");
        					}

        					StartTime = 0;
        					EndTime = 0;
        				}
        			}

        			// Set for every memory reply with a nonzero height, even when decoding failed
        			// or was skipped, which releases closeWhenImageSent.
        			bImageSent = true;
        		}
        	}
        	else {
				log("Read Memory Error! data = " + data);
				if (data != null) {
					log("data length = " + data + " toString = " + data.toString());
				}
        	}

        	break;

        // Needs at least 4 bytes; the VID is the big-endian short at bytes 2 and 3.
        case BLE_READ_VID :
        	if (data != null && data.length >= 4) {
        		log("Read VID returned");

        		int i = 0;
        		for (byte val : data) {
        			log("data[" + i + "] = " + Integer.toHexString(val));
        			i++;
        		}

        		mVID = make_short(data[2], data[3]);
        		log("VID = " + Integer.toHexString(mVID));        		        		
        	}
        	else {
				log("Read VID Error! data = " + data);
				if (data != null) {
					log("data length = " + data + " toString = " + data.toString());
				}
        	}
        	
        	break;

        // Same layout as the VID reply.
        case BLE_READ_PID :
        	if (data != null && data.length >= 4) {
        		log("Read PID returned");
        		
        		int i = 0;
        		for (byte val : data) {
        			log("data[" + i + "] = " + Integer.toHexString(val));
        			i++;
        		}
        		
        		mPID = make_short(data[2], data[3]);
        		log("PID = " + Integer.toHexString(mPID));
        	}
        	else {
        		log("Read PID Error! data = " + data);
				if (data != null) {
					log("data length = " + data + " toString = " + data.toString());
				}
        	}

        	break;

        // Serial number bytes are only logged and not stored.
        case BLE_READ_SERIAL_NUMBERS :
           	if (data != null && data.length > 0) {
        		log("Read Serial Number returned");
        		
        		int i = 0;
        		for (byte val : data) {
        			log("data[" + i + "] = " + Integer.toHexString(val));
        			i++;
        		}
           	}
           	break;

        case BLE_READ_VERSION :
        	// Accepts exactly 6 bytes and takes bytes 2 to 5 as characters. copyValueOf copies
        	// only four of them, so the trailing 0 is never included; bytes '1','.','0','2' give
        	// "1.02", which is sent under "FirmWare" with code 17.
        	if (data != null && data.length == 6) {
        		log("Read Version returned");
        		
        		int i = 0;
        		for (byte val : data) {
        			log("data[" + i + "] = " + Integer.toHexString(val));
        			i++;
        		}

        		char[] ver = new char[5];

        		ver[0] = (char) data[2];
        		ver[1] = (char) data[3];
        		ver[2] = (char) data[4];
        		ver[3] = (char) data[5];
        		ver[4] = 0;

        		String firmWare = String.copyValueOf(ver, 0, 4);

        		// notify activity for firmware version
				Bundle bundle = new Bundle();
				bundle.putString("FirmWare", firmWare);
				broadcast(REQUEST_UPDATE_FIRMWARE, bundle);
        	}
        	else {
        		log("Read Firmware Version Error! data = " + data);
				if (data != null) {
					log("data length = " + data + " toString = " + data.toString());
				}
        	}
        	
        	break;

        case BLE_READ_BUTTON_STATUS :
           	if (data != null && data.length > 0) {
        		log("Read Button Status returned");
        		
        		int i = 0;
        		for (byte val : data) {
        			log("data[" + i + "] = " + Integer.toHexString(val));
        			i++; 		
        		}
           	}
           	else
           	{
            	log( "It should not be here! This command is not supported.");
        		log("Read Button Status Error! data = " + data);
				if (data != null) {
					log("data length = " + data + " toString = " + data.toString());
				}
           	}
        	break;

        case BLE_BATTERY_STATUS :
        	// Reads three big-endian shorts from bytes 2 to 7: min, max and current. For example,
        	// min 3400, max 4200 and current 3800 give 400*100/800 = 50 percent.
        	if (data != null && data.length >= 8) {
        		log("Read Battery status returned");

        		int i = 0;
        		for (byte val : data) {
        			log("data[" + i + "] = " + Integer.toHexString(val));
        			i++;
        		}

        		int min = make_short(data[2], data[3]);
        		int max = make_short(data[4], data[5]);
        		int cur = make_short(data[6], data[7]);


        		log("battery min = " + Integer.toHexString(min) + " max = " + Integer.toHexString(max) + " cur = " + Integer.toHexString(cur));

        		// Caps the reading at max so the percent never goes above 100.
        		if (cur > max) {
        			cur = max;
        		}

        		int percent = 0;
        		// Avoids dividing by zero when max equals min; a reading below min also reports 0.
        		if (max > min && cur >= min) {
        			percent = (cur - min) * 100 / (max - min);
        		}

        		log("battery percent = " + percent);

        		// notify activity for battery percent
				Bundle bundle = new Bundle();
				bundle.putInt("Battery", percent);
				broadcast(REQUEST_UPDATE_BATTERY, bundle);
        	}
        	else {
        		log("Read Battery Status Error! data = " + data);
				if (data != null) {
					log("data length = " + data + " toString = " + data.toString());
				}
        	}

        	// Schedules the next battery read one hour later whether or not this reply parsed.
        	// close(), connect(String) and ErrorProcess cancel it.
        	mTrendScanPenHandler.postDelayed(periodGetBatteryStatus, 3600000); // 1 hour
        	break;

        case BLE_READ_SCANNER_STATUS :
        	// Only a reply of exactly 69 bytes is parsed. Byte 2 is the scanner state and byte 3
        	// the error code; the images are handled only for no-error or buffer-full.
        	if (data != null && data.length == 69) {
        		log("Read Scanner Status returned");
        		int i = 0;

				int ScannerState = (int) data[2];
				int ErrorCode = data[3];
				int InterruptType = data[4];
				
				if (ScannerState != BLE_SCANNER_READY) {
					log("Scanner state error! expected is 1, current state =" + ScannerState);
				}
					
				if (ErrorCode != BLE_ERROR_NO_ERROR) {
					log("Scanner report error, error code = " + ErrorCode);
				}

				if (ErrorCode == BLE_ERROR_NO_ERROR || ErrorCode == BLE_ERROR_BUFFER_FULL) {
					int ImageCount = 0;
					int ButtonCount = 0;
					int count = 0;

					// Runs once, reading a single interrupt type/count pair from bytes 5 and 6.
					for (i = 0; i < 1; i++) {
						InterruptType = data[5 + i*2];
						// The count is a signed byte, so values above 0x7F read as negative.
						count = data[5 + 1 + i*2];

						switch (InterruptType) {
						case BLE_INTERRUPT_NO_INTERRUPT :
							break;

						case BLE_INTERRUPT_IMAGE :
							ImageCount += count;
							break;

						case BLE_INTERRUPT_BUTTON :
							log("Button message, count = " + count + " total_count = " + ButtonCount);
							ButtonCount += count;
							break;

						default :
							break;
						}
					}

					log("ImageCount = " + ImageCount + " Button Count = " + ButtonCount);

					// A report with only button events sends one REQUEST_BUTTONDOWN per counted
					// press, unless the scanner says it is still scanning.
					if (ButtonCount > 0 && ImageCount <= 0) {
						log(" isButtonDown = " + isButtonDown + " ScannerState = " + ScannerState + " == " + BLE_SCANNER_SCANNING );
						if (ScannerState != BLE_SCANNER_SCANNING) {
							for (int x = 0; x < ButtonCount; x++) {
								broadcast(REQUEST_BUTTONDOWN, null);
							}
						}
					}
					else {
						if (ImageCount > 0) {
							// Reset here; onTimeRun sets it again from each queued read as that
							// read is issued.
							mImageHeight = 0;
							for (i = 0; i < ImageCount; i++) {
								byte[] address = new byte[4];
								byte[] size = new byte[4];

								// Image entries start at byte 21 and are 12 bytes each: address,
								// size and height, each 4 bytes big-endian. Entry 1 starts at byte
								// 33, and a 69-byte reply has room for entries 0 to 3.
								address[0] = data[21 + i*(8+4) + 0];
								address[1] = data[21 + i*(8+4) + 1];
								address[2] = data[21 + i*(8+4) + 2];
								address[3] = data[21 + i*(8+4) + 3];

        						size[0] = data[21 + i*(8+4) + 4];
        						size[1] = data[21 + i*(8+4) + 5];
        						size[2] = data[21 + i*(8+4) + 6];
        						size[3] = data[21 + i*(8+4) + 7];

        						byte h0 = data[21 + i*(8+4) + 8];
        						byte h1 = data[21 + i*(8+4) + 9];
        						byte h2 = data[21 + i*(8+4) + 10];
        						byte h3 = data[21 + i*(8+4) + 11];
        						int Height = make_int32(h0, h1, h2, h3);

                                Bundle param = new Bundle();
                                param.putByteArray("Address", address);
                                param.putByteArray("Size", size);
                                // Each image read is queued with EOP set to 1.
                                param.putByte("EOP", (byte) 1);
                                param.putInt("Height", Height);
                                WaitingCmd cmd = new WaitingCmd(BLE_CMD_READ_MEMORY, param);
                                // Appended to the queue; onTimeRun issues them one at a time, each
                                // after the previous reply.
                                TrendScanPen.this.waiting_cmd.add(cmd);
                                int img_addr = make_int32(address[0], address[1], address[2], address[3]);
                                int img_size = make_int32(size[0], size[1], size[2], size[3]);
        						log("image " + i + " : addr = " + img_addr + " size = " + img_size + " height = " + Height);
							}
						}
					}
				}
			}
			else {
        		log("Read Scanner status Error! data = " + data);
				if (data != null) {
					log("data length = " + data + " toString = " + data.toString());
				}
        	}

        	break;

        // Scan image info is only logged.
        case BLE_READ_SCAN_IMAGE_INFO :
           	if (data != null && data.length > 0) {
        		log("Read Scan Image Info returned");
        		
        		int i = 0;
        		for (byte val : data) {
        			log("data[" + i + "] = " + Integer.toHexString(val));
        			i++;        			     			
        		}
        		        		     		
           	}
           	else
           	{
           		log( "Unsupported command! It should not be here!");
        		log("Read Scan Image Info Error! data = " + data);
				if (data != null) {
					log("data length = " + data + " toString = " + data.toString());
				}
           	}

        	break;

        // The reply to a written EOP is only logged.
        case BLE_WRITE_EOP :
           	if (data != null && data.length > 0) {
        		log("Write EOP returned");
           		int i = 0;
        		for (byte val : data) {
        			log("data[" + i + "] = " + Integer.toHexString(val));
					i++; 		
        		}
           	}
        	break;

        // Only bytes 0 and 1 of the scan mode reply are logged.
        case BLE_WRITE_SCAN_MODE :
           	if (data != null && data.length > 1) {
        		log("WRITE_SCAN_MODE returned");
           		
           		if (data.length > 0) {
           			log("data[0] = " + data[0]);
           		}
           		
           		if (data.length > 1) {
           			log("data[1] = " + data[1]);           			
           		}
           	}

        	break;

        // The file-area reply is only logged.
        case BLE_WRITE_ASSIGN_FILE_AREA :
           	if (data != null && data.length > 0) {
        		log("Write Assign file area returned");
           		
           		int i = 0;
        		for (byte val : data) {
        			log("data[" + i + "] = " + Integer.toHexString(val));
        			i++;
           		}        		     		
           	}
           	
        	break;

        // A command that got no response holds the queue for 5 seconds before the next command is
        // issued.
        case BLE_CMD_NO_RESPOND :
			int i = 0;
			if (data != null && data.length > 0) {
				log("Command no respond ");
				for (byte val : data) {
					log("data[" + i + "] = " + Integer.toHexString(val));
					i++;
				}
			}
            mTrendScanPenHandler.postDelayed(onTimeRun, 1000 * 5);
            bNeedRealDelay = true;
        	break;

        default:
       		break;
        }

        // Posting here is what lets the next queued command go out: 5 s after a no-respond,
        // otherwise cmd_delay_time.
        if (bNeedRealDelay == true){
            mTrendScanPenHandler.postDelayed(onTimeRun, 1000*5);
        }
        else {
            mTrendScanPenHandler.postDelayed(onTimeRun, cmd_delay_time);
        }

    }

    /**
     * Tears down after a failed connect, a disconnect error or an unknown command. It cancels all
     * three timers and calls close(), which sends or defers the disconnect. It then forces the
     * connection flags down and broadcasts REQUEST_DISCONNECT with the status under "StatusCode".
     */
    private void ErrorProcess(int Actionstatus) {
		log("ErrorProcess : Actionstatus = " + Actionstatus);
        mTrendScanPenHandler.removeCallbacks(periodReconnect);
        mTrendScanPenHandler.removeCallbacks(periodGetBatteryStatus);
        mTrendScanPenHandler.removeCallbacks(onTimeRun);	        
		bCloseCalled = false;
        TrendScanPen.this.close();	        
		isConnect = false;
		IsCPenOpen = false;
        mStatusCode = Actionstatus;

		// notify activity for disconnected
		Bundle bundle = new Bundle();
		bundle.putInt("StatusCode", Actionstatus);
        broadcast(REQUEST_DISCONNECT, bundle);				
    }
    
    /**
     * Receives status codes from the library; the log text of each case gives the library's name
     * for that code.
     */
    private BluetoothLeDataConnectActive.BLEDataConnectCallback bldDataConnectCallback = new BluetoothLeDataConnectActive.BLEDataConnectCallback() {

        public void BLEDataConnecttatus(
                final int Actionstatus) {

            switch (Actionstatus) {
				case 3:
					Log.d("20170206samLog", "BLEDataConnectCallback BLE_CONNECT_FAILED");
					log("BLE connect fail");
					ErrorProcess(Actionstatus);
					break;

				// On connect finish, marks the link up, announces it, and queues three commands in
				// order: the scan mode write, a battery read and a version read. The first is
				// issued after 250 ms and each later one after the previous reply.
				case 2:
					Log.d("20170206samLog", "BLEDataConnectCallback BLE_CONNECT_FINISH");
					log("BLE connect finish, IsCPenOpen = " + IsCPenOpen);
					log("################################ BLE 連線 ... 成功 !!");
					mTrendScanPenHandler.removeCallbacks(onTimeRun);
					isConnect = true;

					// notify activity for connected
					broadcast(REQUEST_CONNECT, null);

					// set scan mode, then read battery status and firmware version
					Bundle data = new Bundle();
					data.putByte("SCAN_MODE", mScanParam);
					log("設置掃描影像品質, Param = " + Integer.toHexString(mScanParam) + " dpi = " + mDecodeDpi);
					TrendScanPen.this.waiting_cmd.add(new WaitingCmd(BLE_WRITE_SCAN_MODE, data));
					TrendScanPen.this.waiting_cmd.add(new WaitingCmd(BLE_BATTERY_STATUS, null));
					TrendScanPen.this.waiting_cmd.add(new WaitingCmd(BLE_READ_VERSION, null));
					mTrendScanPenHandler.postDelayed(onTimeRun, 250);
					break;

				// Announces the disconnect only if the link was up, so it is not announced again
				// after ErrorProcess already did so. Clearing bCloseCalled lets connect work
				// again.
				case 4:
					Log.d("20170206samLog", "BLEDataConnectCallback BLE_DISCONNECT_FINISH");
					log("BLE disconnect finish");
					log("################################ BLE 斷線 ... 成功 !!");
					mTrendScanPenHandler.removeCallbacks(onTimeRun);
					mTrendScanPenHandler.removeCallbacks(closeWhenImageSent);
					if(isConnect == true) {
						broadcast(REQUEST_DISCONNECT, null);
					}

					isConnect = false;
					IsCPenOpen = false;
					bCloseCalled = false;
					break;

				case 9:
					Log.d("20170206samLog", "BLEDataConnectCallback BLE_DISCONNECT_ERROR");
					log("BLE 斷線錯誤 DISCONNECT ERROR");
					ErrorProcess(Actionstatus);
					break;

				// A checksum failure only records the status; the queue is not advanced here.
				case 6:
					Log.d("20170206samLog", "BLEDataConnectCallback BLE_DATA_TRANSFER_CHECKSUM_FAILED");
					log("Data transfer checksum failed");
					mStatusCode = Actionstatus;
					break;

				// onTimeRun has already removed the failed command from the queue, so posting it
				// after 100 ms moves on to the next queued command.
				case 7:
					Log.d("20170206samLog", "BLEDataConnectCallback BLE_DATA_TRANSFER_ERROR");
					log("Data transfer error, total is " + m_cpen.cbTotalDataLength + " completed = " + m_cpen.cbCurrentTransByte + " percent = " + (m_cpen.cbCurrentTransByte * 100.0 / m_cpen.cbTotalDataLength));
					mStatusCode = 7;
					mTrendScanPenHandler.postDelayed(onTimeRun, 100);
					break;

				// A finished transfer hands the buffer to the reply parser, which also schedules
				// the next command.
				case 5:
					Log.d("20170206samLog", "BLEDataConnectCallback BLE_DATA_TRANSFER_FINISH");
					process_transfered_result();
					break;

				// mContext must be set for this toast, as for the one in the no-response case.
				case 18:
					Log.d("20170206samLog", "BLEDataConnectCallback BLE_CMD_BUSY");
					log("BLE CMD BUSY");
					Toast.makeText(mContext, "Busy", Toast.LENGTH_SHORT).show();
					break;

				case 19:
					Log.d("20170206samLog", "BLEDataConnectCallback BLE_CMD_NEXT");
					log("BLE status command next");
					break;

				case 17:
					Log.d("20170206samLog", "BLEDataConnectCallback BLE_CMD_NO_RSP");
					log("CMD NO RSP");
					Toast.makeText(mContext, "No response", Toast.LENGTH_SHORT).show();
					break;

				// An unknown command from the pen is treated like a connection failure.
				case 16:
					Log.d("20170206samLog", "BLEDataConnectCallback BLE_RECIEVE_UNKNOW_CMD");
					log("RECIEVE UNKNOW CMD");
					ErrorProcess(Actionstatus);
					break;

				// A scan state change cancels the pending issue and appends a scanner status read,
				// which is issued after cmd_delay_time. Its reply queues the image reads.
				case 8:
					Log.d("20170206samLog", "BLEDataConnectCallback BLE_SCAN_STATUS_CHANGE");
					mTrendScanPenHandler.removeCallbacks(onTimeRun);
					log("BLE Scan Status Change");
					TrendScanPen.this.waiting_cmd.add(new WaitingCmd(BLE_READ_SCANNER_STATUS, null));
					mTrendScanPenHandler.postDelayed(onTimeRun, cmd_delay_time);
					break;
				default:
					log("BLE unknown status code = " + Actionstatus);
					break;

            }
        }


    };
	private static final boolean DEBUG = true;
	/**
	 * Pause in milliseconds between handling a reply and issuing the next command; also the poll
	 * interval of closeWhenImageSent.
	 */
	private static final int cmd_delay_time = 100;
	/**
	 * Command codes stored in mCMD_CODE when a command is issued; process_transfered_result
	 * switches on them to read the matching reply.
	 */
	private static final int BLE_CMD_NONE                = 0x0000;
	private static final int BLE_CMD_READ_MEMORY         = 0x0001;
	private static final int BLE_READ_VID                = 0x0002;
	private static final int BLE_READ_PID                = 0x0003;
	private static final int BLE_READ_SERIAL_NUMBERS     = 0x0004;
	private static final int BLE_READ_VERSION            = 0x0005;
	private static final int BLE_READ_BUTTON_STATUS      = 0x0006;
	private static final int BLE_BATTERY_STATUS          = 0x0007;
	private static final int BLE_READ_SCANNER_STATUS     = 0x0008;
	private static final int BLE_READ_SCAN_IMAGE_INFO    = 0x0009;
	private static final int BLE_WRITE_EOP               = 0x000A;
	private static final int BLE_WRITE_SCAN_MODE         = 0x000B;
	private static final int BLE_WRITE_ASSIGN_FILE_AREA  = 0x000C;
	private static final int BLE_CMD_NO_RESPOND          = 0x000E;



    /**
     * Closes any open link first, then connects again through connect(String) with the last stored
     * address.
     */
    Runnable periodReconnect = new Runnable() {
        public void run() {
            // Stop any previous connection attempt.
            // We close connection, and then retry it here

			if (TrendScanPen.isConnect() == true) {
				log("######## BLE 重新連結嘗試 : 必須先斷開連結 ");			
                TrendScanPen.this.close();
			}

			log("######## BLE 重新連結嘗試 : 重新連結 ");
			TrendScanPen.this.connect(mDeviceAddress);
		}
	};
	/**
	 * Queues a battery read and schedules its issue only while connected; the battery reply
	 * handler posts this runnable again every hour.
	 */
	Runnable periodGetBatteryStatus = new Runnable() {
        public void run() {
            if (TrendScanPen.isConnect() == true) {
                TrendScanPen.this.waiting_cmd.add(new WaitingCmd(BLE_BATTERY_STATUS, null));
                mTrendScanPenHandler.postDelayed(onTimeRun, cmd_delay_time);
            }
        }
    };
    /**
     * Sends the deferred disconnect from close() once the pending image reply has been handled.
     */
    private final Runnable closeWhenImageSent = new Runnable() {
        // Polls every cmd_delay_time ms while the image reply is outstanding. The terminate check
        // stops the disconnect from being sent twice if close() has already sent it.
        public void run() {
            if (bImageSent == false) {
                mTrendScanPenHandler.postDelayed(this, cmd_delay_time);
            } else if (terminate == false) {
                log("TrendPen Ready to close, bImageSent = " + bImageSent);
                terminate = true;
                mDeviceAddress = "";
                m_cpen.BLEDeviceDisConnect();
            }
        }
    };
    /**
     * Pending commands in arrival order; onTimeRun removes them from the front and everything else
     * appends.
     */
    private ArrayList<WaitingCmd> waiting_cmd = new ArrayList<WaitingCmd>();
    /**
     * Code of the command most recently issued, which decides how the next reply is parsed.
     */
    private static int mCMD_CODE = BLE_CMD_NONE;
	/**
	 * Height of the image whose memory read was issued last; a value of 0 makes the reply handler
	 * skip decoding.
	 */
	private static int mImageHeight = 0;
    private static Context mContext = null;
    /**
     * Scanner state values compared with byte 2 of a scanner status reply.
     */
    private static final int BLE_SCANNER_NOT_READY       = 0x0000;
    private static final int BLE_SCANNER_READY           = 0x0001;
    private static final int BLE_SCANNER_SCANNING        = 0x0002;
    private static final int BLE_SCANNER_ERROR           = 0x0003;
    /**
     * Error codes from byte 3 of the status reply; image and button data are read only for these
     * two.
     */
    private static final int BLE_ERROR_NO_ERROR          = 0x0000;
    private static final int BLE_ERROR_BUFFER_FULL       = 0x0003;
    /**
     * Interrupt types found at byte 5 of the status reply.
     */
    private static final int BLE_INTERRUPT_NO_INTERRUPT  = 0x0000;
    private static final int BLE_INTERRUPT_IMAGE         = 0x0001;
    private static final int BLE_INTERRUPT_BUTTON        = 0x0002;
    /**
     * Toggled by ButtonCallback and cleared by ScanStopCallback.
     */
    private static boolean isButtonDown = false;
    private static boolean isScaning    = false;
    private static boolean isConnect    = false;
    /**
     * Starts true, so close() can disconnect at once when no scan has begun. ScanStartCallback
     * clears it and a memory reply with a nonzero height sets it again. It is volatile because
     * closeWhenImageSent reads it when it polls.
     */
    private static volatile boolean bImageSent = true;
    /**
     * Connect lock: set by close() and cleared by the disconnect-finished callback. While it is
     * set, both connect overloads return false and image replies are not decoded.
     */
    private static boolean bCloseCalled = false;
    /**
     * True from a connect attempt until close, disconnect or error, so close() also works before
     * the link is reported up.
     */
    private static boolean IsCPenOpen = false;
    private static boolean bSDKReady = false;
    /**
     * Command code plus an optional Bundle of arguments; the keys read are Address, Size, EOP,
     * Height, SCAN_MODE and AREA_NUMBER.
     */
    static class WaitingCmd {
        private int cmd;
        private Bundle data = null;

        public WaitingCmd(int CmdCode, Bundle abundle) {
            cmd = CmdCode;
            data = abundle;
        }

        public int getCmd() {
            return cmd;
        }

        public Bundle getData() {
            return data;
        }
    }

    /**
     * Returns false while the close lock is set or before init. When already connected it only
     * rebroadcasts REQUEST_CONNECT. Otherwise it starts a connection and returns true even if
     * BLEDeviceConnect throws; the real outcome arrives through the callback. Unlike
     * connect(String), it casts mContext to Activity and does not cancel pending runnables.
     */
    public boolean connect(Handler handler, String mac) {
		boolean ret = false;

		log("connect");
		if (bCloseCalled == true) {
			log("######## AntiConnection Lock");			
		} else if (TrendScanPen.isConnect() == true) {
			broadcast(REQUEST_CONNECT, null);
			ret = true;
		} else if (mContext == null) {
			log("CPen not initialized before connect.");
		} else {
			this.terminate = false;
			if (handler != null) {
				mHandler = handler;
			}

			// The cast throws ClassCastException unless init was given an Activity.
			m_cpen = new BluetoothLeDataConnectActive((Activity)mContext);
			m_cpen.setDataConnectCallback(bldDataConnectCallback);
			IsCPenOpen = true;
            try {
            	mDeviceAddress = mac;
            	m_cpen.BLEDeviceConnect(mac);
			} catch (Exception e) {
				e.printStackTrace();
				log(e.getMessage() + "");
			}
			ret = true;
		}

		return ret;
	}

    /**
     * Same outcomes as the other overload, but it first cancels timers left from an earlier
     * connection so they do not fire on the new one.
     */
    public boolean connect(String mac) {
		boolean ret = false;

		log("connect no handler");
		if (bCloseCalled == true) {
			log("######## AntionConnection Lock");			
		} else if (TrendScanPen.isConnect() == true) {
			broadcast(REQUEST_CONNECT, null);
			ret = true;
		} else if (mContext == null) {
			log("CPen not initialized before connect.");					
		} else {
			this.terminate = false;

			mTrendScanPenHandler.removeCallbacks(periodReconnect);
			mTrendScanPenHandler.removeCallbacks(periodGetBatteryStatus);
			mTrendScanPenHandler.removeCallbacks(onTimeRun);

			m_cpen = new BluetoothLeDataConnectActive(mContext);
			m_cpen.setDataConnectCallback(bldDataConnectCallback);					
			mDeviceAddress = mac;
			m_cpen.BLEDeviceConnect(mac);
			IsCPenOpen = true;
			ret = true;
		}

		return ret;
	}

	/**
	 * Does nothing unless a link is up or an attempt is open. It cancels timers, sets the connect
	 * lock, then sends the disconnect only once the image reply has been handled. The
	 * disconnect-finished callback clears the flags when the pen drops.
	 */
	public void close(){
		if (TrendScanPen.isConnect() == true || IsCPenOpen == true) {
			mTrendScanPenHandler.removeCallbacks(periodReconnect);
			mTrendScanPenHandler.removeCallbacks(periodGetBatteryStatus);
			mTrendScanPenHandler.removeCallbacks(onTimeRun);

			IsCPenOpen = false;
			bCloseCalled = true;
			log("######## Enable AntiConnection Lock");

			log("TrendPen Try to close, bImageSent = " + bImageSent + " terminate = " + terminate);
			// The image reply is handled on the callback thread, so the disconnect is deferred
			// until it has been handled instead of blocking here.
			if (bImageSent == false) {
				// Removing before posting keeps at most one pending poller.
				mTrendScanPenHandler.removeCallbacks(closeWhenImageSent);
				mTrendScanPenHandler.postDelayed(closeWhenImageSent, cmd_delay_time);
				return;
			}
			log("TrendPen Ready to close, bImageSent = " + bImageSent);

			// terminate makes sure the disconnect is sent only once if close() runs again or the
			// poller has already sent it.
			if (terminate == false) {
                terminate = true;
				mDeviceAddress = "";
				m_cpen.BLEDeviceDisConnect();
			}
		}
	}

    private Thread threadConnect = null;
    /**
     * Issues one queued command per run and does not post itself again after issuing; the next run
     * comes from reply handling or from status 7 or 8. When the queue is empty it checks again
     * every 500 ms.
     */
    private Runnable onTimeRun = new Runnable() {
        public void run() {
            if( !waiting_cmd.isEmpty() ) {
                WaitingCmd obj = waiting_cmd.remove(0);
                int cmd = obj.getCmd();
                Bundle data = obj.getData();
                // Recorded before the call so the reply is parsed as this command.
                mCMD_CODE = cmd;
                switch (cmd) {
                    case BLE_CMD_READ_MEMORY:
                        try {
                            Log.d("20170206samLog", "BLE_CMD_READ_MEMORY");
                            byte[] MemAddr;
                            byte[] MemSize;
                            byte Eop;

                            // Java asserts only run when assertions are enabled; otherwise a null
                            // Bundle fails at the next line and is caught below.
                            assert data != null;
                            MemAddr = data.getByteArray("Address");
                            MemSize = data.getByteArray("Size");
                            Eop = data.getByte("EOP");
                            // Taken from the queued entry so the reply handler knows this reply is
                            // an image.
                            mImageHeight = data.getInt("Height");
                            log("in runnable, image Height = " + mImageHeight);
                            // Timing starts when the read is issued, so the logged transfer time
                            // includes the whole transfer.
                            StartTime = System.currentTimeMillis();
                            m_cpen.Read_Memory(MemAddr, MemSize, Eop);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case BLE_READ_VID:
                        try {
                            Log.d("20170206samLog", "BLE_READ_VID");
                            m_cpen.Read_VID();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case BLE_READ_PID:
                        try {
                            Log.d("20170206samLog", "BLE_READ_PID");
                            mCMD_CODE = BLE_READ_PID;
                            m_cpen.Read_PID();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case BLE_READ_SERIAL_NUMBERS:
                        try {
                            Log.d("20170206samLog", "BLE_READ_SERIAL_NUMBERS");
                            m_cpen.Read_Serial_Number();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case BLE_READ_VERSION:
                        try {
                            Log.d("20170206samLog", "BLE_READ_VERSION");
                            m_cpen.Read_Version();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case BLE_READ_BUTTON_STATUS:
                        try {
                            Log.d("20170206samLog", "BLE_READ_BUTTON_STATUS");
                            m_cpen.Read_Button_Status();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case BLE_BATTERY_STATUS:
                        try {
                            Log.d("20170206samLog", "BLE_BATTERY_STATUS");
                            m_cpen.Read_Battery_Status();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case BLE_READ_SCANNER_STATUS:
                        try {
                            Log.d("20170206samLog", "BLE_READ_SCANNER_STATUS");
                            Log.i("ZenveTia", "******** command Read Scanner Status issuing");
                            m_cpen.Read_Scanner_Status();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case BLE_READ_SCAN_IMAGE_INFO:
                        try {
                            Log.d("20170206samLog", "BLE_READ_SCAN_IMAGE_INFO");
                            m_cpen.Read_Scan_Image_Info();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case BLE_WRITE_EOP:
                        try {
                            Log.d("20170206samLog", "BLE_WRITE_EOP");
                            assert data != null;
                            byte StatusOfprocess = data.getByte("EOP");
                            m_cpen.Write_EOP(StatusOfprocess);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case BLE_WRITE_SCAN_MODE:
                        try {
                            Log.d("20170206samLog", "BLE_WRITE_SCAN_MODE");
                            assert data != null;
                            byte ScanMode = data.getByte("SCAN_MODE");
                            log("before calling Write_Scan_Mode, mContext = " + mContext);
                            log("is it a activity? " + (mContext instanceof Activity));
                            log("命令發送佇列 : 設置掃描影像品質, Param = " + Integer.toHexString(ScanMode));
                            m_cpen.Write_Scan_Mode(ScanMode);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case BLE_WRITE_ASSIGN_FILE_AREA:
                        try {
                            Log.d("20170206samLog", "BLE_WRITE_ASSIGN_FILE_AREA");
                            assert data != null;
                            byte AreaNumber = data.getByte("AREA_NUMBER");
                            m_cpen.Write_Assign_File_Area(AreaNumber);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case BLE_CMD_NONE:
                    default:
                        break;
                }
            } else {
                // Polls the empty queue again in 500 ms.
                mTrendScanPenHandler.postDelayed(this, 500);
            }
        }
    };

    /**
     * Copies the code into what and the bundle into the message data; does nothing when no handler
     * was given.
     */
    private static void sendMsgToHandler(int what, Bundle bundle) {
		log("sendMsgToHandler");
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage();
			if (bundle != null) {
				msg.setData(bundle);
			}
			msg.what = what;
			mHandler.sendMessage(msg);
		}
	}

    /**
     * Sends through LocalBroadcastManager, so only receivers in this app's process get it, and
     * mContext must be set. Disconnect extras go under "data". For battery and firmware, data must
     * not be null: the code is added to that bundle and all of its entries are merged into the
     * intent extras.
     */
    private static void broadcast(int what, Bundle data) {
		Intent intent = new Intent();
		intent.setAction("com.zenvetia.WorldPenScan.ACTION");

		switch (what) {
			case REQUEST_HANDLEBITMAP:
				log("REQUEST_HANDLEBITMAP");
	        	intent.putExtra("code", 10);
				break;
			case REQUEST_CONNECT:
				log("REQUEST_CONNECT");
				intent.putExtra("code", 15);
				break;
			case REQUEST_DISCONNECT:
				log("REQUEST_DISCONNECT");
	        	intent.putExtra("code", 14);
	        	if (data != null) {
	        		intent.putExtra("data", data);
	        	}
				break;
			case REQUEST_BUTTONDOWN:
				log("REQUEST_BUTTONDOWN");
	        	intent.putExtra("code", 11);
				break;
			case REQUEST_UPDATE_BATTERY:
				log("REQUEST_UPDATE_BATTERY");
				// Writes the code into the caller's bundle before merging it.
				data.putInt("code", 16);
	        	intent.putExtras(data);
				break;
			case REQUEST_UPDATE_FIRMWARE:
            	data.putInt("code", 17);
            	intent.putExtras(data);
            	break;
			default:
				break;
		}

		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	} 

    private static void log(String text) {
        Log.d(TAG, text);
    } 

	/**
	 * Only logs; there is no scan setup for either mode.
	 */
	public void SetupForCJKScan() {
		log("SetupForCJKScan");
	}

	public void SetupForNonCJKScan() {
		log("SetupForNonCJKScan");
	}

	/**
	 * Returns 0 until a VID reply has been parsed.
	 */
	public short getVID() {
		return mVID;
	}

	/**
	 * Returns 0 until a PID reply has been parsed.
	 */
	public short getPID() {
		return mPID;
	}
	
	public static void setWaitDisconnectObject(Object waitDisconnectObj) {
		mWaitDisconnectObject = waitDisconnectObj;
	}

	private int mCodeOfInitializeWrapper = 0;
}
