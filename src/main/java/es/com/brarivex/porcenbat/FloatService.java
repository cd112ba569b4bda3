/*
 * Builds, in onCreate, a horizontal LinearLayout holding an optional battery icon and a TextView,
 * and adds it as an overlay window at the stored position and opacity. A battery-changed receiver,
 * registered last, rewrites the TextView with the percent. When the foreground option is on, it
 * also replaces the notification with the same text. onDestroy undoes these steps and clears
 * OverlayState.active, which onCreate sets, so that flag follows the window's life.
 */
package es.com.brarivex.porcenbat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The floating overlay: one small window over other apps showing the battery level in percent,
 * drawn with the options stored in "config". PorcenBat restarts the service after each change, so
 * the options are read once, when it is created.
 */
public class FloatService extends Service {

    /**
     * Any non-zero id works, since startForeground refuses 0; reusing it makes each call replace
     * the same notification.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Names both the channel created in onCreate and the builder's channel on Android 8 and later,
     * so the two must match.
     */
    private static final String CHANNEL_ID = "porcenbat";

    private WindowManager windowManager;
    private LinearLayout floatLayout;
    private TextView levelText;
    /**
     * Copied from the preferences in onCreate and read by the battery receiver on each update.
     */
    private boolean simbol, foreground;

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Multiplies before dividing so integer division keeps the percent: level 3 of scale 4
            // gives 300 / 4 = 75, where 3 / 4 * 100 would give 0. A missing level reads as 0.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
                    / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            levelText.setText(level + (simbol ? "%" : ""));
            if (foreground) {
                // Passes the text just shown, for example "57%", so the notification and the
                // overlay agree.
                startForeground(NOTIFICATION_ID, buildNotification(levelText.getText()));
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        OverlayState.active = true;
        SharedPreferences preferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        float density = getResources().getDisplayMetrics().density;
        float tvSize = preferences.getFloat("tvSize", 16);
        simbol = preferences.getBoolean("simbol", true);
        foreground = preferences.getBoolean("foreground", false);

        floatLayout = new LinearLayout(this);
        floatLayout.setGravity(Gravity.CENTER_VERTICAL);
        if (!preferences.getBoolean("bgTransp", true)) {
            GradientDrawable background = new GradientDrawable();
            background.setColor(preferences.getInt("bgColor", Color.BLACK));
            // The stored radius is in dp: "nborde" 10 at density 1.5 gives 15 px.
            background.setCornerRadius(preferences.getInt("nborde", 0) * density);
            floatLayout.setBackground(background);
        }
        // "nbat" 0 and 1 select the first and second icon; any other value the third, as the
        // settings screen does.
        if (preferences.getBoolean("iconOn", true)) {
            int nBat = preferences.getInt("nbat", 0);
            ImageView icon = new ImageView(this);
            icon.setImageResource(nBat == 0 ? R.drawable.bat_1 : nBat == 1 ? R.drawable.bat_2 : R.drawable.bat_3);
            // Sizes the icon from the text size: at 16 dp and density 2 it is 19 px wide (16 * 2 *
            // 0.6, truncated) and 32 px tall.
            floatLayout.addView(icon, (int) (tvSize * density * 0.6f), (int) (tvSize * density));
        }
        levelText = new TextView(this);
        levelText.setTextColor(preferences.getInt("color", getResources().getColor(R.color.verde)));
        levelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tvSize);
        int padding = (int) (4 * density);
        levelText.setPadding(padding, 0, padding, 0);
        // Added after the icon, so the text is always the last child, whether or not the icon is
        // shown.
        floatLayout.addView(levelText);

        // While the settings screen is not in front ("isBloq"), touches pass through the window.
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        boolean passTouches = preferences.getBoolean("isBloq", false);
        if (passTouches) {
            flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                flags, PixelFormat.TRANSLUCENT);
        // Anchors x and y to the screen's top-left corner, so the stored values are pixel offsets
        // from it.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = preferences.getInt("posX", 0);
        params.y = preferences.getInt("posY", 0);
        // "ntransp" runs from 0 (opaque) to the slider's maximum of 90, which leaves a tenth showing.
        params.alpha = (100 - preferences.getInt("ntransp", 0)) / 100f;
        // From Android 12, touches pass through another app's window only while it is at most
        // 0.8 opaque.
        if (passTouches && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // For example, "ntransp" 0 gives 1.0, which is cut to 0.8 here, while 30 gives 0.7 and
            // is left alone.
            params.alpha = Math.min(params.alpha, 0.8f);
        }
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(floatLayout, params);

        if (foreground) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Android 8 and later refuse a foreground notification without a channel; creating
                // one that already exists changes nothing.
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_LOW));
            }
            // Empty text until the first battery broadcast replaces it.
            startForeground(NOTIFICATION_ID, buildNotification(""));
        }
        // ACTION_BATTERY_CHANGED is sticky: the current state arrives at once, then each change.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * The small icon is always bat_1, whatever icon the overlay shows; the text is the level as
     * displayed.
     */
    private Notification buildNotification(CharSequence level) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(R.drawable.bat_1)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(level)
                .build();
    }

    @Override
    public void onDestroy() {
        // Unregisters first so no late battery update writes into a view that is being removed.
        unregisterReceiver(batteryReceiver);
        windowManager.removeView(floatLayout);
        if (foreground) {
            stopForeground(true);
        }
        OverlayState.active = false;
        super.onDestroy();
    }
}
