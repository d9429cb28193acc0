/*
 * Downloads one file from an FTP server to a local path and reports percent progress to a
 * listener. connect() opens the session on the host, or on a host and port taken from a system
 * property, logs in, and then sets active mode, binary transfer and a larger buffer. download()
 * and getFtpFileSize() both call connect() first whenever the shared client is not connected.
 * download() asks for the remote size before the transfer so that each write can be turned into a
 * percentage, and it ends with a finish or a fault callback.
 */
package com.zenvetia.worldpenscan.utility;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;

import org.apache.commons.io.output.CountingOutputStream;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FtpManager {

    /**
     * Tag for log output
     */
    private static final String TAG = "FtpManager";

    /**
     * Debug flag for log output
     */
    private static final boolean DEBUG = false;

    private String host = "ftp.example";

    private String user = "demo_user";

    private String password = "PASSWORD_PLACEHOLDER";

    /**
     * Buffer size in bytes, given to the client only after a successful login.
     */
    private int BUFFSIZE = 65535;

    /**
     * Data-connection timeout in milliseconds, applied at the start of each download.
     */
    private int TIMEOUT = 15000;

    /**
     * One client is shared by every method here; connect() creates a new one only if this is null.
     */
    FTPClient ftpClient = new FTPClient();

    public void setLoginInfo(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Returns true only when login succeeds; socket and I/O errors are printed and give false. A
     * port that is not a number throws NumberFormatException out of this method, because only I/O
     * errors are caught.
     */
    public boolean connect() {
        if (ftpClient == null) {
            ftpClient = new FTPClient();
        }

        boolean isSuccess = false;
        try {
            // The system property "worldpenscan.ftp.host" ("host:port") points the dictionary
            // server at another machine; unset, the given host is used on the FTP port.
            String[] target = System.getProperty("worldpenscan.ftp.host", host).split(":");
            if (target.length > 1) {
                ftpClient.connect(target[0], Integer.parseInt(target[1]));
            } else {
                ftpClient.connect(target[0]);
            }
            isSuccess = ftpClient.login(user, password);
            if (isSuccess) {
                // These settings are applied only after login succeeds. Binary type keeps the
                // file's bytes unchanged, whereas ASCII type could rewrite line endings.
                ftpClient.enterLocalActiveMode();
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                ftpClient.setBufferSize(BUFFSIZE);
            }
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return isSuccess;
    }

    public void disconnect() {
        if (ftpClient != null) {
            try {
                ftpClient.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void download(final String downPath, final String localPath, final OnDownloadListener listener) {
        try {
            // The result of connect() is not checked here; any failure after this point is
            // reported through onDownloadFault by the catch blocks or the false result of
            // retrieveFile.
            if (!ftpClient.isConnected()) {
                connect();
            }
            ftpClient.setDataTimeout(TIMEOUT);
            final long ftpFileSize = getFtpFileSize(downPath);
            FileOutputStream fos = new FileOutputStream(localPath);
            CountingOutputStream cos = new CountingOutputStream(fos) {
                @Override
                protected void beforeWrite(int n) {
                    super.beforeWrite(n);
                    // Progress is the bytes counted so far times 100, divided by the remote size:
                    // 512 of 2048 bytes gives 51200 / 2048 = 25. beforeWrite runs before each
                    // write, so the count does not yet include the bytes about to be written.
                    int percent = (int) (Math.round(getCount() * 100L) / ftpFileSize);

                    // Download in progress
                    listener.onDownloading(percent);
                }

            };
            boolean isSuccessGetFile = ftpClient.retrieveFile(downPath, cos);
            fos.close();
            if (isSuccessGetFile) {
                listener.onDownloadFinish();
            } else {
                listener.onDownloadFault();
            }
        } catch (SocketException e) {
            listener.onDownloadFault();
            e.printStackTrace();
        } catch (IOException e) {
            listener.onDownloadFault();
            e.printStackTrace();
        } catch (Exception e) {
            listener.onDownloadFault();
            e.printStackTrace();
        }
    }

    /**
     * Get ftp file size
     */
    public long getFtpFileSize(String downPath) throws Exception {
        if (!ftpClient.isConnected()) {
            connect();
        }

        FTPFile[] files = ftpClient.listFiles(downPath);
        long size = 0L;
        // A size is reported only when the listing returns exactly one entry and it is a regular
        // file; a directory, a missing path or several matches all give 0.
        if (files.length == 1 && files[0].isFile()) {
            size = files[0].getSize();
        }

        return size;
    }

    /**
     * Callbacks run on the thread that called download(): progress during retrieveFile, and the
     * result after it.
     */
    public interface OnDownloadListener {

        void onDownloadFinish();

        void onDownloading(int percent);

        void onDownloadFault();
    }

    /**
     * Method for log
     *
     * @param msg Message
     */
    private static void log(String msg) {
        // With DEBUG set to false here, nothing is logged.
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }
}
