package app1.sid.com.binaryclockwidget;

import static android.text.format.DateUtils.MINUTE_IN_MILLIS;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;

import java.util.Calendar;

/**
 * The widget's provider: draws the clock as two rows of blocks, the hour (5 bits) over the minute
 * (6 bits), most significant bit on the left, and keeps the alarm that redraws it each minute.
 */
public class MainActivity extends AppWidgetProvider {
    /**
     * Defaults that an empty saved colour falls back to; the test class's INACTIVE and ACTIVE must
     * match these.
     */
    private static final int DEFAULT_INACTIVE = Color.parseColor("#ce93d8");
    private static final int DEFAULT_ACTIVE = Color.parseColor("#FF6A1B9A");
    /**
     * Process-wide state read by every drawRow call, so a change here colours every widget from
     * the next redraw on.
     */
    static int inactiveColor = DEFAULT_INACTIVE;
    static int activeColor = DEFAULT_ACTIVE;

    /** Colours of the blocks for 0 and 1 bits; "" means the default colour. */
    public static void setColor_block(String inactive, String active) {
        // Pref returns "" for an unsaved key, which gives the default; any other text must be a
        // colour Color.parseColor accepts, or it throws.
        inactiveColor = inactive.isEmpty() ? DEFAULT_INACTIVE : Color.parseColor(inactive);
        activeColor = active.isEmpty() ? DEFAULT_ACTIVE : Color.parseColor(active);
    }

    static void drawClock(Context context, RemoteViews remoteViews) {
        Calendar now = Calendar.getInstance();
        // Hour of day is 0–23 and fits 5 bits (max 31); minute is 0–59 and fits 6 bits (max 63).
        // For example, 13:37 draws 01101 over 100101.
        drawRow(context, remoteViews, R.id.rowHour, now.get(Calendar.HOUR_OF_DAY), 5);
        drawRow(context, remoteViews, R.id.rowMinute, now.get(Calendar.MINUTE), 6);
    }

    private static void drawRow(Context context, RemoteViews remoteViews, int row, int value, int bits) {
        // Without clearing first, each redraw would append another full row of blocks.
        remoteViews.removeAllViews(row);
        for (int bit = bits - 1; bit >= 0; bit--) {
            RemoteViews block = new RemoteViews(context.getPackageName(), R.layout.block);
            // Shift binds tighter than &, so this tests bit "bit" of value.
            block.setInt(R.id.block, "setBackgroundColor", (value >> bit & 1) == 1 ? activeColor : inactiveColor);
            remoteViews.addView(row, block);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The widget shows the time and settings at once, then on each minute's alarm.
        new AlarmManagerBroadcastReceiver().onReceive(context, new Intent(context, AlarmManagerBroadcastReceiver.class));
        // The first alarm falls on the next whole minute. For example, at 90_500 ms it is 90_500 /
        // 60_000 * 60_000 + 60_000 = 120_000. RTC does not wake a sleeping device.
        alarmManager(context).setRepeating(AlarmManager.RTC, System.currentTimeMillis() / MINUTE_IN_MILLIS * MINUTE_IN_MILLIS + MINUTE_IN_MILLIS, MINUTE_IN_MILLIS, tick(context));
    }

    @Override
    public void onDisabled(Context context) {
        // This cancels only because tick builds a matching PendingIntent, with the same request
        // code 0 and the same target receiver.
        alarmManager(context).cancel(tick(context));
    }

    private static AlarmManager alarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent tick(Context context) {
        // onUpdate and onDisabled must both get this same PendingIntent, or cancel would miss the
        // alarm.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmManagerBroadcastReceiver.class), 0);
    }
}
