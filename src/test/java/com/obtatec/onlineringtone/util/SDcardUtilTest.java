/*
 * Checks isExSdcardInserted against the "mount" binder service. With no service the answer is
 * false. After Phone.setUp(true) it is true, and after Phone.setCardInserted(false) the service
 * reports no card and the answer is false again.
 */
package com.obtatec.onlineringtone.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obtatec.stubs.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SDcardUtilTest {

    @Test
    public void theMountServiceAnswersAndNoServiceMeansNoCard() throws Exception {
        assertFalse(SDcardUtil.isExSdcardInserted());

        Phone.setUp(true);
        assertTrue(SDcardUtil.isExSdcardInserted());
        Phone.setCardInserted(false);
        assertFalse(SDcardUtil.isExSdcardInserted());
    }
}
