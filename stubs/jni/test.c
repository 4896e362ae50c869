/*
 * Stand-in for the app's native engine, libtest.so (System.loadLibrary("test") in kha.prog.proxy.Util).
 * A plain stand-in: it has the JNI functions that kha.prog.minid.service and kha.prog.minid.vpn declare
 * native (the kha.prog.mikrotik subclasses inherit them), keeps what it is given in static variables and
 * moves no packets. It calls nothing back into Java.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libtest.so test.c
 */
#include <jni.h>
#include <string.h>

/* kha.prog.minid.service */
static int service_tun = -1;
static int service_running = 0;
static char service_rule[256];
static int service_maxrate = 0;
static char pcap_dev[256];
static int pcap_mtu = 0;
static int pcap_datalink = 0;

/* kha.prog.minid.vpn */
static int vpn_tun = -1;
static int vpn_running = 0;
static char socks_addr[256];
static int socks_port = 0;
static char socks_user[256];
static char socks_pass[256];

/* Copies a Java string into buf (empty for null). */
static void keep(JNIEnv *env, jstring str, char *buf, size_t size) {
	buf[0] = '\0';
	if (str == NULL) {
		return;
	}
	const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
	if (chars == NULL) {
		return;
	}
	strncpy(buf, chars, size - 1);
	buf[size - 1] = '\0';
	(*env)->ReleaseStringUTFChars(env, str, chars);
}

/* ---- kha.prog.minid.service ---- */

JNIEXPORT void JNICALL Java_kha_prog_minid_service_init(JNIEnv *env, jobject instance) {
	service_tun = -1;
	service_running = 0;
}

JNIEXPORT void JNICALL Java_kha_prog_minid_service_start(JNIEnv *env, jobject instance,
		jint tun, jboolean fwd, jint loglevel) {
	service_tun = tun;
	service_running = 1;
}

JNIEXPORT void JNICALL Java_kha_prog_minid_service_stop(JNIEnv *env, jobject instance,
		jint tun, jboolean clean) {
	service_running = 0;
}

JNIEXPORT void JNICALL Java_kha_prog_minid_service_done(JNIEnv *env, jobject instance) {
	service_tun = -1;
	service_running = 0;
}

JNIEXPORT void JNICALL Java_kha_prog_minid_service_vpn(JNIEnv *env, jobject instance,
		jstring str, jint maxrate) {
	keep(env, str, service_rule, sizeof(service_rule));
	service_maxrate = maxrate;
}

JNIEXPORT void JNICALL Java_kha_prog_minid_service_pcap(JNIEnv *env, jclass type,
		jstring dev, jint mtu, jint datalink) {
	keep(env, dev, pcap_dev, sizeof(pcap_dev));
	pcap_mtu = mtu;
	pcap_datalink = datalink;
}

/* ---- kha.prog.minid.vpn ---- */

JNIEXPORT void JNICALL Java_kha_prog_minid_vpn_init(JNIEnv *env, jobject instance) {
	vpn_tun = -1;
	vpn_running = 0;
}

JNIEXPORT void JNICALL Java_kha_prog_minid_vpn_start(JNIEnv *env, jobject instance,
		jint fd, jboolean verbose, jint sdk) {
	vpn_tun = fd;
	vpn_running = 1;
}

JNIEXPORT void JNICALL Java_kha_prog_minid_vpn_stop(JNIEnv *env, jobject instance,
		jint fd, jboolean clear) {
	vpn_running = 0;
}

JNIEXPORT void JNICALL Java_kha_prog_minid_vpn_socks5(JNIEnv *env, jobject instance,
		jstring address, jint port, jstring userName, jstring password) {
	keep(env, address, socks_addr, sizeof(socks_addr));
	socks_port = port;
	keep(env, userName, socks_user, sizeof(socks_user));
	keep(env, password, socks_pass, sizeof(socks_pass));
}

JNIEXPORT void JNICALL Java_kha_prog_minid_vpn_done(JNIEnv *env, jobject instance) {
	vpn_tun = -1;
	vpn_running = 0;
}

JNIEXPORT jint JNICALL Java_kha_prog_minid_vpn_get(JNIEnv *env, jobject instance,
		jint size, jint traffic, jstring name, jint read) {
	return 0;
}
