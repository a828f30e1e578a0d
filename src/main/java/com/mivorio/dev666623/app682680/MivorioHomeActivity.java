/*
 * Fills the list from the station titles array and, on a tap, starts the activity whose class name
 * sits at the same position in the station classes array, so both arrays must keep the same order
 * and length. The options menu asks the base to add the About item.
 */
package com.mivorio.dev666623.app682680;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists the station screens that are built and opens the one tapped.
 */
public class MivorioHomeActivity extends MivorioActivity {
    @Override
    protected void setContentView() {
        setContentView(R.layout.home_layout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String[] classes = getResources().getStringArray(R.array.station_classes);
        ListView list = (ListView) findViewById(R.id.station_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.station_titles)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position indexes classes directly; a classes array shorter than the
                // titles throws here.
                startActivity(new Intent().setClassName(MivorioHomeActivity.this, classes[position]));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
    }
}
