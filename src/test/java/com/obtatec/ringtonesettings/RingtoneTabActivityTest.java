/*
 * Starts RingtoneTabActivity the way the launcher does, through Phone.launch. It checks that the
 * action bar is in tab mode with two tabs, Local then Online, and that button1 and button2 read
 * Cancel and OK. A second test starts the phone with Phone.setUp(false); this leaves the static
 * mDarkTheme false and gives the online title layout the title_white background.
 */
package com.obtatec.ringtonesettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.widget.Button;

import com.obtatec.stubs.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTabActivityTest {

    @Test
    public void launcherOpensTheTwoTabsWithTheLocalButtons() throws Exception {
        Phone.setUp(true);
        // The type argument picks the activity class that the controller's get returns.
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

    @Test
    public void theThemeServicesLightStyleGivesTheLightScreens() throws Exception {
        Phone.setUp(false);
        RingtoneTabActivity activity = Phone.<RingtoneTabActivity>launch().get();

        assertFalse(RingtoneTabActivity.mDarkTheme);
        // getCreatedFromResId names the drawable resource the background was loaded from, so this
        // checks which resource was chosen rather than the pixels drawn.
        assertEquals(R.drawable.title_white,
                shadowOf(activity.findViewById(R.id.online_title_layout).getBackground()).getCreatedFromResId());
    }
}
