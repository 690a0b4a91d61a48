package com.alnorio.cabs9211;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alnorio.cabs9211.Location.FetchLocationService;
import com.alnorio.cabs9211.Notification.MyGcmListenerService;
import com.alnorio.cabs9211.Views.BookingActivity;
import com.alnorio.cabs9211.Views.BookingTest;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run, not a test of the suite: launches the manifest's MAIN/LAUNCHER activity
 * under Robolectric and prints each visible view's id and text, with its error where it has one
 * and "(checked)" after a checked radio button.
 * Each line read from standard input then acts on the screen in front: "id=text" types into a view
 * as a user does, clearing its error (or sets a RatingBar's rating), "id" clicks it (or the view
 * showing that text: a dialog's button, a drawer item, a list row), "back" presses Back,
 * "fix=lat,long" sends a location fix with GPS on, "location=off" turns the location providers
 * off, "push=json" delivers a trip-status push as GCM does, "place=name" answers the place search
 * that the screen opened, "drag=lat,long" holds a finger on the map while it pans there, and
 * "launch" taps the app's icon once the app has closed. Each screen that the app opens comes to
 * the front, one that finishes gives the front back to the one beneath, and each IntentService
 * that the app starts runs. As in BookingTest, the platform geocoder finds nothing, so that the
 * app's web geocoder (the server replacement) answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BookingTest.NoResultGeocoder.class)
public class LaunchExample {

    private final Application app = RuntimeEnvironment.getApplication();
    /** The app's screens, the one in front last. */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private int toasts;
    private AlertDialog dialog;

    @Test
    public void run() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        FetchLocationService service = Robolectric.buildService(FetchLocationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FetchLocationService.class), service.onBind(null));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch);
        print();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = input.readLine()) != null) {
            String[] step = line.trim().split("=", 2);
            if (step[0].equals("fix")) {
                LatLng latLng = latLng(step[1]);
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(latLng.latitude);
                location.setLongitude(latLng.longitude);
                location.setTime(System.currentTimeMillis());
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
                locationManager.simulateLocation(location);
            } else if (step[0].equals("location")) {
                locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
                locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
            } else if (step[0].equals("push")) {
                Intent push = new Intent(app, MyGcmListenerService.class).putExtra("message", step[1]);
                Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
            } else if (step[0].equals("launch") && screens.isEmpty()) {
                open(launch);
            } else if (step[0].equals("launch")) {
                System.out.println("The app is open already.");
            } else if (screens.isEmpty()) {
                System.out.println("The app is closed: launch opens it.");
            } else if (step[0].equals("back")) {
                screen().onBackPressed();
            } else if (step[0].equals("place")) {
                ShadowActivity.IntentForResult search = shadowOf(screen()).getNextStartedActivityForResult();
                if (search == null) {
                    System.out.println("No place search is open.");
                } else {
                    shadowOf(screen()).receiveResult(search.intent, Activity.RESULT_OK,
                            new Intent().putExtra(PlaceAutocomplete.EXTRA_PLACE_NAME, step[1]));
                }
            } else if (step[0].equals("drag")) {
                drag(latLng(step[1]));
            } else if (!step[0].isEmpty()) {
                act(step);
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
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                if (started.getComponent() != null) {
                    open(started);
                } else {
                    System.out.println("(opens " + started.getAction() + ")");
                }
            }
            ActivityController<? extends Activity> front = screens.peekLast();
            for (Iterator<ActivityController<? extends Activity>> it = screens.iterator(); it.hasNext(); ) {
                ActivityController<? extends Activity> each = it.next();
                if (each.get().isFinishing()) {
                    each.close();
                    it.remove();
                }
            }
            if (!screens.isEmpty() && screens.peekLast() != front) {
                screens.peekLast().restart().resume();
            }
            shadowOf(Looper.getMainLooper()).idle();
            print();
        }
    }

    private Activity screen() {
        return screens.peekLast().get();
    }

    private static LatLng latLng(String text) {
        String[] latLong = text.split(",");
        return new LatLng(Double.parseDouble(latLong[0]), Double.parseDouble(latLong[1]));
    }

    /**
     * The screen in front stops, and the new one is created and shown in front of it. With
     * FLAG_ACTIVITY_CLEAR_TOP, as on Android, the nearest screen of the same activity and all above
     * it close first, where there is one.
     */
    private void open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                && screens.stream().anyMatch(screen -> screen.get().getClass() == activity)) {
            ActivityController<? extends Activity> cleared;
            do {
                cleared = screens.removeLast();
                cleared.close();
            } while (cleared.get().getClass() != activity);
        } else if (!screens.isEmpty()) {
            screens.peekLast().pause().stop();
        }
        screens.addLast(Robolectric.buildActivity(activity, intent).setup());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into, sets or clicks the view with that id, or the view showing that text. */
    private void act(String[] step) {
        int id = app.getResources().getIdentifier(step[0], "id", app.getPackageName());
        View view = id != 0 ? screen().findViewById(id) : null;
        if (id == 0 && dialog != null && dialog.isShowing()) {
            view = clickableWithText(dialog.getWindow().getDecorView(), step[0]);
        }
        if (id == 0 && view == null) {
            view = clickableWithText(screen().getWindow().getDecorView(), step[0]);
        }
        if (view == null) {
            System.out.println("No view " + step[0] + " on this screen.");
        } else if (step.length > 1 && view instanceof RatingBar) {
            ((RatingBar) view).setRating(Float.parseFloat(step[1]));
        } else if (step.length > 1) {
            ((TextView) view).setError(null);
            ((TextView) view).setText(step[1]);
        } else if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            list.performItemClick(view, list.getPositionForView(view), 0);
        } else {
            view.performClick();
        }
    }

    /**
     * A finger held on the map for 150 ms while the camera moves to latLng, as Google's renderer
     * pans it under the finger; the stand-in map doesn't pan by itself.
     */
    private void drag(LatLng latLng) {
        View map = screen().findViewById(R.id.bookingMap);
        if (map == null) {
            System.out.println("No map on this screen.");
            return;
        }
        long down = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ((BookingActivity) screen()).mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, 17, 0, 0)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private void print() {
        if (screens.isEmpty()) {
            System.out.println("== The app closed.");
            return;
        }
        System.out.println("== " + screen().getClass().getSimpleName());
        print(screen().getWindow().getDecorView());
        if (screen() instanceof BookingActivity && ((BookingActivity) screen()).mMap != null) {
            System.out.println("camera: " + ((BookingActivity) screen()).mMap.getCameraPosition().target);
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        if (latest != null && latest != dialog && latest.isShowing()) {
            dialog = latest;
            StringBuilder buttons = new StringBuilder();
            for (int which = DialogInterface.BUTTON_POSITIVE; which >= DialogInterface.BUTTON_NEUTRAL; which--) {
                Button button = latest.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    buttons.append(" [").append(button.getText()).append("]");
                }
            }
            System.out.println("dialog: " + shadowOf(latest).getTitle() + ": " + shadowOf(latest).getMessage() + buttons);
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
        CharSequence text = view instanceof TextView ? ((TextView) view).getText()
                : view instanceof RatingBar ? String.valueOf(((RatingBar) view).getRating()) : view.getContentDescription();
        if (view instanceof TextView && text.length() == 0) {
            CharSequence hint = ((TextView) view).getHint();
            text = hint == null ? null : "(" + hint + ")";
        }
        if (view instanceof RadioButton && ((RadioButton) view).isChecked()) {
            text = text + " (checked)";
        }
        if (view instanceof TextView && ((TextView) view).getError() != null) {
            text = (text == null ? "" : text + " ") + "! " + ((TextView) view).getError();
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
