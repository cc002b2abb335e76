package com.welvito.welvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import apistub.ApiServer;

/** Tokens (list, add, edit, quick), using another's token, users of a device. */
public class TokenTest extends Harness {

    private static TokenListActivity tokenList(MainActivity main) {
        drawer(main, R.id.nav_produce_token);
        TokenListActivity list = next(main, TokenListActivity.class);
        waitFor("tokens loaded", () -> !rows(list, R.id.recycler_view_tokens, R.id.tokenName).isEmpty()
                || list.findViewById(R.id.no_tokens).getVisibility() == View.VISIBLE);
        return list;
    }

    private static void fill(AddTokenActivity add, String name, String from, String to, String days, String times, String max) {
        type(add, R.id.token_name, name);
        type(add, R.id.date_from, from);
        type(add, R.id.date_to, to);
        type(add, R.id.days_of_the_week, days);
        type(add, R.id.time_ranges, times);
        type(add, R.id.max_use_qty, max);
    }

    @Test
    public void addTokenThenItIsListedWithItsPin() {
        MainActivity main = logIn("dana@example.com", "gate1234");
        TokenListActivity list = tokenList(main);
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_tokens).getVisibility());

        shadowOf(list).clickMenuItem(R.id.menu_add);
        AddTokenActivity add = next(list, AddTokenActivity.class);
        fill(add, "Cleaner", "2026-01-05", "2099-12-31 18:00", "135", "8:00-17:00", "3");
        click(add, R.id.addTokenButton);
        assertEquals("The time range must read like 08:00;17:00", dialog("Error"));

        type(add, R.id.time_ranges, "08:00;17:00");
        click(add, R.id.pedestrian);
        click(add, R.id.addTokenButton);
        String added = dialog("Token Added");
        ApiServer.Token made = api.tokens.values().iterator().next();
        assertEquals("The PIN of this token is " + made.pin, added);
        assertTrue(add.isFinishing());
        assertTrue(made.pedestrian);
        assertEquals(3, made.maxUse);

        TokenListActivity again = tokenList(main);
        assertEquals(Collections.singletonList("Cleaner"), rows(again, R.id.recycler_view_tokens, R.id.tokenName));
        assertEquals(Collections.singletonList(made.pin), rows(again, R.id.recycler_view_tokens, R.id.tokenPIN));
        assertEquals(Collections.singletonList("2026-01-05  to 2099-12-31 18:00"), rows(again, R.id.recycler_view_tokens, R.id.dateRange));
        assertEquals(View.GONE, again.findViewById(R.id.no_tokens).getVisibility());
    }

    @Test
    public void tapATokenToSeeAndRenameIt() {
        MainActivity main = logIn("dana@example.com", "gate1234");
        TokenListActivity first = tokenList(main);
        shadowOf(first).clickMenuItem(R.id.menu_add);
        AddTokenActivity add = next(first, AddTokenActivity.class);
        fill(add, "Cleaner", "2026-01-05 00:00", "2026-02-27", "135", "08:00;17:00", "4");
        click(add, R.id.addTokenButton);
        dialog("Token Added");
        ApiServer.Token made = api.tokens.values().iterator().next();

        TokenListActivity list = tokenList(main);
        tapRow(list, R.id.recycler_view_tokens, 0);
        Intent intent = shadowOf(list).peekNextStartedActivity();
        assertEquals("from: 2026-01-05 \nto 2026-02-27 \ndays allowed: Mo We Fr \nMax Usage: 4\nTime Range: 08:00 to 17:00",
                intent.getStringExtra("description"));
        EditTokenActivity edit = next(list, EditTokenActivity.class);
        assertEquals("Cleaner", text(edit, R.id.token_name));
        assertEquals(made.pin, text(edit, R.id.tokenPIN));

        type(edit, R.id.token_name, "");
        click(edit, R.id.saveTokenButton);
        assertEquals("Please give the token a name", dialog("Error"));
        type(edit, R.id.token_name, "Window cleaner");
        click(edit, R.id.saveTokenButton);
        waitFor("saved", edit::isFinishing);
        assertEquals(Collections.singletonList("Window cleaner"), rows(tokenList(main), R.id.recycler_view_tokens, R.id.tokenName));
    }

    @Test
    public void useAnothersToken() {
        MainActivity dana = logIn("dana@example.com", "gate1234");
        AppController.getInstance().SaveRemoteIndex(1);
        drawer(dana, R.id.nav_quick_token);
        QuickTokenActivity quick = next(dana, QuickTokenActivity.class);
        click(quick, R.id.addTokenButton);
        waitFor("PIN", () -> text(quick, R.id.tokenPIN).length() == 6);
        String pin = text(quick, R.id.tokenPIN);
        drawer(dana, R.id.nav_logoff);

        MainActivity alex = logIn("alex@example.com", "alex1234");
        drawer(alex, R.id.nav_use_token);
        UseTokenActivity use = next(alex, UseTokenActivity.class);
        type(use, R.id.token_pin, "000000");
        type(use, R.id.token_name, "Dana's garage");
        click(use, R.id.useTokenButton);
        assertEquals("No token was found with that PIN", dialog("Error"));

        type(use, R.id.token_pin, pin);
        click(use, R.id.useTokenButton);
        assertEquals("The Device for this Token was Added", dialog("Token Added"));
        DeviceListActivity list = next(use, DeviceListActivity.class);
        waitFor("token device listed", () -> rows(list, R.id.recycler_view_remotes, R.id.remoteName)
                .equals(Arrays.asList("Front Gate", "Dana's garage")));
        assertTrue(AppController.getInstance().remotes.get(1).tokenID > 0);
    }

    @Test
    public void quickTokenShowsItsPinAndIsListed() {
        MainActivity main = logIn("dana@example.com", "gate1234");
        drawer(main, R.id.nav_quick_token);
        QuickTokenActivity quick = next(main, QuickTokenActivity.class);
        assertEquals("Front Gate", text(quick, R.id.main_gate_selected));
        click(quick, R.id.addTokenButton);
        waitFor("PIN", () -> !text(quick, R.id.tokenPIN).isEmpty());
        ApiServer.Token made = api.tokens.values().iterator().next();
        assertEquals(made.pin, text(quick, R.id.tokenPIN));
        assertEquals(1, made.maxUse);
        assertEquals("1234567", made.days);
        assertEquals(Collections.singletonList("Quick token"), rows(tokenList(main), R.id.recycler_view_tokens, R.id.tokenName));

        // a user who may not make tokens for this gate is refused
        drawer(main, R.id.nav_logoff);
        api.devices.get(made.deviceId).allocated.get(api.userByEmail("alex@example.com").id).allowTokens = false;
        main = logIn("alex@example.com", "alex1234");
        drawer(main, R.id.nav_quick_token);
        QuickTokenActivity refused = next(main, QuickTokenActivity.class);
        click(refused, R.id.addTokenButton);
        assertEquals("You may not make tokens for this device", dialog("Error"));
    }

    @Test
    public void ownerChangesWhetherAUserCanOpen() {
        MainActivity main = logIn("dana@example.com", "gate1234");
        drawer(main, R.id.nav_users);
        UserListActivity users = next(main, UserListActivity.class);
        waitFor("users", () -> !rows(users, R.id.recycler_view_users, R.id.userName).isEmpty());
        assertEquals(Collections.singletonList("Alex Neighbour"), rows(users, R.id.recycler_view_users, R.id.userName));
        assertEquals(Collections.singletonList("alex@example.com"), rows(users, R.id.recycler_view_users, R.id.userEmail));
        assertEquals(Collections.singletonList("Allow Tokens"), rows(users, R.id.recycler_view_users, R.id.allowTokens));
        assertEquals(Collections.singletonList("Can Open Gate"), rows(users, R.id.recycler_view_users, R.id.status));

        tapRow(users, R.id.recycler_view_users, 0);
        waitFor("new status", () -> rows(users, R.id.recycler_view_users, R.id.status).equals(Collections.singletonList("Cannot Open Gate")));
        ApiServer.Device front = api.devices.get(AppController.getInstance().remotes.get(0).gateRemoteID);
        int alex = api.userByEmail("alex@example.com").id;
        assertEquals(0, front.allocated.get(alex).status);

        front.allocated.remove(alex);
        tapRow(users, R.id.recycler_view_users, 0);
        assertEquals("That user is not allocated to this device", dialog("Error"));
    }
}
