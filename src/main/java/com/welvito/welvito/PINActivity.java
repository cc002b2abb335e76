/*
 * Either stores a new PIN or unlocks the app with the saved one, chosen by the entryMode extra
 * that onCreate reads; EnterPIN branches on that same value.
 */
package com.welvito.welvito;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * With entryMode 1 it sets the PIN; otherwise it logs the saved user in with that PIN.
 */
public class PINActivity extends AppCompatActivity {

    private int entryMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);

        entryMode = getIntent().getIntExtra("entryMode", 0);
        // Any value but 1, including a missing extra, means unlock mode; without a saved PIN that
        // mode is skipped and the login screen opens instead.
        if (entryMode == 1) {
            ((TextView) findViewById(R.id.pinPrompt)).setText("Choose a PIN of at least 4 digits");
        } else if (!AppController.getInstance().isPINSet()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }

    public void EnterPIN(View view) {
        String pin = ((EditText) findViewById(R.id.pin)).getText().toString();

        if (entryMode == 1) {
            // Only length is checked: for example 123 is refused and the screen stays open, while
            // 1234 is saved.
            if (pin.length() < 4) {
                ShowError.Show("PIN", "The PIN must have at least 4 digits", this);
                return;
            }
            AppController.getInstance().setPIN(pin);
            Toast.makeText(this, "PIN saved", Toast.LENGTH_SHORT).show();
            finish();
        } else if (AppController.getInstance().checkPIN(pin)) {
            // Marks the session logged on before MainActivity starts; a wrong PIN leaves the
            // screen open for another attempt.
            AppController.getInstance().isLoggedOn = true;
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            ShowError.Show("PIN Error", "The PIN is wrong, please try again", this);
        }
    }
}
