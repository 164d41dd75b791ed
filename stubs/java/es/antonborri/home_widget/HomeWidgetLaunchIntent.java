// Stand-in for home_widget's HomeWidgetLaunchIntent: a PendingIntent that opens an activity from a
// widget, optionally with a data Uri.
package es.antonborri.home_widget;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class HomeWidgetLaunchIntent {
    private static final String ACTION_LAUNCH = "es.antonborri.home_widget.action.LAUNCH";

    private HomeWidgetLaunchIntent() {
    }

    public static PendingIntent getActivity(Context context, Class<? extends Activity> activityClass) {
        return getActivity(context, activityClass, null);
    }

    public static PendingIntent getActivity(Context context, Class<? extends Activity> activityClass, Uri uri) {
        Intent intent = new Intent(context, activityClass);
        intent.setData(uri);
        intent.setAction(ACTION_LAUNCH);
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
