/*
 * Shows one product's fields from the intent extras and drives a single button that either buys or
 * downloads. Buying creates an IabHelper, waits for its setup, then launches the purchase flow;
 * the purchase listener marks the product paid and starts the download. Download routing picks the
 * engine from the category and product ID, and the download handler enables the dictionary when
 * the engine reports success.
 */
package com.zenvetia.worldpenscan.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.billing.utility.IabHelper;
import com.zenvetia.worldpenscan.billing.utility.IabResult;
import com.zenvetia.worldpenscan.engine.CollinsEngine;
import com.zenvetia.worldpenscan.engine.DrEyeEngine;
import com.zenvetia.worldpenscan.engine.YiXingEngine;
import com.zenvetia.worldpenscan.model.HandleMsgID;
import com.zenvetia.worldpenscan.utility.Utility;

/**
 * Detail page of one store product, opened by BillingMain with the product's fields as extras.
 * An unpaid product is bought through Google Play first; a paid one is downloaded by its
 * engine (Collins for the paid category, else Dr.eye or Nornenor by product ID), which is then
 * enabled.
 */
public class ProductDetail extends Activity {
    private static final String TAG = "ProductDetail";
    /**
     * Request code for the purchase flow; onActivityResult hands results to mHelper, which matches
     * them against it.
     */
    private static final int RC_REQUEST = 10001;

    private Bundle mProduct;
    private boolean mIsPaid;
    private Button mButton;
    private IabHelper mHelper;

    /** Download result from the engine's helper: 1 done, 3 failed. */
    private final Handler mDownloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only the success message leads to enabling; any other message is ignored.
            if (msg.what != HandleMsgID.MSG_DOWNLOAD_SUCCESS) {
                return;
            }
            String lang1 = mProduct.getString("lang1");
            String lang2 = mProduct.getString("lang2");
            // Collins is enabled only for lang1 to lang2, Dr.eye in both directions, and a
            // Nornenor download enables nothing here.
            if (isCollins()) {
                CollinsEngine.enableLang(ProductDetail.this, lang1, lang2);
            } else if (!isNornenor()) {
                DrEyeEngine.enableLang(ProductDetail.this, lang1, lang2);
                DrEyeEngine.enableLang(ProductDetail.this, lang2, lang1);
            }
        }
    };

    private final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, String sku) {
            Log.d(TAG, "Purchase finished: " + result);
            // An already-owned response is treated like success: the button turns into download
            // and the download starts at once.
            if (result.isSuccess() || result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                mIsPaid = true;
                updateButton();
                download();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.billing_product_detail);
        // Extras are required; every field below and later is read from this bundle.
        mProduct = getIntent().getExtras();
        mIsPaid = mProduct.getBoolean("isPaid");

        ((TextView) findViewById(R.id.product_detail_title)).setText(mProduct.getString("title"));
        ((TextView) findViewById(R.id.product_detail_name)).setText(mProduct.getString("name"));
        ((TextView) findViewById(R.id.product_detail_summary)).setText(mProduct.getString("summary"));
        ((TextView) findViewById(R.id.product_detail_info)).setText(getString(R.string.billing_product_info,
                mProduct.getString("productTitle"), mProduct.getString("wordCount"),
                mProduct.getString("version"), mProduct.getString("size")));
        ((TextView) findViewById(R.id.product_detail_depiction)).setText(mProduct.getString("depiction"));
        ((TextView) findViewById(R.id.product_detail_sample)).setText(mProduct.getString("sample"));

        mButton = (Button) findViewById(R.id.product_detail_button);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button buys or downloads depending on mIsPaid, which updateButton keeps
                // in step with the label.
                if (mIsPaid) {
                    download();
                } else {
                    buy();
                }
            }
        });
        updateButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing and clearing mHelper means a setup callback arriving after destroy finds null
        // and launches nothing.
        if (mHelper != null)
            mHelper.dispose();
        mHelper = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper gets the result first; if it is absent or does not claim the request, the
        // default handling runs.
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void updateButton() {
        if (mIsPaid)
            mButton.setText(R.string.download_db);
        else
            mButton.setText(getString(R.string.billing_buy, mProduct.getString("price")));
    }

    private void buy() {
        // Without Google Play a toast is shown and no helper is created.
        if (!Utility.isGooglePlayInstalled(this)) {
            Toast.makeText(this, R.string.billing_not_available, Toast.LENGTH_SHORT).show();
            return;
        }
        // Each tap disposes the previous helper before creating a new one, so only one billing
        // connection is held.
        if (mHelper != null)
            mHelper.dispose();
        mHelper = new IabHelper(this, getString(R.string.billing_publickey));
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // The purchase is launched only after a successful setup; a failed setup ends
                // silently.
                if (result.isSuccess() && mHelper != null) {
                    mHelper.launchPurchaseFlow(ProductDetail.this, mProduct.getString("productID"), RC_REQUEST,
                            mPurchaseFinishedListener, "");
                }
            }
        });
    }

    private void download() {
        String lang1 = mProduct.getString("lang1");
        String lang2 = mProduct.getString("lang2");
        // The category is checked first, so a Collins product goes to CollinsEngine even if its ID
        // starts with "nornenor".
        if (isCollins()) {
            CollinsEngine.download(this, lang1, lang2, mDownloadHandler);
        } else if (isNornenor()) {
            YiXingEngine.download(this, lang1, lang2, mDownloadHandler);
        } else {
            DrEyeEngine.download(this, lang1, lang2, mDownloadHandler);
        }
    }

    private boolean isCollins() {
        // Compares against the first category name; the extra is read under the key "catrgory",
        // matching the ProductInfo field.
        return getResources().getStringArray(R.array.billing_product_category)[0].equals(mProduct.getString("catrgory"));
    }

    private boolean isNornenor() {
        // The productID extra must be present, as startsWith is called on it directly.
        return mProduct.getString("productID").startsWith("nornenor");
    }
}
