/*
 * Abstract offline engine base. It redeclares BaseEngine's four abstract methods, making
 * getDictHtml public instead of protected, and adds no state or behaviour.
 */
package com.zenvetia.worldpenscan.engine;

import android.os.Handler;

public abstract class BaseOffLineEngine extends BaseEngine {
	public abstract String doTranslate(String query, Handler handler);
    public abstract String doSentenceTranslate(String query, Handler handler);
	public abstract String getDictHtml(String source);
	public abstract boolean isSupportLang(String sourceLang, String targetLang);
}
