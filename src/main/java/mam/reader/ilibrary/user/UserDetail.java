// SKELETON: to be written by the issue on reviews, people and sharing (issue 8)
package mam.reader.ilibrary.user;

import androidx.appcompat.app.AppCompatActivity;

public class UserDetail extends AppCompatActivity {

    public static final int LOAD_AUTHOR = 1;
    public static final int LOAD_USER = 2;
}
