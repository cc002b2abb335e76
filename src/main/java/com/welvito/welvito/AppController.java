/*
 * Application-wide singleton that owns the Volley request queue, the in-memory list of gate
 * remotes and the user's settings in one private SharedPreferences file. getInstance returns the
 * object stored in onCreate, so it is null before the application is created. Screens fill
 * remotes, then SaveRemoteList writes it as a JSON string tagged with the current user ID.
 * RetrieveRemoteList reads it back and sets remoteListIsForUserID, so a caller can compare it with
 * getUserID. Login, PIN and token state are plain preference keys read fresh on each call, with
 * defaults of 0, empty or false when unset.
 */
package com.welvito.welvito;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppController extends Application {

    public static final String TAG = "AppController";

    public static final String PREFS_NAME = "WelviToPrefs";

    /**
     * Values stored under the "loginStatus" key by setLoginStatus; logout resets it to
     * NORMAL_LOGIN.
     */
    public static final int NORMAL_LOGIN = 0;
    public static final int PIN_LOGIN = 1;
    public static final int AUTO_LOGIN = 2;

    public int notificationId;
    private RequestQueue mRequestQueue;
    private static AppController mInstance;
    public boolean isLoggedOn = false;
    public String selectedGateName = "";
    /**
     * Shared with DeviceListActivity, whose adapter is given this same list object, so it is
     * cleared and refilled in place rather than replaced.
     */
    public List<GateRemote> remotes = new ArrayList<>();
    /**
     * Holds the "setIsForUserID" value last read by RetrieveRemoteList; it is 0 until then, or
     * when no list was saved.
     */
    public int remoteListIsForUserID = 0;



    @Override
    protected void attachBaseContext(Context base) {

        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {

        super.onCreate();
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    /**
     * Builds the queue lazily on first use, with a 1 MiB disk cache in the app cache directory and
     * a HurlStack network. The queue is started, so requests run as soon as they are added.
     */
    public RequestQueue getRequestQueue() {

        if (mRequestQueue == null) {

            DiskBasedCache cache = new DiskBasedCache(getCacheDir(), 1024 * 1024);
            BasicNetwork network = new BasicNetwork(new HurlStack());

            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
            mRequestQueue.stop();
            mRequestQueue = new RequestQueue(cache, network);
            mRequestQueue.start();
        }
        return mRequestQueue;
    }

    /**
     * Every request gets the same TAG, so cancelPendingRequests cancels all of them together.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests() {

        if (mRequestQueue != null) {

            mRequestQueue.cancelAll(TAG);
        }
    }

    public int getUserID() {

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getInt("userID", 0);
    }

    public String getUserName() {

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString("name", "");
    }


    public String getTokenMessage() {

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString("tokenMessage", "");
    }

    public String getUSSDCode() {

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString("ussd", "");
    }

    public String getSMSNumber() {

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString("sms", "");
    }

    public boolean isLoggedIn() {

        return isLoggedOn;
    }


    public void setPIN(String pin) {

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("pin", pin);
        editor.commit();
    }

    public String getPIN() {

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString("pin", "");
    }

    public boolean checkPIN(String pin) {

        return getPIN().equals(pin);
    }

    public boolean isPINSet() {

        // With nothing stored, getPIN gives an empty string of length 0, so this is false; a
        // stored three-digit PIN such as "123" also does not count as set.
        int pinLength = getPIN().length();
        return pinLength >= 4;
    }

    public void setPINOK() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("pinOK", true);
        editor.commit();
    }

    /**
     * Reads and clears the flag. After setPINOK the first call returns true and resets "pinOK", so
     * every later call returns false until setPINOK runs again.
     */
    public boolean isPINOK() {

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings.getBoolean("pinOK", false)) {

            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("pinOK", false);
            editor.commit();
            return true;

        } else return false;

    }

    /**
     * Clears the user ID, the name and the login mode, but keeps the PIN, the token and the saved
     * remote list.
     */
    public void logout() {

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("userID", 0);
        editor.putString("name", "");
        editor.putInt("loginStatus", NORMAL_LOGIN);
        isLoggedOn = false;
        editor.commit();
    }

    /**
     * Storing a token also resets "tokenSaved" to false, so gcmTokenSaved stays false until
     * setGCMTokenSaved marks this new token.
     */
    public void SaveGCMTokenID(String token) {

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("gcmtoken", token);
        editor.putBoolean("tokenSaved", false);
        editor.commit();
    }

    public boolean gcmTokenSaved() {

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean("tokenSaved", false);
    }

    public String getGCMToken() {

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString("gcmtoken", "");

    }

    /**
     * apply writes in the background, unlike the commit used elsewhere, so the flag is readable at
     * once but reaches disk later.
     */
    public void setGCMTokenSaved() {

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("tokenSaved", true);
        editor.apply();

    }

    /**
     * Writes nine fields per remote in list order and records the current user ID with them. If
     * any put throws, nothing is committed and the previously saved list stays.
     */
    public void SaveRemoteList() {

        try {

            JSONArray jsonArray = new JSONArray();

            for (int i = 0; i < remotes.size(); i++) {

                GateRemote gr = remotes.get(i);
                JSONObject jo = new JSONObject();
                jo.put("remoteName", gr.remoteName);
                jo.put("gateRemoteID", gr.gateRemoteID);
                jo.put("ownerUserID", gr.ownerUserID);
                jo.put("canCreateTokens", gr.canCreateTokens);
                jo.put("needsLocation", gr.needsLocation);
                jo.put("tokenID", gr.tokenID);
                jo.put("openCloseSensor", gr.openCloseSensor);
                jo.put("relay1Name", gr.relay1Name);
                jo.put("relay2Name", gr.relay2Name);
                jsonArray.put(jo);
            }


            SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("setIsForUserID", getUserID());
            editor.putString("remoteList", jsonArray.toString());
            editor.commit();
        } catch (Exception e) {

        }

    }


    public boolean RetrieveRemoteList() {

        try {


            SharedPreferences settings = getSharedPreferences(PREFS_NAME,
                    Context.MODE_PRIVATE);
            remoteListIsForUserID = settings.getInt("setIsForUserID", 0);
            // With no saved list, the default "" fails to parse and throws here, before
            // remotes.clear(), so the in-memory list is left as it was.
            JSONArray jsonArray = new JSONArray(settings.getString("remoteList", ""));
            remotes.clear();
            // If an element fails to parse, the outer catch ends the loop, and the list holds only
            // the remotes read before it.
            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jo = jsonArray.getJSONObject(i);
                GateRemote gr = new GateRemote();
                gr.remoteName = jo.getString("remoteName");
                gr.gateRemoteID = jo.getInt("gateRemoteID");
                gr.ownerUserID = jo.getInt("ownerUserID");
                gr.canCreateTokens = jo.getBoolean("canCreateTokens");
                gr.needsLocation = jo.getBoolean("needsLocation");
                gr.tokenID = jo.getInt("tokenID");

                // Older saved lists may lack these fields
                try {

                    // The keys are read in order, so one missing key skips the fields after it and
                    // leaves them unassigned. For example, if "openCloseSensor" is present but
                    // "relay1Name" is missing, only the sensor flag is set.
                    gr.openCloseSensor = jo.getBoolean("openCloseSensor");
                    gr.relay1Name = jo.getString("relay1Name");
                    gr.relay2Name = jo.getString("relay2Name");
                } catch (Exception e) {

                }


                remotes.add(gr);

            }


        } catch (Exception e) {

        }
        return false;
    }

    /**
     * A position in remotes as ordered by the last refresh. DeviceListActivity stores the tapped
     * row here and resets the value to 0 after a successful refresh.
     */
    public void SaveRemoteIndex(int index) {

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("remoteIndex", index);
        editor.commit();
    }

    public int GetRemoteIndex() {

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getInt("remoteIndex", 0);
    }

    public void setLoginStatus(int status) {

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("loginStatus", status);
        editor.apply();
    }

    public int getLoginStatus() {

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getInt("loginStatus", 0);
    }

}
