// Stand-in for the Android host and the person at the device in a run under Robolectric: it
// starts the app, launches the activities the app starts (as Android would), idles the main
// thread until the Dart side has its reply, points the loaded config at the loopback stand-ins
// (a setting of the run) and plays the browser at the Keycloak sign-in page.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.datatheorem.android.trustkit.TrustKit;
import com.datatheorem.android.trustkit.pinning.TrustManagerBuilder;
import com.drasato.keycloak_intune.keycloak.KeycloakConfigBean;
import com.drasato.keycloak_intune.keycloak.KeycloakUtil;
import com.drasato.keycloak_intune.util.RetrofitUtil;
import com.zenvenia.connectedcargo.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.dart.DartSide;
import retrofit2.Retrofit;
import standin.keycloak.LoginPage;

public final class Host {

    private Host() {}

    /** Starts MainActivity with the launch intent; TrustKit and its trust manager are process singletons, so they are reset first. */
    public static ActivityController<MainActivity> startApp(Intent launch) {
        setField(TrustKit.class, null, "trustKitInstance", null);
        setField(TrustManagerBuilder.class, null, "baselineTrustManager", null);
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    public static DartSide dart(Activity activity) {
        return ((FlutterFragmentActivity) activity).getFlutterEngine().getDartSide();
    }

    /** Runs the main thread until done holds; network replies arrive on other threads. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new IllegalStateException("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static DartSide.Reply call(DartSide dart, String channel, String method, Object arguments) {
        DartSide.Reply reply = dart.call(channel, method, arguments);
        await(reply::isDone);
        return reply;
    }

    /**
     * Points the loaded Keycloak config's endpoints at keycloakBase and its LogHostUrl at logHostUrl
     * (null leaves it), and the speed probe at probeBase; the cached clients are dropped.
     */
    public static void pointConfigAt(String keycloakBase, String logHostUrl, String probeBase) {
        KeycloakConfigBean c = KeycloakUtil.keycloakConfig;
        String origin = c.getBase_uri().substring(0, c.getBase_uri().indexOf("/auth/"));
        c.setBase_uri(c.getBase_uri().replace(origin, keycloakBase));
        c.setAuthorization_endpoint_uri(c.getAuthorization_endpoint_uri().replace(origin, keycloakBase));
        c.setToken_endpoint_uri(c.getToken_endpoint_uri().replace(origin, keycloakBase));
        c.setRegistration_endpoint_uri(c.getRegistration_endpoint_uri().replace(origin, keycloakBase));
        c.setUser_info_endpoint_uri(c.getUser_info_endpoint_uri().replace(origin, keycloakBase));
        if (logHostUrl != null) c.setLogHostUrl(logHostUrl);
        for (String name : new String[] {"keycloakRetrofit", "comKeycloakRetrofit", "cnKeycloakRetrofit", "logsRetrofit"}) {
            setField(RetrofitUtil.class, RetrofitUtil.getInstance(), name, null);
        }
        setField(RetrofitUtil.class, RetrofitUtil.getInstance(), "firebaseRetrofit",
                new Retrofit.Builder().baseUrl(probeBase).build());
    }

    /** Launches the activity the app last started, as Android would. */
    public static Activity launchStarted(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new IllegalStateException("the app started no activity");
        return Robolectric.buildActivity(classOf(intent), intent).setup().get();
    }

    public static WebView webView(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The person at the sign-in page: types the credentials; the redirect goes to the WebView's client. */
    public static String signInAtPage(Activity webActivity, String username, String password) throws IOException {
        WebView webView = webView(webActivity);
        String redirect = LoginPage.signIn(shadowOf(webView).getLastLoadedUrl(), username, password);
        if (redirect != null) shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
        return redirect;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setField(Class<?> type, Object target, String name, Object value) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
