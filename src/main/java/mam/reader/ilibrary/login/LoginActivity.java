// SKELETON: to be written by the issue on start and home (issue 5)
package mam.reader.ilibrary.login;

import androidx.appcompat.app.AppCompatActivity;

public class LoginActivity extends AppCompatActivity {
}
