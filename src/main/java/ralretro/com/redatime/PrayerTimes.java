/*
 * Downloads a month of prayer times for a location over HTTP and answers single-time lookups from
 * the cached JSON reply. All state lives in static fields, so setContext must run before
 * getPrayTimes or getExactPrayerTime, because both read the preferences it binds. setData records
 * the coordinates, current year, month and GMT offset, and getPrayTimes starts a background task.
 * That task builds the query, downloads the reply and saves it under "result", with the month, in
 * preferences. getExactPrayerTime parses that saved JSON by day and prayer name, and derives shea
 * from maghrib.
 */
package ralretro.com.redatime;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public final class PrayerTimes {

    public static String TAG = "RalreTro";
    private static String data = "";
    public static String FAJR = "fajr",
            SUNRISE = "sunrise",
            ZUHUR = "zuhr",
            ASR = "asr",
            MAGHRIB = "maghrib",
            SHEA = "shea",
            ISHA = "isha";

    private static String url_server = "";

    static double latitude, longitude;
    static int year, month;
    static double gmtOffset;
    static Calendar userDate;
    private static String result;
    private static Context context;
    private static SharedPreferences userSettings;
    private static SharedPreferences.Editor settingsEditor;

    public static void setContext(Context c) {
        context = c;
        userSettings = context.getSharedPreferences("com.ralretro.rezatime", 0);
        settingsEditor = userSettings.edit();
        // Restoring the saved reply and month lets earlier downloaded times serve lookups after a
        // restart.
        if (userSettings.contains("result"))
            result = userSettings.getString("result", "");
        if (userSettings.contains("month"))
            month = userSettings.getInt("month", 0);
    }

    public static void setData(double lat, double longt) {
        userDate = Calendar.getInstance();
        latitude = lat;
        longitude = longt;
        year = userDate.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so adding one gives 1 to 12 for the query.
        month = userDate.get(Calendar.MONTH) + 1;
        // Converts milliseconds to hours, DST included: a 3,600,000 zone offset plus 3,600,000 DST
        // gives 2.0, and a 5:30 zone gives 5.5.
        gmtOffset = (userDate.get(Calendar.ZONE_OFFSET) + userDate.get(Calendar.DST_OFFSET)) / (60 * 60 * 1000.0);
    }

    public static void getPrayTimes() {
        GetPrayerTimes task = new GetPrayerTimes();
        task.execute();
    }

    // This method is used to take the input stream from the data stream and turn it to a string so that it becomes readable
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";

        // readLine drops line breaks, so the lines are joined with no separator.
        while ((line = bufferedReader.readLine()) != null) {
            result += line;
        }

        inputStream.close();
        return result;
    }

    public static String getExactPrayerTime(int day, String prayerName) {
        String time = null;
        Boolean isShea = false;

        // Shea is derived from maghrib, 15 minutes later
        if (prayerName.equals(SHEA)) {
            prayerName = MAGHRIB;
            isShea = true;
        }

        JSONObject objects = null;
        try {
            // With nothing saved the default "0" is not a JSON object, so parsing throws, objects
            // stays null and the method returns null.
            objects = new JSONObject(userSettings.getString("result", "0"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (objects != null) {
            try {
                // The day number becomes the string key, so day 5 reads the object under "5".
                time = objects.getJSONObject(String.valueOf(day)).get(prayerName).toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (isShea && time != null) {
            int hour = Integer.parseInt(time.split(":")[0]);
            int mins = Integer.parseInt(time.split(":")[1]);
            // Adds 15 minutes with carry: 18:50 becomes 19:05, while 18:20 becomes 18:35.
            if (mins >= 45) {
                mins = mins - 45;
                hour++;
            } else mins += 15;
            // A single-digit minute gets a leading zero, as in "19:05".
            if (mins >= 10)
                time = hour + ":" + mins;
            else time = hour + ":0" + mins;
        }
        return time;
    }

    private static class GetPrayerTimes extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // The server address can be overridden in preferences, with a built-in default.
            url_server = userSettings.getString("url_server", "http://api.xhanch.com/islamic-get-prayer-time.php");
            try {
                // Every value is URL-encoded, and m=json asks for the JSON form that
                // getExactPrayerTime parses.
                data =
                        "?lng=" + URLEncoder.encode(String.valueOf(longitude), "UTF-8") +
                        "&lat=" + URLEncoder.encode(String.valueOf(latitude), "UTF-8") +
                        "&yy=" + URLEncoder.encode(String.valueOf(year), "UTF-8") +
                        "&mm=" + URLEncoder.encode(String.valueOf(month), "UTF-8") +
                        "&gmt=" + URLEncoder.encode(String.valueOf(gmtOffset), "UTF-8") +
                        "&m=json";
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Clearing result first means a failed request leaves it null, so onPostExecute keeps
            // the previous cache.
            result = null;
            InputStream jsonStream;

            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpResponse httpResponse = httpclient.execute(new HttpGet(url_server + data));
                jsonStream = httpResponse.getEntity().getContent();

                if (jsonStream != null) result = convertInputStreamToString(jsonStream);
                else {
                    result = "Did not work!";
                }
            } catch (Exception ignored) {

            } finally {
                // Runs on success and failure alike, releasing the client's connections.
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Only a non-null reply is stored, and the month is saved with it so the cache can be
            // matched to a month.
            if (result != null) {
                result.replace("}", "\n}");
                settingsEditor.putString("result", result);
                settingsEditor.putInt("month", month);
                settingsEditor.commit();
            }
            super.onPostExecute(aVoid);
        }
    }
}
