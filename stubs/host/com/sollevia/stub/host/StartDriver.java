/*
 * STAND-IN for the Android host, not part of the app: Robolectric runs the app, and this driver
 * plays the phone's part. It launches SplashActivity, follows the activities that the app starts
 * and finishes (results go back to the caller's onActivityResult), runs the services it starts,
 * shows dialogs on top, prints each screen's visible texts with their view ids, writes a PNG of
 * it under target/screens/ (a phone screen of 360x740 dp), and takes a person's input from stdin, one command a line:
 *   type <view id or the first word of its hint> <text> | click <view id or text> | longclick <view id or text>
 *   (a view id or text may end in :n for its n-th match on the screen)
 *   menu <item id> (menu home: the toolbar's drawer or Up button) | back | wait <ms>
 *   swipe <view id or text> down|up|left|right (a finger drag from the view's middle)
 *   choose <spinner id> <item text> (picks the item as the spinner's popup does)
 *   date <yyyy-mm-dd> | time <hh:mm> (the day or time set in the picker on the screen)
 *   launch (the app's icon, once it has no activity left) | quit
 * Run through start.sh (JUnitCore in a plain java process, so that stdin works).
 */
package com.sollevia.stub.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sollevia.chacondio.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app under Robolectric as a phone would and lets a person drive it from stdin, one
 * command a line. Activities live on a list used as a back stack, and each entry keeps the intent
 * and request code that started it. After each command, settle advances the main looper in 50 ms
 * steps and draws frames. On each step it also launches the activities and starts the services the
 * app asked for, and it pops finished activities. Each changed screen is printed as text and saved
 * as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h740dp")
public class StartDriver {

    /** An activity on the back stack, with the request that started it. */
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private final List<Entry> mStack = new ArrayList<>();
    private final Application mApplication = RuntimeEnvironment.getApplication();
    private int mScreens;
    private int mToasts;
    private String mShown = "";
    private Bitmap mFrame;
    private final java.util.Map<String, ServiceController<? extends Service>> mServices = new java.util.HashMap<>();
    private int mServiceStarts;

    @Test
    public void run() throws Exception {
        // View animations run in the drawn frames (below), as on a phone, and end with
        // View.onAnimationEnd, which widgets such as SwipeRefreshLayout wait for.
        ShadowView.setUseRealViewAnimations(true);
        new File("target/screens").mkdirs();
        launch(new Intent(mApplication, SplashActivity.class), -1);
        settle(500, true);
        show(true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 3);
            String command = words[0];
            String arg = line.substring(command.length()).trim();
            try {
                if (command.equals("quit")) {
                    break;
                } else if (command.equals("launch") && mStack.isEmpty()) {
                    launch(new Intent(mApplication, SplashActivity.class), -1);
                } else if (mStack.isEmpty()) {
                    System.out.println("? the app has no activity: launch or quit");
                    continue;
                } else if (command.equals("wait")) {
                    settle(Long.parseLong(arg), true);
                } else if (command.equals("type") && words.length >= 2) {
                    // Typing focuses the field; moving on releases it (a picker reads its field then).
                    View view = find(words[1]);
                    view.requestFocus();
                    ((EditText) view).setText(words.length > 2 ? words[2] : "");
                    view.clearFocus();
                } else if (command.equals("click")) {
                    click(find(arg), false);
                } else if (command.equals("longclick")) {
                    click(find(arg), true);
                } else if (command.equals("swipe") && arg.contains(" ")) {
                    swipe(find(arg.substring(0, arg.lastIndexOf(' '))), arg.substring(arg.lastIndexOf(' ') + 1));
                } else if (command.equals("choose") && words.length == 3) {
                    choose((android.widget.Spinner) find(words[1]), words[2]);
                } else if (command.equals("date")) {
                    String[] day = arg.split("-");
                    ((android.widget.DatePicker) picker(topWindow(), android.widget.DatePicker.class))
                            .updateDate(Integer.parseInt(day[0]), Integer.parseInt(day[1]) - 1, Integer.parseInt(day[2]));
                } else if (command.equals("time")) {
                    android.widget.TimePicker picker = (android.widget.TimePicker) picker(topWindow(), android.widget.TimePicker.class);
                    picker.setHour(Integer.parseInt(arg.split(":")[0]));
                    picker.setMinute(Integer.parseInt(arg.split(":")[1]));
                } else if (command.equals("menu")) {
                    menu(arg);
                } else if (command.equals("back")) {
                    back();
                } else {
                    System.out.println("? commands: type <id> <text>, click <id|text>, longclick <id|text>, swipe <id|text> down|up|left|right, choose <spinner id> <item>, date <yyyy-mm-dd>, time <hh:mm>, menu <id>, back, wait <ms>, launch, quit");
                    continue;
                }
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            settle(1000, true);
            if (!mStack.isEmpty()) {
                show(true);
            }
        }
        while (!mStack.isEmpty()) {
            top().controller.pause().stop().destroy();
            mStack.remove(mStack.size() - 1);
        }
    }

    private Entry top() {
        return mStack.get(mStack.size() - 1);
    }

    private void launch(Intent intent, int requestCode) {
        if (!mStack.isEmpty()) {
            top().controller.pause();
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Entry entry = new Entry(Robolectric.buildActivity(type, intent), intent, requestCode);
        mStack.add(entry);
        entry.controller.setup();
        if (mStack.size() > 1) {
            Entry below = mStack.get(mStack.size() - 2);
            if (!below.activity().isFinishing()) {
                below.controller.stop();
            }
        }
    }

    /** Runs the app for ms of time, doing what Android does with what it asks for. */
    private void settle(long ms, boolean printChanges) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            // Frames are drawn once per 50 ms of looper time here, not on every display refresh as
            // on a phone, so animations advance in coarser steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            frame();
            boolean changed = followActivities() | startServices();
            if (changed && printChanges && !mStack.isEmpty()) {
                shadowOf(Looper.getMainLooper()).idle();
                show(false);
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws a frame of the top window, as the screen does: scrolls and slides advance in draw. */
    private void frame() {
        if (mStack.isEmpty()) {
            return;
        }
        View decor = topWindow();
        if (decor.getWidth() > 0 && decor.getHeight() > 0) {
            if (mFrame == null || mFrame.getWidth() != decor.getWidth() || mFrame.getHeight() != decor.getHeight()) {
                mFrame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            }
            setFrameTime(decor);
            decor.draw(new Canvas(mFrame));
        }
    }

    /** The window's frame time, which the render loop sets before each frame. */
    private static void setFrameTime(View decor) {
        try {
            Field attachInfoField = View.class.getDeclaredField("mAttachInfo");
            attachInfoField.setAccessible(true);
            Object attachInfo = attachInfoField.get(decor);
            Field drawingTime = attachInfo.getClass().getDeclaredField("mDrawingTime");
            drawingTime.setAccessible(true);
            drawingTime.setLong(attachInfo, android.os.SystemClock.uptimeMillis());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean followActivities() {
        boolean changed = false;
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(mApplication).getNextStartedActivityForResult()) != null) {
            shadowOf(mApplication).getNextStartedActivity();
            ComponentName component = started.intent.getComponent();
            // Intents with no explicit component, or aimed at another package, are only printed
            // and dropped; Android would resolve them and start the matching activity, including
            // one in another app.
            if (component == null || !component.getPackageName().equals(mApplication.getPackageName())) {
                System.out.println("[started outside the app: " + started.intent + "]");
                continue;
            }
            launch(started.intent, started.requestCode);
            changed = true;
        }
        // Finished activities leave the stack; the one below gets the result and comes back.
        for (int i = mStack.size() - 1; i >= 0; i--) {
            Entry entry = mStack.get(i);
            if (!entry.activity().isFinishing()) {
                continue;
            }
            // A result reaches the caller only when the finished activity was on top. Android also
            // delivers the result of an activity that finishes under another one, when its caller
            // resumes; here that result is lost.
            boolean wasTop = i == mStack.size() - 1;
            entry.controller.pause().stop().destroy();
            mStack.remove(i);
            changed = true;
            if (wasTop && !mStack.isEmpty()) {
                Entry below = top();
                if (entry.requestCode >= 0) {
                    ShadowActivity finished = shadowOf(entry.activity());
                    shadowOf(below.activity()).receiveResult(entry.intent, finished.getResultCode(), finished.getResultIntent());
                }
                below.controller.start().resume();
            }
        }
        if (changed && mStack.isEmpty()) {
            System.out.println("[the app has no activity left]");
        }
        return changed;
    }

    /** One instance per service, created on its first start, as Android does. */
    private boolean startServices() {
        boolean started = false;
        Intent intent;
        // Services are created on first start and kept in mServices for the whole run; this code
        // never stops or destroys them, so stopSelf does not end the instance as it would on
        // Android.
        while ((intent = shadowOf(mApplication).getNextStartedService()) != null) {
            try {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = mServices.get(name);
                if (service == null) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                    service = Robolectric.buildService(type, intent).create();
                    mServices.put(name, service);
                }
                System.out.println("[service started: " + name.substring(name.lastIndexOf('.') + 1) + "]");
                // The start id comes from one counter shared by all services, and flags are always
                // 0; Android numbers start ids separately for each service instance.
                service.withIntent(intent).startCommand(0, ++mServiceStarts);
                started = true;
            } catch (ClassNotFoundException e) {
                System.out.println("[service not found: " + intent + "]");
            }
        }
        return started;
    }

    private Dialog topDialog() {
        Dialog res = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                res = dialog;
            }
        }
        return res;
    }

    private View topWindow() {
        Dialog dialog = topDialog();
        return dialog != null ? dialog.getWindow().getDecorView() : top().activity().getWindow().getDecorView();
    }

    /** Prints the screen and writes its PNG when it changed, or always when asked. */
    private void show(boolean always) {
        StringBuilder text = new StringBuilder();
        Activity activity = top().activity();
        text.append("=== ").append(activity.getClass().getSimpleName());
        if (activity.getTitle() != null) {
            text.append(" \"").append(activity.getTitle()).append('"');
        }
        text.append('\n');
        describe(activity.getWindow().getDecorView(), text);
        Dialog dialog = topDialog();
        if (dialog != null) {
            text.append("--- dialog\n");
            describe(dialog.getWindow().getDecorView(), text);
        }
        for (MenuItem item : optionsMenu(activity)) {
            text.append("menu ").append(idName(item.getItemId())).append(": ").append(item.getTitle()).append('\n');
        }
        if (ShadowToast.shownToastCount() > mToasts) {
            mToasts = ShadowToast.shownToastCount();
            text.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        String shown = text.toString();
        if (!always && shown.equals(mShown)) {
            return;
        }
        mShown = shown;
        String png = String.format("target/screens/%03d-%s.png", ++mScreens, activity.getClass().getSimpleName());
        draw(activity.getWindow().getDecorView(), dialog, png);
        System.out.print(shown);
        System.out.println("(" + png + ")");
        System.out.flush();
    }

    private void describe(View view, StringBuilder out) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence shown = textView.getText();
            if (view instanceof EditText && shown.length() == 0 && textView.getHint() != null) {
                shown = "(" + textView.getHint() + ")";
            } else if (shown.length() == 0 && view.getTag() != null) {
                shown = "<" + view.getTag() + ">";
            }
            String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "";
            if (shown.length() > 0 || !state.isEmpty()) {
                out.append(idName(view.getId())).append(": ").append(state).append(shown.toString().replace('\n', ' '))
                        .append(view.isEnabled() ? "" : " (disabled)").append(view.isActivated() ? " (active)" : "").append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }

    private static String idName(int id) {
        if (id == View.NO_ID) {
            return "-";
        }
        try {
            return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return "-";
        }
    }

    private void draw(View decor, Dialog dialog, String path) {
        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog != null) {
            View dialogView = dialog.getWindow().getDecorView();
            // The dialog is centred over the activity with a fixed half-black dim. Android places
            // a dialog window by its layout gravity and dims by its dimAmount, so the picture may
            // differ from the phone for dialogs that change these.
            canvas.drawARGB(128, 0, 0, 0);
            canvas.save();
            canvas.translate(Math.max(0, (decor.getWidth() - dialogView.getWidth()) / 2f),
                    Math.max(0, (decor.getHeight() - dialogView.getHeight()) / 2f));
            dialogView.draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            System.out.println("[no picture: " + e + "]");
        }
    }

    /** The options menu as the action bar would show it. */
    private static List<MenuItem> optionsMenu(Activity activity) {
        List<MenuItem> items = new ArrayList<>();
        // A new menu is built and filled for every call, so onCreateOptionsMenu and
        // onPrepareOptionsMenu run again each time. onPreparePanel gets a null view, and the
        // activity's own menu object is never used.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        if (activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)
                && activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu)) {
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) {
                    items.add(menu.getItem(i));
                }
            }
        }
        return items;
    }

    /** A view of the top window by id name, else by its visible text (a field by its hint's first word); "key:n" is the n-th one. */
    private View find(String key) {
        List<View> found = findAll(key);
        if (!found.isEmpty()) {
            // The last one drawn is on top (an open drawer over the content).
            return found.get(found.size() - 1);
        }
        if (key.matches(".*:\\d+")) {
            int nth = Integer.parseInt(key.substring(key.lastIndexOf(':') + 1));
            found = findAll(key.substring(0, key.lastIndexOf(':')));
            if (nth >= 1 && nth <= found.size()) {
                return found.get(nth - 1);
            }
            // Below the fold: the n-th of them all, scrolled to.
            found.clear();
            String name = key.substring(0, key.lastIndexOf(':'));
            collect(topWindow(), name, mApplication.getResources().getIdentifier(name, "id", mApplication.getPackageName()), found);
            if (nth >= 1 && nth <= found.size()) {
                View view = found.get(nth - 1);
                view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
                shadowOf(Looper.getMainLooper()).idle();
                return view;
            }
        }
        throw new IllegalArgumentException("no view " + key);
    }

    private List<View> findAll(String key) {
        int id = mApplication.getResources().getIdentifier(key, "id", mApplication.getPackageName());
        if (id == 0) {
            id = mApplication.getResources().getIdentifier(key, "id", "android");
        }
        List<View> found = new ArrayList<>();
        collect(topWindow(), key, id, found);
        List<View> onScreen = new ArrayList<>();
        for (View view : found) {
            if (view.getGlobalVisibleRect(new Rect())) {
                onScreen.add(view);
            }
        }
        // Off the screen: scrolled to, as a person would, when a scrolling parent can bring it.
        for (int i = 0; onScreen.isEmpty() && i < found.size(); i++) {
            View view = found.get(i);
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
            shadowOf(Looper.getMainLooper()).idle();
            if (view.getGlobalVisibleRect(new Rect())) {
                onScreen.add(view);
            }
        }
        return onScreen;
    }

    private void collect(View view, String key, int id, List<View> found) {
        if (!view.isShown()) {
            return;
        }
        if ((id != 0 && view.getId() == id)
                || (view instanceof TextView && key.equals(((TextView) view).getText().toString()))
                || (view instanceof EditText && ((EditText) view).getHint() != null
                        && ((EditText) view).getHint().toString().startsWith(key + " "))
                || (view.getTag() != null && key.equals("<" + view.getTag() + ">"))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), key, id, found);
            }
        }
    }

    /** Clicks the view, or the nearest row or clickable view that holds it. */
    private void click(View view, boolean longClick) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                @SuppressWarnings("unchecked")
                AdapterView<android.widget.Adapter> list = (AdapterView<android.widget.Adapter>) v.getParent();
                int position = list.getPositionForView(v);
                long itemId = list.getItemIdAtPosition(position);
                if (longClick) {
                    if (list.getOnItemLongClickListener() != null) {
                        list.getOnItemLongClickListener().onItemLongClick(list, v, position, itemId);
                    }
                } else {
                    list.performItemClick(v, position, itemId);
                }
                return;
            }
            if (longClick ? v.isLongClickable() : v.isClickable()) {
                if (longClick) {
                    v.performLongClick();
                } else {
                    v.performClick();
                }
                return;
            }
        }
        throw new IllegalArgumentException("nothing to click there");
    }

    /** An item of the options menu by id name, else the toolbar's button (android's home). */
    private void menu(String key) {
        Activity activity = top().activity();
        MenuItem chosen = null;
        for (MenuItem item : optionsMenu(activity)) {
            if (idName(item.getItemId()).equals(key)) {
                chosen = item;
            }
        }
        if (chosen == null) {
            int id = mApplication.getResources().getIdentifier(key, "id", "android");
            if (id == 0) {
                throw new IllegalArgumentException("no menu item " + key);
            }
            chosen = new RoboMenuItem(id);
        }
        // For "home", a bare menu item with the framework's id is passed; it carries no title or
        // other state, unlike the item the toolbar hands over on a phone.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, chosen);
    }

    /** A finger drag from the middle of the view, 250 dp long, in 20 moves with frames between. */
    private void swipe(View view, String direction) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        float length = 250 * view.getResources().getDisplayMetrics().density;
        float dx = direction.equals("left") ? -length : direction.equals("right") ? length : 0;
        float dy = direction.equals("down") ? length : direction.equals("up") ? -length : 0;
        View window = view.getRootView();
        long down = android.os.SystemClock.uptimeMillis();
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            frame();
            window.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                    android.view.MotionEvent.ACTION_MOVE, x + dx * i / 20, y + dy * i / 20, 0));
        }
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                android.view.MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** The spinner's item whose shown text is the given one, chosen as a tap in its popup does. */
    private void choose(android.widget.Spinner spinner, String text) {
        for (int i = 0; i < spinner.getCount(); i++) {
            View item = spinner.getAdapter().getDropDownView(i, null, spinner);
            TextView label = item instanceof TextView ? (TextView) item : item.findViewById(android.R.id.text1);
            if (label != null && text.equals(label.getText().toString())) {
                // Only the selection is set; the popup is never opened or dismissed, so code that
                // reacts to the dropdown opening or closing does not run.
                spinner.setSelection(i);
                return;
            }
        }
        throw new IllegalArgumentException("no item " + text);
    }

    /** The first view of that class in the window: the picker on the screen. */
    private static View picker(View view, Class<? extends View> type) {
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = picker(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void back() {
        Dialog dialog = topDialog();
        if (dialog != null) {
            // Back goes straight to onBackPressed of the dialog or top activity, without the key
            // events Android dispatches first, so key listeners and onKeyDown never see it.
            dialog.onBackPressed();
        } else {
            top().activity().onBackPressed();
        }
    }
}
