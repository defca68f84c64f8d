/* JNI side of cbsw.adept.JniAdeptDepp: one open Adept device, its JTAG and EPP ports. */
#include <jni.h>
#include <stdlib.h>
#include "dmgr.h"
#include "djtg.h"
#include "depp.h"

static HIF hif;

/* An n-bit buffer holding the array, zero-padded */
static BYTE *bits(JNIEnv *env, jbyteArray a, jint n) {
	jsize length = (*env)->GetArrayLength(env, a), size = (n + 7) / 8;
	BYTE *b = calloc(size + 1, 1);
	(*env)->GetByteArrayRegion(env, a, 0, length < size ? length : size, (jbyte *) b);
	return b;
}

JNIEXPORT jboolean JNICALL Java_cbsw_adept_JniAdeptDepp_dmgrOpen(JNIEnv *env, jclass c, jstring device) {
	const char *s = (*env)->GetStringUTFChars(env, device, NULL);
	if (hif) DmgrClose(hif);
	jboolean ok = DmgrOpen(&hif, (char *) s) != 0;
	if (!ok) hif = 0;
	(*env)->ReleaseStringUTFChars(env, device, s);
	return ok;
}

/* {name, connection} of each connected device, one after the other */
JNIEXPORT jobjectArray JNICALL Java_cbsw_adept_JniAdeptDepp_devices(JNIEnv *env, jclass c) {
	int n = 0;
	DVC dvc;
	if (!DmgrEnumDevices(&n)) n = 0;
	jobjectArray a = (*env)->NewObjectArray(env, 2 * n, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (int i = 0; i < n && DmgrGetDvc(i, &dvc); i++) {
		(*env)->SetObjectArrayElement(env, a, 2 * i, (*env)->NewStringUTF(env, dvc.szName));
		(*env)->SetObjectArrayElement(env, a, 2 * i + 1, (*env)->NewStringUTF(env, dvc.szConn));
	}
	return a;
}

JNIEXPORT jboolean JNICALL Java_cbsw_adept_JniAdeptDepp_00024Djtg_enable(JNIEnv *env, jobject o) {
	return DjtgEnable(hif) != 0;
}

JNIEXPORT jboolean JNICALL Java_cbsw_adept_JniAdeptDepp_00024Djtg_disable(JNIEnv *env, jobject o) {
	return DjtgDisable(hif) != 0;
}

JNIEXPORT jint JNICALL Java_cbsw_adept_JniAdeptDepp_00024Djtg_getProperties(JNIEnv *env, jobject o, jint port) {
	DWORD p = 0;
	DjtgGetPortProperties(hif, port, &p);
	return p;
}

JNIEXPORT void JNICALL Java_cbsw_adept_JniAdeptDepp_00024Djtg_clock(JNIEnv *env, jobject o, jboolean tms, jboolean tdi, jint count) {
	DjtgClockTck(hif, tms, tdi, count, FALSE);
}

JNIEXPORT void JNICALL Java_cbsw_adept_JniAdeptDepp_00024Djtg_putTdi(JNIEnv *env, jobject o, jint n, jbyteArray tdi, jboolean tms) {
	BYTE *b = bits(env, tdi, n);
	DjtgPutTdiBits(hif, tms, b, NULL, n, FALSE);
	free(b);
}

JNIEXPORT void JNICALL Java_cbsw_adept_JniAdeptDepp_00024Djtg_putTms(JNIEnv *env, jobject o, jint n, jbyteArray tms, jboolean tdi) {
	BYTE *b = bits(env, tms, n);
	DjtgPutTmsBits(hif, tdi, b, NULL, n, FALSE);
	free(b);
}

/* n TDI/TMS pairs; the TDO bits when readTdo, else null */
JNIEXPORT jbyteArray JNICALL Java_cbsw_adept_JniAdeptDepp_00024Djtg_putTmsTdi(JNIEnv *env, jobject o, jbyteArray pairs, jint n, jboolean readTdo) {
	jint size = (n + 7) / 8;
	BYTE *b = bits(env, pairs, 2 * n), *r = readTdo ? calloc(size + 1, 1) : NULL;
	jbyteArray tdo = NULL;
	DjtgPutTmsTdiBits(hif, b, r, n, FALSE);
	if (r) {
		tdo = (*env)->NewByteArray(env, size);
		(*env)->SetByteArrayRegion(env, tdo, 0, size, (jbyte *) r);
	}
	free(b);
	free(r);
	return tdo;
}

JNIEXPORT jboolean JNICALL Java_cbsw_adept_JniAdeptDepp_00024Depp_enable(JNIEnv *env, jobject o) {
	return DeppEnable(hif) != 0;
}

JNIEXPORT jboolean JNICALL Java_cbsw_adept_JniAdeptDepp_00024Depp_disable(JNIEnv *env, jobject o) {
	return DeppDisable(hif) != 0;
}
