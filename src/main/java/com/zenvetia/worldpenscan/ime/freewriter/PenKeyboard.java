package com.zenvetia.worldpenscan.ime.freewriter;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;

import java.util.List;

/**
 * The keyboard model of the pen keyboards. It is the platform Keyboard (the XML layout is parsed
 * the same way) whose keys also carry an enable flag and their own background.
 */
public class PenKeyboard extends Keyboard {

	public PenKeyboard(Context context, int xmlLayoutResId) {
		super(context, xmlLayoutResId);
	}

	public PenKeyboard(Context context, int layoutTemplateResId,
			CharSequence characters, int columns, int horizontalPadding) {
		super(context, layoutTemplateResId, characters, columns, horizontalPadding);
	}

	@Override
	protected Key createKeyFromXml(Resources res, Row parent, int x, int y,
			XmlResourceParser parser) {
		// Every key parsed from XML becomes a PenKeyboard.Key. The casts to PenKeyboard.Key in
		// PenKeyboardView rely on this.
		return new Key(res, parent, x, y, parser);
	}

	/**
	 * Every key of a layout is a PenKeyboard.Key, so the list is handed out as such.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public List getKeys() {
		// The raw List lets callers assign the result to List<PenKeyboard.Key> without a cast.
		return super.getKeys();
	}

	public static class Key extends Keyboard.Key {
		// A disabled key is drawn faded and sends no key code.
		public boolean mbEnable = true;
		// When set, drawn instead of the view's key background.
		public Drawable keyBackground = null;

		public Key(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
			super(res, parent, x, y, parser);
		}
	}
}
