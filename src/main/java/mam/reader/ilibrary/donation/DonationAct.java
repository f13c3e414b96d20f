// SKELETON: to be written by the issue on reviews, people and sharing (issue 8)
package mam.reader.ilibrary.donation;

import androidx.appcompat.app.AppCompatActivity;

public class DonationAct extends AppCompatActivity {
}
