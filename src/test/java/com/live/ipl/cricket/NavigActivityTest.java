/*
 * Drives the channel-grid screen with the clock pinned and the app's data file served from a copy
 * the tests may edit. Which list the grid shows, remote or bundled in assets, depends on the date
 * and on the enable_all country list. Each server failure ends in its own toast. Share, rate,
 * drawer, cell taps and interstitial ads are exercised through real view calls, and every test
 * enters through start, which waits until the loading dialog has closed.
 */
package com.live.ipl.cricket;

import static android.os.Looper.getMainLooper;
import static com.live.ipl.cricket.AppHost.loading;
import static com.live.ipl.cricket.AppHost.waitFor;
import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ImageButton;

import com.google.android.gms.ads.AdListener;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NavigActivityTest {
    private static final String STUB = "stubs/www/livedata.example/livedata.txt";
    private static final Path SERVED = Path.of("target/www/livedata.example/livedata.txt");

    /** Starts the app on a day after (June 10) or before (January 13) isDateAfter(6, 4), and lets it load. */
    private ActivityController<NavigActivity> start(boolean after) throws Exception {
        return start(NavigActivity.class, after);
    }

    /**
     * Calendar.getInstance is replaced only inside the try and only on this thread, since
     * Mockito's static mocks are thread-local. Anything read later or on a background thread sees
     * the real clock. Each call gets its own clone, so the activity changing its calendar cannot
     * move the shared day.
     */
    private <T extends NavigActivity> ActivityController<T> start(Class<T> app, boolean after) throws Exception {
        Calendar day = Calendar.getInstance();
        // Only year, month and day are set, so the hour and minute stay those of the real clock.
        day.set(2026, after ? Calendar.JUNE : Calendar.JANUARY, after ? 10 : 13);
        ActivityController<T> controller;
        try (MockedStatic<Calendar> calendar = mockStatic(Calendar.class, CALLS_REAL_METHODS)) {
            calendar.when(Calendar::getInstance).thenAnswer(i -> day.clone());
            controller = Robolectric.buildActivity(app).setup();
        }
        // The wait runs after the mock has closed, so network answers are handled with the real
        // Calendar.
        waitFor(() -> !loading());
        return controller;
    }

    /** Serves the stub's data file with enable_all set to the given value. */
    private static void serveEnabled(String enableAll) throws Exception {
        // Only the exact pair "enable_all":"enable_all" is replaced, so serveEnabled("us,gb")
        // serves "enable_all":"us,gb". A stub file without that literal pair would be served
        // unchanged.
        Files.writeString(SERVED, Files.readString(Path.of(STUB)).replace("\"enable_all\":\"enable_all\"", "\"enable_all\":\"" + enableAll + "\""));
    }

    private static List<Object> grid(NavigActivity activity) {
        Adapter grid = ((GridView) activity.findViewById(R.id.customGridView)).getAdapter();
        // A grid without an adapter gives an empty list, so a comparison fails on content rather
        // than with an exception.
        return IntStream.range(0, grid == null ? 0 : grid.getCount()).mapToObj(grid::getItem).collect(toList());
    }

    private static List<Object> names(JSONArray datalinks) {
        return IntStream.range(0, datalinks.length()).mapToObj(i -> datalinks.optJSONObject(i).optString("name")).collect(toList());
    }

    private static JSONArray remote() throws Exception {
        // Always the unedited stub, whose names still match the served copy because serveEnabled
        // changes only enable_all.
        return new JSONObject(Files.readString(Path.of(STUB))).getJSONArray("datalinks");
    }

    private static JSONArray bundled(NavigActivity activity) throws Exception {
        return new JSONObject(new String(activity.getAssets().open("livedata.txt").readAllBytes())).getJSONArray("datalinks");
    }

    private static Intent tap(NavigActivity activity, int position) {
        ((GridView) activity.findViewById(R.id.customGridView)).performItemClick(null, position, position);
        // The activity the tap started, taken from Robolectric's record, or null when it started
        // none.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void choose(NavigActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    /** Runs the drawer's slide to its end: Robolectric draws no frames, which would run it. */
    private static void settle(DrawerLayout drawer) {
        for (int i = 0; i < 20; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
    }

    private static void assertShare(Intent chooser) {
        // The chooser carries the real share intent as EXTRA_INTENT. Its text only has to end with
        // the store link, whatever message comes before it.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=com.live.ipl.cricket"));
    }

    @Before
    public void serveTheStubFile() throws Exception {
        // REPLACE_EXISTING overwrites whatever an earlier test left. The target folder must
        // already exist, since Files.copy creates no directories.
        Files.copy(Path.of(STUB), SERVED, StandardCopyOption.REPLACE_EXISTING);
    }

    @Test
    public void startShowsItsPartsAndLoadingDialogUntilTheGridFills() throws Exception {
        NavigActivity activity = start(true).get();
        assertEquals("Live Cricket", activity.getSupportActionBar().getTitle());
        assertTrue(activity.findViewById(R.id.fab).isShown());
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please wait for loading...", shadowOf(dialog).getMessage());
        // The dialog was shown at some point but is closed by now, which is what start waited for.
        assertTrue(ShadowDialog.getShownDialogs().contains(dialog));
        assertFalse(dialog.isShowing());
        assertEquals(names(remote()), grid(activity));
    }

    @Test
    public void remoteListShowsWhereItsCountryListHoldsTheCallersCountryElseTheBundledOne() throws Exception {
        // With us,In the remote list is kept, and with us,gb the bundled one shows. So the country
        // the look-up gives this caller is accepted by the first list and not by the second.
        serveEnabled("us,In");
        assertEquals(names(remote()), grid(start(true).get()));
        serveEnabled("us,gb");
        NavigActivity activity = start(true).get();
        assertEquals(names(bundled(activity)), grid(activity));
    }

    @Test
    public void beforeTheDateTheGridShowsTheBundledList() throws Exception {
        NavigActivity activity = start(false).get();
        assertEquals(names(bundled(activity)), grid(activity));
    }

    @Test
    public void serverErrorsToastAndEndTheLoading() throws Exception {
        // With no file the stub server answers 404, which ends in the network-error toast.
        Files.delete(SERVED);
        start(true);
        assertEquals("Internet error! close the app and open again", ShadowToast.getTextOfLatestToast());
        assertFalse(loading());
        // A well-formed file with an empty datalinks array gives the not-loaded toast instead.
        Files.writeString(SERVED, "{\"datalinks\":[]}");
        start(true);
        assertEquals("App not loaded due to an Error. Try again.!!!", ShadowToast.getTextOfLatestToast());
        assertFalse(loading());
        // gb turns the remote list away, and the subclass then makes the bundled fallback throw,
        // which ends in the plain Error. toast.
        serveEnabled("gb");
        start(UnreadableBundledList.class, true);
        assertEquals("Error.", ShadowToast.getTextOfLatestToast());
        assertFalse(loading());
    }

    /** The app with its bundled list unreadable. */
    public static class UnreadableBundledList extends NavigActivity {
        @Override
        public AssetManager getAssets() {
            // Every asset read throws, so falling back to the bundled list fails.
            throw new IllegalStateException("unreadable");
        }
    }

    @Test
    public void fabAndDrawerShareTheStoreLink() throws Exception {
        NavigActivity activity = start(false).get();
        activity.findViewById(R.id.fab).performClick();
        assertShare(shadowOf(activity).getNextStartedActivity());
        choose(activity, R.id.nav_share);
        assertShare(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rateOpensTheStorePageAndClosesTheDrawer() throws Exception {
        NavigActivity activity = start(false).get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opened without animation so it is fully open at once. The rate item then closes it with
        // animation, hence the settle.
        drawer.openDrawer(GravityCompat.START, false);
        choose(activity, R.id.rate_app);
        settle(drawer);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.live.ipl.cricket", rate.getDataString());
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void toggleOpensTheDrawerBackClosesItThenLeaves() throws Exception {
        NavigActivity activity = start(false).get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Clicks every ImageButton child of the toolbar, among them the navigation button the
        // drawer toggle puts there.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // The first back press only closes the open drawer; the second, with the drawer closed,
        // finishes the activity.
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappingACellOpensItsChannel() throws Exception {
        NavigActivity activity = start(false).get();
        // Before the date the bundled list shows. Entry 0 plays inside the app through url_param,
        // while entry 2 goes to the system as a view intent with its link as data.
        Intent player = tap(activity, 0);
        assertEquals(FullscreenActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(bundled(activity).getJSONObject(0).getString("linkdets"), player.getStringExtra("url_param"));
        Intent app = tap(activity, 2);
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals(bundled(activity).getJSONObject(2).getString("linkdets"), app.getDataString());
    }

    @Test
    public void googleAdShowsBeforeAChannelAndFacebookAdLoadsAgainOnReturn() throws Exception {
        ActivityController<NavigActivity> controller = start(true);
        NavigActivity activity = controller.get();
        // Private fields are read by name, so renaming them in NavigActivity breaks this test at
        // run time, not at compile time.
        com.google.android.gms.ads.InterstitialAd google = ReflectionHelpers.getField(activity, "googleInterstitialAd");
        Object facebook = ReflectionHelpers.getField(activity, "facebookInterstitialAd");
        AdListener shown = ReflectionHelpers.getField(google, "listener");
        // The app's listener is swapped for an empty one so that the stub's show(), which closes
        // the ad at once, does not start the channel yet. The saved listener is called later
        // instead.
        ReflectionHelpers.setField(google, "listener", new AdListener());
        assertTrue(google.isLoaded());
        tap(activity, 2);
        assertFalse(google.isLoaded());
        controller.pause().resume();
        // Closing the ad after a pause and resume, as on returning to the app, is what starts the
        // player with remote entry 2's link.
        shown.onAdClosed();
        assertEquals(remote().getJSONObject(2).getString("linkdets"), shadowOf(activity).getNextStartedActivity().getStringExtra("url_param"));
        controller.pause().resume();
        // After these returns, the facebookInterstitialAd field holds a new object rather than the
        // one from start.
        assertNotSame(facebook, ReflectionHelpers.getField(activity, "facebookInterstitialAd"));
    }
}
