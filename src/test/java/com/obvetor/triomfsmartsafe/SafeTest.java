package com.obvetor.triomfsmartsafe;

import static org.robolectric.Shadows.shadowOf;
import static standin.Start.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.obvetor.triomfsmartsafe.Bluetooth.TRIOMFBluetoothManager;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import standin.Start;
import standin.StandInSafe;

/** The app run as a user runs it: a phone set up as theirs, the stand-in safe in range. */
@RunWith(RobolectricTestRunner.class)
public abstract class SafeTest {

    protected static final String PHONE_ID = "00000000000000003F2A9C41D07B5E86";
    protected final StandInSafe safe = new StandInSafe("SAFE-0001", "123456", 80);
    protected LauncherActivity launcher;

    @Before
    public void phone() {
        // the manager is the app's one instance; each test is a fresh start of the app
        ReflectionHelpers.setStaticField(TRIOMFBluetoothManager.class, "instance", null);
        Start.setUpPhone();
        safe.placeInRange();
    }

    protected LauncherActivity launch() {
        return launcher = Robolectric.setupActivity(LauncherActivity.class);
    }

    /** Types the ID into the ID dialog and presses Enter. */
    protected void enterId(String id) {
        Dialog idDialog = dialog();
        ((EditText) idDialog.findViewById(R.id.idET)).setText(id);
        idDialog.findViewById(R.id.idEnterBtn).performClick();
    }

    /** Starts the app, gives the safe's ID, and waits for the main screen and its battery. */
    protected MainActivity connect() {
        launch();
        enterId(safe.name);
        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        MainActivity main = next(launcher);
        waitFor(() -> ((ImageView) main.findViewById(R.id.battView)).getDrawable() != null);
        return main;
    }

    /** Connects and logs into the professional area with the default user and password. */
    protected MainActivity pro() {
        return login(connect());
    }

    protected MainActivity login(MainActivity main) {
        Activity access = open(main, R.id.menuBtn5);
        type(access, R.id.userET, "test");
        type(access, R.id.passET, "test");
        click(access, R.id.loginBtn);
        MainActivity pro = next(access);
        // its device-name read is answered
        waitFor(() -> !text(pro, R.id.serialLabel).isEmpty());
        return pro;
    }

    /** Creates the activity that the given one started last, as Android does. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks a button and opens the screen it starts. */
    protected <T extends Activity> T open(Activity from, int button) {
        click(from, button);
        return next(from);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        waitFor(() -> true);
    }

    /** Presses a button of the alert dialog on top. */
    protected static void press(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        waitFor(() -> true);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Types the values into the fields, in order. */
    protected static void fill(Activity activity, int[] ids, String... values) {
        for (int i = 0; i < ids.length; i++) {
            type(activity, ids[i], values[i]);
        }
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String message() {
        return Start.message(dialog()).toString();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
