/*
 * Opens the settings screen, flips the hidden-files checkbox and checks that the static
 * MasterSettingActivity.hiddenFiles follows it. Because the field is static, the test sets it to
 * true first and puts it back to true afterwards.
 */
package com.quametix.one.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MasterSettingActivityTest {

    @After
    public void restoreDefault() {
        MasterSettingActivity.hiddenFiles = true;
    }

    @Test
    public void changedSettingReachesStaticField() {
        MasterSettingActivity.hiddenFiles = true;
        MasterSettingActivity activity = Robolectric.buildActivity(MasterSettingActivity.class).setup().get();
        CheckBoxPreference hidden = (CheckBoxPreference) activity.findPreference("hidden_files");
        assertTrue(hidden.isChecked());

        // Changing the preference in code is expected to reach the static field through the
        // screen's change handling.
        hidden.setChecked(false);

        assertFalse(MasterSettingActivity.hiddenFiles);
    }
}
