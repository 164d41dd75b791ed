/*
 * Renders a home-screen widget that shows temperature, humidity and door-open alert values read
 * from the shared widget data. For each widget id it inflates the layout and decodes the JSON
 * stored under alertCountData into an AlertEntity. It then fills three text views, attaches click
 * intents that open MainActivity, and pushes the views to the AppWidgetManager. The class is open
 * so TemperatureAlertWidgetProvider can subclass it and supply its own onUpdate.
 */
package com.zenvenia.connectedcargo.homeWidget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.widget.RemoteViews
import com.zenvenia.connectedcargo.MainActivity
import com.zenvenia.connectedcargo.R
import com.drasato.keycloak_intune.util.GsonUtil
import es.antonborri.home_widget.HomeWidgetLaunchIntent
import es.antonborri.home_widget.HomeWidgetProvider

open class AlertWidgetProvider : HomeWidgetProvider() {
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        widgetData: SharedPreferences
    ) {
        appWidgetIds.forEach { widgetId ->
            val views = RemoteViews(context.packageName, R.layout.all_alert_widget_2_2_layout).apply {
                // This is the tap target for the whole widget, while the three section views get
                // their own intents below.
                setOnClickPendingIntent(R.id.widget_container, HomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java))
            }
            val alertDataString = widgetData.getString("alertCountData", null)
            var alertEntity = AlertEntity()
            // When the key is missing, the default-constructed AlertEntity stays in place, and any
            // null field then shows as "-".
            if (alertDataString != null) {
                alertEntity = GsonUtil.gson2Bean(alertDataString, AlertEntity::class.java)
            }
            views.setTextViewText(R.id.tv_temperature_title, alertEntity.temperature ?: "-")
            views.setTextViewText(R.id.tv_humidity_title, alertEntity.humidity ?: "-")
            views.setTextViewText(R.id.tv_door_open_title, alertEntity.door ?: "-")

            // Each URI carries a message naming the tapped section plus widgetName=alertWidget, so
            // the launched activity can tell which section was tapped.
            val temperatureClickIntent = HomeWidgetLaunchIntent.getActivity(context,
                MainActivity::class.java, Uri.parse("homeWidget://message?message=temperature click&widgetName=alertWidget"))
            val humidityClickIntent = HomeWidgetLaunchIntent.getActivity(context,
                MainActivity::class.java, Uri.parse("homeWidget://message?message=humidity click&widgetName=alertWidget"))
            val doorOpenClickIntent = HomeWidgetLaunchIntent.getActivity(context,
                MainActivity::class.java, Uri.parse("homeWidget://message?message=door open click&widgetName=alertWidget"))

            views.setOnClickPendingIntent(R.id.cl_temperature, temperatureClickIntent)
            views.setOnClickPendingIntent(R.id.cl_humidity, humidityClickIntent)
            views.setOnClickPendingIntent(R.id.cl_door_open, doorOpenClickIntent)
            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }
}
