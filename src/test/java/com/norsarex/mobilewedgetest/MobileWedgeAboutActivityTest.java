package com.norsarex.mobilewedgetest;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobileWedgeAboutActivityTest {
    @Test
    public void showsTheManifestsVersionName() {
        MobileWedgeAboutActivity activity = Robolectric.buildActivity(MobileWedgeAboutActivity.class).setup().get();

        TextView version = (TextView) activity.findViewById(R.id.TextViewVersion);
        assertEquals("1.0", version.getText().toString());
    }
}
