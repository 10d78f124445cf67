/*
 * Redraws the home-screen clock widget each time a broadcast arrives. It holds a wake lock and
 * rebuilds the widget's RemoteViews from the settings saved in Pref: title, background
 * transparency, picture and colour theme. MainActivity then draws the clock into those views, and
 * the result is pushed to every instance of the widget. It also starts MyWakeupService through the
 * wakeful receiver, whose own wake lock lasts until that service calls completeWakefulIntent.
 */
package app1.sid.com.binaryclockwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Base64;
import android.widget.RemoteViews;

public class AlarmManagerBroadcastReceiver extends WakefulBroadcastReceiver {

    Pref pref;

    @Override

    public void onReceive(Context context, Intent intent) {

        //Acquire the lock
        startWakefulService(context, (new Intent(context, MyWakeupService.class)));


        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // A partial wake lock keeps the CPU running while the views are built and pushed.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "YOUR TAG");

        //Acquire the lock
        wl.acquire();
        pref = new Pref(context);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.activity_main);

        //SET TITLE
        remoteViews.setTextViewText(R.id.tvTitle, pref.getSession(ConstantClass.TITLE));

        Intent settingsIntent = new Intent(context, BinaryClockSetting.class);

        // Request code 0 and no flags; tapping the settings icon on the widget opens
        // BinaryClockSetting.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, settingsIntent, 0);

        remoteViews.setOnClickPendingIntent(R.id.imgSettings, pendingIntent);

        //SET TRANSPARENCY MODE
        remoteViews.setInt(R.id.rlWidget,
                "setBackgroundColor", Color.argb(pref.getIntegerSession(ConstantClass.TRANSPARANCY) * 255 / 100, 225, 225, 225));

        //SET BASE 64 IMAGE
        if (!pref.getSession(ConstantClass.IMAGE_BASE64).equals("")) {
            // Only a non-empty stored string is decoded, so the image view keeps what the layout
            // sets until a picture has been chosen.
            remoteViews.setImageViewBitmap(R.id.img, base64ToImage(pref.getSession(ConstantClass.IMAGE_BASE64)));
        }

        //SET COLOR THEME
        if (pref.getSession(ConstantClass.COLOR_ACTIVE) != null)
            MainActivity.setColor_block(pref.getSession(ConstantClass.COLOR_INACTIVE), pref.getSession(ConstantClass.COLOR_ACTIVE));
        MainActivity.drawClock(context, remoteViews);


        // Updating by component name replaces the views of every placed instance of this widget
        // provider, not one widget id.
        ComponentName thiswidget = new ComponentName(context, MainActivity.class);

        final AppWidgetManager manager = AppWidgetManager.getInstance(context);

        manager.updateAppWidget(thiswidget, remoteViews);

        // Ends the lock taken above; the lock from startWakefulService is released separately,
        // when MyWakeupService calls completeWakefulIntent.
        wl.release();

    }

    /**
     * Reverses BinaryClockSetting.base64Image: the stored Base64 text becomes PNG bytes again,
     * then a Bitmap.
     */
    private Bitmap base64ToImage(String base64) {
        byte[] imageAsBytes = Base64.decode(base64.getBytes(), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
    }
}
