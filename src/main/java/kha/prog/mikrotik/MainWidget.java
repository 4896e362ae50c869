/*
 * Home-screen widget that shows a start button while the "enabled" flag in the mainShared
 * preferences is false and a stop button while it is true. updateAppWidget builds the views and
 * click targets for one widget. onUpdate applies it to the ids the system passes in, and
 * updateWidgets applies it to every placed instance of this provider.
 */
package kha.prog.mikrotik;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

public class MainWidget extends AppWidgetProvider {


    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        boolean enabled = context.getSharedPreferences("mainShared", Context.MODE_PRIVATE).getBoolean("enabled", false);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.main_widget);
        // Exactly one of the two buttons is visible: when enabled, stop is shown and start is
        // hidden, and the reverse otherwise.
        views.setViewVisibility(enabled ? R.id.stop : R.id.start, View.VISIBLE);
        views.setViewVisibility(enabled ? R.id.start : R.id.stop, View.GONE);

        Intent stopintent = new Intent("mgears.netshare.stop");
        // Limiting the broadcast to this package means only its own receivers get the stop action;
        // FLAG_UPDATE_CURRENT keeps the local extra and the caller's key current on the existing PendingIntent.
        stopintent.setPackage(context.getPackageName());
        stopintent.putExtra("local", true);
        stopintent.putExtra("security_key", context.getSharedPreferences("mainShared", Context.MODE_PRIVATE).getString("security_key", null));
        PendingIntent stop = PendingIntent.getBroadcast(context, 0, stopintent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intent = new Intent(context, StartHotspotActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        views.setOnClickPendingIntent(R.id.start, pendingIntent);
        views.setOnClickPendingIntent(R.id.stop, stop);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    public static void updateWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, MainWidget.class));

        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

}
