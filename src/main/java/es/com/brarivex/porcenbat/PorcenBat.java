/*
 * Settings screen for a floating overlay. Each control writes one key in the private "config"
 * preferences and, while OverlayState.active is set, restarts FloatService through refreshService.
 * onCreate restores every control from those keys and attaches listeners. Unless launched with the
 * isFromBoot extra, it also loads a banner and an interstitial ad, and a stored nAds launch count
 * decides when the interstitial is shown. The on/off button checks the draw-over-apps permission
 * and records the result as canDraw, which refreshService needs before it restarts anything.
 * Lifecycle callbacks store isBloq and restart a running service; a boot launch only starts the
 * service in onResume and then finishes.
 */
package es.com.brarivex.porcenbat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.Timer;
import java.util.TimerTask;

import yuku.ambilwarna.AmbilWarnaDialog;

public class PorcenBat extends Activity {

    private ImageButton onOffButton;
    private CheckBox foregroundCheckBox, iconCheckBox, transparentCheckBox;
    private LinearLayout colorLayout, backgroundLayout;
    private SharedPreferences preferences;
    /**
     * Current text and background colors, mirrored to the "color" and "bgColor" keys and passed to
     * the picker as its starting color.
     */
    int color, backgroundColor;
    private RelativeLayout interstitialLayout, helpLayout;
    ScrollView scrollView;
    /**
     * Kept so onResume can check the isFromBoot extra after onCreate has run.
     */
    private Intent startIntent;

    /**
     * Parallel to sizeButtons; each button's tag must hold a numeric string, which is parsed as
     * the text size saved under tvSize.
     */
    int[] sizeButtonIds = {R.id.bt_8dp, R.id.bt_9dp, R.id.bt_10dp, R.id.bt_12dp, R.id.bt_14dp, R.id.bt_16dp,
            R.id.bt_18dp, R.id.bt_22dp, R.id.bt_26dp, R.id.bt_34dp};
    Button[] sizeButtons = new Button[sizeButtonIds.length];

    /**
     * Section buttons and the layouts they fold share indices: button i toggles layout i.
     */
    int[] sectionButtonIds = {R.id.bt_opciones, R.id.bt_colores, R.id.bt_fondos, R.id.bt_transp, R.id.bt_size, R.id.bt_iconos};
    Button[] sectionButtons = new Button[sectionButtonIds.length];

    int[] sectionLayoutIds = {R.id.linear_opciones, R.id.linear_colores, R.id.linear_fondos, R.id.linear_transp,
            R.id.linear_size, R.id.linear_iconos};
    LinearLayout[] sectionLayouts = new LinearLayout[sectionLayoutIds.length];

    private InterstitialAd interstitialAd;
    /**
     * Number of one-second ticks since showInterstitial started polling.
     */
    private int adAttempts;
    /**
     * Set when showInterstitial starts polling and cleared by some of its branches; onPause
     * cancels it if it is still set.
     */
    private Timer adTimer = null;

    /**
     * All three save helpers write to the same "config" file the preferences field reads, and
     * commit synchronously, so a following read or refreshService sees the new value.
     */
    private void saveFloat(String clave, float valor) {
        SharedPreferences preferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(clave, valor);
        editor.commit();
    }

    private void saveInt(String clave, int valor) {
        SharedPreferences preferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(clave, valor);
        editor.commit();
    }

    private void saveBoolean(String clave, boolean valor) {
        SharedPreferences preferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(clave, valor);
        editor.commit();
    }

    /**
     * False when there is no active network (getActiveNetworkInfo gives null) or when it is not
     * connected.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Does nothing until canDraw is true, which only the on/off button stores after its permission
     * check. If OverlayState says nothing runs, the button image is switched to on first, because
     * this call starts the service.
     */
    private void refreshService() {
        if (preferences.getBoolean("canDraw", false)) {
            if (!OverlayState.active) {
                onOffButton.setImageResource(R.drawable.bt_on);
            }
            // Stopping first means the start below begins a new service instance instead of only
            // delivering another start command to the running one.
            stopService(new Intent(PorcenBat.this, FloatService.class));
            startService(new Intent(PorcenBat.this, FloatService.class));
        }
    }

    private void startFloatService() {
        startService(new Intent(PorcenBat.this, FloatService.class));
    }

    private void stopFloatService() {
        stopService(new Intent(PorcenBat.this, FloatService.class));
    }

    /**
     * Covers the screen with rel_intersticial and polls once per second on the main thread.
     * Polling ends when the preloaded interstitial is shown, when it is neither loaded nor
     * loading, or when the attempts run out. The cover is hidden when the ad closes, when polling
     * gives up, or on any exception in a tick.
     */
    private void showInterstitial() {
        interstitialLayout = findViewById(R.id.rel_intersticial);
        if (interstitialAd != null) {
            interstitialLayout.setVisibility(View.VISIBLE);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    interstitialLayout.setVisibility(View.GONE);
                    super.onAdClosed();
                }
            });
            adAttempts = 0;
            // The Timer thread only posts; the Handler is created here on the calling main thread,
            // so each tick runs where views may be touched.
            adTimer = new Timer();
            final Handler handler = new Handler();
            // Polled once per second: shows the ad once loaded, gives up after a few seconds
            final Runnable adRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        adAttempts++;
                        boolean adLoaded = false;
                        // The ad is shown no earlier than the third tick, about two seconds after
                        // the first tick at time zero, even if it loaded sooner. Showing it resets
                        // nAds to 0.
                        if (interstitialAd.isLoaded() && adAttempts > 2) {
                            adTimer.cancel();
                            adTimer = null;
                            adLoaded = true;
                            saveInt("nAds", 0);
                            interstitialAd.show();
                        }
                        // Reached on the sixth tick, about five seconds in, with nothing shown:
                        // polling stops and the cover is removed.
                        if (adAttempts > 5 && !adLoaded) {
                            adTimer.cancel();
                            interstitialLayout.setVisibility(View.GONE);
                        }
                        // With no ad loaded or loading, this branch also restarts the launch count,
                        // so the next interstitial waits for the same number of connected launches.
                        if (!interstitialAd.isLoaded() && !interstitialAd.isLoading() && !adLoaded) {
                            adTimer.cancel();
                            adTimer = null;
                            saveInt("nAds", 0);
                            interstitialLayout.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        // Any failure in a tick just removes the cover, so the screen is not left
                        // blocked.
                        interstitialLayout.setVisibility(View.GONE);
                    }
                }
            };
            // The first tick runs at once, then one every 1000 ms.
            adTimer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    handler.post(adRunnable);
                }
            }, 0, 1000);
        }
    }

    /**
     * The dialog cannot be cancelled, so only its buttons close it. Aceptar opens the system
     * overlay-permission page for this package. The user must press the on/off button again
     * afterwards, because nothing here starts the overlay on return.
     */
    public void showOverlayPermissionDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PorcenBat.this);
        alertDialogBuilder.setMessage(R.string.msg_permiso);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            }
        });
        alertDialogBuilder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = alertDialogBuilder.create();
        alert.setTitle(getString(R.string.permiso));
        alert.show();
    }

    /**
     * colorType true edits the text color and false the background color; the int is the picker's
     * starting color.
     */
    void showColorPicker(final boolean colorType, int color) {
        final AmbilWarnaDialog colorDialog = new AmbilWarnaDialog(this,
                color, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
            }

            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {

                if (colorType) {
                    colorLayout.setBackgroundColor(color);
                    PorcenBat.this.color = color;
                    saveInt("color", color);
                    // Size buttons show their labels in the text color, so they are recolored with
                    // it.
                    for (int i = 0; i < sizeButtonIds.length; i++) {
                        sizeButtons[i].setTextColor(PorcenBat.this.color);
                    }
                } else {
                    backgroundLayout.setBackgroundColor(color);
                    backgroundColor = color;
                    saveInt("bgColor", color);
                    // Unchecking fires the checkbox listener, which saves bgTransp false and may
                    // restart the service; the refresh below then restarts it a second time.
                    if (transparentCheckBox.isChecked())
                        transparentCheckBox.setChecked(false);
                }

                if (OverlayState.active) {
                    refreshService();
                }
            }
        });
        colorDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the help overlay; the activity goes back only when that overlay is
        // hidden.
        if (helpLayout.getVisibility() == View.VISIBLE) {
            helpLayout.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_porcen_bat);
        startIntent = getIntent();
        scrollView = findViewById(R.id.sv_todo);
        preferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        // A launch from boot skips all ad setup, since onResume then starts the service and
        // finishes at once.
        if (!startIntent.getBooleanExtra("isFromBoot", false)) {
            MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
            final AdView adView = findViewById(R.id.adView);
            // The same request is reused below for the interstitial.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").addTestDevice("365CD4B470DA20E9879F3D8C81D92AC3")
                    .addTestDevice("2C2023A1904800053F8907EF8C0E3C4F").addTestDevice("FEBCD973D76AB796C646931D96A10A51")
                    .addTestDevice("1E7CE8F694172F9A2C43D9D59458131E").addTestDevice("381108B666DC0D18CDABDE027168EA73")
                    .addTestDevice("FBEEE41239CF0BA66B15E5BBAA1D9097").addTestDevice("79907D41EBE82607414F78E4BDD558FE")
                    .addTestDevice("7CD14C797C38336E51D5E63C424C8C0F").addTestDevice("02ED7C6ED4F4873F4C23D70D52D06A73").build();
            adView.loadAd(adRequest);

            // Without a network the banner is hidden at once; with one, it is hidden only if
            // loading fails.
            if (!isNetworkConnected()) {
                adView.setVisibility(View.GONE);
            } else {
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                    }

                    @Override
                    public void onAdLoaded() {
                    }

                    @Override
                    public void onAdOpened() {
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        adView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAdLeftApplication() {
                    }
                });
            }

            // Loaded now so it may be ready when showInterstitial polls; a failure to start
            // loading is only logged.
            interstitialAd = new InterstitialAd(getApplicationContext());
            interstitialAd.setAdUnitId(getString(R.string.intersticial_ad_unit_id));
            try {
                interstitialAd.loadAd(adRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // nAds counts connected launches and defaults to 1. On a fresh install the first
            // connected launch stores 2 and the second shows the interstitial. After a reset to 0,
            // launches store 1, then 2, and the third one shows it. Offline launches neither count
            // nor show.
            int nAds = preferences.getInt("nAds", 1);
            if (isNetworkConnected()) {
                if (nAds >= 2) {
                    showInterstitial();
                } else {
                    saveInt("nAds", nAds + 1);
                }
            }
        }

        // Opens the privacy policy page in any app that handles ACTION_VIEW.
        findViewById(R.id.bt_privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.appmaker.example/privacy/porcenbat.html"));
                startActivity(i);
            }
        });

        // With nothing stored, the text is green and the size is 16.
        color = preferences.getInt("color", getResources().getColor(R.color.verde));
        float tvSize = preferences.getFloat("tvSize", 16);
        transparentCheckBox = findViewById(R.id.cb_col_transp);
        backgroundLayout = findViewById(R.id.linear_fondo);
        // Checking also stores a transparent bgColor, so the earlier color is lost. Unchecking
        // leaves bgColor transparent until a new color is picked.
        transparentCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    saveBoolean("bgTransp", true);
                    saveInt("bgColor", Color.TRANSPARENT);
                    backgroundColor = Color.TRANSPARENT;
                    backgroundLayout.setBackgroundColor(backgroundColor);
                } else {
                    saveBoolean("bgTransp", false);
                }
                if (OverlayState.active) {
                    refreshService();
                }
            }
        });

        // The listener is already attached, so restoring runs it whenever the box changes state.
        // That stores bgTransp again, plus a transparent bgColor when checking, and may restart
        // the service. bgTransp defaults to true, so a first run has a transparent background;
        // otherwise bgColor defaults to black.
        if (preferences.getBoolean("bgTransp", true)) {
            backgroundColor = Color.TRANSPARENT;
            transparentCheckBox.setChecked(true);
        } else {
            backgroundColor = preferences.getInt("bgColor", Color.BLACK);
            transparentCheckBox.setChecked(false);
        }

        // Restored before its listener is attached, so restoring saves nothing; the icon, boot and
        // simbol boxes below follow the same order.
        boolean foreground = preferences.getBoolean("foreground", false);
        foregroundCheckBox = findViewById(R.id.cb_foreground);
        if (foreground) {
            foregroundCheckBox.setChecked(true);
        }
        // refreshService is called here without checking OverlayState.active, so toggling this box
        // starts the service whenever canDraw is already true.
        foregroundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveBoolean("foreground", isChecked);
                refreshService();
            }
        });

        iconCheckBox = findViewById(R.id.cb_ver_icono);
        boolean verIcono = preferences.getBoolean("iconOn", true);
        if (verIcono) {
            iconCheckBox.setChecked(true);
        } else {
            iconCheckBox.setChecked(false);
        }
        iconCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveBoolean("iconOn", isChecked);
                if (OverlayState.active) {
                    refreshService();
                }
            }
        });

        CheckBox cb_boot = findViewById(R.id.cb_onboot);
        // Only stores onBoot; nothing else on this screen reads it.
        boolean onBoot = preferences.getBoolean("onBoot", true);
        if (onBoot) {
            cb_boot.setChecked(true);
        } else {
            cb_boot.setChecked(false);
        }
        cb_boot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveBoolean("onBoot", isChecked);
            }
        });

        CheckBox cb_simbol = findViewById(R.id.cb_simbol);
        boolean simbol = preferences.getBoolean("simbol", true);
        if (simbol) {
            cb_simbol.setChecked(true);
        } else {
            cb_simbol.setChecked(false);
        }
        cb_simbol.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveBoolean("simbol", isChecked);
                if (OverlayState.active) {
                    refreshService();
                }
            }
        });

        // OverlayState.active decides which way the button goes. On Android 6.0 and later,
        // starting needs the draw-over-other-apps permission. Without it, canDraw is stored as
        // false, which keeps refreshService idle, and the permission dialog is shown instead of
        // starting.
        onOffButton = findViewById(R.id.ib_on_off);
        onOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (OverlayState.active) {
                    onOffButton.setImageResource(R.drawable.bt_off);
                    stopFloatService();
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.canDrawOverlays(getApplicationContext())) {
                            saveBoolean("canDraw", false);
                            showOverlayPermissionDialog();
                            return;
                        }
                    }
                    saveBoolean("canDraw", true);
                    onOffButton.setImageResource(R.drawable.bt_on);
                    startFloatService();
                }
            }
        });

        // The color swatch and bt_color both open the text-color picker; the background swatch and
        // bt_fondo both open the background picker.
        colorLayout = findViewById(R.id.linear_color);
        colorLayout.setBackgroundColor(color);
        colorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker(true, color);
            }
        });

        backgroundLayout.setBackgroundColor(backgroundColor);
        backgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker(false, backgroundColor);
            }
        });

        Button bt_color = findViewById(R.id.bt_color);
        bt_color.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker(true, color);
            }
        });

        Button bt_fondo = findViewById(R.id.bt_fondo);
        bt_fondo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker(false, backgroundColor);
            }
        });

        final RadioButton rb_icon1 = findViewById(R.id.rb_icon1);
        final RadioButton rb_icon2 = findViewById(R.id.rb_icon2);
        final RadioButton rb_icon3 = findViewById(R.id.rb_icon3);

        // nbat 0, 1 and 2 select the first, second and third icon; any other stored value selects
        // the third. The key exists whenever the first read is non-zero, so the default of the
        // second read is never used.
        int nBattery = preferences.getInt("nbat", 0);

        if (nBattery == 0) rb_icon1.setChecked(true);
        else if (preferences.getInt("nbat", 1) == 1) rb_icon2.setChecked(true);
        else rb_icon3.setChecked(true);

        final RadioGroup rg_icon = findViewById(R.id.rg_iconbat);
        // Attached after the initial check, so restoring does not save. Any id other than the
        // first two buttons maps to 2.
        rg_icon.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                int nBat = 0;

                if (checkedId == rb_icon1.getId()) nBat = 0;
                else if (checkedId == rb_icon2.getId()) nBat = 1;
                else nBat = 2;

                saveInt("nbat", nBat);
                if (OverlayState.active) {
                    refreshService();
                }
            }
        });

        final TextView tv_nTransp = findViewById(R.id.tv_transp);
        SeekBar sb_nTransp = findViewById(R.id.sB_transp);
        // Attached before setProgress below, so restoring updates the label through
        // onProgressChanged. The value is saved only when a drag ends, never on a programmatic
        // change.
        sb_nTransp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tv_nTransp.setText(progress + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                saveInt("ntransp", seekBar.getProgress());
                if (OverlayState.active) {
                    refreshService();
                }
            }
        });

        // A stored 0 leaves both bar and label at their layout values.
        int nTransp = preferences.getInt("ntransp", 0);
        if (nTransp > 0) {
            sb_nTransp.setProgress(nTransp);
        }

        final TextView tv_nBorde = findViewById(R.id.tv_bordes);
        SeekBar sb_nBorde = findViewById(R.id.sB_bordes);
        // Same pattern as the transparency bar, stored under nborde.
        sb_nBorde.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tv_nBorde.setText(progress + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                saveInt("nborde", seekBar.getProgress());
                if (OverlayState.active) {
                    refreshService();
                }
            }
        });

        int nBorde = preferences.getInt("nborde", 0);
        if (nBorde > 0) {
            sb_nBorde.setProgress(nBorde);
        }

        for (int i = 0; i < sectionButtonIds.length; i++) {
            // Copied into a final local so each listener keeps its own index.
            final int position = i;
            sectionButtons[i] = findViewById(sectionButtonIds[i]);
            sectionLayouts[i] = findViewById(sectionLayoutIds[i]);
            sectionButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sectionLayouts[position].setVisibility(sectionLayouts[position].getVisibility() == View.VISIBLE ?
                            View.GONE : View.VISIBLE);
                    // Sections at index 2 onwards scroll to the bottom. The post delays the scroll
                    // until the visibility change has been laid out, so the new height is counted.
                    if (position > 1) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });
                    }
                }
            });
        }


        for (int i = 0; i < sizeButtonIds.length; i++) {
            sizeButtons[i] = findViewById(sizeButtonIds[i]);
            sizeButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is the size value; only the clicked button keeps the gray highlight.
                    saveFloat("tvSize", Float.parseFloat(v.getTag() + ""));
                    for (int j = 0; j < sizeButtonIds.length; j++) {
                        sizeButtons[j].setBackgroundColor(Color.TRANSPARENT);
                    }
                    v.setBackgroundColor(Color.LTGRAY);
                    if (OverlayState.active) {
                        refreshService();
                    }
                }
            });

            sizeButtons[i].setTextColor(color);

            // Highlights the button whose tag equals the stored size exactly; if none match, no
            // button is highlighted.
            if (Float.parseFloat(sizeButtons[i].getTag() + "") == tvSize) {
                sizeButtons[i].setBackgroundColor(Color.LTGRAY);
            }
        }

        ImageButton bt_ayuda = findViewById(R.id.ib_ayuda);
        ImageButton bt_share = findViewById(R.id.ib_share);

        helpLayout = findViewById(R.id.rel_ayuda);
        bt_ayuda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpLayout.setVisibility(View.VISIBLE);
            }
        });

        bt_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the app name and the share text as plain text through a chooser.
                String shareText = getResources().getString(R.string.app_name) + ": " + getString(R.string.url_share);
                Intent shareIntent = new Intent(
                        Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                        shareText);
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.intent_compartir)));
            }
        });

        // Both close buttons and the back key hide the help overlay.
        Button bt_Close = findViewById(R.id.bt_close);
        Button bt_Close2 = findViewById(R.id.bt_close2);
        bt_Close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpLayout.setVisibility(View.GONE);
            }
        });
        bt_Close2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpLayout.setVisibility(View.GONE);
            }
        });

        // Position nudges act only while the overlay runs: one unit per press, with no bounds,
        // from a default of 0.
        ImageButton bmenosX = findViewById(R.id.bt_x_menos);
        ImageButton bmasX = findViewById(R.id.bt_x_mas);
        bmenosX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (OverlayState.active) {
                    int posX = preferences.getInt("posX", 0);
                    saveInt("posX", posX - 1);
                    refreshService();
                }
            }
        });

        bmasX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (OverlayState.active) {
                    int posX = preferences.getInt("posX", 0);
                    saveInt("posX", posX + 1);
                    refreshService();
                }
            }
        });

        ImageButton bmenosY = findViewById(R.id.bt_y_menos);
        ImageButton bmasY = findViewById(R.id.bt_y_mas);
        // bt_y_menos adds 1 to posY and bt_y_mas subtracts 1, the reverse of the X buttons.
        bmenosY.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (OverlayState.active) {
                    int posY = preferences.getInt("posY", 0);
                    saveInt("posY", posY + 1);
                    refreshService();
                }
            }
        });

        bmasY.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (OverlayState.active) {
                    int posY = preferences.getInt("posY", 0);
                    saveInt("posY", posY - 1);
                    refreshService();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isBloq is true whenever the screen is not in the foreground: it is set here and in
        // onPause and cleared in onResume. Each change restarts a running service.
        saveBoolean("isBloq", true);
        if (OverlayState.active) {
            refreshService();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveBoolean("isBloq", true);
        if (OverlayState.active) {
            refreshService();
        }
        // adTimer is non-null only after showInterstitial has assigned interstitialLayout, so the
        // hide has a view. Leaving the screen stops further ticks from being scheduled.
        if (adTimer != null) {
            adTimer.cancel();
            adTimer = null;
            interstitialLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        saveBoolean("isBloq", false);
        if (OverlayState.active) {
            // Syncs the button image with OverlayState every time the screen comes back.
            onOffButton.setImageResource(R.drawable.bt_on);
            refreshService();
        } else {
            onOffButton.setImageResource(R.drawable.bt_off);
        }

        // A boot launch starts the service without the permission check the on/off button does,
        // then closes the screen at once.
        if (startIntent.getBooleanExtra("isFromBoot", false)) {
            startFloatService();
            finish();
        }
    }
}
