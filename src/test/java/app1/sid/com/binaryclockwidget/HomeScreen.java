/*
 * Prints what a home screen would show, as a manual check rather than an assertion. It optionally
 * saves a title taken from the title system property, places one widget (which runs onUpdate),
 * fires the minute alarm it scheduled, then reads the rows back as # for active and . for inactive
 * blocks. Each row is parsed as binary to print the time it shows, then the settings icon is
 * clicked and the opened screen's fields are printed.
 */
package app1.sid.com.binaryclockwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The start (mvn test -Dtest=HomeScreen): plays the home screen, as the README tells. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // Saved before the widget is created, so the very first update already shows the title.
        if (System.getProperty("title") != null) new Pref(app).setSession(ConstantClass.TITLE, System.getProperty("title"));
        ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = home.createWidget(MainActivity.class, R.layout.activity_main);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Fires the alarm that onUpdate scheduled, and idles the main looper so the work it posts
        // has run before the views are read.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        View widget = home.getViewFor(widgetId);
        String hour = blocks(widget.findViewById(R.id.rowHour)), minute = blocks(widget.findViewById(R.id.rowMinute));
        System.out.printf("Widget \"%s\"%n  %s  hour%n  %s minute%n  reads %02d:%02d%n",
                ((TextView) widget.findViewById(R.id.tvTitle)).getText(), hour, minute,
                Integer.parseInt(hour.replace('#', '1').replace('.', '0'), 2),
                Integer.parseInt(minute.replace('#', '1').replace('.', '0'), 2));

        widget.findViewById(R.id.imgSettings).performClick();
        BinaryClockSetting screen = Robolectric.buildActivity(BinaryClockSetting.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        System.out.printf("Settings icon opens \"%s\": title \"%s\", transparency %d \"%s\"%n",
                screen.getSupportActionBar().getTitle(), screen.etTitle.getText(),
                screen.sbTransparency.getProgress(), screen.tvProgress.getText());
    }

    private static String blocks(ViewGroup row) {
        StringBuilder lit = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++) {
            // Compared with the provider's current activeColor, so a row reads correctly whichever
            // colours have been saved.
            lit.append(((ColorDrawable) row.getChildAt(i).getBackground()).getColor() == MainActivity.activeColor ? '#' : '.');
        }
        return lit.toString();
    }
}
