/*
 * On each start it releases the wakeful-receiver wake lock tied to the intent, stops itself and is
 * not restarted if killed.
 */
package app1.sid.com.binaryclockwidget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MyService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        //Release the lock
        AlarmManagerBroadcastReceiver.completeWakefulIntent(intent);
        stopSelf(startId);

        return Service.START_NOT_STICKY;

    }
}
