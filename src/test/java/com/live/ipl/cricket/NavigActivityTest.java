package com.live.ipl.cricket;

import static android.os.Looper.getMainLooper;
import static com.live.ipl.cricket.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.widget.GridView;
import android.widget.ImageButton;

import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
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
    private static final Path SERVED = Path.of("target/www/livedata.example/livedata.txt");
    private static final String AFTER = "after", BEFORE = "before";

    /** Starts the app on a day after (June 10) or before (January 3) isDateAfter(6, 4), and lets it load. */
    private ActivityController<NavigActivity> start(String when) throws Exception {
        Calendar day = Calendar.getInstance();
        day.set(2026, when.equals(AFTER) ? Calendar.JUNE : Calendar.JANUARY, when.equals(AFTER) ? 10 : 3);
        ActivityController<NavigActivity> controller;
        try (MockedStatic<Calendar> calendar = mockStatic(Calendar.class, CALLS_REAL_METHODS)) {
            calendar.when(Calendar::getInstance).thenAnswer(i -> day.clone());
            controller = Robolectric.buildActivity(NavigActivity.class).setup();
        }
        waitFor(() -> !loading());
        return controller;
    }

    private static boolean loading() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    private static void serve(String data) throws Exception {
        Files.writeString(SERVED, data);
    }

    private static List<String> grid(NavigActivity activity) {
        GridView grid = activity.findViewById(R.id.customGridView);
        List<String> names = new ArrayList<>();
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            names.add((String) grid.getAdapter().getItem(i));
        }
        return names;
    }

    private static List<String> names(JSONArray datalinks) throws Exception {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < datalinks.length(); i++) {
            names.add(datalinks.getJSONObject(i).getString("name"));
        }
        return names;
    }

    private static JSONArray remote() throws Exception {
        return new JSONObject(Files.readString(Path.of("stubs/www/livedata.example/livedata.txt"))).getJSONArray("datalinks");
    }

    private static JSONArray bundled(NavigActivity activity) throws Exception {
        return new JSONObject(new String(activity.getAssets().open("livedata.txt").readAllBytes(), "UTF-8"))
                .getJSONArray("datalinks");
    }

    private static String link(JSONArray datalinks, int index) throws Exception {
        return datalinks.getJSONObject(index).getString("linkdets");
    }

    private static Intent tap(NavigActivity activity, int position) {
        ((GridView) activity.findViewById(R.id.customGridView)).performItemClick(null, position, position);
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
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=com.live.ipl.cricket"));
    }

    @After
    public void restore() throws Exception {
        Files.copy(Path.of("stubs/www/livedata.example/livedata.txt"), SERVED, StandardCopyOption.REPLACE_EXISTING);
    }

    @Test
    public void startShowsItsPartsAndLoadingDialogUntilTheGridFills() throws Exception {
        NavigActivity activity = start(AFTER).get();
        assertEquals("Live Cricket", activity.getSupportActionBar().getTitle());
        assertTrue(activity.findViewById(R.id.fab).isShown());
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please wait for loading...", shadowOf(dialog).getMessage());
        assertTrue(ShadowDialog.getShownDialogs().contains(dialog));
        assertFalse(dialog.isShowing());
        assertEquals(names(remote()), grid(activity));
    }

    @Test
    public void remoteListShowsWhereItsCountryListHoldsTheCallersCountryElseTheBundledOne() throws Exception {
        String data = Files.readString(SERVED);
        serve(data.replace("\"enable_all\":\"enable_all\"", "\"enable_all\":\"us,In\""));
        assertEquals(names(remote()), grid(start(AFTER).get()));
        serve(data.replace("\"enable_all\":\"enable_all\"", "\"enable_all\":\"us,gb\""));
        NavigActivity activity = start(AFTER).get();
        assertEquals(names(bundled(activity)), grid(activity));
    }

    @Test
    public void beforeTheDateTheGridShowsTheBundledList() throws Exception {
        NavigActivity activity = start(BEFORE).get();
        assertEquals(names(bundled(activity)), grid(activity));
    }

    @Test
    public void serverErrorsToastAndEndTheLoading() throws Exception {
        Files.delete(SERVED);
        start(AFTER);
        assertEquals("Internet error! close the app and open again", ShadowToast.getTextOfLatestToast());
        assertFalse(loading());
        serve("{\"datalinks\":[]}");
        start(AFTER);
        assertEquals("App not loaded due to an Error. Try again.!!!", ShadowToast.getTextOfLatestToast());
        assertFalse(loading());
    }

    @Test
    public void fabAndDrawerShareTheStoreLink() throws Exception {
        NavigActivity activity = start(BEFORE).get();
        activity.findViewById(R.id.fab).performClick();
        assertShare(shadowOf(activity).getNextStartedActivity());
        choose(activity, R.id.nav_share);
        assertShare(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rateOpensTheStorePageAndClosesTheDrawer() throws Exception {
        NavigActivity activity = start(BEFORE).get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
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
        NavigActivity activity = start(BEFORE).get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappingACellOpensItsChannel() throws Exception {
        NavigActivity activity = start(BEFORE).get();
        Intent player = tap(activity, 0);
        assertEquals(FullscreenActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(link(bundled(activity), 0), player.getStringExtra("url_param"));
        Intent app = tap(activity, 2);
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals(link(bundled(activity), 2), app.getDataString());
    }

    @Test
    public void googleAdShowsBeforeAChannelAndFacebookAdLoadsAgainOnReturn() throws Exception {
        ActivityController<NavigActivity> controller = start(AFTER);
        NavigActivity activity = controller.get();
        com.google.android.gms.ads.InterstitialAd google = ReflectionHelpers.getField(activity, "googleIntersitialAd");
        Object facebook = ReflectionHelpers.getField(activity, "facebookIntersitialAd");
        assertTrue(google.isLoaded());
        assertEquals(link(remote(), 0), tap(activity, 0).getStringExtra("url_param"));
        assertFalse(google.isLoaded());
        controller.pause().resume();
        assertNotSame(facebook, ReflectionHelpers.getField(activity, "facebookIntersitialAd"));
    }
}
