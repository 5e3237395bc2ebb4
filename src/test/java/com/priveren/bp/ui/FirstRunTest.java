/*
 * No first-run flag is set, so building MainFragmentActivity makes it finish at once and start
 * LauncherActivity, which each test then drives. On the last of the three guide pages the next
 * button reads Done. Done checks the profile fields in a fixed order, with one toast per missing
 * field, then saves the user and clears the flag. Skip clears the flag without saving. Pickers are
 * confirmed with their wheels as shown.
 */
package com.priveren.bp.ui;

import static com.priveren.bp.TestSupport.openNext;
import static com.priveren.bp.TestSupport.submitPicker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priveren.bp.AppContext;
import com.priveren.bp.R;
import com.priveren.bp.host.Host;
import com.priveren.bp.model.UserInfo;
import com.priveren.bp.utils.Common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The first run opens the guide, whose last page saves the user or skips.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    private LauncherActivity guide;

    @Before
    public void openGuide() {
        Host.setUp();
        Activity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        assertTrue(main.isFinishing());
        guide = openNext(main, LauncherActivity.class);
    }

    @Test
    public void doneChecksTheFieldsInOrderThenSavesTheSelectedUser() {
        TextView next = guide.findViewById(R.id.tv_next);
        ViewPager pager = guide.findViewById(R.id.guidePages);
        assertEquals(3, ((ViewGroup) guide.findViewById(R.id.viewGroup)).getChildCount());
        // Two taps move from page 0 to page 2, the last.
        next.performClick();
        next.performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Done", next.getText().toString());

        // Each tap of Done stops at the first empty field in the order name, sex, height, weight;
        // filling that field moves the toast on to the next one.
        next.performClick();
        assertEquals(guide.getString(R.string.user_info_need_input_user_name), ShadowToast.getTextOfLatestToast());
        guide.findViewById(R.id.layout_name).performClick();
        // The name comes from a screen started for a result, whose reply carries the typed text in
        // the extra named input.
        Intent input = shadowOf(guide).getNextStartedActivityForResult().intent;
        shadowOf(guide).receiveResult(input, Activity.RESULT_OK, new Intent().putExtra("input", "Ann"));
        next.performClick();
        assertEquals(guide.getString(R.string.user_info_need_choose_user_sex), ShadowToast.getTextOfLatestToast());
        guide.findViewById(R.id.layout_sex).performClick();
        submitPicker();
        next.performClick();
        assertEquals(guide.getString(R.string.user_info_need_choose_user_height), ShadowToast.getTextOfLatestToast());
        guide.findViewById(R.id.layout_height).performClick();
        submitPicker();
        next.performClick();
        assertEquals(guide.getString(R.string.user_info_need_choose_user_weight), ShadowToast.getTextOfLatestToast());
        guide.findViewById(R.id.layout_weight).performClick();
        submitPicker();
        next.performClick();

        UserInfo user = AppContext.getInstance().getCurrentUser();
        assertEquals("Ann", user.Name);
        // 175 and 60 are the wheels' values as submitPicker found them, since it confirms without
        // turning them; the birthday was never picked and still reads as asserted.
        assertEquals(175, user.Height);
        assertEquals(60, user.Weight);
        assertEquals("1950-01-01", user.Birthday);
        assertFalse(Common.isFirstRunApp(guide));
        assertTrue(guide.isFinishing());
        // openNext fails unless the main screen was the last one started.
        openNext(guide, MainFragmentActivity.class);
    }

    @Test
    public void doneReadsTheProfilePageShownAfterTheGuideIsRecreated() {
        // A fresh guide is built here, apart from the one openGuide made; one tap moves it to the
        // middle page before the activity is recreated.
        ActivityController<LauncherActivity> screen = Robolectric.buildActivity(LauncherActivity.class).setup();
        ((TextView) screen.get().findViewById(R.id.tv_next)).performClick();
        guide = screen.recreate().get();
        TextView next = guide.findViewById(R.id.tv_next);
        // Two taps after recreating must end on Done and report the missing name, so the rebuilt
        // guide's Done checks the page it now shows.
        next.performClick();
        next.performClick();
        assertEquals(guide.getString(R.string.user_info_need_input_user_name), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void skipOpensTheMainScreenWithNoUser() {
        TextView next = guide.findViewById(R.id.tv_next);
        next.performClick();
        next.performClick();
        // Skip is tapped on the last page, with every profile field still empty.
        guide.findViewById(R.id.tv_skip).performClick();

        assertNull(AppContext.getInstance().getCurrentUser());
        assertFalse(Common.isFirstRunApp(guide));
        MainFragmentActivity main = openNext(guide, MainFragmentActivity.class);
        // With no current user, the main screen shows the user_info_null text in place of a name.
        assertEquals(main.getString(R.string.user_info_null),
                ((TextView) main.findViewById(R.id.fragment_main).findViewById(R.id.tv_user)).getText().toString());
    }
}
