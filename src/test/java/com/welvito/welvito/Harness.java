/*
 * Base for the Robolectric tests: it starts the API stub once per run and reseeds it before every
 * test, and gives helpers that act the way a user would. Screens are opened with start, and
 * followed with next or waitForNext when one activity starts another; they are then read or driven
 * by view id. Dialogs and snackbars are awaited with waitFor, which keeps running the main looper
 * while network answers arrive from other threads.
 */
package com.welvito.welvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import apistub.ApiServer;

/** Starts the API stand-in once, gives each test the seeded world, and drives screens as a user. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {

    /**
     * Static, so one stub serves every test class in the run; seed restores its data for each
     * test.
     */
    protected static ApiServer api;

    @Before
    public void startApi() throws Exception {
        if (api == null) {
            api = new ApiServer();
            api.start();
        }
        // Reseeding happens every time, so each test starts with the same users, devices and
        // tokens, whatever earlier tests changed.
        api.seed();
        // the user allowed contacts when the main screen first asked
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds; Volley answers arrive there. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Gives the condition 20 s of real time; each round moves the looper clock 10 ms on and
        // then sleeps 10 ms so network threads can post their answers, about 1000 rounds before it
        // fails.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup takes the activity through create, start, postCreate, resume and visible, so its
        // views are laid out and usable.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Opens the activity that the given one started, checking its class. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        // getNextStartedActivity removes the intent from the queue, so each started activity can
        // be followed only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) intent = shadowOf(from).getNextStartedActivity();  // a permission prompt
        assertNotNull("no activity was started by " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // A new instance is built from the recorded intent, so its extras arrive as sent.
        return start(expected, intent);
    }

    protected static <T extends Activity> T waitForNext(Activity from, Class<T> expected) {
        // peek leaves the intent in the queue for next to take.
        waitFor(expected.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from, expected);
    }

    /** A new user opens the launcher and lands on the login screen. */
    protected static LoginActivity launch() {
        return next(start(MainActivity.class, new Intent()), LoginActivity.class);
    }

    protected static MainActivity logIn(String email, String password) {
        LoginActivity login = launch();
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        // The login answer arrives asynchronously, so the MainActivity it starts is awaited
        // instead of expected at once.
        login.findViewById(R.id.loginButton).performClick();
        return waitForNext(login, MainActivity.class);
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected static String text(Activity a, int id) {
        // Searching from the decor view finds ids anywhere in the window, not only in the content
        // layout.
        return text(a.getWindow().getDecorView(), id);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        v.performClick();
    }

    protected static void drawer(MainActivity main, int itemId) {
        // Calls the activity's item handler directly with the drawer menu's item, without opening
        // the drawer.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(itemId));
    }

    private static RecyclerView laidOut(Activity a, int recyclerId) {
        // Running the looper first lets pending layout and adapter updates finish, so the rows
        // exist as children.
        shadowOf(Looper.getMainLooper()).idle();
        return a.findViewById(recyclerId);
    }

    /** The text of view textId in each row of the list on screen. */
    protected static List<String> rows(Activity a, int recyclerId, int textId) {
        RecyclerView rv = laidOut(a, recyclerId);
        List<String> texts = new ArrayList<>();
        // Only rows attached as children are read, so a row scrolled off screen is missing from
        // the result.
        for (int i = 0; i < rv.getChildCount(); i++) texts.add(text(rv.getChildAt(i), textId));
        return texts;
    }

    protected static void tapRow(Activity a, int recyclerId, int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, which
        // ends here in a NullPointerException.
        laidOut(a, recyclerId).findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Waits for a snackbar with this text on the screen; the one before it may still be fading out. */
    protected static void snackbar(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        waitFor("snackbar " + text, () -> {
            // found keeps its matches between rounds, so the wait ends as soon as a matching view
            // has been seen once.
            a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        });
    }

    /** Waits for a dialog with this title, returns its message and closes it with its button. */
    protected static String dialog(String title) {
        waitFor("dialog " + title, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only the latest dialog is checked; the wait goes on until it is showing with this
            // exact title.
            return d != null && d.isShowing() && title.equals(dialogText(d, androidx.appcompat.R.id.alertTitle));
        });
        Dialog d = ShadowDialog.getLatestDialog();
        String message = dialogText(d, android.R.id.message);
        ((androidx.appcompat.app.AlertDialog) d).getButton(Dialog.BUTTON_NEUTRAL).performClick();
        // Pressing the neutral button and running the looper dismisses the dialog and runs its
        // click handler before the caller goes on, so a later call won't match this dialog again.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    private static String dialogText(Dialog d, int id) {
        TextView v = d.findViewById(id);
        // Gives null when the dialog has no view with that id, for example no message.
        return v == null ? null : v.getText().toString();
    }
}
