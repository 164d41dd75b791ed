// The start: runs the app under Robolectric (the Android host) and plays the Dart side from a
// calls file (-Dcalls=FILE): one call a line, "channel method {json arguments}", each reply
// printed, then every message a plug-in sent to Dart. Lines that start with a host word play
// the host or the person at the device instead:
//   user NAME PASSWORD EMAIL   a Keycloak user on the stand-in
//   msal-user NAME             the person at the MSAL sign-in page
//   init TYPE ENV              LoginManagement.getInstance(TYPE).init(activity, ENV), as an app that uses that flow does
//   sign-in NAME PASSWORD      types the credentials at the Keycloak page the app opened
//   widgets {json}             writes alertCountData as the Dart side does and updates both widgets
// ${push}, ${keycloak} and ${last} in arguments stand for the push backend, the Keycloak
// openid-connect base and the last success value. The servers are the loopback stand-ins.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.drasato.keycloak_intune.handler.LoginManagement;
import com.drasato.keycloak_intune.handler.LoginType;
import com.google.gson.Gson;
import com.microsoft.identity.client.PublicClientApplication;
import com.zenvenia.connectedcargo.R;
import com.zenvenia.connectedcargo.homeWidget.AlertWidgetProvider;
import com.zenvenia.connectedcargo.homeWidget.TemperatureAlertWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartSide;
import standin.keycloak.KeycloakStandIn;
import standin.loghost.LogHostStandIn;
import standin.push.PushBackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        KeycloakStandIn keycloak = new KeycloakStandIn();
        LogHostStandIn logHost = new LogHostStandIn();
        PushBackendStandIn push = new PushBackendStandIn();
        keycloak.start();
        logHost.start();
        push.start();
        Activity main = Host.startApp(new Intent(Intent.ACTION_MAIN)).get();
        DartSide dart = Host.dart(main);
        Host.pointConfigAt(keycloak.baseUrl(), logHost.baseUrl(), keycloak.baseUrl());
        System.out.println("started " + main.getClass().getName());
        DartSide.Reply pending = null;
        String last = "";
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "calls.sample")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            line = line.replace("${push}", push.baseUrl()).replace("${keycloak}", keycloak.openIdConnectUrl()).replace("${last}", last);
            String[] w = line.split("\\s+", 3);
            System.out.println("> " + line);
            switch (w[0]) {
                case "user":
                    String[] u = line.split("\\s+");
                    keycloak.addUser(u[1], u[2], u[3]);
                    break;
                case "msal-user":
                    PublicClientApplication.setSignInUser(w[1]);
                    break;
                case "init":
                    LoginManagement.getInstance(LoginType.valueOf(w[1])).init(main, w[2]);
                    Host.await(() -> true);
                    Host.pointConfigAt(keycloak.baseUrl(), logHost.baseUrl(), keycloak.baseUrl());
                    break;
                case "sign-in":
                    String[] s = line.split("\\s+");
                    Activity page = Host.launchStarted(main);
                    System.out.println("  redirect: " + Host.signInAtPage(page, s[1], s[2]));
                    if (pending != null) {
                        DartSide.Reply reply = pending;
                        Host.await(reply::isDone);
                        System.out.println("< " + shorten(reply));
                        if (reply.isSuccess()) last = String.valueOf(reply.getValue());
                        pending = null;
                    }
                    break;
                case "widgets":
                    showWidgets(main, w.length > 1 ? line.substring(line.indexOf(' ') + 1) : null);
                    break;
                default:
                    Object args = w.length > 2 ? new Gson().fromJson(w[2], Map.class) : null;
                    DartSide.Reply reply = dart.call(w[0], w[1], args);
                    Host.await(() -> reply.isDone() || shadowOf(main).peekNextStartedActivity() != null);
                    if (reply.isDone()) {
                        System.out.println("< " + shorten(reply));
                        if (reply.isSuccess()) last = String.valueOf(reply.getValue());
                    } else {
                        System.out.println("< pending: the app opened " + shadowOf(main).peekNextStartedActivity().getComponent().getShortClassName());
                        pending = reply;
                    }
            }
        }
        System.out.println("Dart heard:");
        for (DartSide.Message m : dart.getMessages()) System.out.println("  " + m);
        System.out.println("log host received: " + logHost.apis());
        keycloak.stop();
        logHost.stop();
        push.stop();
    }

    private static void showWidgets(Context context, String json) {
        context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit().putString("alertCountData", json).commit();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        View all = widgets.getViewFor(widgets.createWidget(AlertWidgetProvider.class, R.layout.all_alert_widget_2_2_layout));
        View temperature = widgets.getViewFor(widgets.createWidget(TemperatureAlertWidgetProvider.class, R.layout.temperature_alert_widget_2_2_layout));
        System.out.println("  all-alerts widget: temperature " + text(all, R.id.tv_temperature_title) + ", humidity " + text(all, R.id.tv_humidity_title)
                + ", door " + text(all, R.id.tv_door_open_title));
        System.out.println("  temperature widget: " + text(temperature, R.id.tv_temperature_title));
    }

    /** Long tokens are cut to their first 24 characters for reading. */
    private static String shorten(DartSide.Reply reply) {
        return reply.toString().replaceAll("([\\w.-]{24})[\\w.-]{16,}", "$1...");
    }

    private static CharSequence text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText();
    }
}
