/*
 * Drives BillingMain under Robolectric in two tests. The first installs a package named
 * com.android.vending before setup and checks the ten product rows and their paid flags, both
 * before and after IabHelper.purchasedByTest. It also checks the screens that rows 0 and 1 open,
 * and that the Buy label on ProductDetail is unchanged after a click. The second serves two small
 * .dat files from a local Apache FtpServer, which the app reaches through the
 * worldpenscan.ftp.host system property. It presses the download button on row 5's detail page,
 * polls until the data exists and then translates a word with YiXingEngine.
 */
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
import com.zenvetia.worldpenscan.engine.NornenorDBHelper;
import com.zenvetia.worldpenscan.engine.YiXingEngine;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The dictionary store as the launcher's Dr.eye prompt opens it. */
@RunWith(RobolectricTestRunner.class)
public class BillingMainTest {
	/**
	 * A new folder for each test, used as the FTP home, so each download starts from files this
	 * test wrote.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Set by serve and shut down in stop; it stays null in a test that never calls serve.
	 */
	private FtpServer mServer;

	/**
	 * Runs after every test, even a failing one, so the FTP port is released and the host property
	 * cannot reach a later test.
	 */
	@After
	public void stop() {
		if (mServer != null)
			mServer.stop();
		System.clearProperty("worldpenscan.ftp.host");
	}

	@Test
	public void storeListsProductsPaidAsPlayAnswersAndOpensDetails() {
		PackageInfo play = new PackageInfo();
		play.packageName = "com.android.vending";
		ActivityController<BillingMain> controller = Robolectric.buildActivity(BillingMain.class);
		// The package is installed on the controller's package manager before setup(), so it is
		// already present when the activity's lifecycle methods run.
		shadowOf(controller.get().getPackageManager()).installPackage(play);
		BillingMain store = controller.setup().get();
		// Lets work posted to the main looper during setup finish, so the list is filled before it
		// is read.
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = store.findViewById(R.id.billing_dictionary_listview);
		assertEquals(10, list.getAdapter().getCount());
		// Row 3 must already be paid and row 8 not, before any purchase is made.
		ProductInfo dreye = (ProductInfo) list.getAdapter().getItem(3);
		ProductInfo collins = (ProductInfo) list.getAdapter().getItem(8);
		assertTrue(dreye.isPaid);
		assertFalse(collins.isPaid);

		// Marks collins_en_zh_cn as bought; the pause/resume cycle is what makes the list pick
		// this up, as row 9 turning paid shows, while row 8's object stays unpaid.
		IabHelper.purchasedByTest("collins_en_zh_cn");
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((ProductInfo) list.getAdapter().getItem(9)).isPaid);
		assertFalse(collins.isPaid);

		// performItemClick with a null view still reaches the list's item listener; here position
		// and id are passed as the same number.
		list.performItemClick(null, 0, 0);
		assertEquals(StarDictManagement.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
		list.performItemClick(null, 1, 1);
		assertEquals(LingoesDictManagement.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());

		// an unpaid product is offered for sale; Play never takes a payment
		list.performItemClick(null, 8, 8);
		Intent detail = shadowOf(store).getNextStartedActivity();
		assertEquals("collins_en_zh_tw", detail.getStringExtra("productID"));
		// The detail page is built from the exact intent the store started, so it reads the
		// productID extra checked above.
		ProductDetail page = Robolectric.buildActivity(ProductDetail.class, detail).setup().get();
		Button button = page.findViewById(R.id.product_detail_button);
		assertEquals("Buy (US$ 9.99)", button.getText().toString());
		// After the click and an idle the label still reads Buy with its price, so no purchase
		// went through.
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Buy (US$ 9.99)", button.getText().toString());
	}

	@Test
	public void freeDictionaryIsDownloadedFromItsDetailPage() throws Exception {
		// The FTP home must hold the files under Nornenor/Android; each line is word,
		// transcription and translation, separated by tabs.
		File dir = new File(tmp.getRoot(), "Nornenor/Android");
		dir.mkdirs();
		Files.write(new File(dir, "ecdict.dat").toPath(), "hello\thəˈləʊ\t你好\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "cedict.dat").toPath(), "书\tshu\tbook\n".getBytes(StandardCharsets.UTF_8));
		System.setProperty("worldpenscan.ftp.host", "127.0.0.1:" + serve(tmp.getRoot()));

		BillingMain store = Robolectric.setupActivity(BillingMain.class);
		ListView list = store.findViewById(R.id.billing_dictionary_listview);
		// Row 5 is a product whose detail button shows the download_db string rather than a price.
		list.performItemClick(null, 5, 5);
		ProductDetail page = Robolectric.buildActivity(ProductDetail.class, shadowOf(store).getNextStartedActivity()).setup().get();
		Button button = page.findViewById(R.id.product_detail_button);
		assertEquals(page.getString(R.string.download_db), button.getText().toString());
		button.performClick();
		// both files are there from the start of the second one's transfer: wait for its bytes
		for (int i = 0; i < 250 && !(YiXingEngine.isDbExist(page, "en", "zh-CN")
				&& new File(NornenorDBHelper.NORNENOR_DB_PATH, "ecdict.dat").length() > 0); i++) {
			// Up to 250 rounds of 20 ms, about five seconds; each round idles the main looper so
			// the posted download progress can run.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A new engine reads the downloaded files, so hello maps to the third column of the
		// ecdict.dat line.
		YiXingEngine engine = new YiXingEngine();
		engine.init(page, "en", "zh-CN");
		assertEquals("你好", engine.doTranslate("hello", null));
	}

	/** The dictionary FTP server, with the account the string resources name; answers its port. */
	private int serve(File home) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the system choose a free port, which the listener reports once the server
		// has started.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		// A single account whose home is the given folder; the client's paths resolve under it.
		BaseUser user = new BaseUser();
		user.setName("demo_user");
		user.setPassword("PASSWORD_PLACEHOLDER");
		user.setHomeDirectory(home.getPath());
		factory.getUserManager().save(user);
		mServer = factory.createServer();
		mServer.start();
		// The port is read after start, because only then is the bound port known.
		return factory.getListener("default").getPort();
	}
}
