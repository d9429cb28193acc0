/*
 * Sends one tracking hit as an HTTP GET from a single shared instance. Callers fill in server
 * address, site id, user id, unique id, page url, resolution and device info through the setters,
 * then call sendTrace. sendTrace checks that each value is present; if all are, it starts a
 * background task that builds the query URL, opens the connection, reads and logs the whole
 * response body. If any value is missing, it shows a toast instead and nothing is sent.
 */
package com.zenvetia.piwikaar;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import com.zenvetia.worldpenscan.utility.Const;
import java.nio.charset.StandardCharsets;

public class PiwikObject {
    /**
     * All start null; sendTrace will not send until each of these has been given a non-empty
     * value.
     */
    private String mServerAddress, mUserID, mUniqueID, mURL, mIDSite, mRes, mDeviceInfo;
    private static PiwikObject mInstance = null;
    /**
     * Replaced on every getInstance call and used only for the missing-parameter toast.
     */
    private static Context mContext;
    /**
     * 15000 ms, applied to both the connect timeout and the read timeout.
     */
    private final int NETWORK_CONNECT_TIMEOUT = 15 * 1000;
    private final String INTERNET_ERROR = "connect time out";

    /**
     * Fixed values sent as the rec and apiv query parameters.
     */
    private String mRec = "1";
    private String mApiv = "1";

    private PiwikObject(Context context) {
        init(context);
    }

    private void init(Context context) {
    }

    /**
     * The first call creates the instance; later calls return that same object but still store the
     * newer context.
     */
    public static PiwikObject getInstance(Context context) {
        mContext = context;
        if (mInstance == null) {
            mInstance = new PiwikObject(context);
        }
        return mInstance;
    }

    public void setDeviceInfo(String inString) {
        mDeviceInfo = inString;
    }

    public void setRes(String inString) {
        mRes = inString;
    }

    public void setURL(String inString) {
        mURL = inString;
    }

    /**
     * The raw value is stored first so it stays if encoding throws; otherwise the UTF-8
     * URL-encoded form replaces it, e.g. "a b" becomes "a+b".
     */
    public void setUserID(String inString) {
        mUserID = inString;

        try {
            mUserID = URLEncoder.encode(inString, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void setUniqueID(String inString) {
        mUniqueID = inString;
    }

    public void setIDSite(String inString) {
        mIDSite = inString;
    }

    public void setTraceServerAddress(String inString) {
        mServerAddress = inString;
    }

    /**
     * Returns seven flags, true where a value is null or empty, in this order: server, unique id,
     * user id, url, site id, res, device info. For example, with only mRes unset, arg[5] is true,
     * the toast shows and no request starts.
     */
    public boolean[] sendTrace() {
        boolean arg[] = new boolean[7];
        int isTrue = 0;
        if (mServerAddress == null || mServerAddress.isEmpty()) {
            arg[0] = true;
        }
        if (mUniqueID == null || mUniqueID.isEmpty()) {
            arg[1] = true;
        }
        if (mUserID == null || mUserID.isEmpty()) {
            arg[2] = true;
        }
        if (mURL == null || mURL.isEmpty()) {
            arg[3] = true;
        }
        if (mIDSite == null || mIDSite.isEmpty()) {
            arg[4] = true;
        }
        if (mRes == null || mRes.isEmpty()) {
            arg[5] = true;
        }
        if (mDeviceInfo == null || mDeviceInfo.isEmpty()) {
            arg[6] = true;
        }

        // A single missing value is enough to block sending.
        for (boolean b : arg) {
            if (b) {
                isTrue = 1;
                break;
            }
        }

        if (isTrue == 0) {
            SendInfoAsyncTask modSendInfoTask;
            modSendInfoTask = new SendInfoAsyncTask();
            // The network work runs in doInBackground, off the main thread.
            modSendInfoTask.execute();
        } else {
            Toast.makeText(mContext, "has parameter not filled in", Toast.LENGTH_SHORT).show();
        }

        return arg;
    }

    private class SendInfoAsyncTask extends AsyncTask<Void, Integer, String> {

        public SendInfoAsyncTask() {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected String doInBackground(Void... params) {
            // Returns "ok" whatever the outcome, since sendTraceContent reports no result.
            sendTraceContent();
            return "ok";

        }

        @Override
        protected void onPostExecute(String output) {
        }
    }

    private void sendTraceContent() {
        // Values are joined exactly as stored; only the user id was URL-encoded by its setter.
        String urlString = "http://" + mServerAddress + "/piwik.php?idsite=" + mIDSite +
                "&rec=" + mRec + "&apiv=" + mApiv + "&uid=" + mUserID +
                "&res=" + mRes + "&_id=" + mUniqueID + "&url=" + mURL;
        Log.d("20180925joshLoga", "a urlstring: " + urlString);

        HttpURLConnection conn = null;
        try {
            URL url = new URL(Const.serviceUrl(urlString));
            conn = (HttpURLConnection) url.openConnection();
            if (conn != null) {
                //timeout:15s
                conn.setConnectTimeout(NETWORK_CONNECT_TIMEOUT);
                conn.setReadTimeout(NETWORK_CONNECT_TIMEOUT);
                conn.setRequestMethod("GET");
                // The device info string is sent as the User-Agent header.
                conn.setRequestProperty("User-Agent", mDeviceInfo);
                conn.connect();

                // For an HTTP error status getInputStream throws IOException, which the catches
                // below handle.
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuffer sb = new StringBuffer();
                String line = "";
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
                Log.d("20180903joshLog", "html: " + sb.toString());
            }

        } catch (SocketTimeoutException e) {
            // Every failure is printed and dropped, so callers get no signal that the hit was
            // lost.
            e.printStackTrace();

        } catch (MalformedURLException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // Runs on both success and failure so the connection is always released.
            if (conn != null)
                conn.disconnect();
        }

    }

}
