/*
 * Worker started by the receiver with startWakefulService; handling an intent only logs it and
 * releases the wake lock that call acquired.
 */
package app1.sid.com.binaryclockwidget;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class MyWakeupService extends IntentService {
    public MyWakeupService() {

        super("MyWakeupService");

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("MyWakeupService", "onHandleIntent: " + intent.toString());
        AlarmManagerBroadcastReceiver.completeWakefulIntent(intent);

    }
}
