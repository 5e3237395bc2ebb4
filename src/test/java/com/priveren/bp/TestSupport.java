package com.priveren.bp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import com.priveren.bp.model.UserInfo;
import com.priveren.bp.ui.MainFragmentActivity;
import com.priveren.bp.utils.Common;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Steps the tests share: time on the main looper, stored users, the next screen and the pickers.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static UserInfo addUser(String name, int selected) {
        UserInfo user = new UserInfo();
        user.Name = name;
        user.Selected = selected;
        user.Height = 170;
        user.Weight = 65;
        AppContext.getInstance().getUserManage().AddUser(user);
        for (UserInfo stored : AppContext.getInstance().getUserManage().query()) {
            if (stored.Name.equals(name)) {
                return stored;
            }
        }
        throw new AssertionError(name);
    }

    /**
     * How many of the frames equal this one.
     */
    public static int count(List<byte[]> frames, byte[] frame) {
        int count = 0;
        for (byte[] each : frames) {
            if (Arrays.equals(each, frame)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Opens the main screen after an earlier run, with the host set up and the monitor in range.
     */
    public static MainFragmentActivity openMain() {
        return mainScreen().get();
    }

    public static ActivityController<MainFragmentActivity> mainScreen() {
        Common.setIsNotFirstRunApp(AppContext.getInstance());
        return Robolectric.buildActivity(MainFragmentActivity.class).setup();
    }

    /**
     * Opens the screen that the activity started last, with its intent.
     */
    public static <T extends Activity> T openNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("not started: " + type.getSimpleName() + ", but " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The wheels of the picker on screen, left to right.
     */
    public static List<NumberPicker> wheels() {
        List<NumberPicker> wheels = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class, wheels);
        return wheels;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /**
     * Confirms the picker on screen with the wheels as they stand.
     */
    public static void submitPicker() {
        List<Button> buttons = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, buttons);
        for (Button button : buttons) {
            if (button.getText().toString().equals("OK")) {
                button.performClick();
            }
        }
    }

    public static <T extends View> T find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(view, type, found);
        return found.isEmpty() ? null : found.get(0);
    }
}
