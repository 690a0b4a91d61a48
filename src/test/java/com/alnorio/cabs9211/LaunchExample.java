package com.alnorio.cabs9211;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alnorio.cabs9211.Location.FetchLocationService;
import com.alnorio.cabs9211.Notification.MyGcmListenerService;
import com.alnorio.cabs9211.Views.BookingTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run, not a test of the suite: launches the manifest's MAIN/LAUNCHER activity
 * under Robolectric and prints each visible view's id and text. Each line read from standard input
 * then acts on the screen in front: "id=text" types into a view, "id" clicks it (or the view
 * showing that text, such as a drawer item or a list row), "fix=lat,long"
 * sends a location fix, and "push=json" delivers a trip-status push as GCM does. Each screen that
 * the app opens comes to the front, and each IntentService that it starts runs. As in BookingTest,
 * the platform geocoder finds nothing, so that the app's web geocoder (the server replacement)
 * answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BookingTest.NoResultGeocoder.class)
public class LaunchExample {

    private final Application app = RuntimeEnvironment.getApplication();
    private Activity screen;
    private int toasts;
    private AlertDialog dialog;

    @Test
    public void run() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        FetchLocationService service = Robolectric.buildService(FetchLocationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FetchLocationService.class), service.onBind(null));

        show(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = input.readLine()) != null) {
            String[] step = line.trim().split("=", 2);
            if (step[0].equals("fix")) {
                String[] latLong = step[1].split(",");
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(Double.parseDouble(latLong[0]));
                location.setLongitude(Double.parseDouble(latLong[1]));
                location.setTime(System.currentTimeMillis());
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(locationManager).simulateLocation(location);
            } else if (step[0].equals("push")) {
                Intent push = new Intent(app, MyGcmListenerService.class).putExtra("message", step[1]);
                Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
            } else if (!step[0].isEmpty()) {
                int id = app.getResources().getIdentifier(step[0], "id", app.getPackageName());
                View view = id != 0 ? screen.findViewById(id) : clickableWithText(screen.getWindow().getDecorView(), step[0]);
                if (step.length > 1) {
                    ((TextView) view).setText(step[1]);
                } else if (view.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) view.getParent();
                    list.performItemClick(view, list.getPositionForView(view), 0);
                } else {
                    view.performClick();
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                Class<?> startedClass = Class.forName(started.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(startedClass)) {
                    Robolectric.buildIntentService(startedClass.asSubclass(IntentService.class), started).handleIntent();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                show(next);
            } else {
                print();
            }
        }
    }

    private void show(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        screen = Robolectric.buildActivity(activity, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        print();
    }

    private void print() {
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        if (latest != null && latest != dialog && latest.isShowing()) {
            dialog = latest;
            System.out.println("dialog: " + shadowOf(latest).getTitle() + ": " + shadowOf(latest).getMessage());
        }
    }

    private static View clickableWithText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
                view = (View) view.getParent();
            }
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = clickableWithText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void print(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (view instanceof TextView && text.length() == 0) {
            CharSequence hint = ((TextView) view).getHint();
            text = hint == null ? null : "(" + hint + ")";
        }
        if (view.getId() > 0 && text != null) {
            System.out.println(app.getResources().getResourceEntryName(view.getId()) + ": " + text);
        } else if (text != null && text.length() > 0) {
            System.out.println("- " + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
