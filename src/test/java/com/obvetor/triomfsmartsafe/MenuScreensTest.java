/*
 * Checks the ordinary menu screens reached from the connected main screen, plus the professional
 * login and credential editor. These cover the user name, language, app PIN and licence. Each test
 * types into fields, clicks save buttons and reads back toasts, shared preferences or screen texts
 * through the SafeTest helpers. Validation tests run their tries in order, and only the last,
 * valid try is expected to save. Language tests depend on the "mLocale" preference and on the
 * default Locale, both read when the app starts.
 */
package com.obvetor.triomfsmartsafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.util.Locale;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MenuScreensTest extends SafeTest {

    @Test
    public void theUserNameIsSavedButNotEmpty() {
        Activity user = open(connect(), R.id.menuBtn1);
        // "User" is the name shown before anything has been saved.
        assertEquals("User", text(user, R.id.nameET));
        // An empty name is refused with a toast, and the screen stays open.
        type(user, R.id.nameET, "");
        click(user, R.id.usrSaveBtn);
        assertEquals(string(R.string.usr_error), toast());
        assertFalse(user.isFinishing());
        type(user, R.id.nameET, "Ana");
        click(user, R.id.usrSaveBtn);
        assertEquals("Ana", pref("usrName"));
        assertTrue(user.isFinishing());
    }

    @Test
    public void spanishRestartsTheMainScreenInSpanishAndStays() {
        MainActivity main = connect();
        Activity language = open(main, R.id.menuBtn2);
        // Choosing Spanish stores "es" and finishes the old main screen. The language screen then
        // starts a new main screen, which next builds.
        click(language, R.id.spaBtn);
        assertEquals("es", pref("mLocale"));
        assertTrue(main.isFinishing());
        MainActivity spanish = next(language);
        assertEquals("Caja fuerte cerrada", text(spanish, R.id.screenLabel));
        assertEquals("Idioma", text(spanish, R.id.menuBtn2));
        // the next start
        launch();
        assertEquals("ID de la caja fuerte", ((EditText) dialog().findViewById(R.id.idET)).getHint().toString());
    }

    @Test
    public void aPhoneInSpanishStartsInSpanishUntilALanguageIsChosen() {
        // No language is saved in this test, so the phone's default locale alone decides the
        // language of the first screen.
        Locale.setDefault(new Locale("es", "ES"));
        launch();
        assertEquals("ID de la caja fuerte", ((EditText) dialog().findViewById(R.id.idET)).getHint().toString());
    }

    @Test
    public void englishIsChosenBack() {
        // The preference already says Spanish before the screens open, so choosing English has to
        // overwrite it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("mLocale", "es").apply();
        Activity language = open(connect(), R.id.menuBtn2);
        click(language, R.id.engBtn);
        assertEquals("en", pref("mLocale"));
        assertEquals("Safe closed", text(next(language), R.id.screenLabel));
    }

    @Test
    public void theAppPinChangesOnlyWithTheOldOneAndTwoEqualNewOnes() {
        Activity pin = open(connect(), R.id.menuBtn3);
        // Each row holds the old PIN, the new PIN, its repeat and the name of the expected toast
        // string. "000" is three characters, giving not-filled. "1111" is not the current "0000",
        // giving the wrong-old-PIN toast. "1234" against "4321" gives a mismatch. Only the last
        // row saves.
        String[][] tries = {{"000", "1234", "1234", "pc_not_filled"}, {"1111", "1234", "1234", "pc_old_wrong"},
            {"0000", "1234", "4321", "pc_new_wrong"}, {"0000", "1234", "1234", "pc_new_saved"}};
        for (String[] t : tries) {
            fill(pin, new int[] {R.id.oldPinET, R.id.newPinET, R.id.newPin2ET}, t);
            click(pin, R.id.pinSaveBtn);
            // The expected text is looked up by the resource name held in the row, so a renamed
            // string resource breaks the lookup.
            assertEquals(string(pin.getResources().getIdentifier(t[3], "string", pin.getPackageName())), toast());
        }
        assertEquals("1234", pref("mPin"));
        assertTrue(pin.isFinishing());
    }

    @Test
    public void theLicenceScreenShowsTheLicence() {
        Activity licence = open(connect(), R.id.menuBtn4);
        // The licence body has no ID of its own and is found by position. It is the first child of
        // the second child of the screen's root view, so a change of layout order breaks this
        // lookup.
        ViewGroup screen = (ViewGroup) ((ViewGroup) licence.findViewById(android.R.id.content)).getChildAt(0);
        TextView body = (TextView) ((ViewGroup) screen.getChildAt(1)).getChildAt(0);
        assertEquals(string(R.string.license_text), body.getText().toString());
        assertTrue(body.isShown());
        click(licence, R.id.backBtn);
        assertTrue(licence.isFinishing());
    }

    @Test
    public void theProfessionalAreaWantsItsUserAndPassword() {
        MainActivity main = connect();
        Activity access = open(main, R.id.menuBtn5);
        type(access, R.id.userET, "test");
        type(access, R.id.passET, "wrong");
        // A wrong password gives a toast and leaves the login screen open.
        click(access, R.id.loginBtn);
        assertEquals(string(R.string.prof_pass_err), toast());
        assertFalse(access.isFinishing());

        // A fresh connection and login with "test"/"test" shows the professional label and menu.
        // It also hides the normal menu and the lock button.
        MainActivity pro = pro();
        assertTrue(shown(pro, R.id.prof_label));
        assertTrue(shown(pro, R.id.menu_pro));
        assertFalse(shown(pro, R.id.menu_normal));
        assertFalse(shown(pro, R.id.lockUnlockBtn));
    }

    @Test
    public void proCredentialsNeedFourCharactersTwiceTheSame() {
        Activity edit = open(pro(), R.id.menuProBtn2);
        EditText pass = edit.findViewById(R.id.newPassET);
        // The show-password toggle first drops the masking, leaving the field in plain text. A
        // second click restores the password masking.
        edit.findViewById(R.id.showPass).performClick();
        assertNull(pass.getTransformationMethod());
        edit.findViewById(R.id.showPass).performClick();
        assertTrue(pass.getTransformationMethod() instanceof PasswordTransformationMethod);
        int[] fields = {R.id.userET, R.id.newPassET, R.id.newPass2ET};
        // "abc" is one character short of the four the tests name, so it gives the not-filled
        // toast. Equal lengths with different passwords give the not-matching toast.
        String[][] tries = {{"abc", "1234", "1234", "pup_not_filled"}, {"abcd", "1234", "4321", "pup_not_matching"}};
        for (String[] t : tries) {
            fill(edit, fields, t);
            click(edit, R.id.saveBtn);
            assertEquals(string(edit.getResources().getIdentifier(t[3], "string", edit.getPackageName())), toast());
        }
        // The clear button empties all three fields.
        click(edit, R.id.cleaBtn);
        assertEquals("", text(edit, R.id.userET) + text(edit, R.id.newPassET) + text(edit, R.id.newPass2ET));
        fill(edit, fields, "abcd", "1234", "1234");
        click(edit, R.id.saveBtn);
        // A valid entry saves the user and password under "proUsr" and "proPass".
        assertEquals(string(R.string.pup_saved), toast());
        assertEquals("abcd", pref("proUsr"));
        assertEquals("1234", pref("proPass"));
    }
}
