/*
 * Lists dictionary products under category headers and opens a detail or management screen when a
 * row is tapped. It also marks owned products by querying in-app billing. onCreate builds the list
 * once. Each onResume, when Google Play is installed, creates a new IabHelper whose setup callback
 * starts an inventory query. That query's listener updates isPaid on the shared mProductList and
 * refreshes the adapter. The click listener, getView and the inventory listener all index that
 * same list, so its order is the order on screen. A progress dialog covers setup and query and is
 * hidden on each exit path.
 */
package com.zenvetia.worldpenscan.billing;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvetia.blemanager.Global;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.billing.utility.IabHelper;
import com.zenvetia.worldpenscan.billing.utility.IabResult;
import com.zenvetia.worldpenscan.billing.utility.Inventory;
import com.zenvetia.worldpenscan.engine.Lingoes.LingoesDictManagement;
import com.zenvetia.worldpenscan.engine.StarDict.StarDictManagement;
import com.zenvetia.worldpenscan.utility.Utility;

import java.util.ArrayList;

public class BillingMain extends Activity {
    public static final boolean mInBuiltValid = false;

    private final String TAG = "BillingMain";
    private final boolean DEBUG = false;
    private ListView mListView;
    private ActionBar mActionBar;
    /**
     * Backs both the adapter and the click handler, so a row's position is its index here.
     */
    private ArrayList<ProductInfo> mProductList = new ArrayList<ProductInfo>();
    private ArrayList<ProductInfo> mDreyeProductList;
    private ArrayList<ProductInfo> mStarDictProductList;
    private ArrayList<ProductInfo> mCollinsProductList;

    private ProductAdapter mAdapter;

    private IabHelper mHelper;

    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.biiling_main);
        init();
        initClick();
        setActionbar();
    }

    private void init() {
        mListView = (ListView) this.findViewById(R.id.billing_dictionary_listview);
        ProductManager productManager = new ProductManager(this);
        // Needs at least four names. Indexes 2 and 3 become management rows, 1 the free group, and
        // 0 the group shown when Global.isCN is false.
        String[] categoryName = productManager.getAllCategory();
        if (mProductList != null) {
            mProductList.clear();
        }
        ProductInfo productInfo;
        productInfo = new ProductInfo(categoryName[2], "", false);
        // Marks a row that opens a management screen instead of a product detail. The click
        // handler tells the two management rows apart by this summary text.
        productInfo.isChildUndefined = true;
        productInfo.summary = getString(R.string.stardict_dictionaries_management);
        mProductList.add(productInfo);

        productInfo = new ProductInfo(categoryName[3], "", false);
        productInfo.isChildUndefined = true;
        productInfo.summary = getString(R.string.lingoes_dictionaries_management);
        mProductList.add(productInfo);

        productInfo = new ProductInfo(categoryName[1] + " [ Free ]", "", true);
        mProductList.add(productInfo);

        mDreyeProductList = productManager.getProductList(categoryName[1]);
        for (ProductInfo product : mDreyeProductList) {
            // Products in this group are marked paid up front, so they show the owned icon and the
            // inventory listener leaves them alone.
            product.isPaid = true;
            mProductList.add(product);
        }

        // Category 0 and its products are listed only outside CN, and their isPaid comes from the
        // billing query.
        if (!Global.isCN) {
            productInfo = new ProductInfo(categoryName[0], "", true);
            mProductList.add(productInfo);

            mCollinsProductList = productManager.getProductList(categoryName[0]);

            for (ProductInfo product : mCollinsProductList) {
                mProductList.add(product);
            }
        }

        // The adapter shares mProductList, so later changes to its entries appear after
        // notifyDataSetChanged.
        mAdapter = new ProductAdapter(this, mProductList);
        mListView.setAdapter(mAdapter);
    }

    private void initClick() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The adapter is backed by this same list, so the tapped position indexes the
                // matching entry.
                final ProductInfo productInfo = mProductList.get(position);
                Bundle bundle = new Bundle();
                if (!productInfo.isSection() && !productInfo.isChildUndefined()) {
                    // Each field is copied under its own name as key, including the spelling
                    // "catrgory", so a receiver must use the same keys.
                    bundle.putString("catrgory", productInfo.catrgory);
                    bundle.putString("name", productInfo.name);
                    bundle.putString("summary", productInfo.summary);
                    bundle.putString("productID", productInfo.productID);
                    bundle.putString("title", productInfo.title);
                    bundle.putString("productTitle", productInfo.productTitle);
                    bundle.putString("wordCount", productInfo.wordCount);
                    bundle.putString("version", productInfo.version);
                    bundle.putString("size", productInfo.size);
                    bundle.putString("price", productInfo.price);
                    bundle.putString("depiction", productInfo.depiction);
                    bundle.putString("sample", productInfo.sample);
                    bundle.putString("lang1", productInfo.lang1);
                    bundle.putString("lang2", productInfo.lang2);
                    bundle.putBoolean("isPaid", productInfo.isPaid);

                    // This is the country code of the current locale, such as "US", not a language
                    // code.
                    String lang = getResources().getConfiguration().locale.getCountry();
                    bundle.putString("local_lang", lang);

                    Intent intent = new Intent(BillingMain.this, ProductDetail.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if (!productInfo.isSection() && productInfo.isChildUndefined()) {
                    Intent dicIntent = new Intent();
                    // The StarDict summary opens StarDictManagement, and any other management row
                    // opens LingoesDictManagement.
                    if (productInfo.summary.equals(getString(R.string.stardict_dictionaries_management)))
                        dicIntent.setClass(getBaseContext(), StarDictManagement.class);
                    else
                        dicIntent.setClass(getBaseContext(), LingoesDictManagement.class);
                    startActivity(dicIntent);

                }
            }
        });
    }

    private void log(String text) {
        // Prints only when DEBUG is true, and it is declared false.
        if (DEBUG)
            Log.d(TAG, text);
    }

    /**
     * ActionBar
     */
    private void setActionbar() {
        mActionBar = getActionBar();

        final LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent, so the ActionBar.LayoutParams passed to setCustomView below
        // decide its size.
        final LinearLayout customNav = (LinearLayout) inflater.inflate(R.layout.billing_actionbar_layout, null);

        LinearLayout linearLayout_base = (LinearLayout) customNav.findViewById(R.id.linearlayout_billing_previous);
        linearLayout_base.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back row in the custom bar closes this activity.
                finish();
            }
        });

        // getActionBar returns null when the theme has no action bar. In that case the custom bar
        // is built but never shown.
        if (mActionBar != null) {
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBar.setCustomView(customNav, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT));
            mActionBar.setIcon(new ColorDrawable(Color.TRANSPARENT));

            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Billing runs on every resume, so ownership is checked again whenever this screen comes
        // back to the foreground.
        if (Utility.isGooglePlayInstalled(BillingMain.this)) {
            initBilling();
        }

        // Shared flag that is true while this activity is in the foreground and reset in onPause.
        Global.mIsAppRunning = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Global.mIsAppRunning = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHelper != null)
            mHelper.dispose();
        mHelper = null;
    }

    private void initBilling() {
        // Disposes the helper from the previous resume so only one instance is being set up at a
        // time.
        if (mHelper != null)
            mHelper.dispose();
        mHelper = null;

        String base64EncodedPublicKey = getString(R.string.billing_publickey);

        Log.d(TAG, "Creating IAB helper.");

        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to
        // false).
        mHelper.enableDebugLogging(true);

        // The dialog shown here is hidden by the setup callback on failure, by the inventory
        // listener on either result, or by the catch below.
        setWaitScreen(true);
        try {
            // Start setup. This is asynchronous and the specified listener will be called
            // once setup completes.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    Log.d(TAG, "Setup finished.");

                    if (!result.isSuccess()) {
                        setWaitScreen(false);
                        return;
                    }

                    // Inventory is queried only after a successful setup, and the result arrives
                    // in mGotInventoryListener.
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                }
            });
        } catch (IllegalStateException e) {
            setWaitScreen(false);
            e.printStackTrace();
        }
    }

    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            if (result.isFailure()) {
                setWaitScreen(false);
                return;
            }


            Log.d(TAG, "Query inventory was successful.");

            // Mark the products that are already owned
            for (ProductInfo product : mProductList) {
                if (!product.isSection() && !product.isPaid) {
                    // Sections and entries already marked paid are skipped. Every other entry
                    // takes its owned state from the inventory by product ID, so a product not
                    // owned stays unpaid.
                    product.isPaid = inventory.hasPurchase(product.productID);
                }
            }

            // Redraws the list so getView shows the new isPaid values as icons.
            mAdapter.notifyDataSetChanged();
            setWaitScreen(false);
        }
    };

    void setWaitScreen(boolean set) {
        if (set) {
            // Each call with true creates a new dialog and stores it in pd, and the hide branch
            // dismisses only the one pd holds.
            pd = new ProgressDialog(this);
            pd.setIcon(R.drawable.app_icon);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setMessage(getResources().getString(R.string.lvl_dialog_checking_license_body));
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        } else {
            if (pd != null && pd.isShowing())
                pd.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is offered to the billing helper first, and only results it reports as
        // unhandled reach super. This relies on mHelper having been set by initBilling.
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    public class ProductAdapter extends ArrayAdapter<ProductInfo> {

        public ProductAdapter(Context context, ArrayList<ProductInfo> products) {
            super(context, 0, products);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reads the outer mProductList directly instead of calling getItem, but it is the same
            // list the adapter was given.
            ProductInfo product = mProductList.get(position);

            View v = null;

            // A new view is inflated on every call and convertView is ignored, so a recycled view
            // never carries a section layout into an item row or the reverse.
            if (product.isSection())
                v = LayoutInflater.from(BillingMain.this).inflate(R.layout.billing_dictionary_section, null);
            else
                v = LayoutInflater.from(BillingMain.this).inflate(R.layout.billing_dictionary_item, null);

            if (product.isSection()) {
                v.setLongClickable(false);
                v.setClickable(false);

                TextView tv = (TextView) v.findViewById(R.id.billing_dictionary_name);
                if (tv != null) {
                    tv.setText(product.getName());
                }

            } else {
                TextView name = (TextView) v.findViewById(R.id.billing_item_name);
                if (name != null) {
                    name.setText(product.getName());
                }

                TextView summary = (TextView) v.findViewById(R.id.billing_item_summary);
                // Unlike the other lookups, the summary has no null check, so the item layout must
                // contain this view.
                summary.setText(product.getSummary());

                ImageView icon = (ImageView) v.findViewById(R.id.billing_item_icon);
                if (icon != null) {
                    // billing_item_icon_2 marks paid or owned products, and billing_item_icon_1
                    // marks the rest.
                    if (product.isPaid)
                        icon.setImageResource(R.drawable.billing_item_icon_2);
                    else
                        icon.setImageResource(R.drawable.billing_item_icon_1);
                }

                if (v.findViewById(R.id.billing_section_action) != null) {
                    ImageView actionImage = (ImageView) v.findViewById(R.id.billing_section_action);
                    ImageView arrowImage = (ImageView) v.findViewById(R.id.billing_item_arrow);
                    // Management rows show the action image and hide the arrow, and product rows
                    // do the reverse. This runs only when the layout contains the action image.
                    if (product.isChildUndefined()) {
                        actionImage.setVisibility(View.VISIBLE);
                        if (arrowImage != null) {
                            arrowImage.setVisibility(View.GONE);
                        }
                    } else {
                        actionImage.setVisibility(View.GONE);
                        if (arrowImage != null) {
                            arrowImage.setVisibility(View.VISIBLE);
                        }
                    }
                }

            }

            return v;
        }

    }

}// END: BillingMain
