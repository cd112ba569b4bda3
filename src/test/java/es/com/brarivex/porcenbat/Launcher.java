/*
 * Seeds a 57% battery state, builds PorcenBat through create, start and resume from a launcher
 * intent, then prints whether the sv_todo view is shown and whether OverlayState.active is set.
 * Nothing is asserted, so the run fails only if the start throws.
 */
package es.com.brarivex.porcenbat;

import android.content.Intent;
import android.os.Looper;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The app's start with Robolectric as its host (mvn -q test -Dtest=Launcher): posts the battery
 * state as Android does and opens the settings screen as the launcher opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        PorcenBatTest.battery(57);
        PorcenBat screen = Robolectric.buildActivity(PorcenBat.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), PorcenBat.class)).setup().get();
        // Runs anything the start posted to the main thread before the state is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ScrollView options = screen.findViewById(R.id.sv_todo);
        System.out.println(screen.getString(R.string.app_name) + ": settings screen is up ("
                + (options.isShown() ? "shown" : "hidden") + "), overlay running: " + OverlayState.active);
    }
}
