/*
 * The start: Robolectric is this app's host here, so the app starts as a Robolectric run. It sets
 * up the host (Host: Bluetooth, the bound service, BP2941 stand-ins in range), opens the
 * manifest's launcher activity with AppContext as the application, and acts as the phone: it
 * opens the screens the app starts, pausing and stopping the one below, and when the top one
 * finishes, restarts the one below, hands it the result and resumes it, as the system does. The
 * clock moves in 100 ms steps with a little real time after each. A tap is a touch at the centre
 * of the view, scrolled onto the screen first, dispatched to the window, as a finger's. The
 * system's permission dialog waits for "allow" or "deny"; the image chooser answers with the
 * picture bp.image, or cancels without one.
 * Then it prints the texts on the screen and writes a PNG of it. Run by the README's start
 * command. Properties: bp.user=NAME starts with that user stored and the first run done, as after
 * an earlier run; bp.tap=A,B,.. taps, one after another, the view with id A (in a dialog if one is
 * open), else the one showing the text A, "back" presses back, id=TEXT types TEXT into that view,
 * swipe=TEXT drags to the left across the row showing TEXT, wheel=A/B/C turns the open picker's
 * wheels to the items A, B and C; bp.seconds (8) is how long the app runs at the start and after
 * each tap; bp.png (target/screen.png) is where the picture goes. The monitors: bp.monitors (1) in
 * range, measuring bp.result=SYS/DIA/PULSE, or ending with error bp.error, at bp.battery percent.
 */
package com.priveren.bp.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.priveren.bp.AppContext;
import com.priveren.bp.TestSupport;
import com.priveren.bp.model.UserInfo;
import com.priveren.bp.utils.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The open screens, top first.
     */
    private final Deque<Screen> screens = new ArrayDeque<>();
    private final long seconds = Long.parseLong(System.getProperty("bp.seconds", "8"));

    /**
     * A screen and the start that opened it: an app activity under its controller, or a screen of
     * the system's (no controller), which the host answers.
     */
    private static class Screen {
        final ShadowActivity.IntentForResult start;
        final ActivityController<? extends Activity> controller;
        boolean answered;
        int resultCode = Activity.RESULT_CANCELED;
        Intent result;

        Screen(ShadowActivity.IntentForResult start, ActivityController<? extends Activity> controller) {
            this.start = start;
            this.controller = controller;
        }

        boolean finishing() {
            return controller == null ? answered : controller.get().isFinishing();
        }

        /**
         * The permission dialog only covers part of the screen below, which is paused, not stopped.
         */
        boolean dialog() {
            return PackageManager.ACTION_REQUEST_PERMISSIONS.equals(start.intent.getAction());
        }

        void answer(int code, Intent data) {
            answered = true;
            resultCode = code;
            result = data;
        }
    }

    @Test
    public void start() throws Exception {
        BP2941 monitor = Host.setUp();
        for (int i = 1; i <= Integer.getInteger("bp.monitors", 1); i++) {
            if (i > 1) {
                monitor = new BP2941(Host.MAC.substring(0, 15) + String.format("%02X", i));
                monitor.advertise(BluetoothAdapter.getDefaultAdapter());
            }
            String[] result = System.getProperty("bp.result", monitor.sys + "/" + monitor.dia + "/" + monitor.pulse).split("/");
            monitor.sys = Integer.parseInt(result[0]);
            monitor.dia = Integer.parseInt(result[1]);
            monitor.pulse = Integer.parseInt(result[2]);
            monitor.error = Integer.getInteger("bp.error", monitor.error);
            monitor.battery = Integer.getInteger("bp.battery", monitor.battery);
        }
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
                System.out.println("> " + tap + ": " + activity().getClass().getSimpleName());
            }
        }
        Activity activity = activity();
        View root = root();
        File png = new File(System.getProperty("bp.png", "target/screen.png"));
        Bitmap bitmap = draw(root);
        System.out.println("== " + activity.getClass().getSimpleName() + (root == activity.getWindow().getDecorView() ? "" : ", dialog"));
        if (screens.peek().dialog()) {
            System.out.println("the system asks for " + Arrays.toString(permissions(screens.peek())) + ": allow or deny");
        }
        print(root);
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }

    /**
     * The top screen of the app's.
     */
    private Activity activity() {
        for (Screen screen : screens) {
            if (screen.controller != null) {
                return screen.controller.get();
            }
        }
        throw new IllegalStateException("No screen");
    }

    /**
     * The window on top: the open dialog's, else the top screen's.
     */
    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity().getWindow().getDecorView();
    }

    /**
     * Draws the window, as the display does each frame, which also moves its scrolling on.
     */
    private static Bitmap draw(View root) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void open(ShadowActivity.IntentForResult start) throws ClassNotFoundException {
        Screen below = screens.peek();
        if (below != null && below.controller != null) {
            below.controller.pause();
        }
        Screen screen;
        if (start.intent.getComponent() != null) {
            Class<? extends Activity> type = Class.forName(start.intent.getComponent().getClassName()).asSubclass(Activity.class);
            screen = new Screen(start, Robolectric.buildActivity(type, start.intent).setup());
        } else {
            screen = new Screen(start, null);
            String image = System.getProperty("bp.image");
            if (!screen.dialog()) {
                // The image chooser: a gallery that hands back the given picture.
                screen.answer(image == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                        image == null ? null : new Intent().setData(Uri.fromFile(new File(image).getAbsoluteFile())));
            }
        }
        screens.push(screen);
        if (below != null && below.controller != null && !screen.dialog()) {
            below.controller.stop();
        }
    }

    private void close() {
        Screen closed = screens.pop();
        Screen below = screens.peek();
        if (closed.controller != null) {
            closed.controller.pause();
            closed.answer(shadowOf(closed.controller.get()).getResultCode(), shadowOf(closed.controller.get()).getResultIntent());
        }
        if (!closed.dialog()) {
            below.controller.restart();
        }
        if (closed.start.requestCode >= 0) {
            shadowOf(below.controller.get()).receiveResult(closed.start.intent, closed.resultCode, closed.result);
        }
        below.controller.resume();
        if (closed.controller != null) {
            closed.controller.stop().destroy();
        }
    }

    private void run() throws Exception {
        for (long step = 0; step < seconds * 10; step++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            View screen = activity().getWindow().getDecorView();
            draw(screen);
            if (root() != screen) {
                draw(root());
            }
            ShadowActivity.IntentForResult next;
            while ((next = shadowOf(activity()).getNextStartedActivityForResult()) != null) {
                open(next);
            }
            // A finished screen below the top one goes at once; the top one hands its result down.
            for (Iterator<Screen> each = screens.iterator(); each.hasNext(); ) {
                Screen below = each.next();
                if (below != screens.peek() && below.controller != null && below.finishing()) {
                    below.controller.stop().destroy();
                    each.remove();
                }
            }
            while (screens.size() > 1 && screens.peek().finishing()) {
                close();
            }
        }
    }

    private static String[] permissions(Screen request) {
        return request.start.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    }

    private void tap(String tap) {
        Screen top = screens.peek();
        if (top.dialog() && (tap.equals("allow") || tap.equals("deny"))) {
            String[] names = permissions(top);
            int[] results = new int[names.length];
            Arrays.fill(results, tap.equals("allow") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (tap.equals("allow")) {
                shadowOf(app).grantPermissions(names);
            }
            top.answer(Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            return;
        }
        Activity activity = activity();
        if (tap.equals("back")) {
            activity.onBackPressed();
            return;
        }
        View root = root();
        Window.Callback window = root == activity.getWindow().getDecorView() ? activity : ShadowDialog.getLatestDialog();
        String[] typed = tap.split("=", 2);
        if (typed[0].equals("wheel")) {
            String[] items = typed[1].split("/");
            for (int i = 0; i < items.length; i++) {
                turn(window, TestSupport.wheels().get(i), items[i]);
            }
            return;
        }
        String name = typed[0].equals("swipe") ? typed[1] : typed[0];
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        View view = find(root, id != 0 && root.findViewById(id) != null ? id : 0, name);
        if (view != null) {
            // A finger scrolls the view onto the screen first.
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        }
        if (view == null || !view.getGlobalVisibleRect(new Rect())) {
            throw new IllegalArgumentException("Nothing to tap: " + tap);
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        if (typed[0].equals("swipe")) {
            touch(window, root.getWidth() * 0.9f, y, root.getWidth() * 0.6f, y, root.getWidth() * 0.3f, y, root.getWidth() * 0.1f, y);
        } else if (typed.length == 2) {
            ((TextView) view).setText(typed[1]);
        } else {
            touch(window, x, y, x, y);
        }
    }

    /**
     * Turns the wheel to the item, a row at a time, as a finger drags it: past the touch slop,
     * then one row's height, held still there before lifting so that it does not fling, and the
     * wheel settles on the item as the display draws it.
     */
    private static void turn(Window.Callback window, NumberPicker wheel, String item) {
        int target = Arrays.asList(wheel.getDisplayedValues()).indexOf(item);
        if (target < 0) {
            throw new IllegalArgumentException("No " + item + " on the wheel");
        }
        int[] at = new int[2];
        wheel.getLocationInWindow(at);
        float x = at[0] + wheel.getWidth() / 2f;
        float y = at[1] + wheel.getHeight() / 2f;
        float row = wheel.getHeight() / 3f;
        while (wheel.getValue() != target) {
            // A finger drawn up brings the next item into the middle.
            float up = wheel.getValue() < target ? -1 : 1;
            float start = y + up * (ViewConfiguration.get(wheel.getContext()).getScaledTouchSlop() + 1);
            float end = start + up * row;
            touch(window, x, y, x, start, x, end, x, end, x, end, x, end, x, end, x, end, x, end);
            for (int step = 0; step < 10; step++) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                draw(wheel.getRootView());
            }
        }
    }

    /**
     * A finger on the window: down at the first point, moving through the others, 50 ms apart, and
     * up at the last.
     */
    private static void touch(Window.Callback window, float... points) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + i / 2 * 50L, action, points[i], points[i + 1], 0);
            event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            window.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /**
     * The shown view with the id, or, with id 0, the one on the screen showing the text.
     */
    private static View find(View view, int id, String text) {
        if (!view.isShown() || id == 0 && !view.getGlobalVisibleRect(new Rect())) {
            return null;
        }
        if (id != 0 ? view.getId() == id : view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id, text);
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
