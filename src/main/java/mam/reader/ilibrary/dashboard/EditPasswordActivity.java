// SKELETON: to be written by the issue on messaging and profile (issue 10)
package mam.reader.ilibrary.dashboard;

import androidx.appcompat.app.AppCompatActivity;

public class EditPasswordActivity extends AppCompatActivity {
}
