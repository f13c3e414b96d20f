// SKELETON: to be written by the issue on download and readers (issue 7)
package mam.reader.ilibrary.epubreader;

import androidx.appcompat.app.AppCompatActivity;

public class EPubReaderAct extends AppCompatActivity {
}
