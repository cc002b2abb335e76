/*
 * Robolectric tests for getting in and opening gates: which screen the launcher shows, login and
 * its errors, password recovery, log-off, opening the main and pedestrian relays, and
 * location-bound opening that waits for an accurate GPS fix. They drive screens through Harness
 * and read the stub's records, above all api.activations, where each opening is logged as
 * device/relay/user/latitude/longitude. The location tests grant fine-location permission and feed
 * fixes through the shadow LocationManager.
 */
package com.welvito.welvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Launch, log in, recover a password, open the gate, its status, log off. */
public class GateTest extends Harness {

    @Test
    public void newUserLandsOnLoginAndAutoLoginStaysOnMain() {
        // A first start must land on LoginActivity; after login, with auto logon chosen and
        // isLoggedOn cleared, MainActivity starts nothing and stays open.
        launch();
        MainActivity main = logIn("dana@example.com", "gate1234");
        AppController.getInstance().setLoginStatus(AppController.AUTO_LOGIN);
        AppController.getInstance().isLoggedOn = false;  // as after a restart
        MainActivity again = start(MainActivity.class, new Intent());
        assertNull(shadowOf(again).getNextStartedActivity());
        assertFalse(again.isFinishing());
    }

    @Test
    public void logInShowsUserDeviceAndRights() {
        // The email is typed with a capital letter and still logs in.
        MainActivity main = logIn("Dana@example.com", "gate1234");
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertEquals("Dana Owner", text(nav.getHeaderView(0), R.id.drawer_person_name));
        assertEquals("Front Gate", text(nav.getHeaderView(0), R.id.drawer_remote_name));
        assertEquals("Front Gate", text(main, R.id.main_gate_selected));
        assertEquals("MAIN", text(main, R.id.textViewMAIN));
        assertEquals("PEDESTRIAN", text(main, R.id.textViewPedestrian));
        Menu menu = nav.getMenu();
        assertTrue(menu.findItem(R.id.nav_users).isEnabled());
        assertTrue(menu.findItem(R.id.nav_device_settings).isEnabled());
        assertTrue(menu.findItem(R.id.nav_produce_token).isEnabled());

        // an allocated user who may make tokens is neither admin nor owner
        drawer(main, R.id.nav_logoff);
        // alex is an allocated user who may make tokens, so only the token item stays enabled.
        menu = ((NavigationView) logIn("alex@example.com", "alex1234").findViewById(R.id.nav_view)).getMenu();
        assertFalse(menu.findItem(R.id.nav_users).isEnabled());
        assertFalse(menu.findItem(R.id.nav_device_settings).isEnabled());
        assertTrue(menu.findItem(R.id.nav_produce_token).isEnabled());
    }

    @Test
    public void wrongPasswordAndNoServerShowErrors() {
        LoginActivity login = launch();
        type(login, R.id.email, "dana@example.com");
        type(login, R.id.password, "wrong");
        click(login, R.id.loginButton);
        assertEquals("Wrong email or password", dialog("Login Error"));

        // Pointing apistub.target at port 1 on the loopback address makes the connection fail, so
        // Volley reports a NoConnectionError and VolleyErrorHelper's connection message appears;
        // the old value is put back in finally so later requests reach the stub again.
        String target = System.getProperty("apistub.target");
        System.setProperty("apistub.target", "http://127.0.0.1:1");
        try {
            click(login, R.id.loginButton);
            assertEquals("Cannot reach the server, please check your internet connection.", dialog("Network Error"));
        } finally {
            System.setProperty("apistub.target", target);
        }
        // Neither failure moves on from the login screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void logOffGoesBackToLoginWithTheEmailFilledIn() {
        MainActivity main = logIn("dana@example.com", "gate1234");
        drawer(main, R.id.nav_logoff);
        // Log-off starts MainActivity, which sends the user on to LoginActivity; the user id is
        // reset to 0 while the email stays filled in.
        LoginActivity login = next(next(main, MainActivity.class), LoginActivity.class);
        assertEquals(0, AppController.getInstance().getUserID());
        assertEquals("dana@example.com", text(login, R.id.email));
    }

    @Test
    public void recoverPassword() {
        LoginActivity login = launch();
        login.ShowForgotPassword(null);
        ForgotPasswordActivity forgot = next(login, ForgotPasswordActivity.class);
        // An unknown email keeps the user on this screen; a known one is told where the password
        // went and returns to login.
        type(forgot, R.id.email, "nobody@example.com");
        click(forgot, R.id.recoverButton);
        assertEquals("No account was found for that email address", dialog("Password Recovery"));
        assertNull(shadowOf(forgot).getNextStartedActivity());

        type(forgot, R.id.email, "alex@example.com");
        click(forgot, R.id.recoverButton);
        assertEquals("Your password has been sent to alex@example.com", dialog("Password Recovery"));
        next(forgot, LoginActivity.class);
    }

    @Test
    public void openMainAndPedestrianAndStatus() {
        MainActivity main = logIn("alex@example.com", "alex1234");
        // The first status reply must read Closed before the tap, so the later Open is a real
        // change.
        waitFor("status", () -> text(main, R.id.textViewOpenStatus).equals("Closed"));
        int gate = api.userByEmail("alex@example.com").id;
        int device = AppController.getInstance().remotes.get(0).gateRemoteID;

        click(main, R.id.ivOpenMain);
        assertEquals("Successful !", dialog("Activation"));
        // The status is read again only on refresh, so the test refreshes before waiting for Open.
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        waitFor("open status", () -> text(main, R.id.textViewOpenStatus).equals("Open"));

        click(main, R.id.ivOpenPed);
        assertEquals("Successful !", dialog("Activation"));
        // Each logged activation is device/relay/user/lat/lon, with main as relay 1 and pedestrian
        // as relay 2; this gate needs no location, so both coordinates are 0.0, e.g.
        // "12/1/5/0.0/0.0" for device 12 and user 5 (gate holds alex's user id).
        assertEquals(device + "/1/" + gate + "/0.0/0.0", api.activations.get(0));
        assertEquals(device + "/2/" + gate + "/0.0/0.0", api.activations.get(1));

        // With alex's allocation status at 0 the stub refuses; the refusal is shown and no third
        // activation is logged.
        api.devices.get(device).allocated.get(gate).status = 0;
        click(main, R.id.ivOpenMain);
        assertEquals("You may not open this gate", dialog("Activation"));
        assertEquals(2, api.activations.size());
    }

    @Test
    public void gateThatNeedsLocationWaitsForAGoodFix() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Remote index 1, Garage, needs a location: with GPS off, the app asks in an alert to turn
        // it on instead of opening anything.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        logIn("dana@example.com", "gate1234");
        AppController.getInstance().SaveRemoteIndex(1);
        start(MainActivity.class, new Intent());
        TextView alert = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("GPS is disabled in your device. Would you like to enable it?", alert.getText().toString());

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity main = start(MainActivity.class, new Intent());
        assertEquals("Garage", text(main, R.id.main_gate_selected));

        click(main, R.id.ivOpenMain);
        // A fix accurate to 50 m is not good enough: the progress text asks for a better reading
        // and nothing is activated.
        shadowOf(lm).simulateLocation(fix(-33.9240, 18.4240, 50));
        waitFor("a fix", () -> text(main, R.id.textViewProgress).contains("waiting for a better reading"));
        assertTrue(api.activations.isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));  // the next fix, a second later
        // The 5 m fix is used, and its coordinates end the logged activation.
        shadowOf(lm).simulateLocation(fix(-33.92485, 18.42405, 5));
        assertEquals("Successful !", dialog("Activation"));
        assertTrue(api.activations.get(0).endsWith("/-33.92485/18.42405"));
    }

    @Test
    public void aWaitForAFixPausesWithTheScreenAndEndsWithANewTap() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        logIn("dana@example.com", "gate1234");
        AppController.getInstance().SaveRemoteIndex(1);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        MainActivity main = screen.get();

        // the user leaves while waiting: a fix then opens nothing; back on the screen, the next fix does
        click(main, R.id.ivOpenMain);
        // While the screen is stopped, a 5 m fix opens nothing; after resuming and a second's
        // wait, the next fix opens relay 1 once with that fix's coordinates.
        screen.pause().stop();
        shadowOf(lm).simulateLocation(fix(-33.92485, 18.42405, 5));
        screen.start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(lm).simulateLocation(fix(-33.9249, 18.4240, 5));
        assertEquals("Successful !", dialog("Activation"));
        assertEquals(1, api.activations.size());
        // The longitude 18.4240 is logged as 18.424, the double's own string form.
        assertTrue(api.activations.get(0).endsWith("/1/" + AppController.getInstance().getUserID() + "/-33.9249/18.424"));

        // a second tap before a good fix takes the first one's place: the gate opens once, for the last tap
        click(main, R.id.ivOpenMain);
        // The pedestrian tap replaces the pending main tap, so the single good fix gives one
        // relay-2 activation, and afterwards no GPS listener is left registered.
        click(main, R.id.ivOpenPed);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(lm).simulateLocation(fix(-33.92485, 18.42405, 5));
        assertEquals("Successful !", dialog("Activation"));
        assertTrue(api.activations.get(1).contains("/2/"));
        assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    /**
     * Builds a GPS fix stamped with the current wall-clock time and elapsed-realtime time, so it
     * reads as a new reading; the elapsed time follows the looper's clock, which idleFor moves
     * forward.
     */
    private static Location fix(double lat, double lon, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }
}
