/*
 * Reads "onBoot" from "config", counting a missing key as set, and only then opens PorcenBat with
 * "isFromBoot"; the incoming action is not checked.
 */
package es.com.brarivex.porcenbat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * After the phone starts, brings the overlay back when "onBoot" is set: PorcenBat, launched with
 * "isFromBoot", starts the service and closes at once.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("onBoot", true)) {
            Intent start = new Intent(context, PorcenBat.class);
            // Needed because the start comes from a receiver's context, which has no task of its
            // own.
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            start.putExtra("isFromBoot", true);
            context.startActivity(start);
        }
    }
}
