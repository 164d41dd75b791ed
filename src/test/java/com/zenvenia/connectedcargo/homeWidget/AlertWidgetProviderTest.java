/*
 * Tests two home-screen widget providers under Robolectric. writeAlertCounts stores counts as JSON
 * in HomeWidgetPreferences, and the launcher shadow then creates a widget and inflates its views.
 * The tests read the widget's TextViews, and tap clicks a view and checks that the intent it
 * starts opens MainActivity with the expected data. With nothing stored, every count field must
 * show a dash.
 */
package com.zenvenia.connectedcargo.homeWidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zenvenia.connectedcargo.MainActivity;
import com.zenvenia.connectedcargo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class AlertWidgetProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's widget manager: createWidget runs the provider's update, and getViewFor
     * inflates the views the provider set.
     */
    private final ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));

    private void writeAlertCounts() {
        // commit writes synchronously, so the counts are stored before createWidget has the
        // provider read them.
        app.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit()
                .putString("alertCountData", "{\"temperature\":\"3\",\"humidity\":\"1\",\"door\":\"0\"}").commit();
    }

    private String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /** Taps the view as the person would and returns the data of the activity intent it starts. */
    private String tap(View widget, int id) {
        widget.findViewById(id).performClick();
        // getNextStartedActivity consumes the intent, so each tap reads only the one it started.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // String.valueOf turns a missing data URI into the text "null", as the container tap
        // expects.
        return String.valueOf(started.getData());
    }

    @Test
    public void alertWidgetShowsTheCountsAndOpensTheAppFromEachCell() {
        writeAlertCounts();
        View widget = launcher.getViewFor(launcher.createWidget(AlertWidgetProvider.class, R.layout.all_alert_widget_2_2_layout));

        assertEquals("3 1 0", text(widget, R.id.tv_temperature_title) + " " + text(widget, R.id.tv_humidity_title)
                + " " + text(widget, R.id.tv_door_open_title));
        // The container opens the app with no data, while each cell adds its message and the
        // alertWidget name.
        assertEquals("null", tap(widget, R.id.widget_container));
        assertEquals("homeWidget://message?message=temperature click&widgetName=alertWidget", tap(widget, R.id.cl_temperature));
        assertEquals("homeWidget://message?message=humidity click&widgetName=alertWidget", tap(widget, R.id.cl_humidity));
        assertEquals("homeWidget://message?message=door open click&widgetName=alertWidget", tap(widget, R.id.cl_door_open));
    }

    @Test
    public void temperatureWidgetShowsTheTemperatureAndOpensTheAppWithItsName() {
        writeAlertCounts();
        View widget = launcher.getViewFor(launcher.createWidget(TemperatureAlertWidgetProvider.class,
                R.layout.temperature_alert_widget_2_2_layout));

        assertEquals("3", text(widget, R.id.tv_temperature_title));
        // This widget's container carries only the widget name, with no message.
        assertEquals("homeWidget://message?widgetName=temperatureWidget", tap(widget, R.id.widget_container));
    }

    @Test
    public void withNoDataEveryFieldShowsADash() {
        // No counts are written here, so both providers find nothing to show; four dashes joined
        // by spaces give the expected string.
        View all = launcher.getViewFor(launcher.createWidget(AlertWidgetProvider.class, R.layout.all_alert_widget_2_2_layout));
        View temperature = launcher.getViewFor(launcher.createWidget(TemperatureAlertWidgetProvider.class,
                R.layout.temperature_alert_widget_2_2_layout));

        assertEquals("- - - -", text(all, R.id.tv_temperature_title) + " " + text(all, R.id.tv_humidity_title) + " "
                + text(all, R.id.tv_door_open_title) + " " + text(temperature, R.id.tv_temperature_title));
    }
}
