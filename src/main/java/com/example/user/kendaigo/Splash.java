/*
 * Launcher that fills static state other screens read: the properties from assets, the two sensor
 * flags, the whitewall PNG bytes and, in remote mode, MapsActivity.list_baseurl. Every path ends
 * in openMap, which starts MapsActivity and finishes this activity so that back does not return
 * here. In remote mode that happens only after the Volley request succeeds or fails.
 */
package com.example.user.kendaigo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The launcher: reads the settings, checks the sensors, prepares the white texture and, when the
 * marker data is remote, the list of files on the server; then opens the map.
 */
public class Splash extends Activity {
    public static Properties properties = new Properties();
    public static boolean gyro_available;
    public static boolean stepdetector_available;
    public static byte[] whitewall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            InputStream is = getAssets().open("settings.properties");
            properties.load(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        final SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        gyro_available = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
        stepdetector_available = sm.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR) != null;

        // texture for models whose material names "whitewall"
        final Bitmap white = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // A 4 by 4 size keeps both sides a power of two, which repeating mipmapped textures need
        // in GLES 2; the whole bitmap is filled white.
        white.eraseColor(Color.WHITE);
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        white.compress(Bitmap.CompressFormat.PNG, 100, png);
        whitewall = png.toByteArray();

        // Remote mode is chosen only when the property is exactly the string "true".
        if (properties.getProperty("use_remote_markerdata").equals("true")) {
            // files on the server, listed the way MapsActivity reads a model folder
            Volley.newRequestQueue(this).add(new StringRequest(MapsActivity.baseurl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String page) {
                            // The listing page is read as HTML: these are the rows of the first
                            // table on it.
                            final Elements rows = Jsoup.parse(page).select("table").get(0).select("tr");
                            // The first three rows are skipped. From each later row with at least
                            // two cells, the text of the second cell is added to list_baseurl.
                            for (int i = 3; i < rows.size(); i++) {
                                final Elements tds = rows.get(i).select("td");
                                if (tds.size() > 1) MapsActivity.list_baseurl.add(tds.get(1).text());
                            }
                            openMap();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed listing still opens the map, leaving list_baseurl as it
                            // was.
                            openMap();
                        }
                    }));
        } else {
            openMap();
        }
    }

    private void openMap() {
        startActivity(new Intent(this, MapsActivity.class));
        finish();
    }
}
