/*
 * libkerberos: the natives of the single sign-on service over MIT Kerberos.
 *  - Krb5Helper: KRB5CCNAME and KRB5_CONFIG (setenv; every new krb5 context and GSS call sees them)
 *  - KerberosRequestProcessor: kinit (new ticket or renewal) and kdestroy
 *  - gss.swig.gsswrapper: the GSS-API calls that the Java code makes
 * Minor status is written into the Java long[] as a signed 32-bit value, because the Java code
 * compares it with negative Kerberos error codes.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <krb5.h>
#include <gssapi/gssapi.h>
#include <gssapi/gssapi_ext.h>

#define KRB_PKG "com/sec/android/service/singlesignon/protocols/Kerberos/"
#define GSS(name) Java_com_sec_android_service_singlesignon_gss_swig_gsswrapper_##name

/* ---------------------------------------------------------------- Krb5Helper */

static jint set_env(JNIEnv *env, const char *name, jstring value)
{
    if (value == NULL)
        return -1;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    int rc = setenv(name, chars, 1);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return rc;
}

JNIEXPORT jint JNICALL
Java_com_sec_android_service_singlesignon_protocols_Kerberos_Krb5Helper_nativeSetKRB5CCNAME(
    JNIEnv *env, jobject self, jstring path)
{
    return set_env(env, "KRB5CCNAME", path);
}

JNIEXPORT jint JNICALL
Java_com_sec_android_service_singlesignon_protocols_Kerberos_Krb5Helper_nativeSetKRB5CONFIG(
    JNIEnv *env, jobject self, jstring path)
{
    return set_env(env, "KRB5_CONFIG", path);
}

/* ---------------------------------------------------- kinit and kdestroy */

struct kinit_args {
    char *copy;
    int verbose, renew;
    const char *lifetime, *renew_life, *ccache, *principal;
};

/* Splits "-V -l 1d -r 30d -R -c <ccache> <principal>" on spaces. */
static void parse_args(JNIEnv *env, jstring cmd, struct kinit_args *a)
{
    memset(a, 0, sizeof(*a));
    const char *chars = (*env)->GetStringUTFChars(env, cmd, NULL);
    a->copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, cmd, chars);
    char *save = NULL;
    for (char *tok = strtok_r(a->copy, " ", &save); tok; tok = strtok_r(NULL, " ", &save)) {
        if (!strcmp(tok, "-V"))
            a->verbose = 1;
        else if (!strcmp(tok, "-R"))
            a->renew = 1;
        else if (!strcmp(tok, "-l"))
            a->lifetime = strtok_r(NULL, " ", &save);
        else if (!strcmp(tok, "-r"))
            a->renew_life = strtok_r(NULL, " ", &save);
        else if (!strcmp(tok, "-c"))
            a->ccache = strtok_r(NULL, " ", &save);
        else
            a->principal = tok;
    }
}

static void call_void(JNIEnv *env, jobject self, const char *name, const char *sig, ...)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID mid = (*env)->GetMethodID(env, cls, name, sig);
    if (mid != NULL) {
        va_list args;
        va_start(args, sig);
        (*env)->CallVoidMethodV(env, self, mid, args);
        va_end(args);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void append_text(JNIEnv *env, jobject self, const char *text)
{
    jstring s = (*env)->NewStringUTF(env, text);
    call_void(env, self, "appendText", "(Ljava/lang/String;)V", s);
    (*env)->DeleteLocalRef(env, s);
}

static jobject make_result(JNIEnv *env, krb5_context ctx, krb5_error_code code)
{
    jclass cls = (*env)->FindClass(env, KRB_PKG "Krb5Result");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(ILjava/lang/String;)V");
    const char *msg = (code == 0) ? "Success" : (ctx ? krb5_get_error_message(ctx, code) : "krb5_init_context failed");
    jstring jmsg = (*env)->NewStringUTF(env, msg);
    if (code != 0 && ctx)
        krb5_free_error_message(ctx, msg);
    return (*env)->NewObject(env, cls, init, (jint) code, jmsg);
}

struct prompter_data {
    JNIEnv *env;
    jobject self;
};

/* Hands the prompts to kinitPrompter(name, banner, KinitPrompt[]); a null answer fails kinit. */
static krb5_error_code prompter(krb5_context ctx, void *data, const char *name, const char *banner,
                                int num_prompts, krb5_prompt prompts[])
{
    struct prompter_data *pd = data;
    JNIEnv *env = pd->env;
    jclass promptCls = (*env)->FindClass(env, KRB_PKG "KinitPrompt");
    jmethodID promptInit = (*env)->GetMethodID(env, promptCls, "<init>", "(Ljava/lang/String;Z)V");
    jobjectArray array = (*env)->NewObjectArray(env, num_prompts, promptCls, NULL);
    for (int i = 0; i < num_prompts; i++) {
        jstring text = (*env)->NewStringUTF(env, prompts[i].prompt);
        jobject prompt = (*env)->NewObject(env, promptCls, promptInit, text, (jboolean) (prompts[i].hidden != 0));
        (*env)->SetObjectArrayElement(env, array, i, prompt);
    }
    jclass cls = (*env)->GetObjectClass(env, pd->self);
    jmethodID mid = (*env)->GetMethodID(env, cls, "kinitPrompter",
        "(Ljava/lang/String;Ljava/lang/String;[L" KRB_PKG "KinitPrompt;)[Ljava/lang/String;");
    jstring jname = name ? (*env)->NewStringUTF(env, name) : NULL;
    jstring jbanner = banner ? (*env)->NewStringUTF(env, banner) : NULL;
    jobjectArray answers = (*env)->CallObjectMethod(env, pd->self, mid, jname, jbanner, array);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return KRB5_LIBOS_CANTREADPWD;
    }
    if (answers == NULL || (*env)->GetArrayLength(env, answers) < num_prompts)
        return KRB5_LIBOS_PWDINTR;
    for (int i = 0; i < num_prompts; i++) {
        jstring answer = (*env)->GetObjectArrayElement(env, answers, i);
        if (answer == NULL)
            return KRB5_LIBOS_PWDINTR;
        const char *chars = (*env)->GetStringUTFChars(env, answer, NULL);
        size_t len = strlen(chars);
        if (len > prompts[i].reply->length)
            len = prompts[i].reply->length;
        memcpy(prompts[i].reply->data, chars, len);
        prompts[i].reply->length = len;
        (*env)->ReleaseStringUTFChars(env, answer, chars);
    }
    return 0;
}

JNIEXPORT jobject JNICALL
Java_com_sec_android_service_singlesignon_protocols_Kerberos_KerberosRequestProcessor_nativeKinit(
    JNIEnv *env, jobject self, jstring cmd, jint argc)
{
    struct kinit_args a;
    krb5_context ctx = NULL;
    krb5_ccache cc = NULL;
    krb5_principal princ = NULL;
    krb5_get_init_creds_opt *opt = NULL;
    krb5_creds creds;
    int have_creds = 0;
    krb5_deltat delta;
    struct prompter_data pd = { env, self };

    memset(&creds, 0, sizeof(creds));
    parse_args(env, cmd, &a);
    krb5_error_code code = krb5_init_context(&ctx);
    if (code) {
        ctx = NULL;
        goto done;
    }
    code = a.ccache ? krb5_cc_resolve(ctx, a.ccache, &cc) : krb5_cc_default(ctx, &cc);
    if (code)
        goto done;
    code = a.principal ? krb5_parse_name(ctx, a.principal, &princ) : krb5_cc_get_principal(ctx, cc, &princ);
    if (code)
        goto done;
    if (a.verbose) {
        char buf[1024];
        snprintf(buf, sizeof(buf), "Using cache: %s", krb5_cc_get_name(ctx, cc));
        append_text(env, self, buf);
    }
    if (a.renew) {
        code = krb5_get_renewed_creds(ctx, &creds, princ, cc, NULL);
    } else {
        code = krb5_get_init_creds_opt_alloc(ctx, &opt);
        if (!code && a.lifetime && !(code = krb5_string_to_deltat((char *) a.lifetime, &delta)))
            krb5_get_init_creds_opt_set_tkt_life(opt, delta);
        if (!code && a.renew_life && !(code = krb5_string_to_deltat((char *) a.renew_life, &delta)))
            krb5_get_init_creds_opt_set_renew_life(opt, delta);
        if (!code)
            code = krb5_get_init_creds_password(ctx, &creds, princ, NULL, prompter, &pd, 0, NULL, opt);
    }
    if (code)
        goto done;
    have_creds = 1;
    code = krb5_cc_initialize(ctx, cc, princ);
    if (!code)
        code = krb5_cc_store_cred(ctx, cc, &creds);
    if (code)
        goto done;
    call_void(env, self, "ticketProperties", "(III)V", (jint) creds.times.authtime,
              (jint) creds.times.endtime, (jint) creds.times.renew_till);
    if (a.verbose)
        append_text(env, self, a.renew ? "Ticket renewed" : "Authenticated to Kerberos v5");
done:;
    jobject result = make_result(env, ctx, code);
    if (have_creds)
        krb5_free_cred_contents(ctx, &creds);
    if (opt)
        krb5_get_init_creds_opt_free(ctx, opt);
    if (princ)
        krb5_free_principal(ctx, princ);
    if (cc)
        krb5_cc_close(ctx, cc);
    if (ctx)
        krb5_free_context(ctx);
    free(a.copy);
    return result;
}

JNIEXPORT jobject JNICALL
Java_com_sec_android_service_singlesignon_protocols_Kerberos_KerberosRequestProcessor_nativeKdestroy(
    JNIEnv *env, jobject self, jstring cmd, jint argc)
{
    struct kinit_args a;
    krb5_context ctx = NULL;
    krb5_ccache cc = NULL;

    parse_args(env, cmd, &a);
    krb5_error_code code = krb5_init_context(&ctx);
    if (code) {
        ctx = NULL;
    } else {
        code = a.ccache ? krb5_cc_resolve(ctx, a.ccache, &cc) : krb5_cc_default(ctx, &cc);
        if (!code)
            code = krb5_cc_destroy(ctx, cc);
    }
    jobject result = make_result(env, ctx, code);
    if (ctx)
        krb5_free_context(ctx);
    free(a.copy);
    return result;
}

/* ---------------------------------------------------------------- GSS-API */

static jfieldID field(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, sig);
}

static void *get_handle(JNIEnv *env, jobject obj)
{
    return obj ? (void *) (intptr_t) (*env)->GetLongField(env, obj, field(env, obj, "handle", "J")) : NULL;
}

static void set_handle(JNIEnv *env, jobject obj, void *handle)
{
    if (obj)
        (*env)->SetLongField(env, obj, field(env, obj, "handle", "J"), (jlong) (intptr_t) handle);
}

static void set_long(JNIEnv *env, jlongArray array, jlong value)
{
    if (array && (*env)->GetArrayLength(env, array) > 0)
        (*env)->SetLongArrayRegion(env, array, 0, 1, &value);
}

static void set_minor(JNIEnv *env, jlongArray array, OM_uint32 minor)
{
    set_long(env, array, (jlong) (int32_t) minor);
}

/* The OID of a gss_OID_desc, or GSS_C_NO_OID; release it with release_oid. */
static gss_OID get_oid(JNIEnv *env, jobject obj)
{
    if (obj == NULL)
        return GSS_C_NO_OID;
    jstring dotted = (*env)->GetObjectField(env, obj, field(env, obj, "oid", "Ljava/lang/String;"));
    if (dotted == NULL)
        return GSS_C_NO_OID;
    const char *chars = (*env)->GetStringUTFChars(env, dotted, NULL);
    gss_buffer_desc buf = { strlen(chars), (void *) chars };
    OM_uint32 minor;
    gss_OID oid = GSS_C_NO_OID;
    if (gss_str_to_oid(&minor, &buf, &oid) != GSS_S_COMPLETE)
        oid = GSS_C_NO_OID;
    (*env)->ReleaseStringUTFChars(env, dotted, chars);
    return oid;
}

static void release_oid(gss_OID oid)
{
    OM_uint32 minor;
    if (oid != GSS_C_NO_OID)
        gss_release_oid(&minor, &oid);
}

/* A copy of a Java gss_buffer_desc; a missing value is an empty buffer. */
static gss_buffer_desc get_buffer(JNIEnv *env, jobject obj)
{
    gss_buffer_desc buf = GSS_C_EMPTY_BUFFER;
    if (obj == NULL)
        return buf;
    jbyteArray value = (*env)->GetObjectField(env, obj, field(env, obj, "value", "[B"));
    if (value == NULL)
        return buf;
    jlong length = (*env)->GetLongField(env, obj, field(env, obj, "length", "J"));
    jsize size = (*env)->GetArrayLength(env, value);
    buf.length = (length >= 0 && length < size) ? (size_t) length : (size_t) size;
    buf.value = malloc(buf.length + 1);
    (*env)->GetByteArrayRegion(env, value, 0, (jsize) buf.length, buf.value);
    return buf;
}

static void set_buffer(JNIEnv *env, jobject obj, gss_buffer_t buf)
{
    if (obj == NULL)
        return;
    jbyteArray value = (*env)->NewByteArray(env, (jsize) buf->length);
    (*env)->SetByteArrayRegion(env, value, 0, (jsize) buf->length, buf->value);
    (*env)->SetObjectField(env, obj, field(env, obj, "value", "[B"), value);
    (*env)->SetLongField(env, obj, field(env, obj, "length", "J"), (jlong) buf->length);
}

JNIEXPORT jlong JNICALL GSS(gss_1acquire_1cred)(JNIEnv *env, jclass cls, jlongArray minor_status,
    jobject desired_name, jlong time_req, jobject desired_mechs, jint cred_usage, jobject output_cred,
    jobject actual_mechs, jlongArray time_rec)
{
    OM_uint32 minor = 0, time = 0;
    gss_cred_id_t cred = GSS_C_NO_CREDENTIAL;
    OM_uint32 major = gss_acquire_cred(&minor, (gss_name_t) get_handle(env, desired_name), (OM_uint32) time_req,
        GSS_C_NO_OID_SET, (gss_cred_usage_t) cred_usage, &cred, NULL, &time);
    set_minor(env, minor_status, minor);
    if (major == GSS_S_COMPLETE) {
        set_handle(env, output_cred, cred);
        set_long(env, time_rec, (jlong) time);
    }
    return (jlong) major;
}

JNIEXPORT jlong JNICALL GSS(gss_1inquire_1cred)(JNIEnv *env, jclass cls, jlongArray minor_status,
    jobject cred_handle, jobject name, jlongArray lifetime, jintArray cred_usage, jobject mechanisms)
{
    OM_uint32 minor = 0, life = 0;
    gss_cred_usage_t usage = 0;
    gss_name_t out_name = GSS_C_NO_NAME;
    gss_OID_set mechs = GSS_C_NO_OID_SET;
    OM_uint32 major = gss_inquire_cred(&minor, (gss_cred_id_t) get_handle(env, cred_handle),
        name ? &out_name : NULL, &life, &usage, mechanisms ? &mechs : NULL);
    set_minor(env, minor_status, minor);
    if (major == GSS_S_COMPLETE) {
        set_handle(env, name, out_name);
        set_long(env, lifetime, (jlong) life);
        if (cred_usage && (*env)->GetArrayLength(env, cred_usage) > 0) {
            jint u = (jint) usage;
            (*env)->SetIntArrayRegion(env, cred_usage, 0, 1, &u);
        }
        if (mechs != GSS_C_NO_OID_SET) {
            (*env)->SetLongField(env, mechanisms, field(env, mechanisms, "count", "J"), (jlong) mechs->count);
            gss_release_oid_set(&minor, &mechs);
        }
    }
    return (jlong) major;
}

JNIEXPORT jlong JNICALL GSS(gss_1import_1name)(JNIEnv *env, jclass cls, jlongArray minor_status,
    jobject input_name_buffer, jobject input_name_type, jobject output_name)
{
    OM_uint32 minor = 0;
    gss_name_t name = GSS_C_NO_NAME;
    gss_buffer_desc input = get_buffer(env, input_name_buffer);
    gss_OID type = get_oid(env, input_name_type);
    OM_uint32 major = gss_import_name(&minor, &input, type, &name);
    set_minor(env, minor_status, minor);
    if (major == GSS_S_COMPLETE)
        set_handle(env, output_name, name);
    release_oid(type);
    free(input.value);
    return (jlong) major;
}

JNIEXPORT jlong JNICALL GSS(gss_1init_1sec_1context)(JNIEnv *env, jclass cls, jlongArray minor_status,
    jobject cred_handle, jobject context_handle, jobject target_name, jobject mech_type, jlong req_flags,
    jlong time_req, jobject input_chan_bindings, jobject input_token, jobject actual_mech_type,
    jobject output_token, jlongArray ret_flags, jlongArray time_rec)
{
    OM_uint32 minor = 0, flags = 0, time = 0;
    gss_ctx_id_t ctx = (gss_ctx_id_t) get_handle(env, context_handle);
    gss_OID mech = get_oid(env, mech_type);
    gss_buffer_desc input = get_buffer(env, input_token);
    gss_buffer_desc output = GSS_C_EMPTY_BUFFER;
    OM_uint32 major = gss_init_sec_context(&minor, (gss_cred_id_t) get_handle(env, cred_handle), &ctx,
        (gss_name_t) get_handle(env, target_name), mech, (OM_uint32) req_flags, (OM_uint32) time_req,
        GSS_C_NO_CHANNEL_BINDINGS, input.value ? &input : GSS_C_NO_BUFFER, NULL, &output, &flags, &time);
    set_minor(env, minor_status, minor);
    set_handle(env, context_handle, ctx);
    if (!GSS_ERROR(major)) {
        set_buffer(env, output_token, &output);
        set_long(env, ret_flags, (jlong) flags);
        set_long(env, time_rec, (jlong) time);
    }
    gss_release_buffer(&minor, &output);
    release_oid(mech);
    free(input.value);
    return (jlong) major;
}

JNIEXPORT jlong JNICALL GSS(gss_1delete_1sec_1context)(JNIEnv *env, jclass cls, jlongArray minor_status,
    jobject context_handle, jobject output_token)
{
    OM_uint32 minor = 0;
    gss_ctx_id_t ctx = (gss_ctx_id_t) get_handle(env, context_handle);
    OM_uint32 major = gss_delete_sec_context(&minor, &ctx, GSS_C_NO_BUFFER);
    set_minor(env, minor_status, minor);
    set_handle(env, context_handle, ctx);
    return (jlong) major;
}

JNIEXPORT jlong JNICALL GSS(gss_1release_1cred)(JNIEnv *env, jclass cls, jlongArray minor_status,
    jobject cred_handle)
{
    OM_uint32 minor = 0;
    gss_cred_id_t cred = (gss_cred_id_t) get_handle(env, cred_handle);
    OM_uint32 major = gss_release_cred(&minor, &cred);
    set_minor(env, minor_status, minor);
    set_handle(env, cred_handle, cred);
    return (jlong) major;
}

JNIEXPORT jlong JNICALL GSS(gss_1release_1name)(JNIEnv *env, jclass cls, jlongArray minor_status,
    jobject name)
{
    OM_uint32 minor = 0;
    gss_name_t n = (gss_name_t) get_handle(env, name);
    OM_uint32 major = gss_release_name(&minor, &n);
    set_minor(env, minor_status, minor);
    set_handle(env, name, n);
    return (jlong) major;
}
