/*
 * Checks the audit log screen from download to export: downloading in both firmware formats, the
 * rows listed, sharing and saving the log, surviving the screen being left and resumed, refused
 * requests, and a lost link. It also checks how record counters become dates. Most tests reach the
 * log through the pro menu button and wait until the share button appears. The last test instead
 * feeds auditReceived directly with hand-built hex parts for each format.
 */
package com.obvetor.triomfsmartsafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Start.waitFor;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.obvetor.triomfsmartsafe.menu_activities.LogActivity;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

public class AuditTest extends SafeTest {

    /**
     * Expected operation column after the first test's actions: registering at connect, the two
     * lock clicks and the download, in the order the list shows them.
     */
    private static final String[] PHONE_RECORDS = {"Audit downloaded", "Closed by app", "Opened by app", "Phone registered"};

    private LogActivity openLog(MainActivity main) {
        LogActivity log = open(main, R.id.menuProBtn3);
        // The share button becoming visible is taken as the end of the download.
        waitFor(() -> log.findViewById(R.id.shareBtn).getVisibility() == View.VISIBLE);
        return log;
    }

    /** Each row as the list shows it: date, hour, operation, ID, password errors. */
    private static List<String[]> rows(LogActivity log) {
        ListView list = log.findViewById(R.id.auditListView);
        ListAdapter adapter = list.getAdapter();
        List<String[]> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build every row, so all rows can be read
            // without the list laying them out.
            View row = adapter.getView(i, null, list);
            int[] ids = {R.id.date, R.id.hour, R.id.user_op, R.id.user_id, R.id.pwd_err};
            String[] cells = new String[ids.length];
            for (int c = 0; c < ids.length; c++) {
                cells[c] = ((TextView) row.findViewById(ids[c])).getText().toString();
            }
            rows.add(cells);
        }
        return rows;
    }

    @Test
    public void theLogIsDownloadedInBothFirmwareFormats() {
        MainActivity main = connect();
        click(main, R.id.lockUnlockBtn);
        click(main, R.id.lockUnlockBtn);
        MainActivity pro = login(main);
        LogActivity log = openLog(pro);
        assertEquals("SAFE-0001", text(log, R.id.devLabel));
        assertTrue(!dialog().isShowing());
        List<String[]> rows = rows(log);
        assertEquals(PHONE_RECORDS.length, rows.size());
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(PHONE_RECORDS[i], rows.get(i)[2]);
            assertEquals("3F2A9C41D07B5E86", rows.get(i)[3]);
            assertEquals("PWD. ERR: 0", rows.get(i)[4]);
        }
        // The records were made during the test, so the first row carries today's date.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(new Date()), rows.get(0)[0]);

        log.finish();
        // The same log downloaded again in the old two-part format lists one row more, still
        // starting with the download and ending with the registration.
        safe.oldFirmware = true;
        rows = rows(openLog(pro));
        assertEquals(PHONE_RECORDS.length + 1, rows.size());
        assertEquals("Audit downloaded", rows.get(0)[2]);
        assertEquals("3F2A9C41D07B5E86", rows.get(0)[3]);
        assertEquals("Phone registered", rows.get(4)[2]);
    }

    @Test
    public void theLogIsSharedAsTextAndSavedAsTxtOrCsv() throws Exception {
        LogActivity log = openLog(pro());
        click(log, R.id.shareBtn);
        // The popup's listener is called directly with a RoboMenuItem carrying the menu id,
        // without showing the popup.
        log.itemClickListener.onMenuItemClick(new RoboMenuItem(R.id.menu_text));
        // Sharing goes through a chooser, so the text intent is the chooser's EXTRA_INTENT.
        Intent send = shadowOf(log).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The header holds the ID in lower case, while the records hold it in upper case with
        // fields joined by semicolons.
        assertTrue(text, text.startsWith("Device: SAFE-0001\nUser: USUARIO - 3f2a9c41d07b5e86\nDate: "));
        assertTrue(text, text.endsWith(";3F2A9C41D07B5E86;0;Phone registered"));

        log.itemClickListener.onMenuItemClick(new RoboMenuItem(R.id.menu_txt));
        assertEquals(1515, shadowOf(log).getLastRequestedPermission().requestCode);
        // Denying storage for the txt export only shows perm_msg, so the csv export afterwards is
        // the one file in the folder.
        log.onRequestPermissionsResult(1515, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(string(R.string.perm_msg), message());

        log.itemClickListener.onMenuItemClick(new RoboMenuItem(R.id.menu_csv));
        assertEquals(1616, shadowOf(log).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        log.onRequestPermissionsResult(1616, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        waitFor(() -> true);
        File[] saved = new File(Environment.getExternalStorageDirectory(), "TRIOMFSmartSafe").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName(), saved[0].getName().endsWith("_Audit_SAFE-0001.csv"));
        assertEquals(text, new String(Files.readAllBytes(saved[0].toPath())));
        assertEquals(string(R.string.export_ok_msg) + saved[0].getName(), message());
    }

    @Test
    public void theDownloadGoesOnWhenTheUserLeavesAndComesBack() {
        MainActivity pro = pro();
        click(pro, R.id.menuProBtn3);
        ActivityController<LogActivity> log = Robolectric.buildActivity(LogActivity.class, shadowOf(pro).getNextStartedActivity());
        // the user leaves the screen before the safe answers, and comes back
        log.create().start().resume().pause().stop().restart().start().resume().visible();
        waitFor(() -> shown(log.get(), R.id.shareBtn));
        // The download started before the screen was left still fills the list after it returns.
        assertEquals(2, rows(log.get()).size());
        assertFalse(dialog().isShowing());
    }

    @Test
    public void aRefusedRequestOffersRetryAndOk() {
        MainActivity main = pro();
        // With no registered phone, the safe refuses the audit request.
        safe.registered.clear();
        LogActivity log = open(main, R.id.menuProBtn3);
        waitFor(() -> message().equals(string(R.string.log_error_request)));
        // The negative button retries, the same refusal comes back and the dialog stays; the
        // positive one closes the log.
        press(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> message().equals(string(R.string.log_error_request)));
        assertTrue(dialog().isShowing());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(log.isFinishing());
    }

    @Test
    public void aLostLinkOnTheLogShowsTheErrorDialog() {
        LogActivity log = openLog(pro());
        // Losing the link while the log is open shows bt_dis_error, and its positive button closes
        // the log.
        safe.goOutOfRange();
        waitFor(() -> dialog().isShowing() && message().equals(string(R.string.bt_dis_error)));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(log.isFinishing());
    }

    @Test
    public void recordsAreDatedBackFromTheFirstAndOutOfOrderOnesDashed() throws Exception {
        String phone = "0000000000000000ABCDEF0123456789";
        String none = "00000000000000000000000000000000";
        // ID, counter (60 s before the first, then later than it), operation, password errors
        String[][] records = {{phone, "00001000", "00", "0004D2"}, {none, "00000FC4", "0E", "FFFFFF"}, {phone, "00002000", "05", "01E240"}};
        // Both firmware formats must give the same rows from the same records.
        for (boolean newFw : new boolean[] {true, false}) {
            LogActivity log = Robolectric.setupActivity(LogActivity.class);
            if (newFw) {
                // New format header: zero, then the record count 3.
                log.auditReceived("0003", true);
            }
            for (int i = 0; i < records.length; i++) {
                // Each part starts with the record index byte, 01 to 03.
                String index = "0" + (i + 1);
                String[] r = records[i];
                if (newFw) {
                    log.auditReceived(index + r[0] + r[1] + r[2] + r[3], true);
                } else {
                    // Old firmware splits each record: index and ID first, then index, counter,
                    // operation and password errors.
                    log.auditReceived(index + r[0], false);
                    log.auditReceived(index + r[1] + r[2] + r[3], false);
                }
            }
            // An all-FF part comes last in both formats, before the rows are checked.
            log.auditReceived("FFFFFFFFFFFF", newFw);
            waitFor(() -> true);
            List<String[]> rows = rows(log);
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            long first = format.parse(rows.get(0)[0] + " " + rows.get(0)[1]).getTime();
            long second = format.parse(rows.get(1)[0] + " " + rows.get(1)[1]).getTime();
            // 0x1000 minus 0x0FC4 is 4096 minus 4036, or 60 counts, so the first row is 60000 ms
            // after the second, within a second.
            assertEquals(60000, first - second, 1000);
            assertEquals("ABCDEF0123456789", rows.get(0)[3]);
            // 0x0004D2 is 1234 and 0x01E240 is 123456; the FFFFFF of the second record is shown as
            // dashes.
            assertEquals("PWD. ERR: 1234", rows.get(0)[4]);
            // Operation byte 0x0E gives op14 and 0x05 gives op5.
            assertEquals(string(R.string.op14), rows.get(1)[2]);
            assertEquals(string(R.string.noid), rows.get(1)[3]);
            assertEquals("PWD. ERR: ----", rows.get(1)[4]);
            // The third counter, 0x2000, is later than the first, so it cannot be dated back and
            // its date is dashed.
            assertEquals("----/--/--", rows.get(2)[0]);
            assertEquals(string(R.string.op5), rows.get(2)[2]);
            assertEquals("PWD. ERR: 123456", rows.get(2)[4]);
        }
    }
}
