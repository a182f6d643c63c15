/*
 * The launch class is found through the manifest's launcher entry rather than named, so this run
 * follows whichever activity the app starts with. The loading and waitFor helpers are reused by
 * the other tests here, always as a pair: set up an activity, then call waitFor(() -> !loading()).
 */
package com.live.ipl.cricket;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.GridView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Robolectric, the host here, starts the app at its launcher activity as a phone does,
 * lets it load and prints what the screen shows. Run: mvn -q test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        // Gives null when no activity is marked as launcher, and the next line would then fail
        // with a NullPointerException.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.live.ipl.cricket");
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        waitFor(() -> !loading());
        System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        GridView grid = activity.findViewById(R.id.customGridView);
        // A grid without an adapter prints no channels instead of throwing.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            System.out.println("Channel: " + grid.getAdapter().getItem(i));
        }
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }

    /** Whether the latest dialog, the loading one, still shows. */
    static boolean loading() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No dialog at all counts as not loading, so waitFor(() -> !loading()) returns at once for
        // a screen that never showed one.
        return dialog != null && dialog.isShowing();
    }

    /** Lets the main looper run, where Volley and AsyncTask answer, until done or ten seconds pass. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms give the ten seconds. When they run out, the method returns without
        // failing, so the caller's next check is what reports it.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
    }
}
