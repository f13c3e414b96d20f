/*
 * Fills a ListView from the Parcelable list extra "elibraries" through an adapter that calls back
 * onNext. onNext returns the choice and finishes.
 */
package mam.reader.ilibrary.bookdetail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.adapter.ChooseEPustakaAdapter;
import mam.reader.ilibrary.model.elibrary.ELibrary;

/**
 * Lists the e-libraries of the "elibraries" extra; the chosen one goes back as "library_id" and
 * "elibrary" with RESULT_OK.
 */
public class ChooseLibrary extends AppCompatActivity implements ChooseEPustakaAdapter.ChooseEPustakaAdapterListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_library);
        ChooseEPustakaAdapter adapter = new ChooseEPustakaAdapter(this, R.layout.choose_library_adapter);
        // The extra must be present, because a null list cannot be added.
        adapter.addAll(getIntent().<ELibrary>getParcelableArrayListExtra("elibraries"));
        ((ListView) findViewById(R.id.choose_library_lv)).setAdapter(adapter);
    }

    @Override
    public void onNext(ELibrary elib) {
        Intent data = new Intent();
        data.putExtra("library_id", elib.getLibrary().getId());
        data.putExtra("elibrary", elib);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Fits a layout onClick handler. Finishing without setResult returns RESULT_CANCELED.
     */
    public void back(View v) {
        finish();
    }
}
