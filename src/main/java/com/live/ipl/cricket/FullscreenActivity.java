package com.live.ipl.cricket;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FullscreenActivity extends AppCompatActivity {
    private ProgressDialog dialog;
    private String pageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_fullscreen);
        String url = getIntent().getStringExtra("url_param");
        dialog = new ProgressDialog(this);
        dialog.setMessage("Loading..");
        dialog.show();
        dialog.setCancelable(true);
        // Channel links hold a config URL and a page template, separated by a comma
        if (url != null && url.contains("and/saso_channel")) {
            pageUrl = url.split(",")[1];
            new LookForConfigValue().execute(url.split(",")[0]);
        } else {
            playHtml(url);
        }
    }

    private void playHtml(String url) {
        WebView webView = findViewById(R.id.fullScreenWebview);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
    }

    private class LookForUrlWithConfig extends AsyncTask<String, Void, Void> {
        String streamUrl;

        @Override
        protected Void doInBackground(String... strings) {
            try {
                Connection connection = Jsoup.connect(strings[0]);
                connection.referrer("http://c247.tv/");
                Document document = connection.get();
                Elements elements = document.getElementsByTag("script");
                Element setupElement = null;
                Element loadBalanceElement = null;
                for (int i = 0; i < elements.size(); i++) {
                    Element element = elements.get(i);
                    if (setupElement != null && loadBalanceElement != null) {
                        break;
                    }
                    if (element.html().contains("function setupVideo")) {
                        setupElement = element;
                    } else if (element.html().contains("loadbalancer")) {
                        loadBalanceElement = element;
                    }
                }
                if (setupElement != null && loadBalanceElement != null) {
                    Pattern pattern = Pattern.compile("\":8088[^\" ]+\"");
                    Matcher matcher = pattern.matcher(setupElement.toString());
                    if (matcher.find()) {
                        streamUrl = matcher.group().replace("\"", "");
                    }
                    String loadBalancerUrl = "";
                    pattern = Pattern.compile("\"http://[^\" ]+\"");
                    matcher = pattern.matcher(loadBalanceElement.toString());
                    if (matcher.find()) {
                        loadBalancerUrl = matcher.group();
                    }
                    streamUrl = "http://"+Jsoup.connect(loadBalancerUrl.replace("\"", "")).get().body().html().split("=")[1]+streamUrl;
                }
            } catch (Exception excep) {
                excep.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (streamUrl == null) {
                dialog.dismiss();
                Toast.makeText(FullscreenActivity.this, "Error.", Toast.LENGTH_SHORT).show();
                return;
            }
            playHtml(streamUrl);
        }
    }

    private class LookForConfigValue extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... srcUrl) {
            try {
                Document document = Jsoup.connect(srcUrl[0]).get();
                String configValue = document.select("body").html();
                pageUrl = pageUrl.replace("config_value", configValue);
            } catch (Exception e) {
                pageUrl = "na";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            new LookForUrlWithConfig().execute(pageUrl);
        }
    }
}
