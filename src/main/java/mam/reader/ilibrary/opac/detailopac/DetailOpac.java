// SKELETON: to be written by the issue on OPAC search, detail and booking (issue 12)
package mam.reader.ilibrary.opac.detailopac;

import androidx.appcompat.app.AppCompatActivity;

public class DetailOpac extends AppCompatActivity {

    public static final int FROM_COLLECTION_PAGE = 1;
    public static final int FROM_EXTENDS = 2;
    public static final int FROM_BOOKING_PAGE = 3;
    public static final int FROM_SEARCH_OPAC = 4;
    public static final int FROM_SHELF_PAGE_CURRENT_TAB = 5;
    public static final int FROM_SHELF_PAGE_AFFECTED_COLLECTION = 6;

    public static final String BUNDLE_PARAM_IS_FROM_CURRENT_TAB = "fromCurrentTab";
    public static final String BUNDLE_PARAM_FROM_WHERE = "fromWhere";
}
