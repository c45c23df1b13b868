/*
 * Screen that shows information about the app. onCreate inflates the layout, colours the status
 * bar on Lollipop and later, and installs the toolbar as the action bar with an up button. It then
 * fills each optional view it finds with formatted strings and click handlers. onStart and onStop
 * report the screen to analytics as a pair, and the up button closes the screen.
 */
package com.mivorio.dev128364.app129234;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

public class MivorioAboutActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Tint the status bar with the theme's primary dark color
            Window window = getWindow();
            // setStatusBarColor only takes effect when the window draws the system bar
            // backgrounds, so this flag must be added first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeUtils.getThemeColor(this, R.attr.colorPrimaryDark));
        }

        setContentView(R.layout.about_layout);

        // A missing toolbar is logged rather than fatal; the code then uses whatever action bar
        // the theme supplies, which may be null.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            Log.e("MivorioAboutActivity", "Could not find toolbar in layout.");
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            // Hides the app icon and shows the up arrow; pressing it is handled in
            // onOptionsItemSelected.
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            // The title string is a format that takes the app name as its argument.
            CharSequence dialogTitle = getString(R.string.about_dialog_title, getString(R.string.app_name));
            actionBar.setTitle(dialogTitle);
        }

        TextView appVersionView = (TextView) findViewById(R.id.app_version);
        if (appVersionView != null) {
            // The version is inserted into an HTML-formatted string, so markup in the resource is
            // rendered.
            String version = IntentLauncher.getAppVersion((Context) this);
            appVersionView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, version)));
        }

        TextView developedByLabel = (TextView) findViewById(R.id.app_developer);
        if (developedByLabel != null) {
            // LinkMovementMethod is what makes the anchor inside the HTML text clickable; without
            // it the link would display but not respond.
            developedByLabel.setMovementMethod(LinkMovementMethod.getInstance());
            String developedBy = getString(R.string.about_dialog_developed_by,
                    "<b><a href=\"https://www.mivorio.com\">Sample Developer</a></b>");
            developedByLabel.setText(Html.fromHtml(developedBy));
            developedByLabel.setVisibility(View.VISIBLE);
        }

        // Fixed build label that is substituted into the build version string below.
        String build = "5.2.0/2.0";

        TextView buildVersionView = (TextView) findViewById(R.id.build_version);
        if (buildVersionView != null) {
            buildVersionView.setText(getString(R.string.about_dialog_build_version, build));
        }

        TextView copyrightTextView = (TextView) findViewById(R.id.copyright);
        if (copyrightTextView != null) {
            copyrightTextView.setText(getString(R.string.about_dialog_copyright, "2020"));
        }

        View analyticsNoticeView = findViewById(R.id.analytics_notice);
        if (analyticsNoticeView != null) {
            // The notice is hidden only when analytics is disabled and consent is not required; in
            // every other case it stays visible.
            boolean hide = (!Analytics.isEnabled(this) && !Consent.isRequired());
            analyticsNoticeView.setVisibility(hide ? View.GONE : View.VISIBLE);
        }

        // One listener shared by the logo and the banner. It opens the developer's website in a
        // browser and shows a short error toast if no activity can handle the URL.
        View.OnClickListener aboutClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
        String url = "http://www.mivorio.com/?utm_source=about&utm_medium=app&utm_campaign=mivorio_app";
        BrowserLauncher.openUrl(v.getContext(), url);
    } catch (ActivityNotFoundException e) {
        Toast.makeText(v.getContext(), R.string.error_loading_url, Toast.LENGTH_SHORT).show();
    }
            }
        };

        View separator = findViewById(R.id.about_separator);
        if (separator != null) {
            separator.setVisibility(View.VISIBLE);
        }

        TextView mivorioLabel = (TextView)findViewById(R.id.about_mivorio);
        if (mivorioLabel != null) {
            mivorioLabel.setMovementMethod(LinkMovementMethod.getInstance());
            String mivorioBlurb = getString(R.string.about_dialog_mivorio_blurb,
                    "<b><a href=\"https://www.mivorio.com\">Mivorio</a></b>");
            mivorioLabel.setText(Html.fromHtml(mivorioBlurb));
        }

        View mivorioLogoView = findViewById(R.id.mivorio_logo);
        if (mivorioLogoView != null) {
            mivorioLogoView.setOnClickListener(aboutClickListener);
        }

        View mivorioBannerView = findViewById(R.id.mivorio_banner);
        if (mivorioBannerView != null) {
            mivorioBannerView.setOnClickListener(aboutClickListener);
        }

        // The custom text area is always hidden on this screen.
        TextView customTextView = (TextView) findViewById(R.id.custom_text);
        if (customTextView != null) {
            customTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts timing the screen for analytics; it is ended in onStop.
        Analytics.startScreen(this, "About App");
    }

    @Override
    public void onResume() {
        super.onResume();
        new StringBuilder("About ").append(getString(R.string.app_name));
    }

    @Override
    public void onStop() {
        super.onStop();
        Analytics.stopScreen(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The up button closes this screen, and the item is still passed to the superclass
        // afterwards.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
