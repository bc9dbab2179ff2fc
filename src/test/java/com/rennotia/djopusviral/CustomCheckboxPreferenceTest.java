/*
 * Checks that binding a CustomCheckboxPreference to the support library's stock preference layout
 * fills in the title text and lifts the layout's one-line limit on it.
 */
package com.rennotia.djopusviral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.PreferenceViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void inflatedPreferenceLetsItsTitleWrapWhenBound() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.title, "A title long enough to need a second line").build());
        View view = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(android.support.v7.preference.R.layout.preference, new LinearLayout(RuntimeEnvironment.getApplication()), false);
        TextView title = view.findViewById(android.R.id.title);
        // Baseline from the stock layout, so the later check can only pass because binding changed
        // it.
        assertEquals(1, title.getMaxLines());

        // createInstanceForTests wraps the view so onBindViewHolder can look up the title by its
        // id.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertEquals("A title long enough to need a second line", title.getText().toString());
        assertTrue(title.getMaxLines() > 1);
    }
}
