package com.obvetor.triomfsmartsafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static standin.Start.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.EditText;
import com.obvetor.triomfsmartsafe.menu_activities.MasterCodeActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MasterCodeTest extends SafeTest {

    /**
     * Opens the master dialog and submits a code, leaving the dialog's outcome for the caller to
     * check. Since dialog() returns the latest dialog, it must be read right after the menu click,
     * before any other dialog appears.
     */
    private static void enterMaster(MainActivity main, String code) {
        click(main, R.id.menuProBtn4);
        Dialog masterDialog = dialog();
        ((EditText) masterDialog.findViewById(R.id.masterET)).setText(code);
        masterDialog.findViewById(R.id.masterOKBtn).performClick();
    }

    @Test
    public void theMasterCodeOpensTheSafe() {
        MainActivity main = pro();
        enterMaster(main, "12345");
        // Five characters cannot match "123456", so the test expects the incorrect-code toast. It
        // also expects the dialog to stay up with its field emptied for another try.
        assertEquals(string(R.string.dialog_master_incorrect), toast());
        assertEquals("", ((EditText) dialog().findViewById(R.id.masterET)).getText().toString());
        dialog().findViewById(R.id.masterCancelBtn).performClick();
        enterMaster(main, "123456");
        assertTrue(shown(main, R.id.unlock_with_master));
        assertTrue(shown(main, R.id.lockUnlockBtn));
        click(main, R.id.lockUnlockBtn);
        waitFor(() -> safe.open);
        waitFor(() -> true);
        assertEquals(string(R.string.screen_opened), text(main, R.id.screenLabel));
        assertFalse(shown(main, R.id.lockUnlockBtn));
    }

    @Test
    public void theFifthWrongMasterCodeInARowClosesTheConnection() {
        MainActivity main = pro();
        enterMaster(main, "654321");
        // Tries one to four each show the plain bad-code message, leave the safe closed and keep
        // the button usable. The positive button dismisses the message so the next try can start.
        for (int wrong = 1; wrong <= 4; wrong++) {
            click(main, R.id.lockUnlockBtn);
            waitFor(() -> dialog().isShowing());
            assertEquals(string(R.string.bad_master), message());
            assertEquals(string(R.string.screen_closed), text(main, R.id.screenLabel));
            assertTrue(main.findViewById(R.id.lockUnlockBtn).isEnabled());
            press(DialogInterface.BUTTON_POSITIVE);
        }
        click(main, R.id.lockUnlockBtn);
        waitFor(() -> dialog().isShowing());
        assertEquals(string(R.string.bad_master_close), message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        assertFalse(safe.linked);
        assertFalse(safe.open);
    }

    /**
     * The order is old code, new code, repeated new code, matching the order of the values passed
     * to fill.
     */
    private static final int[] CODES = {R.id.oldMasterET, R.id.newMasterET, R.id.newMaster2ET};

    @Test
    public void theMasterCodeChangesWithTheRightOldCode() {
        MasterCodeActivity change = open(pro(), R.id.menuProBtn5);
        // The old code has only five characters, so the not-filled toast appears.
        fill(change, CODES, "12345", "222222", "222222");
        click(change, R.id.masterSaveBtn);
        assertEquals(string(R.string.mc_not_filled), toast());
        // A new code and a repeat that differ give the mismatch toast.
        fill(change, CODES, "123456", "222222", "333333");
        click(change, R.id.masterSaveBtn);
        assertEquals(string(R.string.mc_new_wrong), toast());
        fill(change, CODES, "999999", "222222", "222222");
        click(change, R.id.masterSaveBtn);
        waitFor(() -> dialog().isShowing() && message().equals(string(R.string.mc_old_wrong)));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("123456", safe.masterCode);
        fill(change, CODES, "123456", "222222", "222222");
        // Saving the codes temporarily first puts them in preferences, so the next assertions show
        // that a successful change removes them.
        click(change, R.id.masterTempSaveBtn);
        click(change, R.id.masterSaveBtn);
        waitFor(() -> dialog().isShowing() && message().equals(string(R.string.mc_new_saved)));
        assertEquals("222222", safe.masterCode);
        // the codes saved for later are gone once the change is made
        assertNull(pref("oc"));
        assertNull(pref("nc"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(change.isFinishing());
    }

    @Test
    public void theTemporarySaveRefillsTheFieldsFor15Minutes() {
        MasterCodeActivity change = open(pro(), R.id.menuProBtn5);
        fill(change, CODES, "123456", "222222", "222222");
        click(change, R.id.masterTempSaveBtn);
        assertEquals(string(R.string.mc_temp_saved), toast());
        Activity again = Robolectric.setupActivity(MasterCodeActivity.class);
        // A freshly created screen refills all three fields from the temporary save.
        assertEquals("123456" + "222222" + "222222", text(again, R.id.oldMasterET) + text(again, R.id.newMasterET) + text(again, R.id.newMaster2ET));
        // Moves the save time back by 15 minutes plus one second, that is 901000 ms against a
        // 900000 ms window. A screen created afterwards therefore starts empty.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("tempDate", System.currentTimeMillis() - 15 * 60 * 1000 - 1000).apply();
        Activity later = Robolectric.setupActivity(MasterCodeActivity.class);
        assertEquals("", text(later, R.id.oldMasterET) + text(later, R.id.newMasterET) + text(later, R.id.newMaster2ET));
    }

    @Test
    public void aLostLinkOnTheMasterScreenShowsTheErrorDialog() {
        MasterCodeActivity change = open(pro(), R.id.menuProBtn5);
        // Dropping the link while the master screen is up must surface the Bluetooth error dialog.
        safe.goOutOfRange();
        waitFor(() -> dialog() != null && dialog().isShowing());
        assertEquals(string(R.string.bt_dis_error), message());
    }
}
