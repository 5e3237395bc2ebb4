/*
 * Tests the user list: selecting a user and refreshing the main screen, single-open swipe rows,
 * deletion and the edit and add buttons. The list rows are the RecyclerView's laid-out children.
 * Selection and deletion are read back through AppContext's user and record managers, and the main
 * screen's refresh is triggered by delivering the list's result by hand.
 */
package com.priveren.bp.ui;

import static com.priveren.bp.TestSupport.addUser;
import static com.priveren.bp.TestSupport.idleFor;
import static com.priveren.bp.TestSupport.openMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.priveren.bp.AppContext;
import com.priveren.bp.R;
import com.priveren.bp.host.Host;
import com.priveren.bp.model.RecordInfo;
import com.priveren.bp.model.UserInfo;
import com.priveren.bp.view.SlidingMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The user list, switching, deleting, editing and adding users, and the main screen's
 * refresh on return.
 */
@RunWith(RobolectricTestRunner.class)
public class UserManageTest {

    /**
     * Returns the laid-out child at that position, which matches the list position only while
     * every row is laid out; the two-user lists here are.
     */
    private static View row(UserManageActivity screen, int position) {
        return ((RecyclerView) screen.findViewById(R.id.recyclerView)).getChildAt(position);
    }

    /**
     * The 100 ms idle lets the list fill before callers count its rows.
     */
    private static UserManageActivity open() {
        UserManageActivity screen = Robolectric.buildActivity(UserManageActivity.class).setup().get();
        idleFor(100);
        return screen;
    }

    @Test
    public void mainScreenOpensTheListAndShowsTheUserTappedThere() {
        Host.setUp();
        addUser("Ann", 1);
        addUser("Bob", 0);
        MainFragmentActivity main = openMain();
        main.findViewById(R.id.imgBtn_User).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainFragmentActivity.REQUEST_CODE_USER_ACTIVITY, opened.requestCode);

        UserManageActivity screen = open();
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recyclerView)).getChildCount());
        // Ann is the selected user, yet Bob is listed first.
        assertEquals("Bob", ((TextView) row(screen, 0).findViewById(R.id.tv_name)).getText().toString());
        // Tapping a row's content selects that user and finishes the list screen.
        row(screen, 0).findViewById(R.id.layout_content).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("Bob", AppContext.getInstance().getCurrentUser().Name);

        // The list's result is passed back by hand, and only then do all three fragments show Bob.
        shadowOf(main).receiveResult(opened.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        for (int fragment : new int[]{R.id.fragment_main, R.id.fragment_measure, R.id.fragment_chart}) {
            assertEquals("Bob", ((TextView) main.findViewById(fragment).findViewById(R.id.tv_user)).getText().toString());
        }
        main.findViewById(R.id.fragment_chart).findViewById(R.id.imgBtn_user).performClick();
        assertEquals(4098, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void oneRowStaysOpenAndDeleteRemovesTheUserWithRecords() {
        UserInfo ann = addUser("Ann", 1);
        addUser("Bob", 0);
        // Ann gets a record so the delete can be checked to remove her records too.
        AppContext.getInstance().getRecordManage().AddRecord(ann.Index, new RecordInfo());
        UserManageActivity screen = open();
        SlidingMenu first = (SlidingMenu) row(screen, 0);
        SlidingMenu second = (SlidingMenu) row(screen, 1);
        swipeOpen(first);
        assertTrue(first.isOpen());
        swipeOpen(second);
        // Opening the second row closes the first, so at most one row is open at a time.
        assertFalse(first.isOpen());
        assertTrue(second.isOpen());

        second.findViewById(R.id.tv_delete).performClick();
        idleFor(100);
        assertEquals(1, AppContext.getInstance().getUserManage().query().size());
        assertEquals("Bob", AppContext.getInstance().getUserManage().query().get(0).Name);
        // Once Ann is deleted, her record total comes back as an empty string, not "0".
        assertEquals("", AppContext.getInstance().getRecordManage().getTotalCount(ann.Index));
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.recyclerView)).getChildCount());
    }

    @Test
    public void editAndAddOpenTheProfileScreen() {
        addUser("Ann", 1);
        UserManageActivity screen = open();
        row(screen, 0).findViewById(R.id.layout_edit).performClick();
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("edit", false));
        assertEquals("Ann", AppContext.getInstance().getCurrentEditUser().Name);

        screen.findViewById(R.id.img_add).performClick();
        Intent add = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), add.getComponent().getClassName());
        assertFalse(add.getBooleanExtra("edit", false));
        screen.findViewById(R.id.img_back).performClick();
        assertTrue(screen.isFinishing());
    }

    /**
     * Scrolls the row by its full width and then sends a lone ACTION_UP, so SlidingMenu settles it
     * from the release position. The 500 ms idle lets that settling finish.
     */
    private static void swipeOpen(SlidingMenu row) {
        row.scrollTo(row.getWidth(), 0);
        row.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idleFor(500);
    }
}
