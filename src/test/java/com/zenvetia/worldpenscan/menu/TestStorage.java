package com.zenvetia.worldpenscan.menu;

import android.os.Environment;

import com.zenvetia.worldpenscan.manager.PreferenceWPSManager;
import com.zenvetia.worldpenscan.utility.Const;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Resets state that statics keep across tests sharing one class loader.
 */
class TestStorage {
	/**
	 * Robolectric gives every test its own external storage while Const reads it once per class
	 * loader; point Const's folders at this test's storage, where the FileProvider looks.
	 */
	static void useThisTestsStorage() throws Exception {
		String now = Environment.getExternalStorageDirectory().getAbsolutePath();
		// Stripping the "/WorldPenScan/" suffix gives the earlier storage root; ROOT_DIR must end
		// with that suffix.
		String then = Const.ROOT_DIR.substring(0, Const.ROOT_DIR.length() - "/WorldPenScan/".length());
		for (Field field : Const.class.getFields()) {
			// Only static, non-final String fields are rewritten here.
			if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class && !Modifier.isFinal(field.getModifiers())) {
				String value = (String) field.get(null);
				// Fields outside the earlier root, and null fields, are left as they are.
				if (value != null && value.startsWith(then))
					field.set(null, now + value.substring(then.length()));
			}
		}
	}

	/** A fresh process: no preference holders left from earlier tests of the same class loader */
	static void freshPreferences() {
		ReflectionHelpers.setStaticField(PreferenceWPSManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(CPenBtnBehaviorSetting.class, "mSharedPref", null);
	}
}
