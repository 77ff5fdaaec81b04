/*
 * Checks the main screen after connecting: the lock button toggling the safe while a loader shows,
 * the opened state at connection, and the battery image thresholds. It also covers the side menu
 * animation, the website buttons in the normal and pro menus, logout in both modes, and the
 * lost-link dialog.
 */
package com.obvetor.triomfsmartsafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Start.waitFor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import com.obvetor.triomfsmartsafe.Bluetooth.TRIOMFBluetoothManager;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainScreenTest extends SafeTest {

    private static int image(MainActivity main, int id) {
        // Resource id the shown drawable was created from, so images can be compared by id.
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theLockButtonOpensAndClosesTheSafe() {
        MainActivity main = connect();
        main.findViewById(R.id.lockUnlockBtn).performClick();
        // While the command is in flight, the button is disabled and the loader is shown.
        assertFalse(main.findViewById(R.id.lockUnlockBtn).isEnabled());
        assertTrue(shown(main, R.id.spin_kit_loader));
        waitFor(() -> safe.open && main.findViewById(R.id.lockUnlockBtn).isEnabled());
        assertEquals(string(R.string.screen_opened), text(main, R.id.screenLabel));
        // An opened safe shows ic_locked on the button, a closed one ic_unlocked.
        assertEquals(R.drawable.ic_locked, image(main, R.id.lockUnlockBtn));
        assertFalse(shown(main, R.id.spin_kit_loader));
        click(main, R.id.lockUnlockBtn);
        waitFor(() -> !safe.open && main.findViewById(R.id.lockUnlockBtn).isEnabled());
        assertEquals(string(R.string.screen_closed), text(main, R.id.screenLabel));
        assertEquals(R.drawable.ic_unlocked, image(main, R.id.lockUnlockBtn));
    }

    @Test
    public void anOpenSafeShowsOpenedAtConnection() {
        safe.open = true;
        MainActivity main = connect();
        assertEquals(string(R.string.screen_opened), text(main, R.id.screenLabel));
        assertEquals(R.drawable.ic_locked, image(main, R.id.lockUnlockBtn));
    }

    @Test
    public void batteryLevelsShowTheNearestTen() {
        MainActivity main = connect();
        // Level and expected image: 96 gives bat100 but 95 gives bat90, 46 gives bat50 but 45
        // bat40, and 16 gives bat20 but 15 bat10, so exact halves round down; 0 still shows bat10.
        int[][] shown = {{96, R.drawable.bat100}, {95, R.drawable.bat90}, {76, R.drawable.bat80}, {66, R.drawable.bat70},
            {56, R.drawable.bat60}, {46, R.drawable.bat50}, {45, R.drawable.bat40}, {26, R.drawable.bat30},
            {16, R.drawable.bat20}, {15, R.drawable.bat10}, {0, R.drawable.bat10}};
        for (int[] level : shown) {
            main.batteryValueReceived(level[0]);
            waitFor(() -> true);
            assertEquals("level " + level[0], level[1], image(main, R.id.battView));
        }
    }

    @Test
    public void theSideMenuOpensAndClosesOnTheDarkBackground() {
        MainActivity main = connect();
        View menu = main.findViewById(R.id.menuBar);
        int width = main.getResources().getDisplayMetrics().widthPixels;
        click(main, R.id.menuBtn);
        // 300 ms lets the menu animation run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(menu.isShown());
        // When open, the menu sits one screen width to the left and the background is dimmed to
        // 0.7; tapping emptyView moves it one width the other way and clears the dim.
        assertEquals(-width, menu.getTranslationX(), 0.5f);
        assertEquals(0.7f, main.findViewById(R.id.darkBg).getAlpha(), 0.01f);
        click(main, R.id.emptyView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(width, menu.getTranslationX(), 0.5f);
        assertEquals(0f, main.findViewById(R.id.darkBg).getAlpha(), 0.01f);
    }

    @Test
    public void theWebsiteButtonsOpenTheVendorPage() {
        for (MainActivity main : new MainActivity[] {connect(), pro()}) {
            // The pro screen has its own website button, picked by the manager's login flag.
            click(main, tbcLoggedIn() ? R.id.menuProBtn51 : R.id.menuBtn51);
            Intent browser = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("http://safe-vendor.example", browser.getDataString());
        }
    }

    private static boolean tbcLoggedIn() {
        // A null callback leaves the screen's registered callback in place.
        return TRIOMFBluetoothManager.getInstance(RuntimeEnvironment.getApplication(), null).isLoggedIn();
    }

    @Test
    public void logoutForgetsTheSafeAndSaysGoodbye() {
        // A stored mSafe lets the test check that logout removes it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("mSafe", "SAFE-0001").apply();
        MainActivity main = connect();
        click(main, R.id.menuBtn6);
        assertNull(pref("mSafe"));
        assertEquals("Goodbye USER!", toast());
        // Logout also drops the link and leaves no dialog showing.
        assertFalse(safe.linked);
        assertTrue(main.isFinishing());
        assertFalse(dialog().isShowing());
    }

    @Test
    public void proLogoutAlsoLeavesProMode() {
        MainActivity main = pro();
        click(main, R.id.menuProBtn6);
        // Pro logout also clears the manager's login flag.
        assertFalse(tbcLoggedIn());
        assertFalse(safe.linked);
        assertTrue(main.isFinishing());
    }

    @Test
    public void aLostLinkOffersCloseOrReconnect() {
        MainActivity main = connect();
        safe.goOutOfRange();
        waitFor(() -> dialog() != null);
        assertEquals(string(R.string.bt_dis_error), message());
        press(DialogInterface.BUTTON_POSITIVE);
        // Positive on the lost-link dialog starts the launcher again and finishes the main screen.
        assertEquals(LauncherActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
