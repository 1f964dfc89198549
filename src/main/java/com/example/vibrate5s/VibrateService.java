/*
 * Watches the accelerometer in a foreground service and vibrates once the device has been still
 * too long. onCreate reads the settings once, posts the ongoing notification, takes a partial wake
 * lock and registers a listener that stamps lastMovement on motion. A main-looper runnable checks
 * every second and, after triggering, vibrates every intervalMs until motion returns. onDestroy
 * undoes each step.
 */
package com.example.vibrate5s;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

public class VibrateService extends Service {
    public SensorManager sensorManager;
    public Sensor accelerometer;
    public Vibrator vibrator;
    public Handler handler;
    public long lastMovement;
    public long thresholdMs;
    public int amplitude;
    public long intervalMs;
    public static final long VIBRATE_MS = 800;
    /**
     * Set on the first vibration and cleared by fresh movement; it switches the check interval
     * from 1 s to intervalMs.
     */
    public boolean alarmActive;
    public PowerManager.WakeLock wakeLock;
    public SensorEventListener listener;
    public Runnable checkRunnable;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Settings are not reread here, so a start sent to a running instance changes nothing.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        // Seconds become milliseconds in long arithmetic; the default 180 gives 180000.
        thresholdMs = prefs.getInt("threshold_sec", 180) * 1000L;
        amplitude = prefs.getInt("amplitude", 255);
        intervalMs = prefs.getInt("interval_sec", 3) * 1000L;

        String channelId = "bieshui";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(channelId, "别睡", NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(ch);
        }
        Notification n = new Notification.Builder(this, channelId)
                .setContentTitle("别睡：监测中")
                .setContentText("检测到长时间静止后震动")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
        // The notification channel must exist before this call on API 26 and later.
        startForeground(1, n);

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BieShui");
        wakeLock.acquire();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            vibrator = ((VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();
        } else {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        }
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        handler = new Handler(Looper.getMainLooper());

        listener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent e) {
                float x=e.values[0], y=e.values[1], z=e.values[2];
                float mag = x*x + y*y + z*z;
                // 加速度平方和偏离静止重力范围即视为移动
                if (mag > 110f) lastMovement = SystemClock.elapsedRealtime();
                else if (!(mag >= 80f)) lastMovement = SystemClock.elapsedRealtime();
            }
            @Override public void onAccuracyChanged(Sensor s, int a) {}
        };
        sensorManager.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        lastMovement = SystemClock.elapsedRealtime();

        checkRunnable = new Runnable() {
            @Override
            public void run() {
                long now = SystemClock.elapsedRealtime();
                long nextDelay;
                if (alarmActive) {
                    // Movement since the previous check, intervalMs ago (and always within the
                    // last 1.5 s), ends the alarm. E.g. with threshold 180 s and interval 3 s, a
                    // device still from the start gets its first pulse at the first check at or
                    // after 180 s, then one every 3 s.
                    if (now - lastMovement <= Math.max(1500L, intervalMs)) { alarmActive = false; nextDelay = 1000L; }
                    else { vibrateOnce(); nextDelay = intervalMs; }
                } else {
                    if (now - lastMovement >= thresholdMs) {
                        alarmActive = true; vibrateOnce(); nextDelay = intervalMs;
                    } else { nextDelay = 1000L; }
                }
                // Each run reposts itself, so exactly one callback is pending until onDestroy
                // removes it.
                handler.postDelayed(checkRunnable, nextDelay);
            }
        };
        handler.postDelayed(checkRunnable, 1000L);
    }

    public void vibrateOnce() {
        // createOneShot accepts amplitudes from 1 to 255, the range saveSettings enforces.
        if (vibrator != null) vibrator.vibrate(VibrationEffect.createOneShot(VIBRATE_MS, amplitude));
    }

    @Override
    public void onDestroy() {
        // The listener and callback are removed before the wake lock is released, so no check runs
        // after teardown.
        if (sensorManager != null) sensorManager.unregisterListener(listener);
        if (handler != null) handler.removeCallbacks(checkRunnable);
        if (wakeLock != null) wakeLock.release();
        stopForeground(true);
        super.onDestroy();
    }
}
