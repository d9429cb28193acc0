/*
 * Tests the JNISDK_SKB key-sequence lookup under NativeTestRunner with a pinyin table and a zhuyin
 * table. connect copies a raw table into the data folder, disconnects any earlier table and
 * connects with that table's own learning file. lookup turns letters into key indexes with
 * SkbGetKeyIndex and returns the candidates from SkbGetResult, which also fills the status array.
 * The pinyin test learns a choice and reconnects to see that choice ranked first.
 */
package com.zenvetia.skb;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.zenvetia.NativeTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(NativeTestRunner.class)
public class JNISDK_SKBTest {
	private final Context context = RuntimeEnvironment.getApplication();

	// copies the raw table as Manager.copyCoreFileFor* does and connects as the keyboards do
	private void connect(String table) throws Exception {
		String dir = context.getApplicationInfo().dataDir + "/";
		try (InputStream in = context.getResources().openRawResource(
				context.getResources().getIdentifier(table, "raw", context.getPackageName()))) {
			// REPLACE_EXISTING lets a second connect in the same test copy over the first copy.
			Files.copy(in, new File(dir + table + ".bin").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		JNISDK_SKB.SkbDisconnect();
		assertEquals(0, JNISDK_SKB.SkbConnect((dir + table + ".bin").getBytes(), (dir + table + "_ai.bin").getBytes()));
	}

	private String lookup(String keys, char[] status) {
		// There are six key slots, and unused ones stay 0; a key string longer than six would run
		// past the index array.
		char[] index = new char[6], candidates = new char[2048];
		for (int i = 0; i < keys.length(); i++)
			index[i] = (char) JNISDK_SKB.SkbGetKeyIndex(keys.charAt(i));
		return new String(candidates, 0, JNISDK_SKB.SkbGetResult(index, candidates, status));
	}

	@Test
	public void pinyinLooksUpNiAndLearnsTheChosenCharacter() throws Exception {
		// The learning file is deleted first, so the first lookup ranks without learned choices.
		new File(context.getApplicationInfo().dataDir, "ppgbpy_ai.bin").delete();
		connect("ppgbpy");
		char[] status = new char[47];
		assertEquals("你泥尼拟逆腻您年念粘牛扭纽", lookup("NI", status));
		// letters go in slots 10..35: "ni" goes on to nin/nian/niu, not to nib
		assertEquals("nin nian niu, no nib", "1110", "" + (int) status[10 + 13] + (int) status[10]
				+ (int) status[10 + 20] + (int) status[10 + 1]);

		// The same two key indexes, padded with zeros, name the sequence that 泥 is learned for;
		// after reconnecting, 泥 comes before 你.
		char[] index = { (char) JNISDK_SKB.SkbGetKeyIndex('N'), (char) JNISDK_SKB.SkbGetKeyIndex('I'), 0, 0, 0, 0 };
		assertEquals(0, JNISDK_SKB.UpdateAIRecord('泥', index));
		connect("ppgbpy");
		assertEquals('泥', lookup("NI", status).charAt(0));
	}

	@Test
	public void zhuyinToneEndsTheSyllable() throws Exception {
		connect("ppb5zy");
		char[] status = new char[47];
		// The third slot holds index 9 directly, not from SkbGetKeyIndex; per the test's name it
		// is the tone, and after it the status array comes back all zero.
		char[] index = { (char) JNISDK_SKB.SkbGetKeyIndex('S'), (char) JNISDK_SKB.SkbGetKeyIndex('U'), 9, 0, 0 };
		char[] candidates = new char[2048];
		assertEquals(2, JNISDK_SKB.SkbGetResult(index, candidates, status));
		assertEquals("你擬", new String(candidates, 0, 2));
		assertEquals(new String(new char[47]), new String(status));
	}
}
