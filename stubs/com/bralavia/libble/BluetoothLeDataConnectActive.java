package com.bralavia.libble;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * Stand-in for the pen maker's BLE connection library (libble's BluetoothLeDataConnectActive),
 * which can't be had, together with the second-generation scan pen it talks to: a plain
 * stand-in pen with no radio. The pen answers the library's commands with the reply layouts
 * TrendScanPen parses (2 header bytes: command code, 0 for success; values big-endian):
 *   Read_VID / Read_PID     header, u16
 *   Read_Serial_Number      header, the pen's address without ':' in ASCII
 *   Read_Version            header, the 4 characters of the firmware version
 *   Read_Battery_Status     header, min, max, current battery millivolts (s16 each)
 *   Read_Scanner_Status     69 bytes: header, [2] state (1 ready), [3] error (0, 3 memory full),
 *                           [4] pairs (1), [5] message type (1 image, 2 button), [6] count,
 *                           [21..] per image addr u32, size u32, lines u32 (at most 4)
 *   Read_Memory             header, the memory bytes asked for; EOP 1 frees that image
 *   Read_Button_Status      header, button presses not yet reported
 *   Read_Scan_Image_Info    header, number of images held
 *   Write_*                 header, the value written
 * Statuses go to the callback on the main looper, as the library's do: 2 connected, 4
 * disconnected, 5 reply ready, 8 the pen has news (scan or button), 9 the link was lost.
 *
 * The host (a test or the start example) plays the pen's user through the static calls: scan
 * makes the pen hold the image of a file (any format javax.imageio reads) in the raw format
 * documented in com.zenvetia.utility.raw2bmp.raw2bmp, read at 300 dpi (scan mode 0x10) or
 * sampled twice as fine at 600 dpi (0x50); pressButton; setBatteryVoltage; setInRange(false)
 * takes the pen out of reach (a live link is lost, connects get no answer).
 */
public class BluetoothLeDataConnectActive {
	public static final String PEN_NAME = "SCANPEN-01";
	public static final String PEN_ADDRESS = "5C:F8:21:00:00:01";
	private static final int VID = 0x0A93;
	private static final int PID = 0x0202;
	private static final String FIRMWARE = "1.02";
	private static final int BATTERY_MIN = 3400, BATTERY_MAX = 4200;
	private static final int MAX_IMAGES = 4;

	/** Called with the status of the link or of a command. */
	public interface BLEDataConnectCallback {
		void BLEDataConnecttatus(int status);
	}

	public byte[] ReceiveDataBuffer;
	public int cbTotalDataLength;
	public int cbCurrentTransByte;

	private BLEDataConnectCallback mCallback;

	/* the pen: one for the whole run */
	private static BluetoothLeDataConnectActive sLink;
	private static boolean sInRange = true;
	private static byte sScanMode = 0x10;
	private static int sBatteryMv = BATTERY_MAX;
	private static int sButtons = 0;
	private static final ByteArrayOutputStream sMemory = new ByteArrayOutputStream();
	private static final ArrayList<int[]> sImages = new ArrayList<int[]>(); /* addr, size, lines, reported */
	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	public BluetoothLeDataConnectActive(Context context) {
	}

	public void setDataConnectCallback(BLEDataConnectCallback callback) {
		mCallback = callback;
	}

	public void BLEDeviceConnect(String address) {
		if (sInRange && PEN_ADDRESS.equals(address)) {
			sLink = this;
			status(2);
		}
	}

	public void BLEDeviceDisConnect() {
		if (sLink == this) {
			sLink = null;
		}
		status(4);
	}

	public void Read_Memory(byte[] addr, byte[] size, byte eop) {
		int a = int32(addr), n = int32(size);
		byte[] memory = sMemory.toByteArray();
		if (a < 0 || n < 0 || a + n > memory.length) {
			n = 0;
		}
		byte[] data = new byte[n];
		System.arraycopy(memory, a, data, 0, n);
		if (eop == 1) {
			for (int i = 0; i < sImages.size(); i++) {
				if (sImages.get(i)[0] == a) {
					sImages.remove(i);
				}
			}
			if (sImages.isEmpty()) {
				sMemory.reset();
			}
		}
		reply(0x01, data);
	}

	public void Read_VID() {
		reply(0x02, u16(VID));
	}

	public void Read_PID() {
		reply(0x03, u16(PID));
	}

	public void Read_Serial_Number() {
		reply(0x04, PEN_ADDRESS.replace(":", "").getBytes());
	}

	public void Read_Version() {
		reply(0x05, FIRMWARE.getBytes());
	}

	public void Read_Button_Status() {
		reply(0x06, new byte[]{(byte) sButtons});
	}

	public void Read_Battery_Status() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(u16(BATTERY_MIN), 0, 2);
		out.write(u16(BATTERY_MAX), 0, 2);
		out.write(u16(sBatteryMv), 0, 2);
		reply(0x07, out.toByteArray());
	}

	/** Reports the new images first, else the button presses; what is left raises status 8 again. */
	public void Read_Scanner_Status() {
		byte[] data = new byte[67];
		data[0] = 1;
		data[1] = (byte) (sImages.size() >= MAX_IMAGES ? 3 : 0);
		data[2] = 1;
		if (newImages() > 0) {
			data[3] = 1;
			int count = 0;
			for (int[] image : sImages) {
				if (image[3] == 0) {
					image[3] = 1;
					for (int k = 0; k < 3; k++) {
						System.arraycopy(u32(image[k]), 0, data, 19 + count * 12 + k * 4, 4);
					}
					count++;
				}
			}
			data[4] = (byte) count;
		} else if (sButtons > 0) {
			data[3] = 2;
			data[4] = (byte) sButtons;
			sButtons = 0;
		}
		reply(0x08, data);
	}

	public void Read_Scan_Image_Info() {
		reply(0x09, new byte[]{(byte) sImages.size()});
	}

	public void Write_EOP(byte eop) {
		reply(0x0A, new byte[]{eop});
	}

	public void Write_Scan_Mode(byte mode) {
		if (mode == 0x10 || mode == 0x50) {
			sScanMode = mode;
		}
		reply(0x0B, new byte[]{sScanMode});
	}

	public void Write_Assign_File_Area(byte area) {
		reply(0x0C, new byte[]{area});
	}

	/** The user sweeps the pen over the image in the file; false when the pen can't take it. */
	public static boolean scan(String imageFile) {
		BufferedImage image;
		try {
			image = ImageIO.read(new File(imageFile));
		} catch (IOException e) {
			return false;
		}
		if (image == null || sImages.size() >= MAX_IMAGES) {
			return false;
		}
		int scale = sScanMode == 0x50 ? 2 : 1;
		int samples = image.getHeight() * scale, lines = image.getWidth() * scale;
		byte[] raw = new byte[4 + samples * lines];
		System.arraycopy(u16(samples), 0, raw, 0, 2);
		System.arraycopy(u16(lines), 0, raw, 2, 2);
		for (int line = 0; line < lines; line++) {
			for (int s = 0; s < samples; s++) {
				int rgb = image.getRGB(line / scale, image.getHeight() - 1 - s / scale);
				int grey = (((rgb >> 16) & 0xff) * 299 + ((rgb >> 8) & 0xff) * 587 + (rgb & 0xff) * 114) / 1000;
				raw[4 + line * samples + s] = (byte) grey;
			}
		}
		sImages.add(new int[]{sMemory.size(), raw.length, lines, 0});
		sMemory.write(raw, 0, raw.length);
		news();
		return true;
	}

	public static void pressButton() {
		sButtons++;
		news();
	}

	public static void setBatteryVoltage(int millivolts) {
		sBatteryMv = millivolts;
	}

	public static void setInRange(boolean inRange) {
		sInRange = inRange;
		if (!inRange && sLink != null) {
			BluetoothLeDataConnectActive link = sLink;
			sLink = null;
			link.status(9);
		}
	}

	private static int newImages() {
		int count = 0;
		for (int[] image : sImages) {
			count += 1 - image[3];
		}
		return count;
	}

	private static void news() {
		if (sLink != null) {
			sLink.status(8);
		}
	}

	private void reply(int cmd, byte[] value) {
		if (sLink != this) {
			return;
		}
		final byte[] data = new byte[2 + value.length];
		data[0] = (byte) cmd;
		System.arraycopy(value, 0, data, 2, value.length);
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				ReceiveDataBuffer = data;
				cbTotalDataLength = cbCurrentTransByte = data.length;
				mCallback.BLEDataConnecttatus(5);
				if (cmd == 0x08 && (newImages() > 0 || sButtons > 0)) {
					news();
				}
			}
		});
	}

	private void status(final int status) {
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				mCallback.BLEDataConnecttatus(status);
			}
		});
	}

	private static byte[] u16(int v) {
		return new byte[]{(byte) (v >> 8), (byte) v};
	}

	private static byte[] u32(int v) {
		return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
	}

	private static int int32(byte[] b) {
		return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
	}
}
