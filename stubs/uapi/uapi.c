/*
 * Stand-in for the native UAPI library (libuapi.so) that com.elvora.libuapi.LibUapi loads: a plain
 * C/JNI replacement with only the natives that the Java code calls. It frames requests to the
 * remote through LibUapi.sendNifDataHandler and turns the remote's replies, fed to
 * jUapiDemultiplexer, into LibUapi.featureDataHandler calls in the layouts the Java side parses.
 *
 * The wire format between this stand-in and the simulated remote (stubs/java/stubs/SimulatedRemote):
 *   sendNifDataHandler([rid][lenLo][lenHi][feature][command][0][0][len payload bytes])
 *   jUapiDemultiplexer([rid][lenLo][lenHi][feature][command][0][0][len payload bytes])
 * Integers in payloads are little-endian.
 *   feature 0x00 (general)  command 0x01  startup sequence, no payload
 *                           command 0x02  raw data [the caller's bytes]
 *   feature 0x01 (OTA)      command 0x01  begin [total u32]
 *                           command 0x02  data [offset u32][bytes]            (to the remote)
 *                           command 0x03  ack [offset u32][count u16]         (from the remote)
 *                           command 0x04  cancel
 *                           command 0x05  activate the image held [action u16]
 *                           command 0x06  status [OTA status]                 (from the remote)
 *   feature 0x02 (config)   command 0x01  get [app][param]; from the remote: value [app][param][bytes]
 *                           command 0x02  set [app][param][bytes]
 *                           command 0x03  set and keep in NVM [app][param][bytes]
 *   feature 0x13 (QuickSet) requests, each with the caller's bytes as payload:
 *                           0x01 start session, 0x02 end session, 0x03 write record [idLo][idHi][data],
 *                           0x04 read record [idLo][idHi], 0x05 delete record [idLo][idHi] (0 = all),
 *                           0x06 list records, 0x07 start discovery, 0x08 stop discovery,
 *                           0x09 set config, 0x0A key command, 0x0B learn IR, 0x0C config store,
 *                           0x0D trigger map
 *                           replies from the remote: command = reply code, payload as the remote gives it
 *   feature 0x36 (audio)    command 0x00  start [rateLo][rateHi][bits][codec]; 0x04 stop
 *                           from the remote: command = audio message type, payload
 *   feature 0x7F (error)    from the remote: command = error code, payload [feature][data]
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_REMOTES 12
#define MAX_FEATURES 32

enum { F_GENERAL = 0x00, F_OTA = 0x01, F_CONFIG = 0x02, F_QS = 0x13, F_AUDIO = 0x36, F_ERROR = 0x7F };
enum { CFG_GET = 0x01, CFG_SET = 0x02, CFG_SET_NVM = 0x03 };
enum { QS_START = 0x01, QS_END, QS_WRITE, QS_READ, QS_DELETE, QS_LIST, QS_DISCOVER, QS_STOP_DISCOVERY,
       QS_CONFIG, QS_KEY, QS_LEARN_IR, QS_CONFIG_STORE, QS_TRIGGER_MAP };
#define MAX_PARAMS 32
enum { OTA_BEGIN = 0x01, OTA_DATA = 0x02, OTA_ACK = 0x03, OTA_CANCEL = 0x04, OTA_ACTIVATE = 0x05, OTA_STATUS = 0x06 };
enum { OTA_STARTED = 1, OTA_PROGRESS = 2, OTA_DONE = 3 };

typedef struct {
    int app, param, len;
    unsigned char value[64];
} param_t;

typedef struct {
    int id, mtu, bypass, sender, ota_enabled, rapi;
    unsigned char *image;
    int total, acked;
    param_t params[MAX_PARAMS];   /* values received from the remote */
} remote_t;

/* recursive: a callback into Java may call back into these natives */
static pthread_mutex_t lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
static remote_t remotes[MAX_REMOTES];
static char features[MAX_FEATURES][32];
static jclass uapi_class;
static int debug_level;

static remote_t *remote(jbyte rid) {
    return rid >= 0 && rid < MAX_REMOTES ? &remotes[(int) rid] : NULL;
}

static void put_u32(unsigned char *p, unsigned v) {
    p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

static unsigned get_u32(const unsigned char *p) {
    return p[0] | p[1] << 8 | p[2] << 16 | (unsigned) p[3] << 24;
}

static jbyteArray bytes(JNIEnv *env, const unsigned char *buf, int len) {
    jbyteArray a = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *) buf);
    return a;
}

/* One request to the remote through the registered sender. */
static void send_frame(JNIEnv *env, jbyte rid, int feature, int command, const unsigned char *payload, int len) {
    if (!remote(rid)->sender) return;
    unsigned char *buf = calloc(1, len + 7);
    buf[0] = rid; buf[1] = len; buf[2] = len >> 8; buf[3] = feature; buf[4] = command;
    if (len) memcpy(buf + 7, payload, len);
    jbyteArray a = bytes(env, buf, len + 7);
    jmethodID m = (*env)->GetStaticMethodID(env, uapi_class, "sendNifDataHandler", "([B)V");
    (*env)->CallStaticVoidMethod(env, uapi_class, m, a);
    (*env)->DeleteLocalRef(env, a);
    free(buf);
}

/* Feature data for the Java side, if a callback is registered for that feature. */
static void feature_data(JNIEnv *env, const char *name, const unsigned char *buf, int len) {
    for (int i = 0; i < MAX_FEATURES; i++) {
        if (strcmp(features[i], name) == 0) {
            jstring s = (*env)->NewStringUTF(env, name);
            jbyteArray a = bytes(env, buf, len);
            jmethodID m = (*env)->GetStaticMethodID(env, uapi_class, "featureDataHandler", "(Ljava/lang/String;[B)V");
            (*env)->CallStaticVoidMethod(env, uapi_class, m, s, a);
            (*env)->DeleteLocalRef(env, a);
            (*env)->DeleteLocalRef(env, s);
            return;
        }
    }
}

/* "OTA": [rid][0x01][status][0][current u32][total u32][sw version u32] */
static void ota_status(JNIEnv *env, jbyte rid, int status) {
    remote_t *r = remote(rid);
    unsigned char buf[16] = {rid, F_OTA, status, 0};
    put_u32(buf + 4, r->acked);
    put_u32(buf + 8, r->total);
    feature_data(env, "OTA", buf, sizeof buf);
}

static void ota_end(remote_t *r) {
    free(r->image);
    r->image = NULL;
    r->total = r->acked = 0;
}

/* The next frame of the image from the first byte not yet acknowledged, as large as the MTU lets. */
static void ota_send_next(JNIEnv *env, jbyte rid) {
    remote_t *r = remote(rid);
    int chunk = (r->mtu > 19 ? r->mtu : 19) - 9;   /* length byte, header and offset */
    if (chunk > r->total - r->acked) chunk = r->total - r->acked;
    unsigned char *buf = malloc(chunk + 4);
    put_u32(buf, r->acked);
    memcpy(buf + 4, r->image + r->acked, chunk);
    send_frame(env, rid, F_OTA, OTA_DATA, buf, chunk + 4);
    free(buf);
}

static void ota_reply(JNIEnv *env, jbyte rid, int command, const unsigned char *p, int len) {
    remote_t *r = remote(rid);
    if (command == OTA_STATUS && len >= 1) ota_status(env, rid, p[0]);
    if (command != OTA_ACK || len < 6 || !r->image) return;
    if ((int) get_u32(p) != r->acked) return;
    r->acked += p[4] | p[5] << 8;
    if (r->acked > r->total) r->acked = r->total;
    ota_status(env, rid, OTA_PROGRESS);
    if (r->acked == r->total) {
        ota_status(env, rid, OTA_DONE);
        ota_end(r);
    } else {
        ota_send_next(env, rid);
    }
}

/* A parameter value from the remote: kept for jUapiGetRxedConfigData, then announced as
 * "Configuration": [rid][app][count][param]. */
static void config_reply(JNIEnv *env, jbyte rid, const unsigned char *p, int len) {
    if (len < 2 || len - 2 > 64) return;
    remote_t *r = remote(rid);
    param_t *slot = NULL;
    for (int i = 0; i < MAX_PARAMS && !slot; i++)
        if (r->params[i].len && r->params[i].app == p[0] && r->params[i].param == p[1]) slot = &r->params[i];
    for (int i = 0; i < MAX_PARAMS && !slot; i++)
        if (!r->params[i].len) slot = &r->params[i];
    if (!slot) return;
    slot->app = p[0]; slot->param = p[1]; slot->len = len - 2 > 0 ? len - 2 : 1;
    memset(slot->value, 0, sizeof slot->value);
    memcpy(slot->value, p + 2, len - 2);
    unsigned char buf[4] = {rid, p[0], 1, p[1]};
    feature_data(env, "Configuration", buf, sizeof buf);
}

/* "QuickSet": [rid][0x13][code][lenLo][lenHi][payload]; "Audio": [rid][0x36][type][payload] */
static void feature_reply(JNIEnv *env, jbyte rid, int feature, int command, const unsigned char *p, int len) {
    int head = feature == F_QS ? 5 : 3;
    unsigned char *buf = malloc(len + head);
    buf[0] = rid; buf[1] = feature; buf[2] = command; buf[3] = len; buf[4] = len >> 8;
    memcpy(buf + head, p, len);
    feature_data(env, feature == F_QS ? "QuickSet" : "Audio", buf, len + head);
    free(buf);
}

/* A request whose payload is the caller's bytes, optionally after a 16-bit record id. */
static jint request(JNIEnv *env, jbyte rid, int feature, int command, int id, jbyteArray data) {
    if (!remote(rid)) return -1;
    int n = data ? (*env)->GetArrayLength(env, data) : 0;
    int head = id >= 0 ? 2 : 0;
    unsigned char *buf = malloc(n + head + 1);
    buf[0] = id; buf[1] = id >> 8;
    if (n) (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *) buf + head);
    pthread_mutex_lock(&lock);
    send_frame(env, rid, feature, command, buf, n + head);
    pthread_mutex_unlock(&lock);
    free(buf);
    return 0;
}

static jint config_request(JNIEnv *env, jbyte rid, int command, jbyte app, jbyte param, jbyteArray data) {
    return request(env, rid, F_CONFIG, command, (app & 0xff) | (param & 0xff) << 8, data);
}

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_elvora_libuapi_LibUapi_##name

NATIVE(void, jUapiInit)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    if (uapi_class) (*env)->DeleteGlobalRef(env, uapi_class);
    uapi_class = (*env)->NewGlobalRef(env, cls);
    for (int i = 0; i < MAX_REMOTES; i++) ota_end(&remotes[i]);
    memset(remotes, 0, sizeof remotes);
    memset(features, 0, sizeof features);
    pthread_mutex_unlock(&lock);
}

NATIVE(jint, jUapiRegisterFeatureCallback)(JNIEnv *env, jclass cls, jstring name, jstring callback) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    pthread_mutex_lock(&lock);
    int slot = -1;
    for (int i = 0; i < MAX_FEATURES; i++) {
        if (strcmp(features[i], n) == 0) features[i][0] = 0;
        if (slot < 0 && features[i][0] == 0) slot = i;
    }
    if (callback != NULL && slot >= 0) snprintf(features[slot], sizeof features[slot], "%s", n);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, name, n);
    return 0;
}

NATIVE(jint, jUapiSetRemoteAttrCbk)(JNIEnv *env, jclass cls, jbyte rid, jbyte attr, jstring callback) {
    if (!remote(rid)) return -1;
    const char *c = (*env)->GetStringUTFChars(env, callback, NULL);
    pthread_mutex_lock(&lock);
    remote(rid)->sender = c[0] != 0;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, callback, c);
    return 0;
}

NATIVE(jint, jUapiSetRemoteAttrInt)(JNIEnv *env, jclass cls, jbyte rid, jbyte attr, jint value) {
    remote_t *r = remote(rid);
    if (!r) return -1;
    pthread_mutex_lock(&lock);
    if (attr == 0) r->id = value;
    else if (attr == 1) r->mtu = value;
    pthread_mutex_unlock(&lock);
    return attr <= 1 ? 0 : -1;
}

NATIVE(jint, jUapiSetRemoteAttrBool)(JNIEnv *env, jclass cls, jbyte rid, jbyte attr, jboolean value) {
    remote_t *r = remote(rid);
    if (!r) return -1;
    pthread_mutex_lock(&lock);
    if (attr == 2) r->bypass = value;
    else if (attr == 4) r->ota_enabled = value;
    else if (attr == 5) r->rapi = value;
    pthread_mutex_unlock(&lock);
    return 0;
}

NATIVE(jint, jUapiGetRemoteAttrInt)(JNIEnv *env, jclass cls, jbyte rid, jbyte attr) {
    remote_t *r = remote(rid);
    if (!r) return -1;
    return attr == 0 ? r->id : attr == 1 ? r->mtu : -1;
}

NATIVE(void, jUapiSetDebugLevel)(JNIEnv *env, jclass cls, jint level) {
    debug_level = level;
}

NATIVE(void, jUapiDemultiplexer)(JNIEnv *env, jclass cls, jbyteArray message) {
    int n = (*env)->GetArrayLength(env, message);
    if (n < 7) return;
    unsigned char *m = malloc(n);
    (*env)->GetByteArrayRegion(env, message, 0, n, (jbyte *) m);
    jbyte rid = m[0];
    int len = m[1] | m[2] << 8;
    if (remote(rid) && len <= n - 7) {
        pthread_mutex_lock(&lock);
        if (m[3] == F_OTA) ota_reply(env, rid, m[4], m + 7, len);
        else if (m[3] == F_CONFIG) config_reply(env, rid, m + 7, len);
        else if (m[3] == F_QS || m[3] == F_AUDIO) feature_reply(env, rid, m[3], m[4], m + 7, len);
        else if (m[3] == F_ERROR && len >= 1) {
            /* "Errors": [feature][rid][code][len][data] */
            unsigned char *e = malloc(len + 3);
            e[0] = m[7]; e[1] = rid; e[2] = m[4]; e[3] = len - 1;
            memcpy(e + 4, m + 8, len - 1);
            feature_data(env, "Errors", e, len + 3);
            free(e);
        }
        pthread_mutex_unlock(&lock);
    }
    free(m);
}

/* Sends the image in the file to the remote; size, if not negative, is the size it must have. */
static jint send_image(JNIEnv *env, jbyte rid, jstring path, long expected) {
    remote_t *r = remote(rid);
    if (!r) return -1;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "rb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!f) return 2;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    rewind(f);
    unsigned char *image = size > 0 ? malloc(size) : NULL;
    int ok = image && fread(image, 1, size, f) == (size_t) size && (expected < 0 || size == expected);
    fclose(f);
    if (!ok) {
        free(image);
        return 3;
    }
    pthread_mutex_lock(&lock);
    ota_end(r);
    r->image = image;
    r->total = size;
    unsigned char begin[4];
    put_u32(begin, size);
    send_frame(env, rid, F_OTA, OTA_BEGIN, begin, sizeof begin);
    ota_status(env, rid, OTA_STARTED);
    ota_send_next(env, rid);
    pthread_mutex_unlock(&lock);
    return 0;
}

NATIVE(jint, jUapiOtaSendUpdateImage)(JNIEnv *env, jclass cls, jbyte rid, jstring path, jboolean background) {
    return send_image(env, rid, path, -1);
}

NATIVE(jint, jUapiOtaSendImageInBackground)(JNIEnv *env, jclass cls, jbyte rid, jstring path, jboolean background) {
    return send_image(env, rid, path, -1);
}

/* With an OTA description (OtaInfoParser.OtaDescription.toBytes): the image must have its size. */
static jint send_described_image(JNIEnv *env, jbyte rid, jstring path, jbyteArray description) {
    unsigned char size[4];
    (*env)->GetByteArrayRegion(env, description, 1280, 4, (jbyte *) size);
    return send_image(env, rid, path, get_u32(size));
}

NATIVE(jint, jUapiUpgradeWithXMLInfo)(JNIEnv *env, jclass cls, jbyte rid, jstring path, jbyteArray description, jboolean data) {
    return send_described_image(env, rid, path, description);
}

NATIVE(jint, jUapiUpgradeInBGWithXMLInfo)(JNIEnv *env, jclass cls, jbyte rid, jstring path, jbyteArray description, jboolean data) {
    return send_described_image(env, rid, path, description);
}

NATIVE(jint, jUapiOtaSendCancelRequest)(JNIEnv *env, jclass cls, jbyte rid) {
    return request(env, rid, F_OTA, OTA_CANCEL, -1, NULL);
}

NATIVE(jint, jUapiOtaSendActivationRequest)(JNIEnv *env, jclass cls, jbyte rid, jint action) {
    return request(env, rid, F_OTA, OTA_ACTIVATE, action & 0xffff, NULL);
}

/* The remote sets its OTA background-mode parameter (OTA app 1, parameter 4) to the mode asked for,
 * which OtaController passes last, and reports it back. */
NATIVE(jint, jUapiOtaSetRemoteBackgroundMode)(JNIEnv *env, jclass cls, jbyte rid, jboolean on, jboolean mode) {
    unsigned char p[3] = {1, 4, mode != 0};
    if (!remote(rid)) return -1;
    pthread_mutex_lock(&lock);
    send_frame(env, rid, F_CONFIG, CFG_SET, p, sizeof p);
    send_frame(env, rid, F_CONFIG, CFG_GET, p, 2);
    pthread_mutex_unlock(&lock);
    return 0;
}

NATIVE(jint, jUapiUpgradeCancel)(JNIEnv *env, jclass cls, jbyte rid) {
    remote_t *r = remote(rid);
    if (!r) return -1;
    pthread_mutex_lock(&lock);
    if (r->image) {
        send_frame(env, rid, F_OTA, OTA_CANCEL, NULL, 0);
        ota_end(r);
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

NATIVE(jint, jUapiGetRemoteConfigData)(JNIEnv *env, jclass cls, jbyte rid, jbyte app, jbyte param) {
    return config_request(env, rid, CFG_GET, app, param, NULL);
}

NATIVE(jint, jUapiSetRemoteConfigData)(JNIEnv *env, jclass cls, jbyte rid, jbyte app, jbyte param, jbyteArray data) {
    return config_request(env, rid, CFG_SET, app, param, data);
}

NATIVE(jint, jUapiSetRemoteConfigDataToNVM)(JNIEnv *env, jclass cls, jbyte rid, jbyte app, jbyte param, jbyteArray data) {
    return config_request(env, rid, CFG_SET_NVM, app, param, data);
}

/* The last value received for the parameter, zero-padded to the caller's buffer; -1 if none. */
NATIVE(jint, jUapiGetRxedConfigData)(JNIEnv *env, jclass cls, jbyte rid, jbyte app, jbyte param, jbyteArray out) {
    remote_t *r = remote(rid);
    if (!r) return -1;
    int found = -1;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_PARAMS; i++) {
        param_t *p = &r->params[i];
        if (p->len && p->app == (app & 0xff) && p->param == (param & 0xff)) {
            int n = (*env)->GetArrayLength(env, out);
            (*env)->SetByteArrayRegion(env, out, 0, n < 64 ? n : 64, (const jbyte *) p->value);
            found = p->len;
        }
    }
    pthread_mutex_unlock(&lock);
    return found;
}

NATIVE(void, jUapiRequestStartAudio)(JNIEnv *env, jclass cls, jbyte rid, jint rate, jboolean buffered, jint bits, jint codec) {
    if (!remote(rid)) return;
    unsigned char p[4] = {rate, rate >> 8, bits, codec};
    pthread_mutex_lock(&lock);
    send_frame(env, rid, F_AUDIO, 0x00, p, sizeof p);
    pthread_mutex_unlock(&lock);
}

NATIVE(void, jUapiRequestStopAudio)(JNIEnv *env, jclass cls, jbyte rid) {
    request(env, rid, F_AUDIO, 0x04, -1, NULL);
}

NATIVE(jint, jUapiSendRawData)(JNIEnv *env, jclass cls, jbyte rid, jbyte cmd, jbyte sub, jbyte len, jint flags, jbyteArray data) {
    return request(env, rid, F_GENERAL, 0x02, -1, data);
}

NATIVE(jint, jUapiSendStartupSequence)(JNIEnv *env, jclass cls, jbyte rid) {
    return request(env, rid, F_GENERAL, 0x01, -1, NULL);
}

/* The simulated remote sends 16-bit PCM on its voice characteristic: a plain pass-through. */
NATIVE(jbyteArray, jUapiDecodeAudio)(JNIEnv *env, jclass cls, jbyte rid, jbyteArray data) {
    int n = (*env)->GetArrayLength(env, data);
    jbyteArray pcm = (*env)->NewByteArray(env, n);
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
    (*env)->SetByteArrayRegion(env, pcm, 0, n, b);
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    return pcm;
}

#define QS(name, command) \
    NATIVE(jint, name)(JNIEnv *env, jclass cls, jbyte rid, jbyteArray data) { \
        return request(env, rid, F_QS, command, -1, data); \
    }
QS(jUapiQuickSetWriteRecord, QS_WRITE)
QS(jUapiQuickSetReadRecord, QS_READ)
QS(jUapiQuickSetDeleteRecord, QS_DELETE)
QS(jUapiQuickSetStartDiscovery, QS_DISCOVER)
QS(jUapiQuickSetSetConfig, QS_CONFIG)
QS(jUapiQuickSetSendKeyCommand, QS_KEY)
QS(jUapiQSRequestConfigStore, QS_CONFIG_STORE)
QS(jUapiQuicksetTriggerMapRequest, QS_TRIGGER_MAP)

#define QS_BARE(name, command) \
    NATIVE(jint, name)(JNIEnv *env, jclass cls, jbyte rid) { \
        return request(env, rid, F_QS, command, -1, NULL); \
    }
QS_BARE(jUapiQuickSetListAllRecords, QS_LIST)
QS_BARE(jUapiQuickSetSendStartSession, QS_START)
QS_BARE(jUapiQuickSetSendEndSession, QS_END)
QS_BARE(jUapiQuickSetStopDiscovery, QS_STOP_DISCOVERY)

NATIVE(jint, jUapiQSSendLearnIRMsg)(JNIEnv *env, jclass cls, jbyte rid, jint id) {
    return request(env, rid, F_QS, QS_LEARN_IR, id & 0xffff, NULL);
}

/* Records in RAM carry bit 15 in their id, as QuicksetMessenger's RAM reads and deletes do. */
NATIVE(jint, jUapiQSwriteRecord2RAM)(JNIEnv *env, jclass cls, jbyte rid, jint id, jbyteArray data) {
    return request(env, rid, F_QS, QS_WRITE, (id | 0x8000) & 0xffff, data);
}

NATIVE(jint, jUapiQSwriteRecord2NVM)(JNIEnv *env, jclass cls, jbyte rid, jint id, jbyteArray data) {
    return request(env, rid, F_QS, QS_WRITE, id & 0x7fff, data);
}
