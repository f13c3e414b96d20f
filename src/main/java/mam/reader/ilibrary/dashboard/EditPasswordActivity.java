package mam.reader.ilibrary.dashboard;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The password form of EditPasswordDialog as a screen; it closes once the new password is saved.
 */
public class EditPasswordActivity extends AppCompatActivity implements EditPasswordDialog.EditPasswordDialogListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new EditPasswordDialog(), "edit-password").commit();
        }
    }

    @Override
    public void onNewPasswordSaved() {
        finish();
    }
}
