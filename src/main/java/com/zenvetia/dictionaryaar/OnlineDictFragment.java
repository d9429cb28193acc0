/*
 * Shows a dictionary lookup result in a WebView. A caller adds DicResultContent items, and
 * optionally the language pair and search word, through dictContentAdd. On every onResume,
 * updateView renders the first item's HTML when the pair is English and Traditional Chinese in
 * either direction, and otherwise loads a translation web page for the pair and search word. The
 * WebView exists only after onCreateView, so updateView does nothing before that or while either
 * language is unset. getActiveDictionary reports the engine of the first item flagged to show on
 * the web.
 */
package com.zenvetia.dictionaryaar;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.zenvetia.worldpenscan.utility.Const;

import java.util.ArrayList;


public class OnlineDictFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * Created in the constructor, so the later null checks only matter if the field is reset
     * elsewhere.
     */
    private ArrayList<DicResultContent> mDictResultContentList = null;
    private WebView mWebBrowser;
    private WebChromeClient mWebChromeClient;
    private String mSrcLang;
    private String mTargetLang;
    private String mSearchKey;
    private int mCurrentSelectedDict = 0;
    /**
     * Holds the direct translation URL, while the WebView loads the same URL passed through
     * Const.serviceUrl.
     */
    private String mGoogleRedirect;

    public OnlineDictFragment() {
        // The field is still null here, so this branch always runs when the object is constructed.
        if (mDictResultContentList == null) {
            mDictResultContentList = new ArrayList<DicResultContent>();
            mCurrentSelectedDict = 0;
        }

    }

    /**
     * Arguments set through a Bundle are kept by the framework when it recreates the fragment with
     * the no-argument constructor.
     */
    public static OnlineDictFragment newInstance(String param1, String param2) {

        OnlineDictFragment fragment = new OnlineDictFragment();
        Bundle args = new Bundle();

        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("20201123BorisA", "onCreate online 1 - 0");
        if (mDictResultContentList == null) {
            mDictResultContentList = new ArrayList<DicResultContent>();
            mCurrentSelectedDict = 0;
        }

        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("20201123BorisA", "產生畫面!");
        View rootView = inflater.inflate(R.layout.fragment_online_dict, container, false);
        mWebBrowser = (WebView) rootView.findViewById(R.id.google_yahoo_dict_webview);

        Log.d("20201123BorisA", "產生畫面! mWebBrowser = " + mWebBrowser);


        // Account for Lollipop mixed content blocking of web resources
        if (mWebBrowser != null) {
            mWebChromeClient = new WebChromeClient();
            // The mixed-content setting exists from API 21 onward, so older devices skip the call.
            if (Build.VERSION.SDK_INT >= 21) {
                mWebBrowser.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }
            mWebBrowser.getSettings().setJavaScriptEnabled(true);
            mWebBrowser.setWebChromeClient(mWebChromeClient);
            mWebBrowser.setWebViewClient(new WebViewClient() {

                @Override
                public void onLoadResource(WebView view, String url) {

                    super.onLoadResource(view, url);
                    Log.d("20201118BorisA", "Load resources, view == mGoogleBrowser?  " + mWebBrowser.equals(view));
                    Log.d("20201118BorisA", "Load resources, progress = " + view.getProgress());
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Keep navigation inside this WebView
                    view.loadUrl(url);
                    // Returning true after loadUrl tells the WebView the app handled the link, so
                    // navigation stays in this view instead of leaving for another app.
                    return true;
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);

                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    Log.d("20201118BorisA", "onPageFinished, progress = " + view.getProgress());
                }
            });
        }

        return (rootView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every resume, so items added while the fragment was paused appear when it
        // returns.
        updateView();
    }

    public void clearResultList()
    {
        // Empties the items but keeps the language pair and search word.
        mDictResultContentList.clear();

    }

    protected void updateView() {
        DicResultContent aItem = null;
        Log.d("20201123BorisA", "刷新畫面");
        if (null != mWebBrowser && null != mSrcLang && null != mTargetLang) {
            if (null != mDictResultContentList && mDictResultContentList.size() > 0) {
                // Only the first item is shown, however many have been added.
                aItem = mDictResultContentList.get(0);


                // && binds tighter than ||, so this means en to zh-tw or zh-tw to en, ignoring
                // case; for example, "EN" with "ZH-TW" takes the first branch, and "en" with "ja"
                // loads the web page.
                if (mSrcLang.equalsIgnoreCase("en") && mTargetLang.equalsIgnoreCase("zh-tw") ||
                        mSrcLang.equalsIgnoreCase("zh-tw") && mTargetLang.equalsIgnoreCase("en")) {
                    LoadYahooDictResult(aItem);
                } else {
                    LoadGoogleDictResult(mWebBrowser, mSrcLang, mTargetLang, mSearchKey);
                }

            }
        }
    }

    public void dictContentAdd(DicResultContent aData) {
        Log.d("20201123BorisA", "onCreate online 1 - 1");
        if (mDictResultContentList == null) {
            mDictResultContentList = new ArrayList<DicResultContent>();
            mCurrentSelectedDict = 0;
        }

        mDictResultContentList.add(aData);
        Log.d("20201123BorisA", "onCreate online 1 - 1, after add, current list size = " + mDictResultContentList.size());
    }

    /**
     * Unlike the one-argument overload, this also replaces the language pair and search word used
     * by updateView.
     */
    public void dictContentAdd(DicResultContent aData, String aSrcLang, String aTargetLang, String aSearchKey) {
        Log.d("20201123BorisA", "onCreate online 1 - 2");
        if (mDictResultContentList == null) {
            mDictResultContentList = new ArrayList<DicResultContent>();
            mCurrentSelectedDict = 0;
        }

        mDictResultContentList.add(aData);

        Log.d("20201123BorisA", "onCreate online 1 - 2, after add, current list size = " + mDictResultContentList.size());

        mSrcLang = aSrcLang;
        mTargetLang = aTargetLang;
        mSearchKey = aSearchKey;
    }

    private void LoadYahooDictResult(DicResultContent aItem) {
        Log.d("20201120BorisA", "aItem.mHtml = " + aItem.mHtml);

        // The asset folder base URL lets relative links in the HTML, such as styles or images,
        // resolve against the bundled dict assets.
        mWebBrowser.loadDataWithBaseURL("file:///android_asset/dict/", aItem.mHtml, "text/html", "utf-8", "");
    }

    private void LoadGoogleDictResult(WebView aWebView, String aSource, String aTarget, String aSearchKey) {

        // The URL is built from the fields rather than the parameters; Uri.encode percent-escapes
        // only the search word, so "hello world" becomes "hello%20world", while the language codes
        // go in as given.
        mGoogleRedirect = "https://translate.google.com/?" + "sl=" + mSrcLang + "&tl=" + mTargetLang + "&text=" + Uri.encode(mSearchKey) + "&op=translate";
        mWebBrowser.loadUrl(Const.serviceUrl("https://translate.google.com/?" + "sl=" + mSrcLang + "&tl=" + mTargetLang + "&text=" + Uri.encode(mSearchKey) + "&op=translate"));

    }

    public int getActiveDictionary() {
        // Stays -1 when the list is null or empty, or when no item has mShowWeb set.
        int result = -1;
        if (mDictResultContentList != null) {
            for (int i = 0; i < mDictResultContentList.size(); i++) {
                DicResultContent aResult = mDictResultContentList.get(i);
                if (aResult.mShowWeb) {
                    result = aResult.mEngine;
                    break;
                }
            }
        }
        return result;
    }

}
