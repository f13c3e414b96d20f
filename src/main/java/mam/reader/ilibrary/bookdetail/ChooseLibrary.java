// SKELETON: to be written by the issue on book and video detail (issue 6)
package mam.reader.ilibrary.bookdetail;

import androidx.appcompat.app.AppCompatActivity;

public class ChooseLibrary extends AppCompatActivity {
}
