/*
 * Renders the temperature-only variant of the alert widget, reading the same alertCountData JSON
 * into an AlertEntity but showing just its temperature field. Its onUpdate replaces the parent's
 * entirely rather than calling super, so any change to the parent's parsing must be repeated here.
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

class TemperatureAlertWidgetProvider : AlertWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        widgetData: SharedPreferences
    ) {
        appWidgetIds.forEach { widgetId ->
            val views = RemoteViews(context.packageName, R.layout.temperature_alert_widget_2_2_layout).apply {
                setOnClickPendingIntent(R.id.widget_container, HomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java))
            }
            val alertDataString = widgetData.getString("alertCountData", null)
            var alertEntity = AlertEntity()
            // As in the parent, absent data keeps the default entity, and the title shows "-" if
            // temperature is null.
            if (alertDataString != null) {
                alertEntity = GsonUtil.gson2Bean(alertDataString, AlertEntity::class.java)
            }
            views.setTextViewText(R.id.tv_temperature_title, alertEntity.temperature ?: "-")
            // This replaces the container intent set when the views were built, so a tap opens
            // MainActivity with widgetName=temperatureWidget and no message parameter.
            views.setOnClickPendingIntent(R.id.widget_container,
                    HomeWidgetLaunchIntent.getActivity(
                            context,
                            MainActivity::class.java, Uri.parse("homeWidget://message?widgetName=temperatureWidget")))
            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }
}
