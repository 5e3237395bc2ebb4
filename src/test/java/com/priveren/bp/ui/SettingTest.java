/*
 * Opens settings from the main screen and checks that the kPa choice is stored as soon as it is
 * tapped. Then opens the knowledge page from settings and closes both screens with their back
 * buttons. Each activity is built from the intent its caller recorded.
 */
package com.priveren.bp.ui;

import static com.priveren.bp.TestSupport.addUser;
import static com.priveren.bp.TestSupport.openMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.priveren.bp.AppContext;
import com.priveren.bp.R;
import com.priveren.bp.host.Host;
import com.priveren.bp.utils.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The unit setting and the knowledge page.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    @Test
    public void theUnitIsSavedForEveryScreenAndTheKnowledgePageOpens() {
        Host.setUp();
        addUser("Ann", 1);
        MainFragmentActivity main = openMain();
        main.findViewById(R.id.imgBtn_Setting).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        // Settings is started for a result, with MainFragmentActivity's settings request code.
        assertEquals(MainFragmentActivity.REQUEST_CODE_SETTING_ACTIVITY, opened.requestCode);

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, opened.intent).setup().get();
        assertEquals(AppContext.UNIT_MMHG, Common.getUnitType(settings));
        // The tap alone writes the unit; Common.getUnitType reads it back without any save.
        settings.findViewById(R.id.rb_kpa).performClick();
        assertEquals(AppContext.UNIT_KPA, Common.getUnitType(settings));

        settings.findViewById(R.id.layout_know).performClick();
        Intent know = shadowOf(settings).getNextStartedActivity();
        KnowActivity page = Robolectric.buildActivity(KnowActivity.class, know).setup().get();
        String text = ((TextView) page.findViewById(R.id.know_content)).getText().toString();
        assertTrue(text.contains("Optimal"));
        // The page contains band names such as "Optimal" and no literal "<b>", so the HTML is
        // rendered rather than shown as text.
        assertFalse(text.contains("<b>"));
        page.findViewById(R.id.img_back).performClick();
        assertTrue(page.isFinishing());
        settings.findViewById(R.id.img_back).performClick();
        assertTrue(settings.isFinishing());
    }
}
