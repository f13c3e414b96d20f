// SKELETON: to be written by the issue on the PDFium reader and the book reader module (issue 9)
package mam.reader.ilibrary.pdfreader;

import androidx.appcompat.app.AppCompatActivity;

public class PDFTocBmActivity extends AppCompatActivity {
}
