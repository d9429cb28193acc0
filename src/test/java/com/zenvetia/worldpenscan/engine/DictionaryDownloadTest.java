/*
 * Tests the two download entry points, DrEyeEngine.download and YiXingEngine.download, against a
 * local Apache FtpServer reached through the worldpenscan.ftp.host property. Each test builds the
 * server's files in a temporary home, then starts the download with a handler that records message
 * codes on the main looper. It polls until enough codes arrive, checks that the data is present
 * and that a new engine translates a word. The after-method stops the server and clears the host
 * property and the static NornenorDBHelper path, so a later test starts from none of them.
 */
package com.zenvetia.worldpenscan.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.inventec.dreye.DreyeDefineView;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Dictionary data downloaded from the dictionary FTP server (a local Apache FtpServer here, reached
 * through the worldpenscan.ftp.host setting), as the launcher's re-download prompt starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class DictionaryDownloadTest {
	/**
	 * Kept so that stop can shut the server down after each test; null if serve was never called.
	 */
	private FtpServer mServer;

	/** Serves home over FTP with the account the string resources name; answers the port. */
	private int serve(File home) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 binds any free port, which getPort returns after start.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("demo_user");
		user.setPassword("PASSWORD_PLACEHOLDER");
		user.setHomeDirectory(home.getPath());
		factory.getUserManager().save(user);
		mServer = factory.createServer();
		mServer.start();
		return factory.getListener("default").getPort();
	}

	@After
	public void stop() {
		// Stops only a server that was started, then removes the settings the test changed.
		if (mServer != null)
			mServer.stop();
		System.clearProperty("worldpenscan.ftp.host");
		NornenorDBHelper.NORNENOR_DB_PATH = null; // set from this test's app folder by the download
	}

	/** A handler that keeps the codes the download sends it. */
	private static Handler recorder(final ArrayList<Integer> results) {
		// Bound to the main looper, so messages are handled only when the test idles it, which the
		// polling loops do.
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Only msg.what is kept; the tests compare the list's toString, for example [1,
				// 1].
				results.add(msg.what);
			}
		};
	}

	@Test
	public void drEyeDictionaryIsDownloadedUnpackedAndAnswers() throws Exception {
		// The FTP home holds DrEye/dreye_en_cht.zip, and every entry in that zip sits under 4000/.
		File home = Files.createTempDirectory("ftp").toFile();
		new File(home, "DrEye").mkdirs();
		String[] names = { "00010103.cod", "00010103.dec", "00010103.idx", "01010103.dat", "00010301.cod", "00010301.dec",
				"00010301.idx", "01010301.dat", "Database.doc", "dictMgr.ebd", "EcBig", "EcBig6" };
		// Sizes pair with names by index; each entry is that many zero bytes, and the last two are
		// empty.
		int[] sizes = { 25344, 1300, 119892, 991015, 25344, 1348, 242580, 5659541, 387966, 8970, 0, 0 };
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(home, "DrEye/dreye_en_cht.zip")));
		for (int i = 0; i < names.length; i++) {
			zip.putNextEntry(new ZipEntry("4000/" + names[i]));
			zip.write(new byte[sizes[i]]);
			zip.closeEntry();
		}
		// words.txt holds the text the test later looks up: word, translation and markup,
		// separated by tabs.
		zip.putNextEntry(new ZipEntry("4000/words.txt"));
		zip.write("apple\t蘋果\t<b>apple</b> 蘋果\n".getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
		zip.close();
		// serve is called only after the zip is closed, so the file is complete before anything
		// can fetch it.
		System.setProperty("worldpenscan.ftp.host", "127.0.0.1:" + serve(home));

		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<Integer> results = new ArrayList<Integer>();
		DrEyeEngine.download(host, "en", "zh-TW", recorder(results));
		// Up to 500 rounds of 20 ms, about ten seconds; the first recorded code ends the wait.
		for (int i = 0; i < 500 && results.isEmpty(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Exactly one code, 1, is expected from this download.
		assertEquals("[1]", results.toString());
		assertTrue(DrEyeDBHelper.CheckCHTDBIntegratity(host));

		// The language pair is enabled and a view is set before init; only then is apple
		// translated from words.txt.
		DrEyeEngine.enableLang(host, "en", "zh-TW");
		DrEyeEngine engine = new DrEyeEngine();
		engine.setView(new DreyeDefineView(host));
		engine.init(host, "en", "zh-TW");
		assertEquals("蘋果", engine.doTranslate("apple", null));
	}

	@Test
	public void nornenorDictionaryIsDownloadedAndAnswers() throws Exception {
		File home = Files.createTempDirectory("ftp").toFile();
		File dir = new File(home, "Nornenor/Android");
		dir.mkdirs();
		Files.write(new File(dir, "ecdict.dat").toPath(), "hello\thəˈləʊ\t你好\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "cedict.dat").toPath(), "书\tshu\tbook\n".getBytes(StandardCharsets.UTF_8));
		System.setProperty("worldpenscan.ftp.host", "127.0.0.1:" + serve(home));

		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<Integer> results = new ArrayList<Integer>();
		YiXingEngine.download(host, "en", "zh-CN", recorder(results));
		// This download must send two codes, so the loop waits for the second one rather than the
		// first.
		for (int i = 0; i < 250 && results.size() < 2; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("[1, 1]", results.toString());
		// Besides the two codes, isDbExist must report the en to zh-CN data as present.
		assertTrue(YiXingEngine.isDbExist(host, "en", "zh-CN"));

		YiXingEngine engine = new YiXingEngine();
		engine.init(host, "en", "zh-CN");
		assertEquals("你好", engine.doTranslate("hello", null));
	}
}
