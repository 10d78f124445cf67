/*
 * Drives the widget through Robolectric the way a home screen would. Most tests place a widget
 * through the app widget manager's shadow, which runs the provider's onUpdate, then fire the
 * minute alarm, tap views or open the settings screen. They read the outcome back from the views
 * the shadow holds, from the shared preferences, from the alarm manager's shadow and from the
 * wake-lock map of WakefulBroadcastReceiver. clockAt changes the default time zone, so it must run
 * before the update it is meant to affect, and values saved through Pref before an update are what
 * that update shows.
 */
package app1.sid.com.binaryclockwidget;

import static android.text.format.DateUtils.*;
import static app1.sid.com.binaryclockwidget.ConstantClass.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Base64;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPowerManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class BinaryClockWidgetTest {
    private static final String INACTIVE = "#ce93d8", ACTIVE = "#FF6A1B9A"; // the default colours
    private final Application app = RuntimeEnvironment.getApplication();
    private final Pref pref = new Pref(app);
    /**
     * The shadow stands in for the home screen: it keeps the views each update produced for each
     * widget id, which widget() reads back.
     */
    private final ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    /**
     * Set by placeWidget; read by widget(), so every helper that inspects views needs placeWidget
     * to have run first.
     */
    private int widgetId;

    @Test
    public void placedWidgetShowsClockAndKeepsMinuteAlarm() {
        pref.setSession(TITLE, "Kitchen");
        clockAt(13, 37);
        placeWidget();
        assertEquals("Kitchen", title());
        // 13 in five bits is 01101 and 37 in six bits is 100101, because 37 = 32 + 4 + 1; the rows
        // read most significant bit first.
        assertEquals("01101 100101", clock(INACTIVE, ACTIVE));
        assertSettingsTap();
        // Placing the widget ran onUpdate, which schedules exactly one repeating alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(MINUTE_IN_MILLIS, alarm.getIntervalMs());
        assertEquals(AlarmManagerBroadcastReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // onReceive routes the disabled action to onDisabled, which cancels an equal PendingIntent
        // (same receiver class, request code 0), so the scheduled alarm disappears.
        new MainActivity().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarmRebuildsWidgetFromSettingsAndReleasesWakeLocks() throws Exception {
        placeWidget();
        // Drops any service started while the widget was placed, so the service read at 193 is the
        // one started by the alarm fired at 187.
        shadowOf(app).clearStartedServices();
        pref.setSession(TRANSPARANCY, 80);
        pref.setSession(IMAGE_BASE64, Base64.encodeToString(png(), Base64.DEFAULT));
        pref.setSession(COLOR_INACTIVE, "#d56000");
        pref.setSession(COLOR_ACTIVE, "#FF934200");
        // Counted before the alarm, so the checks at 195 and 197 are relative and ignore any locks
        // left in the static map by earlier tests.
        int locks = wakefulLocks();
        // 23 is 10111 and 59 is 111011, the value expected at 190.
        clockAt(23, 59);
        fireAlarm();
        // Alpha 204 is 80% of 255, from the transparency of 80 saved at 181.
        assertEquals(Color.argb(204, 225, 225, 225), ((ColorDrawable) widget().getBackground()).getColor());
        // The widget shows the 3 by 2 picture from png(), decoded from its stored Base64 at its
        // own width.
        assertEquals(3, pictureWidth(widget().findViewById(R.id.img)));
        assertEquals("10111 111011", clock("#d56000", "#FF934200"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        Intent wakeful = shadowOf(app).getNextStartedService();
        assertEquals(MyWakeupService.class.getName(), wakeful.getComponent().getClassName());
        assertEquals(locks + 1, wakefulLocks());
        // onHandleIntent is called directly to run the service's work; the count dropping back to
        // the baseline means that work released the wake lock taken for it.
        Robolectric.buildIntentService(MyWakeupService.class, wakeful).create().get().onHandleIntent(wakeful);
        assertEquals(locks, wakefulLocks());
    }

    @Test
    public void myServiceReleasesItsWakefulLockAndIsNotSticky() throws Exception {
        int locks = wakefulLocks();
        WakefulBroadcastReceiver.startWakefulService(app, new Intent(app, MyService.class));
        Intent wakeful = shadowOf(app).getNextStartedService();
        assertEquals(locks + 1, wakefulLocks());
        MyService service = Robolectric.buildService(MyService.class, wakeful).create().get();
        // onStartCommand must both return START_NOT_STICKY and release the lock taken by
        // startWakefulService at 203.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(wakeful, 0, 1));
        assertEquals(locks, wakefulLocks());
    }

    @Test
    public void settingsSaveTitleAndTransparencyAndUpdateWidget() {
        pref.setSession(TITLE, "Old");
        pref.setSession(TRANSPARANCY, 40);
        BinaryClockSetting screen = openSettings();
        assertEquals("Binary Clock Settings", screen.getSupportActionBar().getTitle());
        assertEquals("Old", screen.etTitle.getText().toString());
        assertEquals(40, screen.sbTransparency.getProgress());
        assertEquals("40%", screen.tvProgress.getText().toString());

        screen.etTitle.setText("New");
        // A touch at the bar's right end sets the maximum, so the progress becomes 100.
        float end = screen.sbTransparency.getWidth();
        screen.sbTransparency.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, end, 1, 0));
        // Nothing is saved while the finger is still down; the text is stored only on release at
        // 225.
        assertEquals("", pref.getSession(PROGRESS_TEXT));
        screen.sbTransparency.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, end, 1, 0));
        assertEquals("100%", screen.tvProgress.getText().toString());
        assertEquals("100%", pref.getSession(PROGRESS_TEXT));

        clockAt(10, 42);
        screen.btnDone.performClick();
        assertEquals("New", pref.getSession(TITLE));
        assertEquals(100, pref.getIntegerSession(TRANSPARANCY));
        assertEquals("New", title());
        // 10 is 01010 and 42 is 101010 (32 + 8 + 2).
        assertEquals("01010 101010", clock(INACTIVE, ACTIVE));
        assertSettingsTap();
        // After saving and updating the widget, the Done button also finishes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY) // where MediaStore takes the size set below
    public void pickedPictureIsStoredAsBase64PngAndShown() {
        BinaryClockSetting screen = openSettings();
        screen.profile_image.performClick();
        IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        // The picture tap starts a chooser for result with request code 2; the actual ACTION_PICK
        // intent is wrapped in its EXTRA_INTENT.
        assertEquals(2, chooser.requestCode);
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
        // Pretends the picked picture is 4000 by 3000 so the screen has a large image to shrink.
        ShadowBitmapFactory.provideWidthAndHeightHints(picked.getData(), 4000, 3000);
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, picked);
        byte[] stored = Base64.decode(pref.getSession(IMAGE_BASE64), Base64.DEFAULT);
        // Bytes 1 to 3 of the PNG signature spell PNG, which shows the picture was re-encoded as
        // PNG before it was stored.
        assertEquals("PNG", new String(stored, 1, 3));
        // The 4000-wide picture ends up 256 pixels wide, both on the screen and, once Done is
        // pressed, on the widget.
        assertEquals(256, pictureWidth(screen.profile_image));
        screen.btnDone.performClick();
        assertEquals(256, pictureWidth(widget().findViewById(R.id.img)));

        // A marker value: none of the four results below may overwrite it, being cancelled,
        // carrying another request code, having no intent, or having no data.
        pref.setSession(IMAGE_BASE64, "c3RvcmVk");
        screen.onActivityResult(2, Activity.RESULT_CANCELED, picked);
        screen.onActivityResult(3, Activity.RESULT_OK, picked);
        screen.onActivityResult(2, Activity.RESULT_OK, null);
        screen.onActivityResult(2, Activity.RESULT_OK, new Intent());
        assertEquals("c3RvcmVk", pref.getSession(IMAGE_BASE64));
    }

    @Test
    public void tappedThemeIsMarkedAndColoursTheNextUpdate() {
        BinaryClockSetting screen = openSettings();
        screen.findViewById(R.id.theme_image3).performClick();
        int[] themes = {R.id.theme_image1, R.id.theme_image2, R.id.theme_image3, R.id.theme_image4};
        for (int theme : themes) {
            ImageView circle = screen.findViewById(theme);
            // Only the tapped theme shows the check mark; the other three fall back to the blank
            // drawable.
            assertEquals(theme == R.id.theme_image3 ? R.drawable.ic_check_circle : R.drawable.blank,
                    shadowOf(circle.getDrawable()).getCreatedFromResId());
        }
        assertEquals("#0c8f00", pref.getSession(COLOR_INACTIVE));
        assertEquals("#FF053800", pref.getSession(COLOR_ACTIVE));
        clockAt(16, 32);
        fireAlarm();
        // 16 is 10000 and 32 is 100000, drawn in the colour pair the theme saved.
        assertEquals("10000 100000", clock("#0c8f00", "#FF053800"));
    }

    @Test
    public void withNothingSavedAllOpenEmptyInTheDefaultColours() {
        // At 00:00 every block is inactive, so this test checks mainly the row lengths and the
        // default colours.
        clockAt(0, 0);
        BinaryClockSetting screen = openSettings();
        assertEquals("", title());
        // With nothing saved, the transparency is read as 0, which gives alpha 0.
        assertEquals(Color.argb(0, 225, 225, 225), ((ColorDrawable) widget().getBackground()).getColor());
        ImageView picture = widget().findViewById(R.id.img);
        assertEquals(R.drawable.ic_picture, shadowOf(picture.getDrawable()).getCreatedFromResId());
        assertEquals("00000 000000", clock(INACTIVE, ACTIVE));
        assertEquals("", screen.etTitle.getText().toString());
        assertEquals(0, screen.sbTransparency.getProgress());
        assertEquals(R.drawable.ic_picture, shadowOf(screen.profile_image.getDrawable()).getCreatedFromResId());
    }

    /** Sets a time zone in which the clock reads hour:minute, half a minute in. */
    private static void clockAt(int hour, int minute) {
        // The current UTC time of day, in milliseconds since midnight.
        long now = new Date().getTime() % DAY_IN_MILLIS;
        // The offset turns the current UTC time into hour:minute:30. For example, at 08:00:00 UTC,
        // clockAt(13, 37) sets an offset of 5 h 37 min 30 s; the offset can also be negative. The
        // extra 30 seconds leave room before the minute rolls over.
        TimeZone.setDefault(new SimpleTimeZone((int) ((hour * 60 + minute) * MINUTE_IN_MILLIS + 30 * SECOND_IN_MILLIS - now), "test"));
    }

    private void placeWidget() {
        // A home screen that builds the widget anew: views set only by an earlier update are gone.
        home.setAlwaysRecreateViewsDuringUpdate(true);
        // createWidget inflates the layout and calls the provider's onUpdate for the new id.
        widgetId = home.createWidget(MainActivity.class, R.layout.activity_main);
    }

    private View widget() {
        return home.getViewFor(widgetId);
    }

    private String title() {
        return ((TextView) widget().findViewById(R.id.tvTitle)).getText().toString();
    }

    /** The hour and minute rows: 1 for a block in the active colour, 0 for the inactive. */
    private String clock(String inactive, String active) {
        StringBuilder bits = new StringBuilder();
        for (int rowId : new int[] {R.id.rowHour, R.id.rowMinute}) {
            ViewGroup row = widget().findViewById(rowId);
            for (int i = 0; i < row.getChildCount(); i++) {
                // A '?' is written for any colour that matches neither argument, so a block in an
                // unexpected colour makes the comparison fail.
                int color = ((ColorDrawable) row.getChildAt(i).getBackground()).getColor();
                bits.append(color == Color.parseColor(active) ? '1' : color == Color.parseColor(inactive) ? '0' : '?');
            }
            // The space separates the hour row from the minute row; trim at 329 removes the space
            // after the last row.
            bits.append(' ');
        }
        return bits.toString().trim();
    }

    private Intent tapSettings() {
        widget().findViewById(R.id.imgSettings).performClick();
        // The click fires the widget's pending intent, and the activity it started is taken from
        // the application's shadow.
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertSettingsTap() {
        assertEquals(BinaryClockSetting.class.getName(), tapSettings().getComponent().getClassName());
    }

    private BinaryClockSetting openSettings() {
        placeWidget();
        // The screen is built from the intent the tap started. Making it visible lets the views be
        // laid out, so the seek bar has the width used at 222.
        return Robolectric.buildActivity(BinaryClockSetting.class, tapSettings()).setup().visible().get();
    }

    private void fireAlarm() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Runs the work the alarm posted to the main thread before the test looks at the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int pictureWidth(View view) {
        // Works only while the image view holds a BitmapDrawable, which is what a decoded or
        // picked picture gives.
        return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap().getWidth();
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encoded with the desktop JVM's ImageIO instead of Android, giving a real 3 by 2 PNG
        // whose width can be checked after it is decoded.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    /** Wake locks that startWakefulService took and no completeWakefulIntent has released yet. */
    private static int wakefulLocks() throws Exception {
        // The field is private, so reflection is the only way to read how many entries the map
        // holds.
        Field locks = WakefulBroadcastReceiver.class.getDeclaredField("sActiveWakeLocks");
        locks.setAccessible(true);
        return ((SparseArray<?>) locks.get(null)).size();
    }
}
