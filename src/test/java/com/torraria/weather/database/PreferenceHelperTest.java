/*
 * Checks that the text and boolean preference calls share one stored value per key, so a flag
 * written through either pair reads back through the other. A missing key reads as false through
 * getBooleanSPR and as null through getStringKey.
 */
package com.torraria.weather.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceHelperTest {

    /** The drawer writes and reads its flags with either pair of calls; each sees the other. */
    @Test
    public void flagsAreTextReadBothWays() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));
        assertNull(PreferenceHelper.getStringKey("KEY_LOCK_SCREEN", context));

        // "true" stored as text reads back as boolean true.
        PreferenceHelper.saveStringSPR("KEY_LOCK_SCREEN", "true", context);
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));

        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION", true, context);
        assertEquals("true", PreferenceHelper.getStringKey("KEY_NOTIFICATION", context));
        // Writing false through the boolean call leaves text that parses back to false.
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION", false, context);
        assertFalse(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION", context)));
    }
}
