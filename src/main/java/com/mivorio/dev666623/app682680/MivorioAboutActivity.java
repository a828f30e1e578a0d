package com.mivorio.dev666623.app682680;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class MivorioAboutActivity extends AppCompatActivity {
    /**
     * Null when the layout has no view with the toolbar id.
     */
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            Log.e("MivorioAboutActivity", "Could not find toolbar in layout.");
        }

        // Read after setSupportActionBar so it is the toolbar-backed bar; it can still be null if
        // the toolbar was missing and the theme provides no action bar.
        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);

            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView tv = (TextView)findViewById(R.id.app_version);
        if (tv != null) {
            // The resource text is parsed as HTML, so markup in it or in the version name is
            // rendered rather than shown literally.
            tv.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionInfo.getVersionName(this))));
        }

        tv = (TextView)findViewById(R.id.app_developer);
        if (tv != null) {
            // Without LinkMovementMethod the anchor produced by Html.fromHtml is only styled and
            // does not respond to taps.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv.setText(
                    Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b><a href=\"http://www.mivorio.com/profiles/exampledev\">exampledev</a></b>")));
            tv.setVisibility(View.VISIBLE);
        }

        tv = (TextView)findViewById(R.id.build_version);
        if (tv != null) {
            tv.setText(getString(R.string.about_dialog_build_version, "5.1.1/457"));
        }

        tv = (TextView)findViewById(R.id.copyright);
        if (tv != null) {
            tv.setText(getString(R.string.about_dialog_copyright, "2018"));
        }

        final View analyticsNoticeView = findViewById(R.id.analytics_notice);
        if (analyticsNoticeView != null) {
            // The notice follows AnalyticsManager.isEnabled() when the screen is created and is
            // not updated while it stays open.
            analyticsNoticeView.setVisibility(AnalyticsManager.isEnabled() ? View.VISIBLE : View.GONE);
        }

        // Open the Mivorio website when the logo or banner is clicked
        final View.OnClickListener onAboutClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The catch turns an ActivityNotFoundException from opening the page into a
                    // short error toast instead of a crash.
                    BrowserLauncher.openUrl(v.getContext(), "http://www.mivorio.com/?utm_source=about&utm_medium=app&utm_campaign=mivorio_app");
                } catch (ActivityNotFoundException anfe) {
                    Toast.makeText(v.getContext(), R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                }
            }
        };

        View v = findViewById(R.id.about_separator);
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }

        tv = (TextView)findViewById(R.id.about_mivorio);
        if (tv != null) {
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv.setText(
                    Html.fromHtml(getString(R.string.about_dialog_mivorio_blurb, "<b><a href=\"http://www.mivorio.com/profiles/exampledev\">Mivorio</a></b>")));
        }

        v = findViewById(R.id.mivorio_logo);
        if (v != null) {
            // The logo and the banner share one listener instance.
            v.setOnClickListener(onAboutClickListener);
        }

        v = findViewById(R.id.mivorio_banner);
        if (v != null) {
            v.setOnClickListener(onAboutClickListener);
        }

        TextView customTextView = (TextView) findViewById(R.id.custom_text);
        if (customTextView != null) {
            // The custom text view is hidden on this screen whatever the layout sets.
            customTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // android.R.id.home is the up arrow enabled above; finish closes the screen directly, and
        // the call still falls through to the superclass.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        final String title = "About " + getString(R.string.app_name);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
