/*
 * Runs the main gate-remote screen: two buttons send an open or close command for relay "1" or "2"
 * of the selected remote to a server. If the remote needs location, the command waits for a GPS
 * fix of 20 m or better. Shared state lives in the AppController singleton (remote list, selected
 * index, user id, login status, push token). onCreate routes users who are not logged in to the
 * login or PIN screen and builds the drawer. onResume refreshes labels, sends the push token and
 * fetches open/closed status. onStart and onStop pause and resume a pending location wait. The
 * field locationCallback marks that wait: it is non-null only while a tap still waits for a usable
 * fix.
 */
package com.welvito.welvito;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that handles drawer navigation and the GoogleApiClient connection callbacks as well as
 * the remote buttons wired from the layout.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
                    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{

    /**
     * Reused for every activity launch; it only ever holds the most recent Intent.
     */
    Intent intent;
    private Context context;
    /**
     * Matched in onRequestPermissionsResult to recognise the contacts request made in onCreate.
     */
    public static final int READ_CONTACT_REQUEST_CODE = 7890;

    private TextView progressText;
    private TextView mainText;
    private TextView pedestrianText;

    /**
     * During a request, the progress bar of the tapped gate replaces both open images, and
     * ProgressOff swaps them back.
     */
    ProgressBar main_progress;
    ProgressBar pedestrian_progress;
    ImageView mainOpen;
    ImageView pedestrianOpen;
    /**
     * Shows the server's status message, "Unknown" on any failure, or is cleared when the remote
     * has no open/close sensor.
     */
    private TextView textViewOpenStatus;

    // Location stuff
    static private final int REQUEST_FINE_LOCATION = 0;
    protected GoogleApiClient mGoogleApiClient;
    protected Location mLastLocation;
    /**
     * Sent as lat and lon by Activate. They stay 0.0 until a location callback fires, so remotes
     * that skip the location wait send 0.0 or the last fix taken during this activity's life.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    /**
     * Client, request and callback are rebuilt on every location-gated tap in getLastLocation.
     * onStart and onStop reuse them only while locationCallback is non-null.
     */
    private FusedLocationProviderClient locationClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    /**
     * Makes the location pre-check in onCreate and onResume run at most once per activity
     * instance. It is set before the permission check, so a refused prompt is not repeated on
     * later resumes.
     */
    private boolean askedPermission = false;

    /**
     * Null until onCreateOptionsMenu runs, which is why onResume wraps its visibility calls in
     * try/catch.
     */
    private MenuItem refreshMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar can return null. Any exception is ignored, and the toolbar logo
        // below is shown either way.
        try {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } catch (Exception e) {
        }
        toolbar.setLogo(R.drawable.ic_logotext);

        context = this;

        // Contacts permission is requested at start-up. The outcome is only logged in
        // onRequestPermissionsResult and gates nothing here.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED)
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, READ_CONTACT_REQUEST_CODE);
        }

        // Local flag, true only for AUTO_LOGIN with a positive user id. It also sets
        // AppController's isLoggedOn field so other screens see the automatic login.
        boolean isLoggedOn = false;
        // if there is a valid single userID and the login status is AUTO_LOGIN, then we are logged in.
        if((AppController.getInstance().getLoginStatus() == AppController.AUTO_LOGIN) && (AppController.getInstance().getUserID() > 0))
        {
            AppController.getInstance().isLoggedOn=true;
            isLoggedOn = true;
        }

        //If we are not logged in, the go back to either login or PIN screen.
        if (!AppController.getInstance().isLoggedIn() && !isLoggedOn)
        {
            // Routes by stored login status: NORMAL_LOGIN goes to LoginActivity and PIN_LOGIN to
            // PINActivity, each followed by finish(). AUTO_LOGIN without a valid user id stays
            // here. finish() does not return, so the rest of onCreate still runs on the finishing
            // instance.
            switch(AppController.getInstance().getLoginStatus())
            {
                case AppController.NORMAL_LOGIN: //Login screen
                    intent = new Intent(MainActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                case AppController.AUTO_LOGIN:
                    break;
                case AppController.PIN_LOGIN: //PIN
                    intent = new Intent(MainActivity.this, PINActivity.class);
                    startActivity(intent);
                    finish();
                    break;
            }
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's drawer icon to the drawer, and syncState makes the icon
        // match the drawer's current open state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        main_progress = (ProgressBar) findViewById(R.id.main_progress);
        pedestrian_progress = (ProgressBar) findViewById(R.id.pedestrian_progress);
        mainOpen = (ImageView) findViewById(R.id.ivOpenMain);
        pedestrianOpen = (ImageView) findViewById(R.id.ivOpenPed);
        mainText = (TextView) findViewById(R.id.textViewMAIN);
        pedestrianText = (TextView) findViewById(R.id.textViewPedestrian);

        progressText = (TextView) findViewById(R.id.textViewProgress);
        textViewOpenStatus = (TextView) findViewById(R.id.textViewOpenStatus);

        // Fills the gate labels, drawer header and menu enablement from the currently selected
        // remote.
        SetNames();

        // Build a Google API Client to use to monitor user motion location
        buildGoogleApiClient();

        // Ask for location access ahead of time when the selected remote needs it.
        if(AppController.getInstance().remotes.isEmpty() == false)
        {
            if(askedPermission == false)
            {
                // Only remotes flagged needsLocation trigger the check. checkPermissions shows the
                // system prompt itself when access is missing, so the user meets it here rather
                // than on the first tap.
                if(AppController.getInstance().remotes.get(AppController.getInstance().GetRemoteIndex()).needsLocation == true)
                {
                    askedPermission = true;
                    if (checkPermissions())
                    {
                        // Check GPS is enabled
                        LocationManager locationManager = (LocationManager) getSystemService(getApplicationContext().LOCATION_SERVICE);
                        // With permission granted but the GPS provider off, a dialog offers to
                        // open the location settings.
                        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false)
                            showGPSDisabledAlertToUser();
                    }
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The stored index is checked against the list size first. SetSelectedGateRemote then
        // saves it and shows the name, and SetNames refreshes the drawer and menu rights.
        if(AppController.getInstance().remotes.size() > 0)
            if(AppController.getInstance().GetRemoteIndex() < AppController.getInstance().remotes.size())
            {
                SetSelectedGateRemote(AppController.getInstance().GetRemoteIndex());
                SetNames();
            }

        // The push token is posted only while it is not marked saved and is non-empty.
        // SaveGCMToken sets the saved mark on a "true" reply, so a failed post is retried on the
        // next resume.
        if(!AppController.getInstance().gcmTokenSaved())
            if( AppController.getInstance().getGCMToken().length() > 0)
                SaveGCMToken();

        // Ask for location access ahead of time when the selected remote needs it.
        if(AppController.getInstance().remotes.isEmpty() == false)
        {
            if(askedPermission == false)
            {
                // On a first start onCreate has already set askedPermission when this applies, so
                // this branch mainly covers a remote list that was empty at onCreate, or a
                // selected remote that needed no location then.
                if(AppController.getInstance().remotes.get(AppController.getInstance().GetRemoteIndex()).needsLocation == true)
                {
                    askedPermission = true;
                    if (checkPermissions())
                    {
                        if (checkPermissions())
                        {
                            // Check GPS is enabled
                            LocationManager locationManager = (LocationManager) getSystemService(getApplicationContext().LOCATION_SERVICE);
                            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false)
                                showGPSDisabledAlertToUser();
                        }
                    }
                }
            }
        }

        // Refresh and status apply only to a remote with openCloseSensor. On the first resume
        // refreshMenu is still null; the catch swallows that, and onCreateOptionsMenu sets the
        // visibility later.
        if(AppController.getInstance().remotes != null && AppController.getInstance().remotes.size() > 0
                && AppController.getInstance().remotes.get(AppController.getInstance().GetRemoteIndex()).openCloseSensor == true)
            {
                try {
                    refreshMenu.setVisible(true);
                } catch (Exception e)
                {
                }
                // Fetches the current open/closed state each time the screen returns.
                GetOpenStatus();
            }
        else
            {
                try
                {
                    // Hides refresh and clears any status left over from a previously selected
                    // remote.
                    refreshMenu.setVisible(false);
                    textViewOpenStatus.setText("");
                }catch (Exception e)
                {

                }
            }
    }

    @Override
    public void onPause()
    {
        try
        {
            // Calls AppController's cancelPendingRequests before pausing; any exception it throws
            // is ignored so super.onPause still runs.
            AppController.getInstance().cancelPendingRequests();
        }
        catch(Exception ex)
        {

        }
        super.onPause();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Connected here and disconnected in onStop, so the client is only connected while the
        // screen is visible.
        mGoogleApiClient.connect();
        // Back on the screen while a tap still waits for a fix: wait on
        if (locationCallback != null)
            locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Leaving the foreground: offer the selected gate on the lock screen
        if (AppController.getInstance().isLoggedIn() && AppController.getInstance().remotes.size() > 0)
            new LockScreenNotification().Show(this);
        // No fix opens the gate while the screen is away
        if (locationCallback != null)
            locationClient.removeLocationUpdates(locationCallback);
        // Only a connected client is disconnected. locationCallback is kept non-null on purpose so
        // onStart can re-register the same wait.
        if (mGoogleApiClient.isConnected())
        {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Only the contacts request is handled. The location result (REQUEST_FINE_LOCATION) is
        // ignored here; the next tap or resume checks permission again.
        if (requestCode == READ_CONTACT_REQUEST_CODE)
        {
            // One permission was requested, so one result is expected. An empty array, which a
            // cancelled prompt gives, is logged as not granted.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                Log.v("PeopleListActivity", "Contact permission has now been granted.");
            else
                Log.v("PeopleListActivity", "Contact permission was NOT granted.");
        }
    }

    @Override
    public void onBackPressed()
    {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer takes the back press first; only a closed drawer lets the activity
        // finish.
        if (drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Kept so onResume can toggle it. The visibility rule matches onResume: at least one
        // remote, and the selected one has an open/close sensor.
        refreshMenu = menu.findItem(R.id.menu_refresh);
        // The first onResume runs before the menu exists
        refreshMenu.setVisible(AppController.getInstance().remotes.size() > 0
                && AppController.getInstance().remotes.get(AppController.getInstance().GetRemoteIndex()).openCloseSensor);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_devices)
        {
            intent = new Intent(MainActivity.this, DeviceListActivity.class);
            startActivity(intent);
            return true;
        }

        // Refresh fetches the status but still falls through to super, whose result is returned.
        if (id == R.id.menu_refresh)
        {
            GetOpenStatus();
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_login_settings)
        {
            intent = new Intent(MainActivity.this, LoginSettingActivity.class);
            startActivity(intent);
        }
        else if (id == R.id.nav_logoff)
        {
            // After logout this activity restarts itself, so the new instance's onCreate login
            // check sends the user to the login or PIN screen. finish() drops the old instance.
            AppController.getInstance().logout();
            intent = new Intent(MainActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
        else if (id == R.id.nav_device_settings)
        {
            intent = new Intent(MainActivity.this, SettingsTabbedActivity.class);
            startActivity(intent);
        }
        else if (id == R.id.nav_add_remote)
        {
            intent = new Intent(MainActivity.this, AddDeviceActivity.class);
            startActivity(intent);
        }
        else if (id == R.id.nav_use_token)
        {
            intent = new Intent(MainActivity.this, UseTokenActivity.class);
            startActivity(intent);
        }
        else if (id == R.id.nav_quick_token)
        {
            intent = new Intent(MainActivity.this, QuickTokenActivity.class);
            startActivity(intent);
        }
        else if (id == R.id.nav_users)
        {
            intent = new Intent(MainActivity.this, UserListActivity.class);
            startActivity(intent);
        }
        else if (id == R.id.nav_produce_token)
        {
            intent = new Intent(MainActivity.this, TokenListActivity.class);
            startActivity(intent);
        }
        else if (id == R.id.nav_notifications)
        {
            intent = new Intent(MainActivity.this, NotificationActivity.class);
            startActivity(intent);
        }

        // The drawer is closed for every item, including those that start another activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
     * LocationServices API.
     */
    protected synchronized void buildGoogleApiClient() {
        // Connection callbacks and failures are delivered to this activity's onConnected,
        // onConnectionSuspended and onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }
    private void myReadContactFunction() {
        // Get a Uri from a phone number
        Uri phoneNumberUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode("10000000000"));
        String[] projection = { ContactsContract.Contacts.DISPLAY_NAME };

        ContentResolver contentResolver = context.getContentResolver();
        // Queries the device owner's own profile, not the phone lookup URI built above, for
        // DISPLAY_NAME only. The first row's name is logged.
        Cursor cursor = contentResolver.query(ContactsContract.Profile.CONTENT_URI, projection, null,null,null);

        if(cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            String myName = cursor.getString(0);
            Log.d("TEST",myName);

        }

    }

    private void showGPSDisabledAlertToUser()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // Not cancelable, so the user must pick Settings or No Thanks. After returning from the
        // settings screen, askedPermission stops this dialog from reappearing on resume; a later
        // tap checks GPS again.
        alertDialogBuilder.setMessage("GPS is disabled in your device. Would you like to enable it?")
                .setCancelable(false)
                .setPositiveButton("Settings",
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(callGPSSettingIntent);
                            }
                        });
        alertDialogBuilder.setNegativeButton("No Thanks",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    // Pedestrian open/close
    public void OpenPedestrian(View view)
    {
        // With no remotes the tap is ignored, and the buttons stay in their idle state.
        if(AppController.getInstance().remotes.size() == 0)
            return;

        // Shows only the pedestrian progress bar and hides both open images until ProgressOff
        // restores them. "2" is the value sent as mainOrPedestrian for this button.
        pedestrian_progress.setVisibility(View.VISIBLE);
        main_progress.setVisibility(View.GONE);

        mainOpen.setVisibility(View.GONE);
        pedestrianOpen.setVisibility(View.GONE);
        progressText.setVisibility(View.VISIBLE);
        progressText.setText("Sending your request, please wait..");

        // Get the correct location
        if(AppController.getInstance().remotes.get(AppController.getInstance().GetRemoteIndex()).needsLocation == true)
            getLastLocation("2");
        else
            Activate("2");
    }

    // Main open/close
    public void OpenMain(View view)
    {
        // Mirrors OpenPedestrian for the main gate, which sends "1" as mainOrPedestrian.
        if(AppController.getInstance().remotes.size() == 0)
            return;

        pedestrian_progress.setVisibility(View.GONE);
        main_progress.setVisibility(View.VISIBLE);

        mainOpen.setVisibility(View.GONE);
        pedestrianOpen.setVisibility(View.GONE);
        progressText.setVisibility(View.VISIBLE);
        progressText.setText("Sending your request, please wait..");

        // Get the correct location
        if(AppController.getInstance().remotes.get(AppController.getInstance().GetRemoteIndex()).needsLocation == true)
            getLastLocation("1");
        else
            Activate("1");
    }

    /**
     * morp is passed through unchanged to Activate. Permission missing, GPS off or a
     * SecurityException each end with ProgressOff and a dialog. Otherwise a fused-location wait
     * runs until an acceptable fix arrives.
     */
    public void getLastLocation(String morp) {
        // Wait for an accurate enough location fix, then activate the remote.
        if(checkPermissions())
        {
            // Check GPS is enabled
            LocationManager locationManager = (LocationManager)getSystemService(getApplicationContext().LOCATION_SERVICE);
            // No location request is made while the GPS provider is off; the buttons are restored
            // before the dialog shows.
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false)
            {
                ProgressOff();
                showGPSDisabledAlertToUser();
                return;
            }

            progressText.setText("Checking your location, please wait..");

            // A new tap takes the place of a wait still running
            if (locationCallback != null)
                locationClient.removeLocationUpdates(locationCallback);
            // A fresh high-accuracy request asks for an update about every 1000 ms. The earlier
            // callback was removed just above, so two waits never run together.
            locationClient = LocationServices.getFusedLocationProviderClient(this);
            locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(1 * 1000);

            // Every location in a batch updates latitude and longitude. A reading with accuracy
            // above 20 m is skipped: at 35.0 m the text shows "waiting" and the loop continues. A
            // reading at 12.0 m, or one with no accuracy, is accepted and its coordinates are what
            // Activate sends.
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationResult == null)
                        return;

                    for (Location location : locationResult.getLocations())
                    {
                        if (location != null)
                        {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                            if(location.hasAccuracy())
                                if(location.getAccuracy() > 20)
                                {
                                    progressText.setText("Accuracity within " + location.getAccuracy() + ", waiting for a better reading, please wait..");
                                    continue;
                                }
                            progressText.setText("Accuracity within " + location.getAccuracy() + ", Activating, please wait..");
                            locationClient.removeLocationUpdates(locationCallback);
                            // Clearing the callback marks the wait as finished, so onStart will
                            // not re-register it and onStop has nothing to remove.
                            locationCallback = null;
                            Activate(morp);
                            return;
                        }
                    }
                }
            };

            try {
                    // The null looper means callbacks are delivered on the calling thread, here
                    // the main thread, so the TextView updates inside the callback are allowed.
                    locationClient.requestLocationUpdates(locationRequest, locationCallback, null);

            }
            catch (SecurityException e)
            {
                // Thrown when location permission is missing at request time. The callback is
                // cleared so no stale wait is resumed, and OK asks for the permission again.
                locationCallback = null;
                // Check GPS is enabled
                ProgressOff();
                AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                alertDialog.setTitle("GPS Error");
                alertDialog.setMessage("Please check that your GPS is enabled and that this app has permission to use it.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        requestPermissions();
                    }
                });
                alertDialog.show();

            }
        }
        else
        {
            // checkPermissions has already fired a permission request; this dialog's OK asks
            // again. Either way the tap ends without activating.
            ProgressOff();
            AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
            alertDialog.setTitle("GPS Error");
            alertDialog.setMessage("Please check that your GPS is enabled and that this app has permission to use it.");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    requestPermissions();
                }
            });
            alertDialog.show();
        }

    }

    public void onLocationChanged(Location location) {
        // New location has now been determined
        String msg = "Updated Location: " +
                Double.toString(location.getLatitude()) + "," +
                Double.toString(location.getLongitude());
    }

    /**
     * Return whether fine location access is granted; requests it when it is not.
     */
    private boolean checkPermissions()
    {
        int permissionState = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionState == PackageManager.PERMISSION_GRANTED)
            return true;
        // The request is asynchronous, so false is returned even if the user then grants access.
        // The caller must be tapped or resumed again to proceed.
        requestPermissions();
        return false;
    }

    private void requestPermissions()
    {
        ActivityCompat.requestPermissions(MainActivity.this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_FINE_LOCATION);
    }

/**
 * Restores the idle button layout. It is called on every end of a tap: GPS off, permission
 * missing, SecurityException, server reply, unreadable reply and network error.
 */
private void ProgressOff()
{
    pedestrian_progress.setVisibility(View.GONE);
    main_progress.setVisibility(View.GONE);
    // show the main buttons
    mainOpen.setVisibility(View.VISIBLE);
    pedestrianOpen.setVisibility(View.VISIBLE);
    progressText.setVisibility(View.GONE);
    progressText.setText("");
}

    /**
     * Saves the index through AppController, then reads it back to show the remote's name. Any
     * exception is ignored, leaving the label as it was.
     */
    private void SetSelectedGateRemote(int index)
    {
        try
        {
            AppController.getInstance().SaveRemoteIndex(index);

            TextView remoteName = (TextView) findViewById(R.id.main_gate_selected);
            remoteName.setText(AppController.getInstance().remotes.get(AppController.getInstance().GetRemoteIndex()).remoteName);
        }
        catch (Exception ex)
        {
        }
    }

    private void SetNames()
    {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        try
        {
            // An empty remote list triggers RetrieveRemoteList. The size is tested again below, so
            // the labels are only filled if the list is non-empty by then.
            if(AppController.getInstance().remotes.size() == 0)
                AppController.getInstance().RetrieveRemoteList();

            View headerView = navigationView.getHeaderView(0);
            TextView drawer_person_name = (TextView) headerView.findViewById(R.id.drawer_person_name);
            TextView drawer_remote_name = (TextView) headerView.findViewById(R.id.drawer_remote_name);

            // UserName
            drawer_person_name.setText(AppController.getInstance().getUserName());

            TextView remoteName = (TextView) findViewById(R.id.main_gate_selected);
            TextView pedestrianName = (TextView) findViewById(R.id.textViewPedestrian);
            TextView mainName = (TextView) findViewById(R.id.textViewMAIN);
            Menu nav_menu = navigationView.getMenu();
            // Remote Name
            boolean isOwner = false;
            boolean isAdmin = false;
            boolean canCreateToken = false;
            // Rights come from the selected remote: owning it (ownerUserID equals the user id)
            // grants owner and admin, and canCreateTokens sets token creation. A tokenID above 0
            // clears all three, so an owner holding tokenID 5 gets none.
            if(AppController.getInstance().remotes.size() > 0)
            {
                remoteName.setText(AppController.getInstance().remotes.get(AppController.getInstance().GetRemoteIndex()).remoteName);

                try
                {
                    drawer_remote_name.setText(AppController.getInstance().remotes.get(AppController.getInstance().GetRemoteIndex()).remoteName);
                    mainName.setText(AppController.getInstance().remotes.get(AppController.getInstance().GetRemoteIndex()).relay1Name);
                    pedestrianName.setText(AppController.getInstance().remotes.get(AppController.getInstance().GetRemoteIndex()).relay2Name);
                }
                catch (Exception e)
                {
                }

                // master owner user id
                if(AppController.getInstance().remotes.get(AppController.getInstance().GetRemoteIndex()).ownerUserID == AppController.getInstance().getUserID())
                {
                    isOwner = true;
                    isAdmin = true;
                }

                canCreateToken = AppController.getInstance().remotes.get(AppController.getInstance().GetRemoteIndex()).canCreateTokens;

                //Token owners have no Admin or Owner rights
                if(AppController.getInstance().remotes.get(AppController.getInstance().GetRemoteIndex()).tokenID > 0)
                {
                    isOwner = false;
                    isAdmin = false;
                    canCreateToken = false;
                }
            }

            // With no remotes all three flags stay false, so Users, Device Settings and Produce
            // Token are disabled.
            if(isAdmin)
                nav_menu.findItem(R.id.nav_users).setEnabled(true);
            else
                nav_menu.findItem(R.id.nav_users).setEnabled(false);

            if(isOwner)
                nav_menu.findItem(R.id.nav_device_settings).setEnabled(true);
            else
                nav_menu.findItem(R.id.nav_device_settings).setEnabled(false);

            if(canCreateToken)
                nav_menu.findItem(R.id.nav_produce_token).setEnabled(true);
            else
                nav_menu.findItem(R.id.nav_produce_token).setEnabled(false);

        }
        catch (Exception e)
        {
            // An exception part way through leaves earlier labels set and later menu items
            // unchanged.
            Log.e("WelviTo", "onCreate: ", e);
        }
    }

    private void SaveGCMToken()
    {
        // Callback
        Response.Listener<String> responseListener = new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    String success = jsonResponse.getString("success");
                    if (success.equals("true"))
                    {
                        AppController.getInstance().setGCMTokenSaved();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        // A user id of 0 sends nothing, and the token stays unsaved for a later resume.
        if(String.valueOf(AppController.getInstance().getUserID()).equals("0"))
            return;

        // Posts userID and gcmToken as form parameters. Errors are ignored, which leaves the saved
        // flag unset so onResume tries again.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.api-host.example/API1/SaveGCMToken.aspx", responseListener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();

                params.put("userID", String.valueOf(AppController.getInstance().getUserID()));
                params.put("gcmToken", String.valueOf(AppController.getInstance().getGCMToken()));
                return  params;
            }
        };

        // Add the request to the RequestQueue.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0f));
        // With the retry policy above allowing no retries, the token is posted once per call.
        AppController.getInstance().addToRequestQueue(stringRequest);
    }

    private void Activate(String MainOrPed)
    {
        // Callback
        Response.Listener<String> responseListener = new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                try {
                    // The buttons are restored before parsing, so the screen returns to idle
                    // whatever the reply. "message" is read before "success", so a reply without
                    // it goes to the catch with no dialog.
                    ProgressOff();
                    JSONObject jsonResponse = new JSONObject(response);
                    String success = jsonResponse.getString("success");
                    String message = jsonResponse.getString("message");

                    // Only the exact string "true" counts as success; any other value shows the
                    // server's message.
                    if (success.equals("true"))
                    {
                        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                        alertDialog.setTitle("Activation");
                        alertDialog.setMessage("Successful !");
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    }
                    else
                    {
                        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                        alertDialog.setTitle("Activation");
                        alertDialog.setMessage(message);
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    }
                } catch (JSONException e) {
                    ProgressOff();
                }
            }
        };


        // Posts form parameters that are read when Volley builds the body, so they use the
        // selected index and coordinates current at send time.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.api-host.example/API1/OpenClose.aspx", responseListener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ProgressOff();
                AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                alertDialog.setTitle("Activation Error");
                alertDialog.setMessage(error.getMessage());
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();

                // tokenID is sent along with the user id, and the remote's own value is posted
                // even when it is 0.
                params.put("remoteID", String.valueOf(AppController.getInstance().remotes.get(AppController.getInstance().GetRemoteIndex()).gateRemoteID));
                params.put("userID", String.valueOf(AppController.getInstance().getUserID()));
                params.put("mainOrPedestrian", MainOrPed);
                params.put("lat", String.valueOf(latitude));
                params.put("lon", String.valueOf(longitude));
                params.put("tokenID", String.valueOf(AppController.getInstance().remotes.get(AppController.getInstance().GetRemoteIndex()).tokenID));
                return  params;
            }
        };

        // Add the request to the RequestQueue.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0f));
        // The policy set above allows no retries, so a gate command is sent at most once per tap.
        AppController.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Builds a request for the enter and exit transitions of the IN_VEHICLE activity type.
     */
    ActivityTransitionRequest buildTransitionRequest()
    {
        List<ActivityTransition> transitions = new ArrayList<>();

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.IN_VEHICLE)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.IN_VEHICLE)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build());

        ActivityTransitionRequest request = new ActivityTransitionRequest(transitions);
        return request;
    }

    @Override
    public void onConnected(Bundle connectionHint) {

    }

    @Override
    public void onConnectionSuspended(int i)
    {
        // A suspended connection is reconnected right away.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        // Failures are only logged with their error code; no resolution is attempted.
        Log.i("WelviTo", "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }

    /**
     * Shows a placeholder, then posts remoteID and userID. A "true" reply shows the server's
     * message verbatim; any other reply, an unreadable body or a network error shows "Unknown",
     * the last two with a toast.
     */
    public void GetOpenStatus()
    {
        textViewOpenStatus.setText("getting status....");

        // Status Callback
        Response.Listener<String> responseListenerStatus = new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    String success = jsonResponse.getString("success");
                    String message = jsonResponse.getString("message");

                    if (success.equals("true"))
                        textViewOpenStatus.setText(message);
                    else
                        textViewOpenStatus.setText("Unknown");
                }
                catch (JSONException e)
                {
                    textViewOpenStatus.setText("Unknown");
                    Toast.makeText(MainActivity.this, "Illegal Data response", Toast.LENGTH_SHORT).show();
                }
            }
        };


        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.api-host.example/API2/GetOpenCloseStatus.ashx", responseListenerStatus, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                textViewOpenStatus.setText("Unknown");
                Toast.makeText(MainActivity.this, "Network Error: " + error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                // The selected index is read when the body is built, so switching remotes before
                // sending changes which remote is queried.
                params.put("remoteID", String.valueOf(AppController.getInstance().remotes.get(AppController.getInstance().GetRemoteIndex()).gateRemoteID));
                params.put("userID", String.valueOf(AppController.getInstance().getUserID()));
                return  params;
            }
        };

        // Add the request to the RequestQueue.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0f));
        AppController.getInstance().addToRequestQueue(stringRequest);
    }
}
