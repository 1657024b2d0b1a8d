/*
 * Shared base for the two-phone tests. It keeps this phone's main screen, every screen opened
 * through it, and the other phone, and its @After method destroys all of them that are still
 * alive. connect() must run before open(), since open() reads the intent the main screen started.
 * Helpers idle the main looper after each step, so callbacks of both phones have run before the
 * test reads state.
 */
package de.zenlevan.remotecamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

/** This phone runs the app; the other is played through the Nearby stand-in. Each test leaves both idle. */
@RunWith(RobolectricTestRunner.class)
public abstract class TwoPhonesTest {
    /**
     * JUnit creates a new instance for each test, so each test gets a fresh other phone.
     */
    final OtherPhone other = new OtherPhone();
    /**
     * Null until startGranted runs or a test builds it, which is why closeEverything checks for
     * null.
     */
    ActivityController<MainActivity> main;
    /**
     * Only screens opened through open() are tracked, and so only they are closed at the end.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void addAccelerometer() {
        // Gives the sensor manager a default accelerometer for turnPhone to find.
        sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    @After
    public void closeEverything() {
        for (ActivityController<? extends Activity> screen : screens) {
            // Screens a test already destroyed are skipped, so none is destroyed twice.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        if (main != null && !main.get().isDestroyed()) {
            main.pause().stop().destroy();
        }
        other.stop();
    }

    static String[] permissions() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // Every permission the app's manifest requests.
        return app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
    }

    void startGranted() throws PackageManager.NameNotFoundException {
        // Granted before building, so the main screen finds them at creation and skips the
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions());
        main = Robolectric.buildActivity(MainActivity.class).setup();
        OtherPhone.idle();
    }

    /** Starts the main screen and lets the other phone connect to it. */
    void connect() throws PackageManager.NameNotFoundException {
        startGranted();
        other.discover();
        // Idles so found is filled before other.connect() picks its first entry.
        OtherPhone.idle();
        other.connect();
        OtherPhone.idle();
    }

    /** Opens the screen that the main screen started last, as Android would. */
    <T extends Activity> T open(Class<T> type) {
        // Takes the next started intent off the queue, so each open() matches one start; with none
        // left, the intent is null and this fails.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        OtherPhone.idle();
        return screen.get();
    }

    void close(Activity screen) {
        for (ActivityController<? extends Activity> controller : screens) {
            if (controller.get() == screen) {
                // Destroys only the controller that wraps this exact screen.
                controller.pause().stop().destroy();
            }
        }
        OtherPhone.idle();
    }

    /** Turns this phone so that OrientationEventListener reads the given angle in degrees. */
    static void turnPhone(int orientation) {
        // Worked: orientation 100 gives an angle of -10 degrees and a gravity vector of about
        // (-9.66, 1.70, 0), 9.81 long in the x-y plane with no z part.
        double angle = Math.toRadians(90 - orientation);
        SensorEvent event = SensorEventBuilder.newBuilder(sensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                new float[]{(float) (-9.81 * Math.cos(angle)), (float) (-9.81 * Math.sin(angle)), 0}).build();
        sensors().sendSensorEventToListeners(event);
    }

    private static ShadowSensorManager sensors() {
        return shadowOf(sensorManager());
    }

    private static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }
}
