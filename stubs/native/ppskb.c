/*
 * Plain stand-in for the maker's key-sequence engine libppskb (com.zenvetia.skb.JNISDK_SKB), used
 * by the Pinyin, Zhuyin, Cangjie and Quick Cangjie keyboards. Only the members the IME calls.
 *
 * Table (res/raw/ppgbpy.bin, ppb5zy.bin, pphkcj.bin, pphkqk.bin, copied to dataDir by Manager):
 * UTF-8 text, lines starting with '#' are comments.
 *   keys<TAB>KEYLIST      the engine's keys in index order: SkbGetKeyIndex(c) = position + 1,
 *                         and key-status slot N belongs to the key at position N
 *   CODE<TAB>CANDIDATES   a key sequence (written with KEYLIST characters) and its characters,
 *                         best first
 * SkbGetResult(index, candidates, status) reads the key indexes up to the first 0, returns the
 * characters of the codes equal to the sequence, then of the longer codes it begins, and sets
 * status[N] to 1 where key N continues some code (all 0: the code is complete).
 * Learning file (the *_ai.bin path): lines CODE<TAB>CHAR, the chosen character ranked first for
 * that code (UpdateAIRecord appends one). Text before the first NUL byte; other lines ignored.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_ENTRIES 256
#define MAX_CODE 16
#define MAX_CANDS 32
#define MAX_KEYS 47
#define MAX_AI 256

typedef struct { char code[MAX_CODE]; jchar cands[MAX_CANDS]; int n; } Entry;

static char keys[MAX_KEYS + 1];
static Entry entries[MAX_ENTRIES];
static int entryCount;
static struct { char code[MAX_CODE]; jchar ch; } ai[MAX_AI];
static int aiCount;
static char aiPath[1024];

/* decodes one UTF-8 character of s into *out, returns the bytes read */
static int utf8(const unsigned char *s, jchar *out) {
	if (s[0] < 0x80) { *out = s[0]; return 1; }
	if ((s[0] & 0xE0) == 0xC0 && s[1]) { *out = ((s[0] & 0x1F) << 6) | (s[1] & 0x3F); return 2; }
	if ((s[0] & 0xF0) == 0xE0 && s[1] && s[2]) {
		*out = ((s[0] & 0x0F) << 12) | ((s[1] & 0x3F) << 6) | (s[2] & 0x3F);
		return 3;
	}
	*out = '?';
	return 1;
}

static void path(JNIEnv *env, jbyteArray a, char *out, size_t size) {
	out[0] = 0;
	if (a == NULL) return;
	jsize n = (*env)->GetArrayLength(env, a);
	if ((size_t) n >= size) n = size - 1;
	(*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) out);
	out[n] = 0;
}

/* reads a whole file as text up to its first NUL byte; caller frees */
static char *readText(const char *name) {
	FILE *f = fopen(name, "rb");
	if (f == NULL) return NULL;
	fseek(f, 0, SEEK_END);
	long size = ftell(f);
	fseek(f, 0, SEEK_SET);
	char *text = malloc(size + 1);
	size = fread(text, 1, size, f);
	text[size] = 0;
	fclose(f);
	return text;
}

static void addAI(const char *code, jchar ch) {
	if (aiCount < MAX_AI && strlen(code) < MAX_CODE) {
		strcpy(ai[aiCount].code, code);
		ai[aiCount++].ch = ch;
	}
}

JNIEXPORT jint JNICALL Java_com_zenvetia_skb_JNISDK_1SKB_SkbConnect(JNIEnv *env, jclass c,
		jbyteArray mapfile, jbyteArray aifile) {
	char name[1024];
	path(env, mapfile, name, sizeof name);
	path(env, aifile, aiPath, sizeof aiPath);
	entryCount = aiCount = 0;
	keys[0] = 0;
	char *text = readText(name);
	if (text == NULL) return -2; /* ERR_FILEPATH */
	for (char *line = strtok(text, "\r\n"); line != NULL; line = strtok(NULL, "\r\n")) {
		char *tab = strchr(line, '\t');
		if (line[0] == '#' || tab == NULL) continue;
		*tab = 0;
		if (strcmp(line, "keys") == 0) {
			snprintf(keys, sizeof keys, "%s", tab + 1);
		} else if (entryCount < MAX_ENTRIES && strlen(line) < MAX_CODE) {
			Entry *e = &entries[entryCount++];
			strcpy(e->code, line);
			e->n = 0;
			for (const unsigned char *s = (unsigned char *) tab + 1; *s && e->n < MAX_CANDS;)
				s += utf8(s, &e->cands[e->n++]);
		}
	}
	free(text);
	if (keys[0] == 0 || entryCount == 0) return -3; /* ERR_INITDATA */
	text = readText(aiPath);
	if (text != NULL) {
		for (char *line = strtok(text, "\r\n"); line != NULL; line = strtok(NULL, "\r\n")) {
			char *tab = strchr(line, '\t');
			jchar ch;
			if (line[0] == '#' || tab == NULL) continue;
			*tab = 0;
			utf8((unsigned char *) tab + 1, &ch);
			addAI(line, ch);
		}
		free(text);
	}
	return 0;
}

JNIEXPORT void JNICALL Java_com_zenvetia_skb_JNISDK_1SKB_SkbDisconnect(JNIEnv *env, jclass c) {
	entryCount = aiCount = 0;
	keys[0] = 0;
}

JNIEXPORT jint JNICALL Java_com_zenvetia_skb_JNISDK_1SKB_SkbGetKeyIndex(JNIEnv *env, jclass c, jchar key) {
	char *p = key != 0 && key < 128 ? strchr(keys, (char) key) : NULL;
	return p == NULL ? 0 : (jint) (p - keys) + 1;
}

/* the key sequence of an index array, as KEYLIST characters; -1 if an index is unknown */
static int sequence(JNIEnv *env, jcharArray index, char *code) {
	jsize n = (*env)->GetArrayLength(env, index);
	jchar idx[MAX_CODE];
	int len = 0, keyCount = strlen(keys);
	if (n > MAX_CODE - 1) n = MAX_CODE - 1;
	(*env)->GetCharArrayRegion(env, index, 0, n, idx);
	for (; len < n && idx[len] != 0; len++) {
		if (idx[len] > keyCount) return -1;
		code[len] = keys[idx[len] - 1];
	}
	code[len] = 0;
	return len;
}

static int add(jchar *out, int count, int max, jchar ch) {
	for (int i = 0; i < count; i++)
		if (out[i] == ch) return count;
	if (count < max) out[count++] = ch;
	return count;
}

JNIEXPORT jint JNICALL Java_com_zenvetia_skb_JNISDK_1SKB_SkbGetResult(JNIEnv *env, jclass c,
		jcharArray index, jcharArray candidates, jcharArray keyStatus) {
	char code[MAX_CODE];
	jchar out[2048], status[MAX_KEYS] = {0};
	int count = 0, max = (*env)->GetArrayLength(env, candidates);
	int len = sequence(env, index, code);
	if (max > 2048) max = 2048;
	if (len <= 0) return 0;
	for (int i = aiCount - 1; i >= 0; i--) /* latest choice first */
		if (strcmp(ai[i].code, code) == 0) count = add(out, count, max, ai[i].ch);
	for (int pass = 0; pass < 2; pass++) {
		for (int i = 0; i < entryCount; i++) {
			Entry *e = &entries[i];
			if (strncmp(e->code, code, len) != 0 || (pass == 0) != (e->code[len] == 0)) continue;
			for (int k = 0; k < e->n; k++) count = add(out, count, max, e->cands[k]);
			char *next = e->code[len] ? strchr(keys, e->code[len]) : NULL;
			if (next != NULL && next - keys < MAX_KEYS) status[next - keys] = 1;
		}
	}
	if (count == 0) return 0;
	(*env)->SetCharArrayRegion(env, candidates, 0, count, out);
	jsize statusLen = (*env)->GetArrayLength(env, keyStatus);
	if (statusLen > MAX_KEYS) statusLen = MAX_KEYS;
	(*env)->SetCharArrayRegion(env, keyStatus, 0, statusLen, status);
	return count;
}

JNIEXPORT jint JNICALL Java_com_zenvetia_skb_JNISDK_1SKB_UpdateAIRecord(JNIEnv *env, jclass c,
		jchar chosen, jcharArray index) {
	char code[MAX_CODE];
	if (sequence(env, index, code) <= 0 || aiCount >= MAX_AI) return -6; /* ERR_KEY_ARRAY */
	addAI(code, chosen);
	FILE *f = fopen(aiPath, "w");
	if (f == NULL) return -4; /* ERR_AI_INITDATA */
	for (int i = 0; i < aiCount; i++) {
		jchar ch = ai[i].ch;
		if (ch < 0x80) fprintf(f, "%s\t%c\n", ai[i].code, ch);
		else if (ch < 0x800) fprintf(f, "%s\t%c%c\n", ai[i].code, 0xC0 | ch >> 6, 0x80 | (ch & 0x3F));
		else fprintf(f, "%s\t%c%c%c\n", ai[i].code, 0xE0 | ch >> 12, 0x80 | (ch >> 6 & 0x3F), 0x80 | (ch & 0x3F));
	}
	fclose(f);
	return 0;
}
