/*
 * Runs the app's launcher screen the way a device start would, outside of any assertion, and
 * reports what appears. It starts the stub weather server on a free port and stores its address,
 * grants location permissions and feeds in one GPS fix plus a place name for it. It then resolves
 * and builds the launcher activity, presses its OK button when one is shown, and builds whatever
 * activity that started. After waiting for forecast rows, it prints the visible text of both
 * screens and saves a drawing of the second. The lat, lng and place system properties override the
 * fix and its name.
 */
package com.torraria.weather;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ggmedia.weather.forecast.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Locale;

import weatherservice.StubWeatherServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (README): runs the launcher activity as Android would, with the stub weather
 * server up and a device location fed to the location shadow; prints each screen and writes a
 * picture of the last one to target/start-screen.png. Not a test (mvn -Dtest=AppStart runs it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScreensTestData.FedGeocoder.class, qualifiers = "w400dp-h800dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Port 0 lets the server take any free port; getPort reads back the one chosen, and
        // pointAtServer stores it so the app's requests go there.
        StubWeatherServer server = new StubWeatherServer(0);
        server.start();
        ScreensTestData.pointAtServer(app, server.getPort());

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(Double.parseDouble(System.getProperty("lat", "48.8566")));
        location.setLongitude(Double.parseDouble(System.getProperty("lng", "2.3522")));
        // Stamped with the current time, like a fix the device has just taken.
        location.setTime(System.currentTimeMillis());
        // Granted before any activity is built, so both screens start with location access already
        // allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(location);
        android.location.Address place = new android.location.Address(Locale.getDefault());
        place.setLocality(System.getProperty("place", "Paris"));
        // FedGeocoder answers every reverse lookup with this list, whatever the coordinates, so
        // the fix is named by the place property.
        ScreensTestData.FedGeocoder.fromLocation.add(place);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Resolves the launcher from the manifest's MAIN/LAUNCHER entry in this package; get(0)
        // takes the first match, and a package without one fails here with an index error.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> launcherClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // setup() runs create, start and resume, so the views are laid out before they are read or
        // printed.
        Activity first = Robolectric.buildActivity(launcherClass, launch).setup().get();
        print(first);
        View ok = first.findViewById(R.id.btn_setting_ok);
        // The OK button exists only on the settings form; when the launcher goes straight on, the
        // click is skipped and the next started activity is whatever the launcher started by
        // itself.
        if (ok != null) {
            ok.performClick();
        }

        Intent next = shadowOf(first).getNextStartedActivity();
        // Robolectric only records a started intent and does not run it, so the next screen is
        // built here from the intent's component name, keeping its extras.
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        ListView rows = main.findViewById(R.id.lv_home_forecast);
        // The forecast arrives from the stub server on another thread; each pass sleeps 100 ms and
        // then runs the main looper's queued tasks so posted results get applied, for at most 100
        // passes, about 10 seconds, after which the screen is printed as it stands.
        for (int i = 0; i < 100 && (rows.getAdapter() == null || rows.getAdapter().getCount() == 0); i++) {
            Thread.sleep(100);
            shadowOf(main.getMainLooper()).idle();
        }
        print(main);

        View screen = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the w400dp-h800dp qualifier sets;
        // native graphics mode is what makes draw() paint real pixels into it.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the file.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start-screen.png");
        server.stop();
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden or zero-height view is skipped together with its whole subtree, so only text
        // that is actually on screen gets printed.
        if (!view.isShown() || view.getHeight() == 0) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        // Children are walked in tree order, depth first, so texts print in the order of the view
        // hierarchy.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
