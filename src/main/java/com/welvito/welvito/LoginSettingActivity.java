/*
 * Shows and changes how the user logs in, choosing among the normal, PIN and automatic modes held
 * by AppController. onCreate checks the radio button that matches the stored mode and shows that
 * mode's description. Each Set method stores its mode at once and updates the same description
 * text. Choosing PIN also opens PINActivity, with entryMode 1, on top of this screen.
 */
package com.welvito.welvito;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class LoginSettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_setting);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setLogo(R.drawable.ic_logotext);

        // A stored value that matches none of the three constants leaves every radio button
        // unchecked and the description as the layout defines it.
        switch (AppController.getInstance().getLoginStatus()) {
            case AppController.NORMAL_LOGIN:
                RadioButton rb1 = (RadioButton) findViewById(R.id.rbNormalLogon);
                rb1.setChecked(true);
                TextView myTV = (TextView) findViewById(R.id.selectedLoginSettingDescription);
                myTV.setText(R.string.normalLogonDescription);
                break;
            case AppController.PIN_LOGIN:
                RadioButton rb2 = (RadioButton) findViewById(R.id.rbPINLogon);
                rb2.setChecked(true);
                // myTV is declared in the first case. Switch cases share one scope, so the later
                // cases reassign it rather than declaring it again.
                myTV = (TextView) findViewById(R.id.selectedLoginSettingDescription);
                myTV.setText(R.string.pinLogonDescription);
                break;
            case AppController.AUTO_LOGIN:
                RadioButton rb3 = (RadioButton) findViewById(R.id.rbAutoLogon);
                rb3.setChecked(true);
                myTV = (TextView) findViewById(R.id.selectedLoginSettingDescription);
                myTV.setText(R.string.autoLogonDescription);
                break;
        }
    }

    /**
     * Returning true shows the menu. Its only handled item, menu_exit, closes this screen.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login_setting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_exit:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Public and taking a View so it can act as a click handler. The choice is stored as soon as
     * it is picked; there is no separate save step.
     */
    public void SetLogonNormal(View view) {
        AppController.getInstance().setLoginStatus(AppController.NORMAL_LOGIN);
        TextView myTV = (TextView) findViewById(R.id.selectedLoginSettingDescription);
        myTV.setText(R.string.normalLogonDescription);
    }

    public void SetLogonPIN(View view) {
        AppController.getInstance().setLoginStatus(AppController.PIN_LOGIN);
        TextView myTV = (TextView) findViewById(R.id.selectedLoginSettingDescription);
        myTV.setText(R.string.pinLogonDescription);

        // Started after the mode is stored, and without finish, so this screen stays beneath
        // PINActivity.
        Intent myIntent = new Intent(this, PINActivity.class);
        myIntent.putExtra("entryMode", 1);
        startActivity(myIntent);
    }

    public void SetLogonAuto(View view) {
        AppController.getInstance().setLoginStatus(AppController.AUTO_LOGIN);
        TextView myTV = (TextView) findViewById(R.id.selectedLoginSettingDescription);
        myTV.setText(R.string.autoLogonDescription);
    }

}
