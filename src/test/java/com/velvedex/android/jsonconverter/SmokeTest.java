package com.velvedex.android.jsonconverter;

import static org.junit.Assert.*;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        ActivityJSONConverterMain activity = Robolectric.buildActivity(ActivityJSONConverterMain.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabLayout_main);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Convert", tabs.getTabAt(0).getText().toString());
    }
}
