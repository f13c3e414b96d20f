// SKELETON: to be written by the issue on start and home (issue 5)
package mam.reader.ilibrary.epustaka;

import androidx.appcompat.app.AppCompatActivity;

public class EpustakaActivity extends AppCompatActivity {
}
