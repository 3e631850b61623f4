/* Stand-in for the embedded proxy core behind lanvatia.Lanvatia, which can't be had here: start keeps
 * the profile URI's host and port, stop forgets them, probe answers whether a TCP connection opens. */
#include <jni.h>
#include <netdb.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

static char host[256], port[8];

JNIEXPORT void JNICALL Java_lanvatia_Lanvatia__1init(JNIEnv *env, jclass type) {}

JNIEXPORT void JNICALL Java_lanvatia_Lanvatia_stop(JNIEnv *env, jclass type) { host[0] = port[0] = 0; }

JNIEXPORT void JNICALL Java_lanvatia_Lanvatia_start(JNIEnv *env, jclass type, jstring uri, jlong fd) {
	const char *text = (*env)->GetStringUTFChars(env, uri, NULL), *start = strstr(text, "://"), *at;
	char authority[300] = "";
	if (start) sscanf(start + 3, "%299[^/?#]", authority);
	at = strrchr(authority, '@');
	at = at ? at + 1 : authority;
	if (sscanf(at, *at == '[' ? "[%255[^]]]:%7[0-9]" : "%255[^:]:%7[0-9]", host, port) != 2) host[0] = port[0] = 0;
	(*env)->ReleaseStringUTFChars(env, uri, text);
	if (!port[0]) (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), "no host and port");
}

JNIEXPORT void JNICALL Java_lanvatia_Lanvatia_startWithBypass(JNIEnv *env, jclass type, jstring uri, jlong fd, jboolean bypass) {
	Java_lanvatia_Lanvatia_start(env, type, uri, fd);
}

JNIEXPORT jboolean JNICALL Java_lanvatia_Lanvatia_probe(JNIEnv *env, jclass type) {
	struct addrinfo hints = {.ai_socktype = SOCK_STREAM}, *address;
	int connected = 0, sock;
	if (!port[0] || getaddrinfo(host, port, &hints, &address)) return JNI_FALSE;
	if ((sock = socket(address->ai_family, SOCK_STREAM, 0)) >= 0) {
		connected = connect(sock, address->ai_addr, address->ai_addrlen) == 0;
		close(sock);
	}
	freeaddrinfo(address);
	return connected;
}
