// SKELETON: to be written by the issue on the physical library (issue 11)
package mam.reader.ilibrary.opac;

import androidx.appcompat.app.AppCompatActivity;

public class PhysicalLibraryMain extends AppCompatActivity {

    public static final int GOBOOK = 50;
}
