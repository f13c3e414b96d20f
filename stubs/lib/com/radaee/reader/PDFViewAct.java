// Stand-in for the Radaee PDF viewer's activity (a commercial viewer, not served by any registry; a plain stand-in,
// no viewer is rebuilt). The licence check stays in force: the viewer reads the licence that the app wrote into
// PreferenceManager, holds no key to verify it with, so it refuses it, shows the refusal, renders nothing and
// reports the viewer closed at the page it was asked to open.
package com.radaee.reader;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.radaee.preference.PreferenceManager;

public class PDFViewAct extends Activity {
    public static final String EXTRA_PATH = "com.radaee.reader.PATH";
    public static final String EXTRA_TITLE = "com.radaee.reader.TITLE";
    public static final String EXTRA_PAGE = "com.radaee.reader.PAGE";

    private static PDFViewAct listenerHolder;
    private static RecomendationListener recomendationListener;
    private static ClosedListener closedListener;

    public interface RecomendationListener {
        void recomendation();

        void lastRead(int page);

        void totalPage(int page);
    }

    public interface ClosedListener {
        void closed(int page);
    }

    /** The holder of the listeners that the next viewer reports to. */
    public static synchronized PDFViewAct get() {
        if (listenerHolder == null) listenerHolder = new PDFViewAct();
        return listenerHolder;
    }

    public PDFViewAct setRecomendationListener(RecomendationListener listener) {
        recomendationListener = listener;
        return this;
    }

    public PDFViewAct setClosedListener(ClosedListener listener) {
        closedListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceManager pref = PreferenceManager.Companion.getInstance();
        String refusal = "PDF viewer licence refused: the licence of \"" + pref.getString("license_company", "")
                + "\" <" + pref.getString("license_email", "") + ">, type " + pref.getInt("license_type", 0)
                + ", cannot be verified. \"" + getIntent().getStringExtra(EXTRA_TITLE) + "\" ("
                + getIntent().getStringExtra(EXTRA_PATH) + ") is not opened.";
        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setPadding(48, 48, 48, 48);
        message.setText(refusal);
        setContentView(message);
        Toast.makeText(this, refusal, Toast.LENGTH_LONG).show();
        ClosedListener listener = closedListener;
        closedListener = null;
        recomendationListener = null;
        if (listener != null) listener.closed(getIntent().getIntExtra(EXTRA_PAGE, 0));
    }
}
