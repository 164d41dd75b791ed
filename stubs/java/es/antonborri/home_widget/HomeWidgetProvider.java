// Stand-in for home_widget's HomeWidgetProvider: an AppWidgetProvider that hands its subclass the
// preferences file the Dart side writes the widget data to.
package es.antonborri.home_widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;

public abstract class HomeWidgetProvider extends AppWidgetProvider {
    private static final String PREFERENCES = "HomeWidgetPreferences";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SharedPreferences widgetData = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        onUpdate(context, appWidgetManager, appWidgetIds, widgetData);
    }

    public abstract void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds,
            SharedPreferences widgetData);
}
