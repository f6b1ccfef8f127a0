/*
 * Stand-in for libspeechsynthesis, the outside speech engine behind TTSSynthesis's native methods
 * (its own engine cannot be had). It hands the synthesis on to Debian's espeak-ng (Korean voice "ko",
 * 22050 Hz), converts the sound to the 16000 Hz 16-bit mono that AudioPlayer plays, and calls back
 * into TTSSynthesis as the engine does: CM_OUTOPEN when a passage starts, NativePlay with its sound,
 * CM_REALVIEW with each spoken word's character span (first and last index in the passage).
 *
 * The sound goes out in parts of AudioPlayer's AUDIO_NUM_SAMPLE bytes, the first part taking the
 * remainder: AudioPlayer plays the first two parts as they come and each later full part at once,
 * and asks for the next part (TTSThread -> WaveToCallBack) when one has played. After the last part
 * WaveToCallBack answers -1, and TTSSynthesis closes the passage and reads on.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <espeak-ng/speak_lib.h>

#define OUT_RATE	16000
#define PART_BYTES	80000		/* AudioPlayer.AUDIO_NUM_SAMPLE */
#define CM_OUTOPEN	6
#define CM_PAUSETTS	4
#define CM_REALVIEW	9

typedef struct { int sample, start, end; } WORD;

static int g_Rate, g_Loaded;
static short *g_In;			/* synthesised at g_Rate */
static int g_InLen, g_InMax;
static WORD *g_Words;
static int g_NWords, g_MaxWords, g_NextWord;
static unsigned char *g_Out;		/* 16000 Hz, 16-bit little-endian */
static int g_OutLen, g_OutPos;

static int synthcallback(short *wav, int n, espeak_EVENT *ev)
{
	if (g_InLen + n > g_InMax) {
		g_InMax = (g_InLen + n) * 2;
		g_In = realloc(g_In, g_InMax * sizeof(short));
	}
	memcpy(g_In + g_InLen, wav, n * sizeof(short));
	g_InLen += n;
	for (; ev->type != espeakEVENT_LIST_TERMINATED; ev++) {
		if (ev->type != espeakEVENT_WORD || ev->text_position < 1 || ev->length < 1)
			continue;
		if (g_NWords == g_MaxWords) {
			g_MaxWords = g_MaxWords ? g_MaxWords * 2 : 64;
			g_Words = realloc(g_Words, g_MaxWords * sizeof(WORD));
		}
		g_Words[g_NWords].sample = ev->sample;
		g_Words[g_NWords].start = ev->text_position - 1;
		g_Words[g_NWords].end = ev->text_position - 1 + ev->length - 1;
		g_NWords++;
	}
	return 0;
}

/* g_In at g_Rate to g_Out at OUT_RATE, by linear interpolation */
static void resample(void)
{
	int n = (int)((long)g_InLen * OUT_RATE / g_Rate), i;

	g_Out = realloc(g_Out, n * 2 + 2);
	for (i = 0; i < n; i++) {
		double x = (double)i * g_Rate / OUT_RATE;
		int k = (int)x;
		double f = x - k;
		int v = (int)(g_In[k] * (1 - f) + (k + 1 < g_InLen ? g_In[k + 1] : g_In[k]) * f);
		g_Out[2 * i] = (unsigned char)v;
		g_Out[2 * i + 1] = (unsigned char)(v >> 8);
	}
	g_OutLen = n * 2;
}

static void callback(JNIEnv *env, jobject tts, int click, int message, int wparam, int lparam)
{
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, tts), "NativeCallBack", "(IIII)V");
	(*env)->CallVoidMethod(env, tts, m, click, message, wparam, lparam);
}

/* hands on the next part of the sound and the words spoken in it */
static void playpart(JNIEnv *env, jobject tts)
{
	int len = g_OutPos == 0 && g_OutLen % PART_BYTES ? g_OutLen % PART_BYTES : PART_BYTES;
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, tts), "NativePlay", "(I[BI)V");
	jbyteArray a;

	if (len > g_OutLen - g_OutPos)
		len = g_OutLen - g_OutPos;
	a = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, a, 0, len, (jbyte *)g_Out + g_OutPos);
	(*env)->CallVoidMethod(env, tts, m, 0, a, len);
	(*env)->DeleteLocalRef(env, a);
	g_OutPos += len;
	while (g_NextWord < g_NWords && (long)g_Words[g_NextWord].sample * OUT_RATE / g_Rate * 2 < g_OutPos) {
		callback(env, tts, CM_REALVIEW, 0, g_Words[g_NextWord].start, g_Words[g_NextWord].end);
		g_NextWord++;
	}
}

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_calvonor_speechsynth_TTSSynthesis_##name

JNI(jint, LoadDB)(JNIEnv *env, jobject tts, jstring dir)
{
	const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
	struct stat st;
	int ok = stat(d, &st) == 0 && S_ISDIR(st.st_mode);

	(*env)->ReleaseStringUTFChars(env, dir, d);
	if (ok && !g_Loaded) {
		g_Rate = espeak_Initialize(AUDIO_OUTPUT_SYNCHRONOUS, 500, NULL, 0);
		espeak_SetSynthCallback(synthcallback);
		g_Loaded = g_Rate > 0 && espeak_SetVoiceByName("ko") == EE_OK;
	}
	return ok && g_Loaded;
}

JNI(jint, FreeDB)(JNIEnv *env, jobject tts)
{
	if (g_Loaded)
		espeak_Terminate();
	g_Loaded = 0;
	return 0;
}

JNI(jint, TextToSpeech)(JNIEnv *env, jobject tts, jstring text)
{
	const char *t;

	if (!g_Loaded)
		return 0;
	t = (*env)->GetStringUTFChars(env, text, NULL);
	g_InLen = g_NWords = g_NextWord = g_OutPos = 0;
	espeak_Synth(t, strlen(t) + 1, 0, POS_CHARACTER, 0, espeakCHARS_UTF8, NULL, NULL);
	(*env)->ReleaseStringUTFChars(env, text, t);
	resample();
	if (g_OutLen == 0)
		return 0;
	callback(env, tts, CM_OUTOPEN, 0, 0, 0);
	playpart(env, tts);
	return 1;
}

JNI(jint, WaveToCallBack)(JNIEnv *env, jobject tts)
{
	if (g_OutPos >= g_OutLen)
		return -1;
	playpart(env, tts);
	return 1;
}

JNI(jint, WaveToOutPause)(JNIEnv *env, jobject tts, jboolean pause)
{
	callback(env, tts, CM_PAUSETTS, 0, 0, 0);
	return 0;
}

JNI(jint, WaveToOutStop)(JNIEnv *env, jobject tts)
{
	g_OutPos = g_OutLen;
	g_NextWord = g_NWords;
	return 0;
}
