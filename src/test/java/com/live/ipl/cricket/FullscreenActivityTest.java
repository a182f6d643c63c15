/*
 * Checks the player screen, which starts with a url_param extra. A plain web link goes straight
 * into its WebView behind a Loading.. dialog. A channel link from the data file is first resolved
 * over the network to a stream address, and a failed resolution ends in an error toast with
 * nothing loaded.
 */
package com.live.ipl.cricket;

import static com.live.ipl.cricket.AppHost.loading;
import static com.live.ipl.cricket.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {

    /**
     * Sets the activity up fully with the link as url_param and returns its WebView; the dialog it
     * opens is then ShadowDialog's latest.
     */
    private static WebView play(String link) {
        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class,
                new Intent().putExtra("url_param", link)).setup().get();
        return activity.findViewById(R.id.fullScreenWebview);
    }

    @Test
    public void plainLinkLoadsInTheWebViewUntilThePageFinishes() {
        WebView view = play("http://stream.example/one.html");
        ShadowWebView webView = shadowOf(view);
        assertEquals("http://stream.example/one.html", webView.getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Loading..", shadowOf(dialog).getMessage());
        assertTrue(dialog.isShowing());
        // True means the app's client took the link itself, which shows as the same view now
        // holding two.html as its last load.
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(view, "http://stream.example/two.html"));
        assertEquals("http://stream.example/two.html", webView.getLastLoadedUrl());
        // Called by hand because Robolectric's WebView fetches no page and so never reports one
        // finished.
        webView.getWebViewClient().onPageFinished(view, "http://stream.example/two.html");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void channelLinkPlaysTheStreamOfItsLoadBalancerAndAFailedConfigEndsTheLoadingWithAnError() throws Exception {
        String channel = new JSONObject(Files.readString(Path.of("stubs/www/livedata.example/livedata.txt")))
                .getJSONArray("datalinks").getJSONObject(2).getString("linkdets");
        ShadowWebView webView = shadowOf(play(channel));
        // The client appears only after the channel's network answer, so its presence marks the
        // point where the stream address has been loaded.
        waitFor(() -> webView.getWebViewClient() != null);
        assertEquals("http://edge.example:8088/live/ch1/index.m3u8", webView.getLastLoadedUrl());
        // Swapping ch1 for none keeps the link's shape but makes its resolution fail, as the toast
        // below shows.
        ShadowWebView failed = shadowOf(play(channel.replace("/ch1,", "/none,")));
        waitFor(() -> !loading());
        assertEquals("Error.", ShadowToast.getTextOfLatestToast());
        assertNull(failed.getLastLoadedUrl());
    }
}
