package com.zenvetia.worldpenscan.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Dictionary data downloaded from the dictionary FTP server (a local Apache FtpServer here, reached
 * through the worldpenscan.ftp.host setting), as the launcher's re-download prompt starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class DictionaryDownloadTest {
	private FtpServer mServer;

	/** Serves home over FTP with the account the string resources name; answers the port. */
	private int serve(File home) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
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
		if (mServer != null)
			mServer.stop();
		System.clearProperty("worldpenscan.ftp.host");
		NornenorDBHelper.NORNENOR_DB_PATH = null; // set from this test's app folder by the download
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
		final ArrayList<Integer> results = new ArrayList<Integer>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				results.add(msg.what);
			}
		};
		YiXingEngine.download(host, "en", "zh-CN", handler);
		for (int i = 0; i < 250 && results.size() < 2; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("[1, 1]", results.toString());
		assertTrue(YiXingEngine.isDbExist(host, "en", "zh-CN"));

		YiXingEngine engine = new YiXingEngine();
		engine.init(host, "en", "zh-CN");
		assertEquals("你好", engine.doTranslate("hello", null));
	}
}
