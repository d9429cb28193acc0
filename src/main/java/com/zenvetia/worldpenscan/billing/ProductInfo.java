package com.zenvetia.worldpenscan.billing;

/**
 * One row of the dictionary store: a section header, a management entry (isChildUndefined) or a
 * product, with the fields of its product array (see ProductManager).
 */
public class ProductInfo {
    /**
     * Name matches the extra key ProductDetail reads.
     */
    public String catrgory;
    public String name;
    public String summary;
    public String productID;
    public String title;
    public String productTitle;
    public String wordCount;
    public String version;
    public String size;
    public String price;
    public String depiction;
    public String sample;
    public String lang1;
    public String lang2;
    public boolean isPaid = false;
    public boolean isChildUndefined = false;

    /**
     * Set only by the three-argument constructor. Rows built empty are never sections.
     */
    private boolean mIsSection = false;

    public ProductInfo() {
    }

    public ProductInfo(String name, String summary, boolean isSection) {
        this.name = name;
        this.summary = summary;
        mIsSection = isSection;
    }

    public boolean isSection() {
        return mIsSection;
    }

    public boolean isChildUndefined() {
        return isChildUndefined;
    }

    public String getName() {
        return name;
    }

    public String getSummary() {
        return summary;
    }
}
