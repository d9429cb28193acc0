/*
 * Answers network-state questions through ConnectivityManager and sends JSON-typed POST requests
 * with no body. Each state check gets the service from the given Context, catches any exception,
 * logs it at debug level and falls back to false or a fixed message, so callers never see an
 * exception. The checks differ in which networks they consult (the active one, or mobile, Wi-Fi
 * and Ethernet by type) and in whether isAvailable alone is enough or isConnected is also
 * required. The two POST helpers share the same steps: 3000 ms connect and read timeouts, no
 * caching, redirects followed, and the response body returned only for status 200, otherwise an
 * empty string.
 */
package com.zenvetia.ppbasicsupport;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * The class of network util.
 */
public class NetworkUtil {

    /**
     * Define the log tag
     */
    private static final String TAG = NetworkUtil.class.getSimpleName();

    /**
     * Check's the active network is available
     *
     * @param context The context.
     * @return true, if available
     */
    public static boolean isAvailable(Context context) {
        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null service falls through to false, the same result as having no active network.
            if (connManager != null) {
                NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
                // Only the active network is checked here, and availability alone is enough, so an
                // available network that is not yet connected still gives true.
                return (activeNetwork != null && activeNetwork.isAvailable());
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.getMessage());
        }
        return false;
    }

    /**
     * Check's the network is available and connected
     *
     * @param context The context.
     * @return true, if available and connected
     */
    public static boolean isConnected(Context context) {
        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager != null) {
                NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
                // Adds isConnected to the isAvailable test, which makes this the stricter of the
                // two active-network checks.
                return (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected());
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.getMessage());
        }
        return false;
    }


    /**
     * Gets the name of connected network interface (mobile, WiFi or Ethernet)
     *
     * @param context The context
     * @return The String of network type name
     */
    public static String getNetworkTypeName(Context context) {
        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager != null) {
                NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo ethernet = connManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);

                // The order sets precedence: when mobile and Wi-Fi are both connected, the mobile
                // type name is returned, and Ethernet is reported only when neither of the others
                // is connected.
                if (mobile != null && mobile.isAvailable() && mobile.isConnected()) {
                    return mobile.getTypeName();
                } else if (wifi != null && wifi.isAvailable() && wifi.isConnected()) {
                    return wifi.getTypeName();
                } else if (ethernet != null && ethernet.isAvailable() && ethernet.isConnected()) {
                    return ethernet.getTypeName();
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.getMessage());
        }
        // Returned both when nothing is connected and after an exception, so callers cannot tell
        // the two cases apart.
        return "No network is connected";
    }

    /**
     * Determines whether WiFi (or Ethernet) connected or not
     *
     * @param context The context.
     * @return true, if WIFI or Ethernet connected
     */
    public static boolean isWifiConnected(Context context) {
        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager != null) {
                NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                boolean wifiConnected = (wifi != null && wifi.isAvailable() && wifi.isConnected());
                // Ethernet is consulted only when Wi-Fi is not connected, so a connected Ethernet
                // link also makes this method return true.
                if (!wifiConnected) {
                    NetworkInfo ethernet = connManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
                    wifiConnected = (ethernet != null && ethernet.isAvailable() && ethernet.isConnected());
                }
                return wifiConnected;
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.getMessage());
        }
        return false;
    }

    /**
     * Determines whether Mobile, Wifi or Ethernet Network are available or not.
     *
     * @param context The context.
     * @return true, if Mobile, Wifi or Ethernet Network are available
     */
    public static boolean isWifiOrMobileAvailable(Context context) {
        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager != null) {
                NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo ethernet = connManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
                // Unlike isWifiOrMobileConnected, an available but unconnected network of any of
                // the three types is enough for true.
                return ((wifi != null && wifi.isAvailable()) ||
                        (mobile != null && mobile.isAvailable()) ||
                        (ethernet != null && ethernet.isAvailable())
                );
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.getMessage());
        }
        return false;
    }

    /**
     * Determines whether WiFi/Mobile/Ethernet connected or not.
     *
     * @param context The context.
     * @return true, if WiFi/Mobile/Ethernet is connected.
     */
    public static boolean isWifiOrMobileConnected(Context context) {
        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager != null) {
                NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo ethernet = connManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
                // Any one of the three types that is both available and connected makes the result
                // true; the order only decides which is tested first.
                return ((wifi != null && wifi.isAvailable() && wifi.isConnected()) ||
                        (mobile != null && mobile.isAvailable() && mobile.isConnected()) ||
                        (ethernet != null && ethernet.isAvailable() && ethernet.isConnected())
                );
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.getMessage());
        }
        return false;
    }


    /**
     * This Http Cleint POST method invoke the URL and return the data in JSON format.
     *
     * @param endpointURL
     * @return The HTTP respoonse
     */
    static public String httpUrlConnPost(String endpointURL) {
        // Stays empty unless a 200 response is read in full, so an empty string covers errors,
        // other status codes and empty bodies alike.
        String respString = "";
        HttpURLConnection httpUrlConnection = null;

        try {
            URL url = new URL(endpointURL);
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            // Connect and read each allow 3000 ms, so an unreachable host or a stalled server can
            // hold the caller for about three seconds in each phase.
            httpUrlConnection.setConnectTimeout(3000);
            httpUrlConnection.setUseCaches(false);
            httpUrlConnection.setInstanceFollowRedirects(true);

            httpUrlConnection.setReadTimeout(3000);
            httpUrlConnection.setDoInput(true);
            // Output is enabled but nothing is written, so the POST goes out with an empty body.
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setRequestMethod("POST");
            httpUrlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            httpUrlConnection.connect();

            // 判断请求是否成功
            if (httpUrlConnection.getResponseCode() == 200) {
                // 获取返回的数据
                InputStream instIn = httpUrlConnection.getInputStream();
                // Decodes with the platform default charset, not with the charset named in the
                // request header.
                BufferedReader input = new BufferedReader(new InputStreamReader(instIn));
                StringBuffer respStringBuf = new StringBuffer();

                String line = "";
                // readLine drops line breaks, so a body of several lines comes back as one joined
                // line.
                while ((line = input.readLine()) != null) {
                    respStringBuf.append(line);
                }

                instIn.close();
                input.close();

                respString = respStringBuf.toString();
            }
        } catch (Exception e) {
            // Malformed URLs, timeouts and I/O errors all end up here, print a stack trace and
            // leave respString empty.
            e.printStackTrace();
        } finally {
            if (httpUrlConnection != null) {
                // Runs on every path, including failures after openConnection, to release the
                // connection.
                httpUrlConnection.disconnect();
            }
        }

        return respString;
    }


    /**
     * This Http Cleint POST method invoke the URL and return the data (JSON).
     *
     * @param endpointURL
     * @return The https response
     */
    public static String httpsUrlConnPost(String endpointURL) {
        String respString = "";
        HttpsURLConnection httpUrlConnection = null;

        try {
            URL url = new URL(endpointURL);
            // The cast requires an https URL; any other scheme throws ClassCastException, which is
            // caught below and yields an empty string.
            httpUrlConnection = (HttpsURLConnection) url.openConnection();
            httpUrlConnection.setConnectTimeout(3000);
            httpUrlConnection.setUseCaches(false);
            httpUrlConnection.setInstanceFollowRedirects(true);

            httpUrlConnection.setReadTimeout(3000);
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setRequestMethod("POST");
            httpUrlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            httpUrlConnection.connect();

            // 判断请求是否成功
            if (httpUrlConnection.getResponseCode() == 200) {
                // 获取返回的数据
                InputStream instIn = httpUrlConnection.getInputStream();
                // Same default-charset decoding and line joining as in the plain HTTP helper.
                BufferedReader input = new BufferedReader(new InputStreamReader(instIn));
                StringBuffer respStringBuf = new StringBuffer();

                String line = "";
                while ((line = input.readLine()) != null) {
                    respStringBuf.append(line);
                }

                instIn.close();
                input.close();

                respString = respStringBuf.toString();
            }
        } catch (Exception e) {
            // As in httpUrlConnPost, any failure leaves the empty string as the result.
            e.printStackTrace();
        } finally {
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
        }
        return respString;
    }
}
