package com.live.ipl.cricket;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        InterstitialAdListener {

    private RequestQueue requestQueue;
    private String countryCode = "na";
    private String googleAdID, facebookAdID;
    private GridView gridView;
    private List<String> nameStrs;
    private List<String> linkStrs;
    private ProgressDialog progressDialog;
    private InterstitialAd facebookInterstitialAd;
    private com.google.android.gms.ads.InterstitialAd googleInterstitialAd;
    private int clickItemIndex = -1;
    private boolean googleAdShowing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navig);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        requestQueue = Volley.newRequestQueue(this);
        gridView = findViewById(R.id.customGridView);
        nameStrs = new ArrayList<>();
        linkStrs = new ArrayList<>();
        if (isDateAfter(6, 4)) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Please wait for loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            getCountryCode();
        } else {
            fetchDataFast();
        }

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareApp();
            }
        });

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    private boolean isDateAfter(int p_day, int p_month) {
        Calendar currentDate = Calendar.getInstance();
        int day = currentDate.get(Calendar.DATE);
        int month = currentDate.get(Calendar.MONTH);
        if (month != (p_month-1)) {
            return month > (p_month-1);
        }
        return day > p_day;
    }

    private void fetchDataFast() {
        try {
            InputStream is = getAssets().open("livedata.txt");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            JSONObject obj = new JSONObject(new String(buffer, "UTF-8"));
            showGrid(obj.getJSONArray("datalinks"));
        } catch (Exception e) {
            Toast.makeText(this, "Error.", Toast.LENGTH_SHORT).show();
        } finally {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    private void shareApp() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        String shareText = "Watch Live Cricket Matches... @\nhttps://play.google.com/store/apps/details?id="+getPackageName();
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(Intent.createChooser(shareIntent, "Share App Using..."));
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.rate_app) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+getPackageName())));
        } else if (id == R.id.nav_share) {
            shareApp();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void getCountryCode() {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                "http://extreme-ip-lookup.com/json/", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    countryCode = response.getString("countryCode");
                } catch (Exception e) {
                    return;
                } finally {
                    fetchDataFromSource();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                fetchDataFromSource();
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(39358,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    private void fetchDataFromSource() {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                "https://livedata.example/livedata.txt", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject adobjects = response.getJSONObject("adobjects");
                    facebookAdID = adobjects.getString("facebookadid");
                    if (adobjects.has("googleadid")) {
                        googleAdID = adobjects.getString("googleadid");
                    }
                    loadFacebookInterstitialAd();
                    loadGoogleInterstitialAd();
                    if (adobjects.getString("enable_all").trim().contains("enable_all")) {
                        showGrid(response.getJSONArray("datalinks"));
                    } else {
                        boolean countryEnabled = false;
                        String[] countries = adobjects.getString("enable_all").trim().split(",");
                        for (String country : countries) {
                            if (country.equalsIgnoreCase(countryCode)) {
                                countryEnabled = true;
                            }
                        }
                        if (countryEnabled) {
                            showGrid(response.getJSONArray("datalinks"));
                        } else {
                            fetchDataFast();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    Toast.makeText(NavigActivity.this, "App not loaded due to an Error. Try again.!!!", Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(NavigActivity.this,
                        "Internet error! close the app and open again", Toast.LENGTH_LONG).show();
            }
        });
        requestQueue.add(request);
    }

    private void showGrid(JSONArray jsonArrayObj) {
        try {
            for (int i = 0; i < jsonArrayObj.length(); i++) {
                try {
                    JSONObject obj = jsonArrayObj.getJSONObject(i);
                    nameStrs.add(obj.getString("name"));
                    linkStrs.add(obj.getString("linkdets"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            gridView.setAdapter(new GridViewAdapter(this, nameStrs));
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> view, View v, int position, long id) {
                    clickItemIndex = position;
                    onClickHandler();
                }
            });
            progressDialog.dismiss();
        } catch (Exception exception) {
            exception.printStackTrace();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    private void onClickHandler() {
        if (googleInterstitialAd != null && googleInterstitialAd.isLoaded()) {
            googleAdShowing = true;
            googleInterstitialAd.show();
            loadGoogleInterstitialAd();
        } else {
            loadGoogleInterstitialAd();
            openFullScreenActivity();
        }
    }

    private void openFullScreenActivity() {
        if (clickItemIndex < 0) clickItemIndex = 0;
        if (linkStrs.get(clickItemIndex).contains("OPEN_URL_WITH_APP")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkStrs.get(clickItemIndex))));
        } else {
            Intent intent = new Intent(NavigActivity.this, FullscreenActivity.class);
            intent.putExtra("url_param", linkStrs.get(clickItemIndex));
            startActivity(intent);
        }
    }

    private void loadGoogleInterstitialAd() {
        if (googleAdID != null && googleAdID.length() > 5) {
            googleInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
            googleInterstitialAd.setAdUnitId(googleAdID);
            googleInterstitialAd.loadAd(new AdRequest.Builder().build());
            googleInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    googleAdShowing = false;
                    openFullScreenActivity();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        if (clickItemIndex != -1 && !googleAdShowing) {
            clickItemIndex = -1;
            loadFacebookInterstitialAd();
        }
        super.onResume();
    }

    private void loadFacebookInterstitialAd() {
        if (facebookAdID != null && facebookAdID.length() > 5) {
            if (facebookInterstitialAd != null) {
                facebookInterstitialAd.destroy();
                facebookInterstitialAd = null;
            }
            facebookInterstitialAd = new InterstitialAd(this, facebookAdID);
            facebookInterstitialAd.setAdListener(this);
            facebookInterstitialAd.loadAd();
        }
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {

    }

    @Override
    public void onInterstitialDismissed(Ad ad) {

    }

    @Override
    public void onError(Ad ad, AdError adError) {
        Log.d("NavigActivity",adError.getErrorCode()+"===="+adError.getErrorMessage());
    }

    @Override
    public void onAdLoaded(Ad ad) {
        facebookInterstitialAd.show();
    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }

}
