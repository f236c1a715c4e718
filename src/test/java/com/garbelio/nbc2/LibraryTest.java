/*
 * Robolectric tests of two host helpers. HistoryAdapter must show one row per item and the new
 * list after UpdateData and notifyDataSetChanged. CommonTool.generateCode must return exactly the
 * asked number of decimal digits.
 */
package com.garbelio.nbc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private static String rows(ListView list) {
        // Measuring and laying out at 480 by 800 makes the list create its rows; without layout it
        // has no children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row reads as title, a space, info and a semicolon.
            shown.append(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText()).append(' ')
                    .append(((TextView) list.getChildAt(i).findViewById(R.id.info)).getText()).append(';');
        }
        return shown.toString();
    }

    @Test
    public void historyAdapterShowsItsRowsAndTheUpdatedOnes() {
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        HistoryAdapter adapter = new HistoryAdapter(list.getContext(), null, new ArrayList<>(Arrays.asList(
                new HistoryData("pw1", "2026-01-01"), new HistoryData("pw2", "2026-01-02"))));
        list.setAdapter(adapter);
        assertEquals("pw1 2026-01-01;pw2 2026-01-02;", rows(list));

        adapter.UpdateData(new ArrayList<>(Arrays.asList(new HistoryData("pw3", "2026-02-03"))));
        // Called as a host would after UpdateData, so the next layout uses the new list.
        adapter.notifyDataSetChanged();
        assertEquals("pw3 2026-02-03;", rows(list));
    }

    @Test
    public void generateCodeGivesThatManyDigits() {
        String code = CommonTool.generateCode(12);
        assertEquals(12, code.length());
        // Only the digits 0 to 9, at least one.
        assertTrue(code, code.matches("[0-9]+"));
    }
}
