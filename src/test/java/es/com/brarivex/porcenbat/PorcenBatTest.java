/*
 * Drives PorcenBat as a user would, by clicks, slider stops and dialog buttons, then checks the
 * stored "config" values, the screen's views and the overlay window. After every action, host()
 * plays Android's part, destroying and creating FloatService as the screen asked, so each
 * assertion sees the restarted overlay. The window, its text and its icon are looked up again each
 * time through Robolectric's window manager, since a restart replaces them. Tests that need a
 * running overlay call startOverlay, which grants the overlay permission first.
 */
package es.com.brarivex.porcenbat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Each job through the settings screen as the launcher starts it, Robolectric playing Android. */
@RunWith(RobolectricTestRunner.class)
public class PorcenBatTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the screen and FloatService use; tests seed and read options here.
     */
    private final SharedPreferences config = app.getSharedPreferences("config", Context.MODE_PRIVATE);
    /**
     * Turns the dp sizes the app stores into the pixel sizes that views report.
     */
    private final float density = app.getResources().getDisplayMetrics().density;
    private ActivityController<PorcenBat> controller;
    private PorcenBat screen;
    /**
     * The running FloatService, or null while none runs; host() keeps it in step with starts and
     * stops.
     */
    private ServiceController<FloatService> overlay;

    @Before
    public void setUp() {
        // A static flag could still hold an earlier test's value, and tests read it to tell
        // whether the overlay runs.
        OverlayState.active = false;
        // Every test starts at 57%, the text the overlay assertions expect.
        battery(57);
    }

    static void battery(int level) {
        // Sticky, so a receiver registered later, as FloatService's is, still gets this state;
        // scale 100 makes the level equal the percent.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Delivers the broadcast to receivers already registered, so a running overlay shows the
        // new level.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void launch(Intent intent) {
        // setup() runs the activity through create, start and resume, as a launcher start does.
        controller = Robolectric.buildActivity(PorcenBat.class, intent).setup();
        screen = controller.get();
        host();
    }

    private void launch() {
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, PorcenBat.class));
    }

    private void startOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
        launch();
        // With the permission granted, this click starts the overlay instead of asking for it.
        click(R.id.ib_on_off);
    }

    /** Android's part: runs what the app started and stopped. Restarts always stop first. */
    private void host() {
        shadowOf(Looper.getMainLooper()).idle();
        // Each recorded stop destroys the current service, as Android would.
        while (shadowOf(app).getNextStoppedService() != null) {
            if (overlay != null) overlay.destroy();
            overlay = null;
        }
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            // Created only when none runs, because Android calls onCreate once per running service
            // and later starts reach only onStartCommand.
            if (overlay == null) overlay = Robolectric.buildService(FloatService.class, started).create();
            overlay.startCommand(0, 1);
        }
        // Lets the new service's receiver get the sticky battery state, so the text holds a level
        // before assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Runs after every click, since option changes restart the overlay.
        host();
    }

    private <T extends View> T view(int id) {
        return screen.findViewById(id);
    }

    private static int background(View view) {
        // Works only when the background is a ColorDrawable; a view without one throws.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private ViewGroup window() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            // Matches by window type to skip the activity's own windows. FloatService uses this
            // type from Android 8 on, so on earlier levels nothing matches and null comes back.
            if (params(view).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) return (ViewGroup) view;
        }
        return null;
    }

    private static WindowManager.LayoutParams params(View view) {
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    private TextView levelText() {
        // The text is the last child whether or not the icon is there, because FloatService adds
        // it last.
        return (TextView) window().getChildAt(window().getChildCount() - 1);
    }

    private int iconRes() {
        // Child 0 is the icon only while "iconOn" holds; the shadow reports which resource the
        // drawable came from.
        return shadowOf(((ImageView) window().getChildAt(0)).getDrawable()).getCreatedFromResId();
    }

    /** Drags the picker's hue bar to the given hue and its square to full saturation and brightness. */
    private void pickColour(float hue, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View hueBar = dialog.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
        // The formula puts hue 360 at the top and 0 at the bottom: hue 240 on a 300 px bar touches
        // y = 300 * 120 / 360 = 100.
        touch(hueBar, 0, hueBar.getMeasuredHeight() * (360 - hue) / 360);
        View square = dialog.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
        touch(square, square.getMeasuredWidth(), 0);
        // BUTTON_POSITIVE keeps the colour and BUTTON_NEGATIVE drops it, as
        // colourPickerSetsTextAndBackgroundColours checks.
        dialog.getButton(button).performClick();
        host();
    }

    private static void touch(View view, float x, float y) {
        // A down and an up at one spot make a tap; the coordinates are in the view's own frame.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void slide(int id, int progress) {
        SeekBar bar = view(id);
        bar.setProgress(progress);
        // setProgress alone never calls onStopTrackingTouch, so the test calls the listener as a
        // lifted finger would.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        host();
    }

    @Test
    public void openRestoresEveryStoredOption() {
        // The first launch, with an empty config, shows the defaults: transparent background, 16
        // dp highlighted and verde text colour.
        launch();
        assertTrue(this.<CheckBox>view(R.id.cb_col_transp).isChecked());
        assertEquals(Color.LTGRAY, background(view(R.id.bt_16dp)));
        assertEquals(app.getResources().getColor(R.color.verde), background(view(R.id.linear_color)));

        // commit() writes at once, so the second launch reads every value; "nbat" 7, outside 0 and
        // 1, selects the third icon.
        config.edit().putInt("color", Color.RED).putBoolean("bgTransp", false).putInt("bgColor", Color.BLUE)
                .putFloat("tvSize", 22).putBoolean("foreground", true).putBoolean("iconOn", false)
                .putBoolean("onBoot", false).putBoolean("simbol", false).putInt("nbat", 7)
                .putInt("ntransp", 30).putInt("nborde", 5).commit();
        launch();
        assertEquals(Color.RED, background(view(R.id.linear_color)));
        assertEquals(Color.RED, this.<Button>view(R.id.bt_8dp).getCurrentTextColor());
        assertFalse(this.<CheckBox>view(R.id.cb_col_transp).isChecked());
        assertEquals(Color.BLUE, background(view(R.id.linear_fondo)));
        assertEquals(Color.LTGRAY, background(view(R.id.bt_22dp)));
        assertEquals(Color.TRANSPARENT, background(view(R.id.bt_16dp)));
        assertTrue(this.<CheckBox>view(R.id.cb_foreground).isChecked());
        assertFalse(this.<CheckBox>view(R.id.cb_ver_icono).isChecked());
        assertFalse(this.<CheckBox>view(R.id.cb_onboot).isChecked());
        assertFalse(this.<CheckBox>view(R.id.cb_simbol).isChecked());
        assertTrue(this.<RadioButton>view(R.id.rb_icon3).isChecked());
        assertEquals(30, this.<SeekBar>view(R.id.sB_transp).getProgress());
        assertEquals("30", this.<TextView>view(R.id.tv_transp).getText().toString());
        assertEquals("5", this.<TextView>view(R.id.tv_bordes).getText().toString());
    }

    @Test
    public void onOffAsksForThePermissionThenTurnsTheOverlayOnAndOff() {
        launch();
        // Without the overlay permission, the click only asks for it.
        click(R.id.ib_on_off);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.msg_permiso), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host();
        // Accepting opens the system page for this package's overlay permission; nothing has
        // started yet.
        Intent permission = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, permission.getAction());
        assertEquals("package:" + app.getPackageName(), permission.getDataString());
        assertFalse(OverlayState.active);
        assertNull(window());

        ShadowSettings.setCanDrawOverlays(true);
        click(R.id.ib_on_off);
        assertTrue(OverlayState.active);
        assertEquals(R.drawable.bt_on, shadowOf(this.<ImageView>view(R.id.ib_on_off).getDrawable()).getCreatedFromResId());
        click(R.id.ib_on_off);
        assertFalse(OverlayState.active);
        assertNull(window());
    }

    @Test
    public void overlayShowsTheCurrentLevelInTheStoredStyle() {
        startOverlay();
        assertEquals("57%", levelText().getText().toString());
        assertEquals(app.getResources().getColor(R.color.verde), levelText().getCurrentTextColor());
        // The default size of 16 dp, in pixels.
        assertEquals(16 * density, levelText().getTextSize(), 0.01f);
        assertNull(window().getBackground());
        assertEquals(R.drawable.bat_1, iconRes());
        // Alpha 1 comes from "ntransp" 0; the screen is in front, so the 0.8 cap does not apply.
        assertEquals(1f, params(window()).alpha, 0f);
        // A new level reaches the running receiver without a restart.
        battery(58);
        assertEquals("58%", levelText().getText().toString());
    }

    @Test
    public void colourPickerSetsTextAndBackgroundColours() {
        startOverlay();
        click(R.id.bt_color);
        // Hue 0 at full saturation and brightness is pure red.
        pickColour(0, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Color.RED, config.getInt("color", 0));
        assertEquals(Color.RED, background(view(R.id.linear_color)));
        assertEquals(Color.RED, this.<Button>view(R.id.bt_34dp).getCurrentTextColor());
        assertEquals(Color.RED, levelText().getCurrentTextColor());

        click(R.id.linear_fondo);
        // Hue 240 gives blue; choosing a background colour also turns the transparent option off.
        pickColour(240, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Color.BLUE, config.getInt("bgColor", 0));
        assertFalse(this.<CheckBox>view(R.id.cb_col_transp).isChecked());
        assertEquals(Color.BLUE, ((GradientDrawable) window().getBackground()).getColor().getDefaultColor());

        click(R.id.bt_color);
        // Cancelling leaves the stored colour as it was.
        pickColour(120, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Color.RED, config.getInt("color", 0));

        click(R.id.cb_col_transp);
        assertTrue(config.getBoolean("bgTransp", false));
        assertEquals(0, config.getInt("bgColor", -1));
        assertNull(window().getBackground());
    }

    @Test
    public void sizeButtonsHighlightOneAndResizeTheText() {
        startOverlay();
        click(R.id.bt_22dp);
        assertEquals(22f, config.getFloat("tvSize", 0), 0f);
        assertEquals(Color.LTGRAY, background(view(R.id.bt_22dp)));
        assertEquals(Color.TRANSPARENT, background(view(R.id.bt_16dp)));
        // 22 dp in pixels, read from the restarted overlay.
        assertEquals(22 * density, levelText().getTextSize(), 0.01f);
    }

    @Test
    public void optionsShowInTheRunningOverlay() {
        startOverlay();
        // The restarted service posts its notification, which the receiver refreshes with the
        // level text.
        click(R.id.cb_foreground);
        android.app.Notification notification = shadowOf(overlay.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.app_name), notification.extras.getString("android.title"));
        assertEquals("57%", notification.extras.getCharSequence("android.text").toString());
        click(R.id.cb_ver_icono);
        assertFalse(config.getBoolean("iconOn", true));
        // With the icon off, only the text view remains.
        assertEquals(1, window().getChildCount());
        click(R.id.cb_simbol);
        assertEquals("57", levelText().getText().toString());
        click(R.id.cb_onboot);
        assertFalse(config.getBoolean("onBoot", true));
    }

    @Test
    public void iconStyleChangesTheOverlayIcon() {
        startOverlay();
        click(R.id.rb_icon2);
        assertEquals(1, config.getInt("nbat", 0));
        assertEquals(R.drawable.bat_2, iconRes());
        click(R.id.rb_icon3);
        assertEquals(R.drawable.bat_3, iconRes());
    }

    @Test
    public void transparencyAndCornerSlidersShapeTheWindow() {
        startOverlay();
        slide(R.id.sB_transp, 40);
        assertEquals(40, config.getInt("ntransp", 0));
        // (100 - 40) / 100 = 0.6, with no 0.8 cap since the screen is in front.
        assertEquals(0.6f, params(window()).alpha, 0.001f);
        // Turns the background on so that a GradientDrawable exists to carry the corner radius.
        click(R.id.cb_col_transp);
        slide(R.id.sB_bordes, 10);
        assertEquals(10, config.getInt("nborde", 0));
        assertEquals(10 * density, ((GradientDrawable) window().getBackground()).getCornerRadius(), 0.01f);
    }

    @Test
    public void positionNudgesMoveOnlyTheRunningOverlay() {
        launch();
        // With no overlay running, the nudge stores nothing.
        click(R.id.bt_x_mas);
        assertEquals(0, config.getInt("posX", 0));
        startOverlay();
        // Each nudge moves one pixel: x_mas and y_menos both raise their value to 1, and the
        // opposite pair brings it back to 0.
        click(R.id.bt_x_mas);
        click(R.id.bt_y_menos);
        assertEquals(1, params(window()).x);
        assertEquals(1, params(window()).y);
        click(R.id.bt_x_menos);
        click(R.id.bt_y_mas);
        assertEquals(0, params(window()).x);
        assertEquals(0, params(window()).y);
    }

    @Test
    public void sectionButtonsFoldAndUnfoldTheirGroups() {
        launch();
        int[][] sections = {{R.id.bt_opciones, R.id.linear_opciones}, {R.id.bt_colores, R.id.linear_colores},
                {R.id.bt_fondos, R.id.linear_fondos}, {R.id.bt_transp, R.id.linear_transp},
                {R.id.bt_size, R.id.linear_size}, {R.id.bt_iconos, R.id.linear_iconos}};
        for (int[] section : sections) {
            // Every group starts folded, and each button toggles only its own group.
            assertEquals(View.GONE, view(section[1]).getVisibility());
            click(section[0]);
            assertEquals(View.VISIBLE, view(section[1]).getVisibility());
            click(section[0]);
            assertEquals(View.GONE, view(section[1]).getVisibility());
        }
    }

    @Test
    public void helpLayerClosesByBothButtonsAndBack() {
        launch();
        for (int close : new int[]{R.id.bt_close, R.id.bt_close2}) {
            click(R.id.ib_ayuda);
            assertEquals(View.VISIBLE, view(R.id.rel_ayuda).getVisibility());
            click(close);
            assertEquals(View.GONE, view(R.id.rel_ayuda).getVisibility());
        }
        click(R.id.ib_ayuda);
        // The first back only closes the help layer; the second finishes the screen.
        screen.onBackPressed();
        assertEquals(View.GONE, view(R.id.rel_ayuda).getVisibility());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void shareAndPrivacyOpenTheirPages() {
        launch();
        click(R.id.ib_share);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(app.getString(R.string.intent_compartir), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the actual share intent, whose text is the app name followed by the
        // share link.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.app_name) + ": " + app.getString(R.string.url_share),
                share.getStringExtra(Intent.EXTRA_TEXT));
        click(R.id.bt_privacy_policy);
        Intent privacy = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("http://www.appmaker.example/privacy/porcenbat.html", privacy.getDataString());
    }

    @Test
    public void bootBringsTheOverlayBackUnlessTurnedOff() {
        ShadowSettings.setCanDrawOverlays(true);
        // Goes to BootReceiver, which starts PorcenBat as a new task with "isFromBoot".
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent boot = shadowOf(app).getNextStartedActivity();
        assertTrue(boot.getBooleanExtra("isFromBoot", false));
        // Launching that intent starts the overlay and finishes the screen at once.
        launch(boot);
        assertTrue(screen.isFinishing());
        assertTrue(OverlayState.active);

        launch();
        // Unchecking the option stores "onBoot" false, so the next boot starts no activity.
        click(R.id.cb_onboot);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void interstitialShowsOnTheCountedLaunchAndBannerHidesOffline() throws InterruptedException {
        launch();
        assertEquals(2, config.getInt("nAds", 0));
        assertEquals(View.GONE, view(R.id.rel_intersticial).getVisibility());
        long start = System.currentTimeMillis();
        launch();
        assertEquals(View.VISIBLE, view(R.id.rel_intersticial).getVisibility());
        // Polls up to 60 times at 100 ms, six seconds in all, letting the main looper run the
        // screen's delayed work until the counter resets to 0.
        for (int i = 0; i < 60 && config.getInt("nAds", -1) != 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, config.getInt("nAds", -1));
        // The layer stayed up for at least two seconds from the second launch.
        assertTrue(System.currentTimeMillis() - start >= 2000);
        assertEquals(View.GONE, view(R.id.rel_intersticial).getVisibility());

        // With no active network, the next launch hides the banner and leaves the counter at 0.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch();
        assertEquals(View.GONE, view(R.id.adView).getVisibility());
        assertEquals(0, config.getInt("nAds", -1));
    }

    @Test
    public void overlayLetsTouchesThroughWhileTheScreenIsNotInFront() {
        startOverlay();
        assertFalse(config.getBoolean("isBloq", true));
        assertEquals(0, params(window()).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // Pausing marks the screen as not in front and restarts the overlay; host() then runs the
        // restart.
        controller.pause();
        host();
        assertTrue(config.getBoolean("isBloq", false));
        assertTrue((params(window()).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        // Resuming clears "isBloq", and the restarted window takes touches again.
        controller.resume();
        host();
        assertEquals(0, params(window()).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
}
