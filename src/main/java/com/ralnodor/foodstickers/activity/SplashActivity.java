/*
 * Launch screen. It waits 1.5 seconds and then, if a network is reported, POSTs to a host URL and
 * stores the returned ad settings before opening MainActivity. The URL comes Base64-encoded from
 * the native keys library, which the static block loads. It navigates only when the response
 * parses with status "1". Otherwise the screen stays: a toast shows for no network or a request
 * error, and nothing shows for a parse failure or any other status.
 */
package com.ralnodor.foodstickers.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.MobileAds;
import com.ralnodor.foodstickers.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AdsPreferences;

public class SplashActivity extends AppCompatActivity {

    /**
     * Delay in milliseconds before the network check runs.
     */
    private static int SPLASH_DELAY_MS = 1500;
    private String errorMessage = "";
    private AdsPreferences adsPreferences;

    static
    {
        System.loadLibrary("keys");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        adsPreferences=new AdsPreferences(getApplicationContext());
        // A Handler created here posts to the main looper, so the runnable may show toasts and
        // start activities.
        new Handler().postDelayed(new SplashDelayRunnable(), SPLASH_DELAY_MS);

    }
    class SplashDelayRunnable implements Runnable
    {
        @Override
        public void run()
        {
            if (SplashActivity.isNetworkAvailable(SplashActivity.this))
            {
                fetchAdsConfig();
            }
            else
            {
                Toast.makeText(SplashActivity.this, "Please Check Your Internet Connection" , Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Returns true whenever an active network is reported, without checking whether it is
     * connected.
     */
    public static boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
        return networkInfo != null;
    }
    private void fetchAdsConfig() {
        RequestQueue reqQueue = Volley.newRequestQueue(this);
        // gethosturl returns Base64 text, which is decoded into the request URL.
        String hostUrl = new String(Base64.decode(gethosturl(), Base64.DEFAULT));

        Log.e("Tag","Url----"+hostUrl);
        StringRequest request = new StringRequest(Request.Method.POST, hostUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    // Every occurrence of that fixed three-character sequence is stripped before
                    // the response is parsed as JSON.
                    JSONObject object=new JSONObject(response.replace("\u00ef\u00bb\u00bf",""));

                    // Any status other than "1" leaves the splash screen showing with no message.
                    if (object.getString("status").equals("1")){

                        JSONObject jsonObject=object.getJSONObject("ads");

                        // Keys are read in order, and all seven are required. A missing key throws
                        // JSONException after the earlier values are already stored, and no
                        // navigation follows.
                        adsPreferences.setBannerId(jsonObject.getString("banner"));
                        adsPreferences.setInterstitialId(jsonObject.getString("interstrial"));
                        adsPreferences.setFbBannerId(jsonObject.getString("fb_banner"));
                        adsPreferences.setFbInterstitialId(jsonObject.getString("fb_interstrial"));
                        adsPreferences.setFbNativeId(jsonObject.getString("native"));
                        adsPreferences.setAppId(jsonObject.getString("g_app_id"));
                        adsPreferences.setAdsStatus(jsonObject.getString("ads_status"));

                        // Mobile Ads is initialised with the app id just received, before
                        // MainActivity opens.
                        MobileAds.initialize(SplashActivity.this,adsPreferences.getAppId());

                        Intent intent=new Intent(getApplicationContext(),MainActivity.class);

                        startActivity(intent);
                        // finish() takes the splash screen off the back stack.
                        finish();

                    }



                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(SplashActivity.this, "Please Check Your Internet Connection" , Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token","");
                return params;
            }
        };
        // Caching is off, so every launch sends a new request.
        request.setShouldCache(false);
        // Waits 20000 ms per attempt, with Volley's default retry count and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        reqQueue.add(request);
    }


    public native String gethosturl();



}
