package com.folioreader.view;

import android.view.View;

/**
 * What the reader toolbar's buttons ask of the reader.
 */
public interface FolioToolbarCallback {
    void startContentHighlightActivity();

    void back();

    void bookmark();

    void showSearch();

    void moreOption(View view);

    void showConfigBottomSheetDialogFragment();
}
