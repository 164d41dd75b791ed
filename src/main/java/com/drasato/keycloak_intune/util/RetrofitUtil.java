/*
 * Holds one shared set of lazily built Retrofit clients for Keycloak, log upload and Firebase
 * requests, and reuses each client after its first build. getKeycloakRetrofit checks the
 * auto-switch flag in KeycloakUtil.keycloakConfig. When it is off, it uses a single Keycloak
 * client. When it is on, KeycloakUtil.keycloakType chooses between the com and cn clients. The
 * Keycloak clients go through TrustKit's OkHttp3Helper socket factory, trust manager and pinning
 * interceptor. The log client uses SSLSocketClient only when ignoreSSL is set, and the Firebase
 * client keeps OkHttp defaults with short timeouts. Base URLs are read from the config at first
 * build, so later config changes do not reach a cached client.
 */
package com.drasato.keycloak_intune.util;

import com.datatheorem.android.trustkit.pinning.OkHttp3Helper;
import com.drasato.keycloak_intune.Constant;
import com.drasato.keycloak_intune.keycloak.KeycloakUtil;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitUtil {
    /**
     * Built eagerly when the class loads, so getInstance never returns null.
     */
    private static final RetrofitUtil instance = new RetrofitUtil();
    Retrofit keycloakRetrofit;
    Retrofit comKeycloakRetrofit;
    Retrofit cnKeycloakRetrofit;
    Retrofit logsRetrofit;
    Retrofit firebaseRetrofit;
    /**
     * Read only while the log client is first built, so setting it after the first getLogsRetrofit
     * call has no effect on the cached client.
     */
    public boolean ignoreSSL;
    private String TAG=getClass().getName();

    /**
     * 获取实例
     */
    public Retrofit getKeycloakRetrofit() {
        // With auto-switch on, keycloakType picks the client: Constant.COM gives the com client,
        // and any other value, including null, gives the cn client. Calling equals on the constant
        // avoids a NullPointerException on a null type.
        if(!KeycloakUtil.keycloakConfig.isAuto_switch_cn()){
            if (keycloakRetrofit == null) {
                // Redirects are disabled for both plain and SSL switches, so 3xx responses reach
                // the caller as-is instead of being followed by OkHttp.
                okhttp3.OkHttpClient client = new OkHttpClient.Builder()
                        .sslSocketFactory(OkHttp3Helper.getSSLSocketFactory(), OkHttp3Helper.getTrustManager())
                        .addInterceptor(OkHttp3Helper.getPinningInterceptor())
                        .followRedirects(false)
                        .followSslRedirects(false)
                        .readTimeout(120L, TimeUnit.SECONDS)
                        .connectTimeout(120L, TimeUnit.SECONDS)
                        .build();
                // Retrofit's builder throws IllegalArgumentException if the base URL path does not
                // end in "/", so base_uri must keep that form.
                keycloakRetrofit = new Retrofit.Builder()
                        .baseUrl(KeycloakUtil.keycloakConfig.getBase_uri())
                        .client(client)
                        .addConverterFactory(GsonConverterFactory.create())//设置使用Gson解析
                        .build();
            }
            return keycloakRetrofit;
        }else{
            if(Constant.COM.equals(KeycloakUtil.keycloakType)) {
                return getKeycloakTestComRetrofit();
            }else {
                return getKeycloakTestCnRetrofit();
            }
        }
    }

    public Retrofit getKeycloakTestComRetrofit() {
            // Same client setup as the default Keycloak client, but cached separately. Its base
            // URI is captured when it is first built, so if base_uri changes between the first com
            // and first cn builds, the two clients point to different hosts.
            if (comKeycloakRetrofit == null) {
                okhttp3.OkHttpClient client = new OkHttpClient.Builder()
                        .sslSocketFactory(OkHttp3Helper.getSSLSocketFactory(), OkHttp3Helper.getTrustManager())
                        .addInterceptor(OkHttp3Helper.getPinningInterceptor())
                        .followRedirects(false)
                        .followSslRedirects(false)
                        .readTimeout(120L, TimeUnit.SECONDS)
                        .connectTimeout(120L, TimeUnit.SECONDS)
                        .build();
                comKeycloakRetrofit = new Retrofit.Builder()
                        .baseUrl(KeycloakUtil.keycloakConfig.getBase_uri())
                        .client(client)
                        .addConverterFactory(GsonConverterFactory.create())//设置使用Gson解析
                        .build();
            }
            return comKeycloakRetrofit;
    }

    public Retrofit getKeycloakTestCnRetrofit() {
            if (cnKeycloakRetrofit == null) {
                okhttp3.OkHttpClient client = new OkHttpClient.Builder()
                        .sslSocketFactory(OkHttp3Helper.getSSLSocketFactory(), OkHttp3Helper.getTrustManager())
                        .addInterceptor(OkHttp3Helper.getPinningInterceptor())
                        .followRedirects(false)
                        .followSslRedirects(false)
                        .readTimeout(120L, TimeUnit.SECONDS)
                        .connectTimeout(120L, TimeUnit.SECONDS)
                        .build();
                cnKeycloakRetrofit = new Retrofit.Builder()
                        .baseUrl(KeycloakUtil.keycloakConfig.getBase_uri())
                        .client(client)
                        .addConverterFactory(GsonConverterFactory.create())//设置使用Gson解析
                        .build();
            }
            return cnKeycloakRetrofit;
    }

    public Retrofit getLogsRetrofit() {
        if (logsRetrofit == null) {
            okhttp3.OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .readTimeout(120L, TimeUnit.SECONDS)
                    .connectTimeout(120L, TimeUnit.SECONDS);
            // Only when ignoreSSL is true are OkHttp's default socket factory and hostname check
            // replaced by SSLSocketClient's.
            if(ignoreSSL){
                builder.sslSocketFactory(SSLSocketClient.getSSLSocketFactory())
                .hostnameVerifier(SSLSocketClient.getHostnameVerifier());
            }
            okhttp3.OkHttpClient client = builder.build();
            // Unlike the Keycloak clients, the base URL comes from getLogHostUrl, and no pinning
            // interceptor is added.
            logsRetrofit = new Retrofit.Builder()
                    .baseUrl(KeycloakUtil.keycloakConfig.getLogHostUrl())
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())//设置使用Gson解析
                    .build();
        }
        return logsRetrofit;
    }

    public Retrofit getFirebaseRetrofit() {
        if (firebaseRetrofit == null) {
            // Five-second read, write and connect timeouts make failures surface quickly, compared
            // with the 120-second limits used elsewhere.
            okhttp3.OkHttpClient client = new OkHttpClient.Builder()
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .readTimeout(5L, TimeUnit.SECONDS)
                    .writeTimeout(5L, TimeUnit.SECONDS)
                    .connectTimeout(5L, TimeUnit.SECONDS)
                    .build();
            firebaseRetrofit = new Retrofit.Builder()
                    .baseUrl("https://firebase.google.com")
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())//设置使用Gson解析
                    .build();
        }
        return firebaseRetrofit;
    }
    public static RetrofitUtil getInstance(){
        return instance;
    }

}
