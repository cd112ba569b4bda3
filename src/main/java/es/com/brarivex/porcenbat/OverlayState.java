/*
 * Process-wide flag this screen reads to tell whether the overlay runs.
 */
package es.com.brarivex.porcenbat;

public class OverlayState {

    public static boolean active = false;
}
