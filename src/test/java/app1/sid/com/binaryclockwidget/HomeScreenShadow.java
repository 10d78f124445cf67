package app1.sid.com.binaryclockwidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Stand-in for the home screen's part that Robolectric's ShadowAppWidgetManager lacks:
 * updateAppWidget(ComponentName, RemoteViews) applies the views to each widget of that provider.
 * robolectric.properties registers it for every run.
 */
@Implements(AppWidgetManager.class)
public class HomeScreenShadow extends ShadowAppWidgetManager {
    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        // The receiver updates by provider. This applies the views to every widget of that
        // provider, and does nothing when none is placed.
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
