/*
 * Shows a library membership sign-up web page inside a WebView, with back and share handlers and a
 * popup menu that can share the page or open the same address in Chrome. onCreate looks up the
 * views and attaches a WebViewClient, which keeps navigation in the WebView and hides the loading
 * indicators when a page finishes. It also attaches a WebChromeClient that reports load progress
 * in the window title. The uri field is set once in onCreate and read by the share and menu
 * handlers, so those rely on onCreate having run first.
 */
package mam.reader.ilibrary.opac.detailopac;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.view.MocoTextView;

public class SignUpMemberOpac extends AppCompatActivity {

    WebView wvSignUp;
    MocoTextView tvTitle;
    String uri;
    ProgressBar progressBar;
    View vProgress;

    ZalvivioApp app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_member_opac);

        // The Application is cast to ZalvivioApp so the share and toast helpers used below can be
        // reached through it.
        app = (ZalvivioApp) getApplication();

        wvSignUp = findViewById(R.id.sign_up_member_webView);
        tvTitle = findViewById(R.id.sign_up_member_tvTitleToolbar);
        progressBar = findViewById(R.id.sign_up_member_progress);
        vProgress = findViewById(R.id.sign_up_member_vProgress);

        uri = "http://opac.library.example:8123/inlislite3/pendaftaran";

        wvSignUp.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Both the overlay view and the progress bar are hidden on every finished page,
                // including pages reached by following links.
                vProgress.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }

            // Loading the link in this same view and returning true keeps every followed link
            // inside the WebView instead of handing it to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        wvSignUp.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                SignUpMemberOpac.this.setTitle("Loading...");
                // The WebView reports 0 to 100, while Activity.setProgress expects 0 to 10000, so
                // the value is scaled by 100: 45 becomes 4500.
                SignUpMemberOpac.this.setProgress(progress * 100);
                // The title reads Loading... on each update until progress reaches 100, when it
                // switches back to the app label.
                if (progress == 100)
                    SignUpMemberOpac.this.setTitle(R.string.ilibrary_label);
            }
        });

        if (uri != null) {
            progressBar.setVisibility(View.VISIBLE);
            // JavaScript is enabled before the first load so the sign-up page's scripts run from
            // the start.
            wvSignUp.getSettings().setJavaScriptEnabled(true);
            wvSignUp.loadUrl(uri);
        } else {
            finish();
        }

    }

    public void back(View v){
        finish();
    }

    public void share(View v){
        app.shareLinkOrText(SignUpMemberOpac.this, uri, "Share URL");
    }

    public void moreAction(final View v) {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.signup_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.sign_up_menu_share:
                        app.shareLinkOrText(SignUpMemberOpac.this, uri, "Share");
                        break;
                    case R.id.sign_up_menu_open_chrome:
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // An explicit component targets Chrome's main activity, so the intent
                            // resolves only when Chrome is installed; otherwise startActivity
                            // throws ActivityNotFoundException, which is caught below and shown as
                            // a short toast.
                            intent.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.google.android.apps.chrome.Main"));
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            intent.setData(Uri.parse(uri));
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                            app.shortToast("Chrome tidak ditemukan");
                        }
                        break;

                }
                return true;
            }
        });
        popup.show();
    }

}
