/*
 * Exercises the JNISDK_ASW phrase association calls under NativeTestRunner. associate reconnects
 * for a code page, asks for the phrases that follow a key, and returns their count and text. The
 * test checks the lists for code pages 950 and 936, then the order after one UpdateAIRecord.
 */
package com.zenvetia.ime.asw;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.zenvetia.NativeTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

@RunWith(NativeTestRunner.class)
public class JNISDK_ASWTest {
	// connects as RelationModel.initASWSDK does, with its all-zero learning file
	private String associate(int codePage, String key) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String path = context.getApplicationInfo().dataDir + "/";
		// Disconnecting first lets each lookup connect afresh with its own code page.
		JNISDK_ASW.PhraseDisconnect();
		JNISDK_ASW.PhraseConnect(codePage, path.getBytes(), (path + "asw_ai.bin").getBytes());
		char[] words = new char[1024];
		// The key is passed NUL-terminated, and the result buffer is cut at its first NUL; for
		// example, count 4 with four space-separated phrases gives "4:中文 中國 中心 中間".
		long n = JNISDK_ASW.PhraseAssociateCharsV2((key + "\0").toCharArray(), words);
		String s = new String(words);
		return n + ":" + s.substring(0, s.indexOf(0));
	}

	@Test
	public void offersFollowingPhrasesAndLearnsTheChosenOne() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The learning file is written before any connect, which replaces whatever an earlier run
		// left there.
		try (FileOutputStream out = new FileOutputStream(context.getApplicationInfo().dataDir + "/asw_ai.bin")) {
			out.write(new byte[65536]);
		}
		// Code page 950 yields the traditional forms 中國 and 中間, while 936 yields 中国 and 中间.
		assertEquals("4:中文 中國 中心 中間", associate(950, "中"));
		assertEquals("4:中文 中国 中心 中间", associate(936, "中"));
		// After 中国 is chosen for 中, it moves to the front of the next list for 936, and the other
		// three keep their order.
		assertEquals(0, JNISDK_ASW.UpdateAIRecord("中国\0".toCharArray(), "中\0".toCharArray()));
		assertEquals("4:中国 中文 中心 中间", associate(936, "中"));
	}
}
