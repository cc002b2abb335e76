/*
 * Robolectric tests that drive the device screens as a user would, against the seeded API stub:
 * choosing and refreshing the device list, the login mode and PIN, device settings, sign-up and
 * adding a device. Each test logs in through Harness.logIn and acts on views by id. It then checks
 * both the screen (dialogs, snackbars, texts) and the stub's stored records, reached through
 * api.devices and api.userByEmail. The stub is reseeded before every test, so changes made here do
 * not carry over into other tests.
 */
package com.welvito.welvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import apistub.ApiServer;

/** Devices, device settings, login settings and PIN, sign up, add a device. */
public class DeviceTest extends Harness {

    @Test
    public void pickADeviceAndRefreshTheList() {
        MainActivity main = logIn("dana@example.com", "gate1234");
        shadowOf(main).clickMenuItem(R.id.menu_devices);
        DeviceListActivity list = next(main, DeviceListActivity.class);
        // Dana's seeded list has two rows, in this order.
        assertEquals(Arrays.asList("Front Gate", "Garage"), rows(list, R.id.recycler_view_remotes, R.id.remoteName));
        // Tapping the second row closes the list, and a fresh MainActivity then shows Garage, so
        // the choice is stored and not held only by the list screen.
        tapRow(list, R.id.recycler_view_remotes, 1);
        assertTrue(list.isFinishing());
        assertEquals("Garage", text(start(MainActivity.class, new Intent()), R.id.main_gate_selected));

        // the server now also lists an allocated gate and a token gate named by the user
        ApiServer.User dana = api.userByEmail("dana@example.com");
        // Shed belongs to alex; an Allocation entry keyed by dana's id makes it one of her gates
        // without her owning it.
        ApiServer.Device shed = api.addDevice("WG-3001", "Shed", api.userByEmail("alex@example.com").id);
        shed.allocated.put(dana.id, new ApiServer.Allocation());
        ApiServer.Token token = new ApiServer.Token();
        token.id = 99;
        // The token points at whichever device the map yields first, since it only needs an
        // existing device; dana's own label "Mum's gate" is the text the list is expected to show
        // for it.
        token.deviceId = api.devices.values().iterator().next().id;
        token.pin = "555555";
        token.holders.put(dana.id, "Mum's gate");
        api.tokens.put(token.id, token);

        list = start(DeviceListActivity.class, new Intent());
        shadowOf(list).clickMenuItem(R.id.menu_refresh);
        // shown is a separate variable because the lambda below cannot capture list, which is
        // reassigned.
        DeviceListActivity shown = list;
        waitFor("refreshed list", () -> rows(shown, R.id.recycler_view_remotes, R.id.remoteName).size() == 4);
        // After the refresh, the allocated gate and then the token gate follow the two existing
        // rows, and the fourth in-memory remote keeps the token id 99.
        assertEquals(Arrays.asList("Front Gate", "Garage", "Shed", "Mum's gate"), rows(list, R.id.recycler_view_remotes, R.id.remoteName));
        assertEquals(99, AppController.getInstance().remotes.get(3).tokenID);

        // With dana's user record gone from the stub, the next refresh ends in an error dialog
        // carrying the server's text.
        api.users.remove(dana.id);
        shadowOf(list).clickMenuItem(R.id.menu_refresh);
        assertEquals("Unknown user", dialog("Refresh Error"));
    }

    @Test
    public void loginSettingsAreKept() {
        MainActivity main = logIn("dana@example.com", "gate1234");
        drawer(main, R.id.nav_login_settings);
        LoginSettingActivity settings = next(main, LoginSettingActivity.class);
        // Normal logon is the default before any choice is made.
        assertTrue(((RadioButton) settings.findViewById(R.id.rbNormalLogon)).isChecked());
        click(settings, R.id.rbAutoLogon);
        assertEquals(settings.getString(R.string.autoLogonDescription), text(settings, R.id.selectedLoginSettingDescription));

        // A new instance still has auto logon checked, so the choice outlives the screen.
        settings = start(LoginSettingActivity.class, new Intent());
        assertTrue(((RadioButton) settings.findViewById(R.id.rbAutoLogon)).isChecked());
        click(settings, R.id.rbPINLogon);
        // Choosing PIN logon starts the PIN screen in entry mode 1, the same mode used below to
        // set a PIN, and switches the login status straight away.
        Intent pin = shadowOf(settings).getNextStartedActivity();
        assertEquals(1, pin.getIntExtra("entryMode", 0));
        assertEquals(AppController.PIN_LOGIN, AppController.getInstance().getLoginStatus());
    }

    @Test
    public void pinIsSetThenLogsIn() {
        // with PIN logon chosen but no PIN yet, the PIN screen sends the user to log in
        logIn("dana@example.com", "gate1234");
        // Clearing isLoggedOn stands in for a restart, so MainActivity asks for the PIN; with none
        // set yet, PINActivity passes the user on to LoginActivity.
        AppController.getInstance().setLoginStatus(AppController.PIN_LOGIN);
        AppController.getInstance().isLoggedOn = false;
        PINActivity pin = next(start(MainActivity.class, new Intent()), PINActivity.class);
        next(pin, LoginActivity.class);

        pin = start(PINActivity.class, new Intent().putExtra("entryMode", 1));
        // Three digits are refused and no PIN is stored; four digits are accepted and close the
        // screen.
        type(pin, R.id.pin, "123");
        click(pin, R.id.pinButton);
        assertEquals("The PIN must have at least 4 digits", dialog("PIN"));
        assertFalse(AppController.getInstance().isPINSet());
        type(pin, R.id.pin, "4321");
        click(pin, R.id.pinButton);
        assertTrue(pin.isFinishing());

        // Now MainActivity asks for the PIN; a wrong PIN gives an error dialog, and the right one
        // returns to a MainActivity that starts nothing more and shows the first gate.
        pin = next(start(MainActivity.class, new Intent()), PINActivity.class);
        type(pin, R.id.pin, "1111");
        click(pin, R.id.pinButton);
        assertEquals("The PIN is wrong, please try again", dialog("PIN Error"));
        type(pin, R.id.pin, "4321");
        click(pin, R.id.pinButton);
        MainActivity main = next(pin, MainActivity.class);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("Front Gate", text(main, R.id.main_gate_selected));
    }

    /**
     * Opens device settings from the drawer and waits until the open-time field shows 10, the
     * value the seeded device reports, as the sign that the settings have loaded; typing before
     * that could be overwritten by the loaded values.
     */
    private SettingsTabbedActivity openSettings(MainActivity main) {
        drawer(main, R.id.nav_device_settings);
        SettingsTabbedActivity s = next(main, SettingsTabbedActivity.class);
        waitFor("settings loaded", () -> text(s, R.id.maxOpenTime).equals("10"));
        return s;
    }

    @Test
    public void pingAndWifi() {
        SettingsTabbedActivity s = openSettings(logIn("dana@example.com", "gate1234"));
        click(s, R.id.pingButton);
        assertEquals("The Ping was successfully replied to", dialog("Ping Success"));

        // With SSID and password empty, the confirmation dialog still comes first, and the
        // missing-SSID snackbar shows only after confirming.
        click(s, R.id.setWiFiButton);
        confirm("Change Wifi Success");
        snackbar(s, "Please Supply a WiFi SSID");

        type(s, R.id.ssid, "HomeNet");
        type(s, R.id.password, "secret99");
        click(s, R.id.setWiFiButton);
        confirm("Change Wifi Success");
        assertEquals("Wifi has been changed", dialog("Chnage Wifi Success"));
        // The stub's device record, found by the first remote's gateRemoteID, now holds the new
        // SSID and password.
        ApiServer.Device front = api.devices.get(AppController.getInstance().remotes.get(0).gateRemoteID);
        assertEquals("HomeNet", front.ssid);
        assertEquals("secret99", front.wifiPassword);
    }

    /**
     * Waits for the latest dialog to show, presses its positive button and runs the main looper so
     * the work behind that click happens before the test goes on.
     */
    private static void confirm(String title) {
        waitFor("confirm " + title, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openCloseSettingsAndNames() {
        MainActivity main = logIn("dana@example.com", "gate1234");
        SettingsTabbedActivity s = openSettings(main);
        ApiServer.Device front = api.devices.get(AppController.getInstance().remotes.get(0).gateRemoteID);
        assertTrue(((CheckBox) s.findViewById(R.id.checkBoxOpenCloseSensor)).isChecked());

        type(s, R.id.maxOpenTime, "");
        click(s, R.id.setOnOffButton);
        snackbar(s, "Please supply an Open notification time in Minutes");
        type(s, R.id.maxOpenTime, "25");
        // Each checkbox click toggles it: the sensor box starts checked and ends unchecked, and
        // the notify box ends checked, which matches the stored false sensor and true notify
        // flags.
        click(s, R.id.checkBoxOpenClose);
        click(s, R.id.checkBoxOpenCloseSensor);
        click(s, R.id.setOnOffButton);
        assertEquals("Open Close settings changed", dialog("Open Close settings"));
        assertEquals(25, front.maxOpenTime);
        assertTrue(front.openCloseNotify);
        assertFalse(front.openCloseSensor);

        // An empty second relay name blocks the save with a snackbar; with all three names filled
        // in, the device's name changes on the stub.
        type(s, R.id.relay2_name, "");
        click(s, R.id.saveNamesButton);
        snackbar(s, "Please Supply a Name for the Second Relay");
        type(s, R.id.device_name, "Main Entrance");
        type(s, R.id.relay1_name, "CARS");
        type(s, R.id.relay2_name, "PEOPLE");
        click(s, R.id.saveNamesButton);
        assertEquals("The Names have been updated", dialog("Change Names Success"));
        assertEquals("Main Entrance", front.name);

        // A fresh MainActivity shows the new device and relay names, so the change also reached
        // the stored remote list.
        main = start(MainActivity.class, new Intent());
        assertEquals("Main Entrance", text(main, R.id.main_gate_selected));
        assertEquals("CARS", text(main, R.id.textViewMAIN));
        assertEquals("PEOPLE", text(main, R.id.textViewPedestrian));
    }

    @Test
    public void setThisMobileAsMaster() {
        MainActivity main = logIn("dana@example.com", "gate1234");
        // Deleting the instance id leaves no push token, so setting this phone as master fails
        // with a dialog; getToken then makes a new token, and the second try stores exactly that
        // token on the user.
        FirebaseInstanceId.getInstance().deleteInstanceId();
        SettingsTabbedActivity s = openSettings(main);
        click(s, R.id.setMasterButton);
        assertEquals("Sorry, the Token for this mobile cannot be found", dialog("Ping Error"));

        String token = FirebaseInstanceId.getInstance().getToken();
        s = openSettings(main);
        click(s, R.id.setMasterButton);
        // The save goes over the network, so the test waits for gcmTokenSaved before reading the
        // user record.
        waitFor("token saved", () -> AppController.getInstance().gcmTokenSaved());
        assertEquals(token, api.userByEmail("dana@example.com").gcmToken);
    }

    @Test
    public void signUpThenLogIn() {
        LoginActivity login = launch();
        login.ShowSignUp(null);
        RegisterActivity register = next(login, RegisterActivity.class);
        type(register, R.id.fullName, "Sam New");
        type(register, R.id.email, "dana@example.com");
        type(register, R.id.password, "sam12345");
        click(register, R.id.registerButton);
        // An existing email is refused first; then an empty full name gives the missing-fields
        // message even though email and password are still filled in.
        assertEquals("An account with this email already exists", dialog("Sign Up Error"));
        type(register, R.id.fullName, "");
        click(register, R.id.registerButton);
        assertEquals("Please fill in your full name, email and password", dialog("Sign Up Error"));

        type(register, R.id.fullName, "Sam New");
        type(register, R.id.email, "sam@example.com");
        click(register, R.id.registerButton);
        assertEquals("Your account was created, you can now log in", dialog("Sign Up"));
        next(register, LoginActivity.class);
        // A newly signed-up user has no remotes, and the main screen then shows an empty gate
        // name.
        MainActivity main = logIn("sam@example.com", "sam12345");
        assertTrue(AppController.getInstance().remotes.isEmpty());
        assertEquals("", text(main, R.id.main_gate_selected));
    }

    @Test
    public void addADevice() {
        MainActivity main = logIn("dana@example.com", "gate1234");
        drawer(main, R.id.nav_add_remote);
        AddDeviceActivity add = next(main, AddDeviceActivity.class);
        type(add, R.id.serialNumber, "WG-1001");
        type(add, R.id.device_name, "Mine");
        click(add, R.id.addDeviceButton);
        // A serial that already belongs to an account is refused.
        assertEquals("This gate opener already belongs to an account", dialog("Error"));

        // The serial is typed in lower case and is still accepted.
        type(add, R.id.serialNumber, "wg-2001");
        type(add, R.id.device_name, "Back Gate");
        click(add, R.id.addDeviceButton);
        assertEquals("The device was added", dialog("Device Added"));
        // After adding, the app opens the device list; the new row shows only once the list has
        // loaded, hence the wait.
        DeviceListActivity list = next(add, DeviceListActivity.class);
        waitFor("new device listed", () -> rows(list, R.id.recycler_view_remotes, R.id.remoteName).contains("Back Gate"));
    }
}
