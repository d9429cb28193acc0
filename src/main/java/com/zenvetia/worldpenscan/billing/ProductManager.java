/*
 * Turns category names into lists of ProductInfo rows built from string array resources.
 * getProductList finds the category's index by name, then reads each product array listed under
 * that index and copies its entries into fields by position.
 */
package com.zenvetia.worldpenscan.billing;

import android.content.Context;

import com.zenvetia.worldpenscan.R;

import java.util.ArrayList;

/**
 * The store's categories (R.array.billing_product_category: [0] paid Collins, [1] free Dr.eye
 * and Nornenor, [2] StarDict, [3] Lingoes) and their products. A product is a string array laid
 * out as main.getProductInfo reads billing_nornenor_product_*: name, summary, productID, (unused),
 * productTitle, wordCount, version, size, price, depiction, sample, lang1, lang2.
 */
public class ProductManager {
    /**
     * Rows line up with the category array by index; the last two rows are empty, so those
     * categories return empty lists.
     */
    private static final int[][] PRODUCTS = {
            {R.array.billing_collins_product_1, R.array.billing_collins_product_2},
            {R.array.billing_dreye_product_1, R.array.billing_dreye_product_2,
                    R.array.billing_nornenor_product_1, R.array.billing_nornenor_product_2},
            {},
            {}};

    private final Context mContext;
    private final String[] mCategory;

    public ProductManager(Context context) {
        mContext = context;
        mCategory = context.getResources().getStringArray(R.array.billing_product_category);
    }

    public String[] getAllCategory() {
        return mCategory;
    }

    public ArrayList<ProductInfo> getProductList(String category) {
        ArrayList<ProductInfo> list = new ArrayList<ProductInfo>();
        // Matching is by name: an unknown category gives an empty list, and a repeated name would
        // add the products of each matching row.
        for (int i = 0; i < mCategory.length; i++) {
            if (!mCategory[i].equals(category)) {
                continue;
            }
            for (int id : PRODUCTS[i]) {
                String[] product = mContext.getResources().getStringArray(id);
                ProductInfo info = new ProductInfo();
                info.catrgory = category;
                info.name = product[0];
                info.summary = product[1];
                // Entry [3] is skipped; the title is the same fixed string for every product. Each
                // product array needs at least 13 entries.
                info.productID = product[2];
                info.title = mContext.getString(R.string.billing_dictionary_explain);
                info.productTitle = product[4];
                info.wordCount = product[5];
                info.version = product[6];
                info.size = product[7];
                info.price = product[8];
                info.depiction = product[9];
                info.sample = product[10];
                info.lang1 = product[11];
                info.lang2 = product[12];
                list.add(info);
            }
        }
        return list;
    }
}
