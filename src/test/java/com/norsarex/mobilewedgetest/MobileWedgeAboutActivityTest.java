package com.norsarex.mobilewedgetest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobileWedgeAboutActivityTest {
    @Test
    public void settingsScreenOpensItWithTheManifestsVersionName() {
        PreferenceActivity settings = Robolectric.buildActivity(MobileWedgeIMESettingActivity.class).setup().get();
        Preference about = settings.getPreferenceScreen().getPreference(4);
        assertEquals(settings.getString(R.string.settings_about_mobilewedge), about.getTitle());
        about.performClick(settings.getPreferenceScreen());
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(MobileWedgeAboutActivity.class.getName(), opened.getComponent().getClassName());

        MobileWedgeAboutActivity activity = Robolectric.buildActivity(MobileWedgeAboutActivity.class, opened).setup().get();
        TextView version = (TextView) activity.findViewById(R.id.TextViewVersion);
        assertEquals("1.0", version.getText().toString());
    }
}
