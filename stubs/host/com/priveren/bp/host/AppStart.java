/*
 * The start: Robolectric is this app's host here, so the app starts as a Robolectric run. It sets
 * up the host (Host: Bluetooth, the bound service, a BP2941 stand-in in range), opens the
 * manifest's launcher activity with AppContext as the application, and, as the system would,
 * opens the screens the app starts and hands a closed screen's result to the one below. Then it
 * prints the texts on the screen and writes a PNG of it. Run by the README's start command.
 * Properties: bp.user=NAME starts with that user stored and the first run done, as after an
 * earlier run; bp.tap=A,B,.. taps, one after another, the view with id A (in a dialog if one is
 * open), else the one showing the text A, "back" presses back, and id=TEXT types TEXT into that
 * view; bp.seconds (8) is how long the app runs at the start and after each tap; bp.png
 * (target/screen.png) is where the picture goes.
 */
package com.priveren.bp.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priveren.bp.AppContext;
import com.priveren.bp.model.UserInfo;
import com.priveren.bp.utils.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The open screens, top first, each with the intent that started it.
     */
    private final Deque<Activity> screens = new ArrayDeque<>();
    private final Deque<ShadowActivity.IntentForResult> starts = new ArrayDeque<>();
    private final long seconds = Long.parseLong(System.getProperty("bp.seconds", "8"));

    @Test
    public void start() throws Exception {
        Host.setUp();
        String user = System.getProperty("bp.user");
        if (user != null) {
            UserInfo info = new UserInfo();
            info.Name = user;
            info.Selected = 1;
            info.Height = 170;
            info.Weight = 70;
            AppContext.getInstance().getUserManage().AddUser(info);
            Common.setIsNotFirstRunApp(app);
        }
        open(new ShadowActivity.IntentForResult(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1, null));
        run();
        for (String tap : System.getProperty("bp.tap", "").split(",")) {
            if (!tap.isEmpty()) {
                tap(tap);
                run();
                System.out.println("> " + tap + ": " + screens.peek().getClass().getSimpleName());
            }
        }
        Activity activity = screens.peek();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        File png = new File(System.getProperty("bp.png", "target/screen.png"));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing also settles scrolling, so the texts are read after it.
        root.draw(new Canvas(bitmap));
        System.out.println("== " + activity.getClass().getSimpleName() + (root == activity.getWindow().getDecorView() ? "" : ", dialog"));
        print(root);
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }

    private void open(ShadowActivity.IntentForResult start) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(start.intent.getComponent().getClassName()).asSubclass(Activity.class);
        screens.push(Robolectric.buildActivity(type, start.intent).setup().get());
        starts.push(start);
    }

    private void run() throws ClassNotFoundException {
        for (long s = 0; s < seconds; s++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            ShadowActivity.IntentForResult next;
            while ((next = shadowOf(screens.peek()).getNextStartedActivityForResult()) != null) {
                open(next);
            }
            while (screens.size() > 1 && screens.peek().isFinishing()) {
                Activity closed = screens.pop();
                ShadowActivity.IntentForResult start = starts.pop();
                if (start.requestCode >= 0) {
                    shadowOf(screens.peek()).receiveResult(start.intent, shadowOf(closed).getResultCode(),
                            shadowOf(closed).getResultIntent());
                }
            }
        }
    }

    private void tap(String tap) {
        Activity activity = screens.peek();
        if (tap.equals("back")) {
            activity.onBackPressed();
            return;
        }
        String[] typed = tap.split("=", 2);
        int id = app.getResources().getIdentifier(typed[0], "id", app.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        View view = id != 0 && root.findViewById(id) != null ? root.findViewById(id) : withText(root, tap);
        if (view == null) {
            throw new IllegalArgumentException("Nothing to tap: " + tap);
        } else if (typed.length == 2) {
            ((TextView) view).setText(typed[1]);
        } else {
            view.performClick();
        }
    }

    private static View withText(View view, String text) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void print(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
