package com.mivorio.dev666623.app682680;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Radio191239's jobs, from the home screen, through the station as the app joins it.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio191239Test {
    private StationRunner runner;
    private Radio191239 station;

    @Before
    public void setUp() throws Exception {
        runner = new StationRunner();
        ActivityController<Radio191239> controller = runner.openFromHome(0);
        station = controller.get();
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private String rowTitle(int position) {
        return ((TextView) list().getChildAt(position).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void opensFromHomeAndShowsTracks() {
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Radio191239 live", rowTitle(0));
        assertEquals("Tone", rowTitle(1));
        assertEquals("Radio191239 track", rowTitle(2));
    }
}
