/*
 * Plain stand-in for the maker's phrase association engine libppaswsdk
 * (com.zenvetia.ime.asw.JNISDK_ASW): after a committed character it offers following phrases.
 * Only the members the IME calls (through keyboard/RelationModel and the keyboards).
 *
 * Table: the phrase rows below, one row a first character, traditional (code page 950) and
 * simplified (936) forms; 1024 offers both. PhraseAssociateCharsV2(key, out) writes the phrases
 * that begin with key[0], separated by single spaces and ended by 0, and returns their number.
 * Learning file (the asw_ai.bin path): UTF-16LE phrases ended by 0, read up to an empty one (the
 * all-zero file RelationModel writes holds none); UpdateAIRecord(phrase, key) adds the chosen
 * phrase, which is then offered first.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <uchar.h>

#define MAX_AI 128
#define MAX_PHRASE 16

static const char16_t *traditional[] = {
	u"中文 中國 中心 中間", u"你好 你們", u"我們 我的", u"國家 國語", u"人們 人民 人生",
	u"大學 大家 大人", u"學生 學習 學校", u"文字 文化", u"好的 好人", u"生日 生活",
	u"日本 日期", u"上午 上面", u"下午 下面", u"在家 在這裡", u"有人 有的", u"明天 明白",
	u"一個 一起 一些", u"十分 十月", u"口語 口袋", 0 };
static const char16_t *simplified[] = {
	u"中文 中国 中心 中间", u"你好 你们", u"我们 我的", u"国家 国语", u"人们 人民 人生",
	u"大学 大家 大人", u"学生 学习 学校", u"文字 文化", u"好的 好人", u"生日 生活",
	u"日本 日期", u"上午 上面", u"下午 下面", u"在家 在这里", u"有人 有的", u"明天 明白",
	u"一个 一起 一些", u"十分 十月", u"口语 口袋", 0 };

static int codePage;
static char aiPath[1024];
static jchar ai[MAX_AI][MAX_PHRASE];
static int aiCount;

static void path(JNIEnv *env, jbyteArray a, char *out, size_t size) {
	out[0] = 0;
	if (a == NULL) return;
	jsize n = (*env)->GetArrayLength(env, a);
	if ((size_t) n >= size) n = size - 1;
	(*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) out);
	out[n] = 0;
}

static int len16(const jchar *s) {
	int n = 0;
	while (s[n]) n++;
	return n;
}

JNIEXPORT jint JNICALL Java_com_zenvetia_ime_asw_JNISDK_1ASW_PhraseConnect(JNIEnv *env, jclass c,
		jint cp, jbyteArray folder, jbyteArray userFile) {
	path(env, userFile, aiPath, sizeof aiPath);
	codePage = cp;
	aiCount = 0;
	FILE *f = fopen(aiPath, "rb");
	if (f == NULL) return 0;
	unsigned char b[2];
	int n = 0;
	while (aiCount < MAX_AI && fread(b, 1, 2, f) == 2) {
		jchar ch = b[0] | b[1] << 8;
		if (n < MAX_PHRASE - 1) ai[aiCount][n++] = ch;
		if (ch == 0) {
			if (n == 1) break;
			ai[aiCount++][n - 1] = 0;
			n = 0;
		}
	}
	fclose(f);
	return 0;
}

JNIEXPORT jboolean JNICALL Java_com_zenvetia_ime_asw_JNISDK_1ASW_PhraseDisconnect(JNIEnv *env, jclass c) {
	codePage = 0;
	aiCount = 0;
	return JNI_TRUE;
}

/* appends phrase (n chars) to out unless already there; returns the new length */
static int append(jchar *out, int len, int max, const jchar *phrase, int n, int *count) {
	for (int i = 0; i + n <= len; i++)
		if ((i == 0 || out[i - 1] == ' ') && (i + n == len || out[i + n] == ' ')
				&& memcmp(out + i, phrase, n * sizeof(jchar)) == 0) return len;
	if (len + n + 2 > max) return len;
	if (len > 0) out[len++] = ' ';
	memcpy(out + len, phrase, n * sizeof(jchar));
	(*count)++;
	return len + n;
}

static int fromTable(const char16_t **rows, jchar key, jchar *out, int len, int max, int *count) {
	for (int r = 0; rows[r]; r++) {
		const char16_t *s = rows[r];
		if (s[0] != key) continue;
		while (*s) {
			int n = 0;
			while (s[n] && s[n] != ' ') n++;
			len = append(out, len, max, (const jchar *) s, n, count);
			s += s[n] ? n + 1 : n;
		}
	}
	return len;
}

JNIEXPORT jlong JNICALL Java_com_zenvetia_ime_asw_JNISDK_1ASW_PhraseAssociateCharsV2(JNIEnv *env,
		jclass c, jcharArray key, jcharArray result) {
	jchar k, out[4096];
	int len = 0, count = 0, max = (*env)->GetArrayLength(env, result);
	if (max > 4096) max = 4096;
	if (codePage == 0 || (*env)->GetArrayLength(env, key) < 1 || max < 1) return 0;
	(*env)->GetCharArrayRegion(env, key, 0, 1, &k);
	for (int i = aiCount - 1; i >= 0; i--)
		if (ai[i][0] == k) len = append(out, len, max, ai[i], len16(ai[i]), &count);
	if (codePage != 936) len = fromTable(traditional, k, out, len, max, &count);
	if (codePage == 936 || codePage == 1024) len = fromTable(simplified, k, out, len, max, &count);
	out[len] = 0;
	(*env)->SetCharArrayRegion(env, result, 0, len + 1, out);
	return count;
}

JNIEXPORT jint JNICALL Java_com_zenvetia_ime_asw_JNISDK_1ASW_UpdateAIRecord(JNIEnv *env, jclass c,
		jcharArray phrase, jcharArray context) {
	jsize n = phrase == NULL ? 0 : (*env)->GetArrayLength(env, phrase);
	if (n >= MAX_PHRASE) n = MAX_PHRASE - 1;
	if (n < 2 || aiCount >= MAX_AI) return -1;
	(*env)->GetCharArrayRegion(env, phrase, 0, n, ai[aiCount]);
	ai[aiCount][n] = 0;
	if (len16(ai[aiCount]) < 2) return -1;
	aiCount++;
	FILE *f = fopen(aiPath, "r+b");
	if (f == NULL) f = fopen(aiPath, "wb");
	if (f == NULL) return -1;
	for (int i = 0; i < aiCount; i++)
		for (int j = 0; j <= len16(ai[i]); j++) {
			unsigned char b[2] = { ai[i][j] & 0xFF, ai[i][j] >> 8 };
			fwrite(b, 1, 2, f);
		}
	fputc(0, f);
	fputc(0, f);
	fclose(f);
	return 0;
}
