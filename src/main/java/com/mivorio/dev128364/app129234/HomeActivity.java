/*
 * Fills a list with the screen titles of R.array.activity_000_classes and opens the tapped entry's
 * activity by its class name; the menu adds About and Settings. The class-name array is read once
 * in setContentView() and kept in classNames, so each list position maps to the same class when
 * tapped.
 */
package com.mivorio.dev128364.app129234;

import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mivorio.dev128364.app129234.binding.HomeLayoutBinding;

/** The launcher: lists the screens of R.array.activity_000_classes under their titles and opens the one tapped. */
public class HomeActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
    private String[] classNames;

    @Override
    protected void setContentView() {
        HomeLayoutBinding binding = DataBindingUtil.setContentView(this, R.layout.home_layout);
        // The banner's ViewStub can be inflated only once; this runs once per activity, from
        // onCreate.
        binding.bannerStub.getViewStub().inflate();

        classNames = getParentClassNamesArray();
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // The title is the string resource named after the class, e.g. a class "NewsActivity"
            // needs "NewsActivity_activity_title"; if it is missing, getIdentifier gives 0 and
            // getString throws.
            titles[i] = getString(getResources().getIdentifier(classNames[i] + "_activity_title", "string", getPackageName()));
        }
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Entries must be simple class names in this app's package.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + classNames[position]));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /** About and the app settings are reached from here. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.about || item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, item.getItemId() == R.id.about ? MivorioAboutActivity.class : MivorioSettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
