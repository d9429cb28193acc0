/*
 * Sets up a smaller host than MainTest: enough data space, the GPS provider only, an enabled
 * adapter, a bound BluetoothService and a local server at Const.SERVICE_HOST, with no singletons
 * reset. It then launches main with a launcher intent and gives the looper one second. print walks
 * the decor view's visible tree depth first, and the same view is then measured, laid out and
 * drawn into a 480 by 800 bitmap.
 */
package com.zenvetia.worldpenscan.main;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvetia.blemanager.BluetoothService;
import com.zenvetia.stub.ServiceStandIn;
import com.zenvetia.worldpenscan.utility.Const;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Starts the app as a user does, with Robolectric as its Android host: the host's part is the
 * phone's storage, location and Bluetooth, and the local stand-in of the web services. It prints
 * the home screen's views and saves a picture of it in target/home-screen.png.
 * Run: mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Equal total, free and available block counts give main enough space to start.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, BluetoothService.class),
				Robolectric.setupService(BluetoothService.class).onBind(null));
		// Port 0 lets the server take any free port; its URL becomes the host the app calls.
		ServiceStandIn services = ServiceStandIn.start(0);
		Const.SERVICE_HOST = services.url();

		main home = Robolectric.buildActivity(main.class, new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// Runs what main posted during its first second before the views are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		View root = home.getWindow().getDecorView();
		print(root, "");
		// The decor view is measured and laid out at exactly 480 by 800 before drawing, because
		// drawing needs a laid-out size; the bitmap has the same size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// PNG is lossless, so the quality of 100 has no effect; the path is relative to the
		// working directory.
		try (FileOutputStream out = new FileOutputStream("target/home-screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("home screen saved in target/home-screen.png");
		services.stop();
	}

	/**
	 * Prints a view and then its children two spaces deeper; a view that is not VISIBLE is skipped
	 * together with its whole subtree. Views with an id of 0 or less print no id, and TextViews,
	 * including subclasses such as buttons, add their text in quotes.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
		}
	}
}
