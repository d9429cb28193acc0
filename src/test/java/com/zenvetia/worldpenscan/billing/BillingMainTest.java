package com.zenvetia.worldpenscan.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.billing.utility.IabHelper;
import com.zenvetia.worldpenscan.engine.Lingoes.LingoesDictManagement;
import com.zenvetia.worldpenscan.engine.StarDict.StarDictManagement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The dictionary store as the launcher's Dr.eye prompt opens it. */
@RunWith(RobolectricTestRunner.class)
public class BillingMainTest {

	@Test
	public void storeListsProductsPaidAsPlayAnswersAndOpensDetails() {
		PackageInfo play = new PackageInfo();
		play.packageName = "com.android.vending";
		ActivityController<BillingMain> controller = Robolectric.buildActivity(BillingMain.class);
		shadowOf(controller.get().getPackageManager()).installPackage(play);
		BillingMain store = controller.setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = store.findViewById(R.id.billing_dictionary_listview);
		assertEquals(10, list.getAdapter().getCount());
		ProductInfo dreye = (ProductInfo) list.getAdapter().getItem(3);
		ProductInfo collins = (ProductInfo) list.getAdapter().getItem(8);
		assertTrue(dreye.isPaid);
		assertFalse(collins.isPaid);

		IabHelper.purchasedByTest("collins_en_zh_cn");
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((ProductInfo) list.getAdapter().getItem(9)).isPaid);
		assertFalse(collins.isPaid);

		list.performItemClick(null, 0, 0);
		assertEquals(StarDictManagement.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
		list.performItemClick(null, 1, 1);
		assertEquals(LingoesDictManagement.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());

		// an unpaid product is offered for sale; Play never takes a payment
		list.performItemClick(null, 8, 8);
		Intent detail = shadowOf(store).getNextStartedActivity();
		assertEquals("collins_en_zh_tw", detail.getStringExtra("productID"));
		ProductDetail page = Robolectric.buildActivity(ProductDetail.class, detail).setup().get();
		Button button = page.findViewById(R.id.product_detail_button);
		assertEquals("Buy (US$ 9.99)", button.getText().toString());
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Buy (US$ 9.99)", button.getText().toString());
	}
}
