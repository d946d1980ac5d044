/*
 * Turns Robolectric into a phone that can be scripted: it launches the activity, performs text
 * actions on its views and reads the screen back as text. Every action ends by idling the main
 * looper so that posted work runs. act also polls while a ProgressDialog is showing, because the
 * search finishes off the main thread and posts its result. screen and texts flatten the views
 * into lines, and the toast counter makes each toast appear on only one screen. MainActivityTest
 * reuses these methods with its own Site.
 */
package com.prirorio.asynctaskmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prirorio.crosssolv.R;

import krossw.Site;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command: Robolectric is the phone. Starts the site's stand-in, launches the app's
 * launcher activity from the manifest as Android does and prints the screen, then carries out the
 * actions given in -Dactions, separated by ";", printing the screen after each: "type TEXT",
 * "press search", "press enter", "tap row N", "long-press row N", "choose TITLE", "press back".
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    /**
     * Package-visible so that tests can recreate the activity.
     */
    ActivityController<? extends Activity> controller;
    /**
     * Number of toasts already printed by screen.
     */
    private int toasts;

    @Test
    public void start() throws Exception {
        Site site = new Site();
        site.start();
        try {
            launch();
            System.out.println(screen());
            // An unset property splits into one empty string, which the blank check skips;
            // trimming allows spaces around ";".
            for (String action : System.getProperty("actions", "").split(";")) {
                if (!action.isBlank()) {
                    System.out.println("> " + action.trim());
                    System.out.println(act(action.trim()));
                }
            }
        } finally {
            // The Site is stopped in finally, so its port is freed even when an action throws.
            site.stop();
        }
    }

    void launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is loaded by name from the manifest's launch intent, so the runner needs no
        // compile-time reference to a particular activity; setup then runs create, start, resume
        // and visible.
        Class<?> launcher = Class.forName(intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(launcher.asSubclass(Activity.class), intent).setup();
        idle();
    }

    Activity activity() {
        return controller.get();
    }

    /** Carries out one action, waits for a search that it starts, and returns the screen. */
    String act(String action) throws InterruptedException {
        perform(action);
        // waitForSearch returns at once when no progress dialog shows, so act also suits actions
        // that start no search.
        waitForSearch();
        return screen();
    }

    void perform(String action) {
        Activity activity = activity();
        TextView field = activity.findViewById(R.id.editText1);
        ListView list = activity.findViewById(R.id.listViewData);
        // The text after the last space, for example "20" from "tap row 20"; it is only parsed for
        // the row actions.
        String last = action.substring(action.lastIndexOf(' ') + 1);
        if (action.startsWith("type ")) {
            // Everything after "type " is used as typed, spaces included.
            field.setText(action.substring(5));
        } else if (action.equals("press search")) {
            activity.findViewById(R.id.button1).performClick();
        } else if (action.equals("press enter")) {
            // Both the down and the up event are sent, so a key listener that acts on either one
            // fires.
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        } else if (action.startsWith("tap row ")) {
            int row = Integer.parseInt(last);
            // getView builds a fresh row view; the row is passed both as position and as id.
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        } else if (action.startsWith("long-press row ")) {
            int row = Integer.parseInt(last);
            // Calls the listener directly instead of simulating a long touch.
            list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
        } else if (action.startsWith("choose ")) {
            Menu menu = shadowOf(activity).getOptionsMenu();
            for (int i = 0; i < menu.size(); i++) {
                // Titles must match exactly; every matching item is selected, and no match does
                // nothing.
                if (menu.getItem(i).getTitle().toString().equals(action.substring(7))) {
                    activity.onMenuItemSelected(0, menu.getItem(i));
                }
            }
        } else if (action.equals("press back")) {
            // As on a device, back goes first to a showing dialog and only then to the activity.
            Dialog dialog = openDialog();
            if (dialog != null) {
                dialog.onBackPressed();
            } else {
                activity.onBackPressed();
            }
        } else {
            throw new IllegalArgumentException("unknown action: " + action);
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, and only a showing one counts.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static boolean searching() {
        return openDialog() instanceof ProgressDialog;
    }

    static void waitForSearch() throws InterruptedException {
        // At most 300 polls of 50 ms, about 15 s, then it returns even if the dialog still shows,
        // and the screen then ends with the dialog line.
        for (int i = 0; i < 300 && searching(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    /** The count label, the field, every list row, then an open dialog and a new toast. */
    String screen() {
        Activity activity = activity();
        StringBuilder screen = new StringBuilder();
        screen.append(((TextView) activity.findViewById(R.id.Naydeno)).getText()).append('\n');
        screen.append("field: ").append(((TextView) activity.findViewById(R.id.editText1)).getText()).append('\n');
        ListView list = activity.findViewById(R.id.listViewData);
        // Rows are rebuilt with getView and a null convertView, so each line shows what the
        // adapter would render for that position.
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            screen.append(row).append(":").append(texts(list.getAdapter().getView(row, null, list))).append('\n');
        }
        Dialog dialog = openDialog();
        if (dialog != null) {
            screen.append("dialog:").append(texts(dialog.getWindow().getDecorView())).append('\n');
        }
        // Only the text of the newest toast is printed, and only once per new toast count.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            screen.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return screen.toString();
    }

    /** The visible texts and images of a view, in order, an image as its drawable's name. */
    String texts(View view) {
        // A view that is not visible contributes nothing, and neither does any of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Each text is preceded by a space, and an empty text view adds nothing.
            return text.length() == 0 ? "" : " " + text;
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // The drawable's resource id gives its entry name, such as nonext in "[nonext]".
            int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            return " [" + view.getResources().getResourceEntryName(image) + "]";
        }
        StringBuilder texts = new StringBuilder();
        // The loop condition also covers views that are not groups, which run zero times and give
        // "".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }
}
