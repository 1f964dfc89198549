/*
 * Robolectric tests that drive the app from its launcher activity through the settings store to
 * the monitoring service, with a fake accelerometer and a simulated clock standing in for the
 * phone. Before each test, an accelerometer is added to the shadow sensor manager. Helpers launch
 * the activity, type and save settings, build the service from the intent the activity last
 * started, and feed one reading per simulated second while recording whether a pulse is running.
 * Settings that a test needs are committed before launch so that the activity and service read
 * them when they are created.
 */
package com.example.vibrate5s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.EditText;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

/** The app's four jobs, run as the app joins them, with only the phone's parts supplied here. */
@RunWith(RobolectricTestRunner.class)
public class StillnessAlarmTest {
    private static final float[] STILL = {0f, 0.3f, 9.8f};
    private static final float[] MOVING = {0f, 0f, 12f};

    private Application app;
    private SensorManager sensors;
    /**
     * The same sensor object is used for every fed event and every hasListener check.
     */
    private Sensor accelerometer;

    @Before
    public void addAccelerometer() {
        app = RuntimeEnvironment.getApplication();
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
    }

    private SharedPreferences settings() {
        return app.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** Opens the activity that the manifest's launcher entry names, as a launcher does. */
    private Activity launch() throws Exception {
        // Relies on the manifest naming a launcher activity; without one the intent is null and
        // the test fails here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.example.vibrate5s");
        Class<? extends Activity> named =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(named, launch).setup().get();
    }

    private static String field(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /** Checks that an intent the activity sent names VibrateService. */
    private static Intent toService(Intent sent) {
        assertEquals(VibrateService.class.getName(), sent.getComponent().getClassName());
        return sent;
    }

    /** Types the three fields and presses save; gives what the store then holds. */
    private String save(Activity a, String threshold, String amplitude, String interval) {
        ((EditText) a.findViewById(2001)).setText(threshold);
        ((EditText) a.findViewById(2002)).setText(amplitude);
        ((EditText) a.findViewById(2003)).setText(interval);
        a.findViewById(1001).performClick();
        SharedPreferences stored = settings();
        // Absent keys read as 0, so a field that was never stored shows up as 0 in the result.
        return stored.getInt("threshold_sec", 0) + " " + stored.getInt("amplitude", 0) + " "
                + stored.getInt("interval_sec", 0);
    }

    /** The service built from the next start that the activity sent. */
    private static ServiceController<VibrateService> startMonitoring(Activity a) {
        // getNextStartedService removes the intent it returns, so each call sees a later start
        // than the previous call.
        Intent started = toService(shadowOf(a).getNextStartedService());
        // Only create() is run, so the foreground notification, wake lock and sensor listener that
        // the tests check must already exist after creation.
        return Robolectric.buildService(VibrateService.class, started).create();
    }

    /**
     * Feeds a reading, then lets a second pass, each time; one mark a second: V where a pulse
     * began at that second's check.
     */
    private String feed(int seconds, float[] reading, VibrateService service) {
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < seconds; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setTimestamp(0).setValues(reading.clone()).build());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            marks.append(shadowOf(service.vibrator).isVibrating() ? 'V' : '.');
        }
        return marks.toString();
    }

    @Test
    public void openingShowsStoredSettingsAndStartsMonitoring() throws Exception {
        settings().edit().putInt("threshold_sec", 42).commit();
        Activity a = launch();
        assertEquals(MainActivity.class, a.getClass());
        assertEquals("42", field(a, 2001));
        assertEquals("255", field(a, 2002));
        // Amplitude and interval were never stored, so these are the activity's defaults.
        assertEquals("3", field(a, 2003));
        toService(shadowOf(a).getNextStartedService());
    }

    @Test
    public void savingClampsStoresAndRestartsMonitoring() throws Exception {
        Activity a = launch();
        // Consumes the start made on launch, so startMonitoring below builds the service from the
        // restart that follows the save.
        toService(shadowOf(a).getNextStartedService());
        // 1200 is clamped to 999, the empty amplitude becomes 255, and 45 is clamped to 30.
        assertEquals("999 255 30", save(a, "1200", "", "45"));
        toService(shadowOf(a).getNextStoppedService());
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        VibrateService restarted = startMonitoring(a).get();
        // The threshold and interval are stored in seconds and held in milliseconds, so 999
        // becomes 999000.
        assertEquals(999000L, restarted.thresholdMs);
        assertEquals(255, restarted.amplitude);
        assertEquals(30000L, restarted.intervalMs);
    }

    @Test
    public void stoppingEndsMonitoringAndClosesTheScreen() throws Exception {
        Activity a = launch();
        a.findViewById(1002).performClick();
        toService(shadowOf(a).getNextStoppedService());
        assertTrue(a.isFinishing());
    }

    @Test
    public void alarmsAfterTheSetStillnessAndRepeatsUntilMotion() throws Exception {
        settings().edit().putInt("threshold_sec", 5).putInt("interval_sec", 2).commit();
        ServiceController<VibrateService> controller = startMonitoring(launch());
        VibrateService service = controller.get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("别睡：监测中", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("bieshui", shown.getChannelId());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertTrue(shadowOf(sensors).hasListener(service.listener, accelerometer));

        // The first pulse comes at the fifth check, the set threshold, and later ones every two
        // checks, the set interval.
        assertEquals("....V.V.V", feed(9, STILL, service));
        assertEquals(800L, shadowOf(service.vibrator).getMilliseconds());
        assertEquals("..", feed(2, MOVING, service));
        // The pulse comes at the fourth still check. That is five seconds after the last moving
        // reading, so stillness is counted from that reading.
        assertEquals("...V", feed(4, STILL, service));

        controller.destroy();
        assertFalse(lock.isHeld());
        assertFalse(shadowOf(sensors).hasListener(service.listener));
        // After destroy no pulse starts, even with still readings.
        assertEquals("......", feed(6, STILL, service));
    }

    @Test
    public void eachClampRaisesValuesBelowItsRangeAndKeepsItsTopEdge() throws Exception {
        Activity a = launch();
        // A 0 in any field is raised to 1.
        assertEquals("1 1 1", save(a, "0", "0", "0"));
        assertEquals("999 255 30", save(a, "999", "255", "30"));
    }

    @Test
    public void squaredMagnitudesFrom80To110CountAsStill() throws Exception {
        settings().edit().putInt("threshold_sec", 1).putInt("interval_sec", 1).commit();
        VibrateService service = startMonitoring(launch()).get();
        // the first still second turns the alarm on; then each check pulses unless the last
        // reading was movement
        assertEquals("V", feed(1, STILL, service));
        // 1 + 9 + 100 = 110, the inclusive upper edge, so this reading counts as still.
        assertEquals("V", feed(1, new float[] {1f, 3f, 10f}, service));
        // 1 + 9 + 100.2001 = 110.2001 is just over the upper edge, so this reading counts as
        // movement.
        assertEquals(".", feed(1, new float[] {1f, 3f, 10.01f}, service));
        assertEquals("V", feed(1, STILL, service));
        // 16 + 64 = 80, the inclusive lower edge, so this reading counts as still.
        assertEquals("V", feed(1, new float[] {0f, 4f, 8f}, service));
        // 16 + 63.8401 = 79.8401 is just under the lower edge, so this reading counts as movement.
        assertEquals(".", feed(1, new float[] {0f, 4f, 7.99f}, service));
    }
}
