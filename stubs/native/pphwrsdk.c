/*
 * Plain stand-in for the maker's handwriting engine libpphwrsdk (com.zenvetia.ime.hwr.JNISDK_HWR):
 * only the members the IME calls. It names each stroke by simple geometry and looks the stroke
 * names up in a small table; the signature bytes the IME passes are not examined.
 *
 * Ink: (x, y) shorts, (-1, -1) ends a stroke, (-1, 0) ends the last stroke and the ink.
 * Stroke names: H horizontal, V vertical, L falling left (/), R falling right (\), D dot, O closed
 * loop, Z right then down, J down then right, c curve open to the right, u curve open at the top,
 * C other; gestures B (horizontal drawn leftwards), E (down then left), P (right then up).
 * Data (ppenbig.bin = res/raw/ppenbig0..7.bin joined by Manager.copyCoreFileForHWR): UTF-8 text,
 * '#' comments; NAMES<TAB>CANDIDATES (best first, \uXXXX for control characters) and
 * words<TAB>WORD WORD ... (the word list of HWRGetCorrectPrefixString).
 * Candidates are filtered by the HWRSetType flags (letters, digits, symbols, Chinese); gestures
 * pass always. Learning file (the second HWRConnect path, ai.dat): lines NAMES<TAB>CHAR<TAB>WEIGHT;
 * a record puts its character first for the same stroke names, its AI index being its line number
 * (other candidates carry 0xFFFF).
 * Results: HWRRecognize -> N (char, AI) pairs; HWRFinalProcess (strokes grouped left to right) ->
 * [groups, per group n, n x (char, AI)] and 6 shorts a group: first stroke, one past its last
 * stroke, left, top, right, bottom; PPHWRProcessOverlap (characters written over each other, cut
 * where the stroke names stop continuing a table entry) -> entries [len][len chars][len AI], 0
 * ended, -30 for none; PPHWROverlapWriteSegmentInk -> 0 and the first/last stroke when the
 * strokes written since the last cut form a table entry nothing continues.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>

#define MAX_POINTS 4096
#define MAX_STROKES 128
#define MAX_ENTRIES 128
#define MAX_NAMES 32
#define MAX_CANDS 16
#define MAX_WORDS 256
#define MAX_AI 256

typedef struct { int start, n, x0, y0, x1, y1; } Stroke;
typedef struct { char names[MAX_NAMES]; jchar cands[MAX_CANDS]; int n; } Entry;

static Entry entries[MAX_ENTRIES];
static int entryCount;
static char *words[MAX_WORDS];
static int wordCount;
static char wordText[8192];
static struct { char names[MAX_NAMES]; jchar ch; int weight; } ai[MAX_AI];
static int aiCount;
static char aiPath[1024];
static int typeFlag, candNum = 10, boxW, boxH, overlapDone;
static short px[MAX_POINTS], py[MAX_POINTS];
static Stroke strokes[MAX_STROKES];
static int strokeCount;
static short saved[MAX_POINTS * 2];
static int savedLen;

static int utf8(const unsigned char *s, jchar *out) {
	if (s[0] == '\\' && s[1] == 'u') { *out = (jchar) strtol((const char *) s + 2, NULL, 16); return 6; }
	if (s[0] < 0x80) { *out = s[0]; return 1; }
	if ((s[0] & 0xE0) == 0xC0 && s[1]) { *out = ((s[0] & 0x1F) << 6) | (s[1] & 0x3F); return 2; }
	if ((s[0] & 0xF0) == 0xE0 && s[1] && s[2]) { *out = ((s[0] & 0x0F) << 12) | ((s[1] & 0x3F) << 6) | (s[2] & 0x3F); return 3; }
	*out = '?';
	return 1;
}

static void putUtf8(FILE *f, jchar ch) {
	if (ch < 0x20) fprintf(f, "\\u%04x", ch);
	else if (ch < 0x80) fputc(ch, f);
	else if (ch < 0x800) fprintf(f, "%c%c", 0xC0 | ch >> 6, 0x80 | (ch & 0x3F));
	else fprintf(f, "%c%c%c", 0xE0 | ch >> 12, 0x80 | (ch >> 6 & 0x3F), 0x80 | (ch & 0x3F));
}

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

static void path(JNIEnv *env, jbyteArray a, char *out, size_t size) {
	out[0] = 0;
	if (a == NULL) return;
	jsize n = (*env)->GetArrayLength(env, a);
	if ((size_t) n >= size) n = size - 1;
	(*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) out);
	out[n] = 0;
}

static void saveAI(void) {
	FILE *f = fopen(aiPath, "w");
	if (f == NULL) return;
	for (int i = 0; i < aiCount; i++) {
		fprintf(f, "%s\t", ai[i].names);
		putUtf8(f, ai[i].ch);
		fprintf(f, "\t%d\n", ai[i].weight);
	}
	fclose(f);
}

JNIEXPORT jint JNICALL Java_com_zenvetia_ime_hwr_JNISDK_1HWR_HWRConnect(JNIEnv *env, jclass c,
		jbyteArray dat, jboolean initDat, jbyteArray user, jboolean initUser, jbyteArray aiFold,
		jboolean initAI, jbyteArray apFold) {
	char name[1024];
	path(env, dat, name, sizeof name);
	path(env, user, aiPath, sizeof aiPath);
	entryCount = wordCount = aiCount = 0;
	char *text = readText(name), *w = wordText;
	if (text == NULL) return -1;
	for (char *line = strtok(text, "\r\n"); line != NULL; line = strtok(NULL, "\r\n")) {
		char *tab = strchr(line, '\t');
		if (line[0] == '#' || tab == NULL) continue;
		*tab = 0;
		if (strcmp(line, "words") == 0) {
			for (char *s = tab + 1; *s && wordCount < MAX_WORDS;) {
				while (*s == ' ') s++;
				int n = strcspn(s, " ");
				if (n == 0 || w + n + 1 > wordText + sizeof wordText) break;
				memcpy(w, s, n);
				w[n] = 0;
				words[wordCount++] = w;
				w += n + 1;
				s += n;
			}
		} else if (entryCount < MAX_ENTRIES && strlen(line) < MAX_NAMES) {
			Entry *e = &entries[entryCount++];
			strcpy(e->names, line);
			e->n = 0;
			for (const unsigned char *s = (unsigned char *) tab + 1; *s && e->n < MAX_CANDS;)
				s += utf8(s, &e->cands[e->n++]);
		}
	}
	free(text);
	if (entryCount == 0) return -1;
	text = readText(aiPath);
	if (text != NULL) {
		for (char *line = strtok(text, "\r\n"); line != NULL && aiCount < MAX_AI; line = strtok(NULL, "\r\n")) {
			char *tab = strchr(line, '\t');
			if (line[0] == '#' || tab == NULL || tab - line >= MAX_NAMES) continue;
			*tab = 0;
			strcpy(ai[aiCount].names, line);
			char *rest = tab + 1 + utf8((unsigned char *) tab + 1, &ai[aiCount].ch);
			ai[aiCount++].weight = *rest == '\t' ? atoi(rest + 1) : 1;
		}
		free(text);
	}
	return 0;
}

JNIEXPORT void JNICALL Java_com_zenvetia_ime_hwr_JNISDK_1HWR_HWRDisconnect(JNIEnv *env, jclass c) {
	entryCount = wordCount = aiCount = 0;
}

JNIEXPORT jint JNICALL Java_com_zenvetia_ime_hwr_JNISDK_1HWR_SetAppType(JNIEnv *env, jclass c, jshort t) { return 0; }

JNIEXPORT jint JNICALL Java_com_zenvetia_ime_hwr_JNISDK_1HWR_HWRSetType(JNIEnv *env, jclass c, jint t) {
	typeFlag = t;
	return 0;
}

JNIEXPORT void JNICALL Java_com_zenvetia_ime_hwr_JNISDK_1HWR_HWRSetResolution(JNIEnv *env, jclass c, jint x, jint y) {}

JNIEXPORT jint JNICALL Java_com_zenvetia_ime_hwr_JNISDK_1HWR_HWRSetBox(JNIEnv *env, jclass c, jint x, jint y, jint w, jint h) {
	boxW = w;
	boxH = h;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zenvetia_ime_hwr_JNISDK_1HWR_HWRSetCandidateNum(JNIEnv *env, jclass c, jshort n) {
	candNum = n < 1 ? 1 : n > MAX_CANDS ? MAX_CANDS : n;
	return 0;
}

/* reads ink into strokes; a stroke still being written (no end mark before zeros) is left out */
static void parseInk(JNIEnv *env, jshortArray ink) {
	jsize n = (*env)->GetArrayLength(env, ink);
	if (n > MAX_POINTS * 2) n = MAX_POINTS * 2;
	(*env)->GetShortArrayRegion(env, ink, 0, n, saved);
	savedLen = n;
	int points = 0;
	Stroke *s = &strokes[0];
	strokeCount = 0;
	s->start = 0;
	s->n = 0;
	for (int i = 0; i + 1 < n && strokeCount < MAX_STROKES; i += 2) {
		short x = saved[i], y = saved[i + 1];
		if (x == -1) {
			if (s->n > 0) {
				strokeCount++;
				s = &strokes[strokeCount];
				s->start = points;
				s->n = 0;
			}
			if (y == 0) break;
		} else if (x == 0 && y == 0 && (s->n == 0 || (i + 3 < n && saved[i + 2] == 0 && saved[i + 3] == 0))) {
			break;
		} else {
			if (s->n == 0) { s->x0 = s->x1 = x; s->y0 = s->y1 = y; }
			if (x < s->x0) s->x0 = x;
			if (x > s->x1) s->x1 = x;
			if (y < s->y0) s->y0 = y;
			if (y > s->y1) s->y1 = y;
			px[points] = x;
			py[points++] = y;
			s->n++;
		}
	}
}

static double dist(int a, int b) {
	double dx = px[b] - px[a], dy = py[b] - py[a];
	return __builtin_sqrt(dx * dx + dy * dy);
}

static double pathLength(int from, int to) {
	double l = 0;
	for (int i = from; i < to; i++) l += dist(i, i + 1);
	return l;
}

/* r, l, d or u: the main direction from point a to point b */
static char direction(int a, int b) {
	int dx = px[b] - px[a], dy = py[b] - py[a];
	if (abs(dx) >= abs(dy)) return dx >= 0 ? 'r' : 'l';
	return dy >= 0 ? 'd' : 'u';
}

static char name(const Stroke *s, int ref) {
	int a = s->start, b = s->start + s->n - 1;
	int w = s->x1 - s->x0, h = s->y1 - s->y0, ext = w > h ? w : h;
	if (ext <= 3 || ext * 6 <= ref) return 'D';
	double len = pathLength(a, b), chord = dist(a, b);
	int dx = px[b] - px[a], dy = py[b] - py[a];
	if (chord * 4 < ext && len > 2 * ext) return 'O';
	if (chord >= 0.9 * len) {
		if (abs(dx) >= 2 * abs(dy)) return dx > 0 ? 'H' : 'B';
		if (abs(dy) >= 2 * abs(dx)) return 'V';
		return (dx < 0) == (dy > 0) ? 'L' : 'R';
	}
	int k = a;
	double far = 0;
	for (int i = a; i <= b; i++) { /* the point farthest from the chord */
		double d = chord > 0 ? abs((px[i] - px[a]) * dy - (py[i] - py[a]) * dx) / chord : dist(a, i);
		if (d > far) { far = d; k = i; }
	}
	if (dist(a, k) >= 0.9 * pathLength(a, k) && dist(k, b) >= 0.9 * pathLength(k, b)) {
		char first = direction(a, k), second = direction(k, b);
		if (first == 'r' && second == 'd') return 'Z';
		if (first == 'd' && second == 'r') return 'J';
		if (first == 'd' && second == 'l') return 'E';
		if (first == 'r' && second == 'u') return 'P';
	}
	int cx = (s->x0 + s->x1) / 2, cy = (s->y0 + s->y1) / 2;
	if (px[a] > cx && px[b] > cx && px[k] < cx) return 'c';
	if (py[a] < cy && py[b] < cy && py[k] > cy) return 'u';
	return 'C';
}

/* stroke names of strokes from..to-1 */
static void names(int from, int to, char *out) {
	int x0 = strokes[from].x0, y0 = strokes[from].y0, x1 = strokes[from].x1, y1 = strokes[from].y1;
	for (int i = from; i < to; i++) {
		if (strokes[i].x0 < x0) x0 = strokes[i].x0;
		if (strokes[i].y0 < y0) y0 = strokes[i].y0;
		if (strokes[i].x1 > x1) x1 = strokes[i].x1;
		if (strokes[i].y1 > y1) y1 = strokes[i].y1;
	}
	int ref = x1 - x0 > y1 - y0 ? x1 - x0 : y1 - y0, box = (boxW > boxH ? boxW : boxH) / 2;
	if (box > ref) ref = box;
	int n = 0;
	for (int i = from; i < to && n < MAX_NAMES - 1; i++) out[n++] = name(&strokes[i], ref);
	out[n] = 0;
}

static int allowed(jchar ch) {
	if (typeFlag == 0 || ch <= 0x20) return 1;
	if (ch >= 'a' && ch <= 'z') return typeFlag & 1;
	if (ch >= 'A' && ch <= 'Z') return typeFlag & 2;
	if (ch >= '0' && ch <= '9') return typeFlag & 4;
	if (ch >= 0x2E80) return typeFlag & 0xF00;
	return typeFlag & 0x78;
}

/* candidates and AI indexes for stroke names; returns their number */
static int lookup(const char *key, jchar *cands, jchar *aiIndex, int max) {
	int n = 0;
	for (int i = 0; i < aiCount && n < max; i++) { /* learned records, heaviest first */
		if (strcmp(ai[i].names, key) != 0 || !allowed(ai[i].ch)) continue;
		int j = n++;
		for (; j > 0 && ai[aiIndex[j - 1]].weight < ai[i].weight; j--) {
			cands[j] = cands[j - 1];
			aiIndex[j] = aiIndex[j - 1];
		}
		cands[j] = ai[i].ch;
		aiIndex[j] = i;
	}
	for (int i = 0; i < entryCount; i++) {
		if (strcmp(entries[i].names, key) != 0) continue;
		for (int k = 0; k < entries[i].n && n < max; k++) {
			jchar ch = entries[i].cands[k];
			int seen = 0;
			for (int j = 0; j < n; j++) seen |= cands[j] == ch;
			if (!seen && allowed(ch)) { cands[n] = ch; aiIndex[n++] = 0xFFFF; }
		}
	}
	return n;
}

/* 1 if some table entry begins with key and is longer */
static int continued(const char *key) {
	size_t n = strlen(key);
	for (int i = 0; i < entryCount; i++)
		if (strncmp(entries[i].names, key, n) == 0 && entries[i].names[n]) return 1;
	return 0;
}

static int known(const char *key) {
	for (int i = 0; i < entryCount; i++)
		if (strcmp(entries[i].names, key) == 0) return 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zenvetia_ime_hwr_JNISDK_1HWR_HWRRecognize(JNIEnv *env, jclass c,
		jshortArray ink, jcharArray result, jbyteArray info) {
	char key[MAX_NAMES];
	jchar cands[MAX_CANDS], aiIndex[MAX_CANDS], out[2 * MAX_CANDS];
	parseInk(env, ink);
	if (strokeCount == 0) return 0;
	names(0, strokeCount, key);
	int max = ((*env)->GetArrayLength(env, result)) / 2;
	int n = lookup(key, cands, aiIndex, max < candNum ? max : candNum);
	for (int i = 0; i < n; i++) { out[2 * i] = cands[i]; out[2 * i + 1] = aiIndex[i]; }
	(*env)->SetCharArrayRegion(env, result, 0, 2 * n, out);
	return n;
}

JNIEXPORT jint JNICALL Java_com_zenvetia_ime_hwr_JNISDK_1HWR_HWRProcessStrokes(JNIEnv *env, jclass c, jshortArray ink) {
	parseInk(env, ink);
	return strokeCount;
}

JNIEXPORT jint JNICALL Java_com_zenvetia_ime_hwr_JNISDK_1HWR_HWRFinalProcess(JNIEnv *env, jclass c,
		jcharArray result, jshortArray parse, jbyteArray info) {
	jchar out[1024], cands[MAX_CANDS], aiIndex[MAX_CANDS];
	jshort groups[6 * 64];
	char key[MAX_NAMES];
	int len = 1, groupCount = 0, max = (*env)->GetArrayLength(env, result);
	int maxGroups = (*env)->GetArrayLength(env, parse) / 6;
	if (max > 1024) max = 1024;
	if (maxGroups > 64) maxGroups = 64;
	for (int from = 0, to; from < strokeCount && groupCount < maxGroups; from = to) {
		int right = strokes[from].x1, x0 = strokes[from].x0, y0 = strokes[from].y0, y1 = strokes[from].y1;
		for (to = from + 1; to < strokeCount && strokes[to].x0 <= right; to++) {
			if (strokes[to].x1 > right) right = strokes[to].x1;
			if (strokes[to].x0 < x0) x0 = strokes[to].x0;
			if (strokes[to].y0 < y0) y0 = strokes[to].y0;
			if (strokes[to].y1 > y1) y1 = strokes[to].y1;
		}
		names(from, to, key);
		int n = lookup(key, cands, aiIndex, 5);
		if (n == 0 || len + 1 + 2 * n > max) continue;
		out[len++] = n;
		for (int i = 0; i < n; i++) { out[len++] = cands[i]; out[len++] = aiIndex[i]; }
		jshort *g = &groups[6 * groupCount++];
		g[0] = from; g[1] = to; g[2] = x0; g[3] = y0; g[4] = right; g[5] = y1;
	}
	out[0] = groupCount;
	(*env)->SetCharArrayRegion(env, result, 0, len, out);
	(*env)->SetShortArrayRegion(env, parse, 0, 6 * groupCount, groups);
	return groupCount;
}

/* the end of the character that starts at stroke from: as long as the names continue an entry */
static int characterEnd(int from) {
	char key[MAX_NAMES];
	int to = from + 1;
	while (to < strokeCount) {
		names(from, to + 1, key);
		if (!known(key) && !continued(key)) break;
		to++;
	}
	return to;
}

JNIEXPORT jint JNICALL Java_com_zenvetia_ime_hwr_JNISDK_1HWR_PPHWROverlapWriteSegmentInk(JNIEnv *env,
		jclass c, jshortArray ink, jshort x, jshort y, jcharArray ok, jcharArray result, jbyteArray pad) {
	char key[MAX_NAMES];
	parseInk(env, ink);
	if (overlapDone >= strokeCount) return 1;
	names(overlapDone, strokeCount, key);
	if (!known(key) || continued(key)) return 1;
	jchar range[2] = { overlapDone, strokeCount - 1 };
	(*env)->SetCharArrayRegion(env, result, 0, 2, range);
	overlapDone = strokeCount;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zenvetia_ime_hwr_JNISDK_1HWR_PPHWRProcessOverlap(JNIEnv *env, jclass c,
		jshortArray ink, jshort lastStroke, jcharArray result, jshort requestIndex, jbyteArray info) {
	jchar word[MAX_STROKES], wordAI[MAX_STROKES], cands[MAX_CANDS], aiIndex[MAX_CANDS], out[4096];
	char key[MAX_NAMES];
	int chars = 0, n = 0, len = 0, entriesOut = 0, max = (*env)->GetArrayLength(env, result);
	if (max > 4096) max = 4096;
	parseInk(env, ink);
	for (int from = 0, to; from < strokeCount; from = to) {
		to = characterEnd(from);
		names(from, to, key);
		n = lookup(key, cands, aiIndex, candNum);
		if (n > 0) { word[chars] = cands[0]; wordAI[chars++] = aiIndex[0]; }
	}
	/* the whole text first, then the other candidates of its last character */
	for (int k = 0; chars > 0 && k < (n > 0 ? n : 1); k++) {
		if (len + 2 * chars + 2 > max) break;
		word[chars - 1] = n > 0 ? cands[k] : word[chars - 1];
		wordAI[chars - 1] = n > 0 ? aiIndex[k] : wordAI[chars - 1];
		out[len++] = chars;
		memcpy(out + len, word, chars * sizeof(jchar));
		memcpy(out + len + chars, wordAI, chars * sizeof(jchar));
		len += 2 * chars;
		entriesOut++;
	}
	if (entriesOut == 0) return -30;
	out[len++] = 0;
	(*env)->SetCharArrayRegion(env, result, 0, len, out);
	return entriesOut;
}

JNIEXPORT jint JNICALL Java_com_zenvetia_ime_hwr_JNISDK_1HWR_PPHWRFinalProcessOverlap(JNIEnv *env, jclass c) {
	overlapDone = 0;
	return 0;
}

/* the stroke names of the ink, as the AI record key */
static int inkKey(JNIEnv *env, jshortArray ink, char *key) {
	parseInk(env, ink);
	if (strokeCount == 0) return 0;
	names(0, strokeCount, key);
	return 1;
}

JNIEXPORT jshort JNICALL Java_com_zenvetia_ime_hwr_JNISDK_1HWR_HWRBuildAIRecord(JNIEnv *env, jclass c,
		jchar ch, jint index, jshortArray ink) {
	if (aiCount >= MAX_AI) return 1; /* AI_OVERFLOW */
	if (!inkKey(env, ink, ai[aiCount].names)) return 2; /* UNABLE_DO_AI */
	ai[aiCount].ch = ch;
	ai[aiCount++].weight = 1;
	saveAI();
	return 0;
}

JNIEXPORT jshort JNICALL Java_com_zenvetia_ime_hwr_JNISDK_1HWR_HWREnhanceRecordEx(JNIEnv *env, jclass c,
		jchar ch, jshort pos, jshortArray ink) {
	if (pos < 0 || pos >= aiCount || ai[pos].ch != ch) return 2;
	ai[pos].weight++;
	saveAI();
	return 0;
}

JNIEXPORT jshort JNICALL Java_com_zenvetia_ime_hwr_JNISDK_1HWR_HWRReduceRecordEx(JNIEnv *env, jclass c,
		jchar ch, jshort pos, jshortArray ink) {
	if (pos < 0 || pos >= aiCount || ai[pos].ch != ch) return 2;
	if (--ai[pos].weight <= 0) { /* a record without weight goes */
		memmove(&ai[pos], &ai[pos + 1], (aiCount - pos - 1) * sizeof ai[0]);
		aiCount--;
	}
	saveAI();
	return 0;
}

/* drops the records of weight 1 (learned once); returns how many went */
JNIEXPORT jshort JNICALL Java_com_zenvetia_ime_hwr_JNISDK_1HWR_HWRDo_1AI_1Regress(JNIEnv *env, jclass c) {
	int kept = 0;
	for (int i = 0; i < aiCount; i++)
		if (ai[i].weight > 1) ai[kept++] = ai[i];
	int freed = aiCount - kept;
	aiCount = kept;
	saveAI();
	return freed;
}

/* the tables hold no private-use codes, so each value stands for itself */
JNIEXPORT jshort JNICALL Java_com_zenvetia_ime_hwr_JNISDK_1HWR_HWRConvertUTF16_12_1UTF32(JNIEnv *env, jclass c,
		jshortArray in, jintArray out, jint n) {
	jshort v[64];
	jint w[64];
	if (n > 64) n = 64;
	(*env)->GetShortArrayRegion(env, in, 0, n, v);
	for (int i = 0; i < n; i++) w[i] = (jchar) v[i];
	(*env)->SetIntArrayRegion(env, out, 0, n, w);
	return n;
}

JNIEXPORT jshort JNICALL Java_com_zenvetia_ime_hwr_JNISDK_1HWR_HWRConvertUTF32_12_1UTF16(JNIEnv *env, jclass c,
		jintArray in, jshortArray out, jint n) {
	jint w[64];
	jshort v[64];
	if (n > 64) n = 64;
	(*env)->GetIntArrayRegion(env, in, 0, n, w);
	for (int i = 0; i < n; i++) v[i] = (jshort) w[i];
	(*env)->SetShortArrayRegion(env, out, 0, n, v);
	return n;
}

/* words of the list that begin with the prefix (ignoring case), else those one letter off; each
 * written after a 1 separator in the prefix's case, the list ended by 0 */
JNIEXPORT jshort JNICALL Java_com_zenvetia_ime_hwr_JNISDK_1HWR_HWRGetCorrectPrefixString(JNIEnv *env,
		jclass c, jcharArray prefix, jcharArray suffix, jshort maxWords, jshort language) {
	jchar p[64], out[2048];
	int n = 0, len = 0, count = 0, max = (*env)->GetArrayLength(env, suffix);
	jsize plen = prefix == NULL ? 0 : (*env)->GetArrayLength(env, prefix);
	if (plen > 63) plen = 63;
	if (max > 2048) max = 2048;
	if (plen > 0) (*env)->GetCharArrayRegion(env, prefix, 0, plen, p);
	while (n < plen && p[n]) n++;
	if (n == 0 || max < 1) return 0;
	for (int pass = 0; pass < 2 && count == 0; pass++) {
		for (int i = 0; i < wordCount && count < maxWords; i++) {
			int wl = strlen(words[i]), diff = 0;
			if (wl < n) continue;
			for (int k = 0; k < n; k++) diff += tolower(words[i][k]) != (p[k] < 128 ? tolower(p[k]) : -1);
			if (diff != pass || len + wl + 2 > max) continue;
			out[len++] = 1;
			for (int k = 0; k < wl; k++) {
				int upper = k < n ? p[k] < 128 && isupper(p[k]) : n > 1 && p[0] < 128 && isupper(p[0]) && isupper(p[1]);
				out[len++] = upper ? toupper(words[i][k]) : words[i][k];
			}
			count++;
		}
	}
	out[len++] = 0;
	(*env)->SetCharArrayRegion(env, suffix, 0, len, out);
	return count;
}
