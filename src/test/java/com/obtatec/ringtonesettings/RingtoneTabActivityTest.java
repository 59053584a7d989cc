package com.obtatec.ringtonesettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.ActionBar;
import android.widget.Button;

import com.obtatec.stubs.phone.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTabActivityTest {

    @Before
    public void setUp() throws Exception {
        Phone.setUp(true);
    }

    @Test
    public void launcherOpensTheTwoTabsWithTheLocalButtons() {
        RingtoneTabActivity activity = Phone.<RingtoneTabActivity>launch().get();

        ActionBar bar = activity.getActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        assertEquals(2, bar.getTabCount());
        assertEquals("Local", bar.getTabAt(0).getText());
        assertEquals("Online", bar.getTabAt(1).getText());
        Button cancel = activity.findViewById(R.id.button1);
        Button ok = activity.findViewById(R.id.button2);
        assertNotNull(cancel);
        assertEquals("Cancel", cancel.getText());
        assertEquals("OK", ok.getText());
    }
}
