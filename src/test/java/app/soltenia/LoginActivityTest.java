/*
 * Robolectric tests of sign-in. Each test registers KeyStoreStub, starts a Gateway made with
 * "alice" and "pw", and shuts its server down afterwards. The tests cover reopening on saved
 * cookies and falling back to the saved password when cookies are stale. They also cover how
 * SecureStore keeps credentials and reports tampering, the cleartext warning, and each login
 * error. Results that arrive later are awaited with waitFor instead of asserted at once.
 */
package app.soltenia;

import static app.soltenia.Screens.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.Gateway;
import stub.KeyStoreStub;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    Gateway gw;

    @Before public void up() throws Exception { KeyStoreStub.register(); gw = new Gateway("alice", "pw").start(0); }
    @After public void down() throws Exception { gw.server.shutdown(); }

    /**
     * A second launch that finishes by itself and moves to MainActivity shows the saved cookies
     * were enough to skip the form.
     */
    @Test public void logsInAndReopensWithSavedCookies() {
        Activity main = signIn(gw.url(), "alice", "pw");
        assertTrue(main instanceof MainActivity);
        tap(main, "☰");
        waitFor(() -> shows(main, "alice"));
        Activity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(again::isFinishing);
        assertTrue(next(again) instanceof MainActivity);
    }

    @Test public void expiredCookiesGiveWayToTheSavedPassword() {
        Activity main = signIn(gw.url(), "alice", "pw");
        Map<String, String> stale = SecureStore.loadCookies(main);
        // Keeps each cookie name but replaces every value, so they no longer match what the
        // gateway issued.
        stale.replaceAll((k, v) -> "expired");
        SecureStore.saveCookies(main, stale);
        Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The first launch drops the stale cookies and stays open; only the next launch signs in
        // again and finishes.
        waitFor(() -> SecureStore.loadCookies(a).isEmpty());
        assertFalse(a.isFinishing());
        Activity b = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(b::isFinishing);
        assertTrue(next(b) instanceof MainActivity);
    }

    @Test public void keepsCredentialsEncryptedAndTellsOfTampering() {
        Activity main = signIn(gw.url(), "alice", "pw");
        SharedPreferences sp = main.getSharedPreferences(LoginActivity.PREFS, 0);
        String pass = sp.getString("password", "");
        // The password is stored as enc1: plus two Base64 parts joined by '.', and the cookies
        // start with cenc1:.
        assertTrue(pass, pass.matches("enc1:[\\w+/]+=*\\.[\\w+/]+=*"));
        assertTrue(sp.getString("auth_cookies", "").startsWith("cenc1:"));
        assertEquals("pw", SecureStore.loadPassword(main));
        // Rewrites the last two characters of the stored password and removes the cookies, so the
        // next launch has only the altered value to use.
        sp.edit().putString("password", pass.substring(0, pass.length() - 2) + (pass.endsWith("A") ? "BA" : "AA")).remove("auth_cookies").apply();
        Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(shows(a, "凭据校验失败"));
        // A plain: value is still read, and reading it rewrites the entry in enc1: form.
        sp.edit().putString("password", "plain:pw").apply();
        assertEquals("pw", SecureStore.loadPassword(a));
        assertTrue(sp.getString("password", "").startsWith("enc1:"));
    }

    @Test public void warnsOfCleartextToAPublicHost() {
        RuntimeEnvironment.getApplication().getSharedPreferences(LoginActivity.PREFS, 0).edit().putString(LoginActivity.KEY_URL, "http://example.com/x").apply();
        assertTrue(shows(Robolectric.buildActivity(LoginActivity.class).setup().get(), "明文传输"));
        for (String u : new String[] {"https://example.com", "http://localhost:8642", "http://10.1.2.3", "http://172.16.0.1", "http://192.168.1.9", "http://100.64.0.1", "http://box.lan"})
            assertFalse(u, LoginActivity.isCleartextToPublic(u));
        assertTrue(LoginActivity.isCleartextToPublic("http://172.32.0.1"));
    }

    @Test public void showsEachLoginError() throws Exception {
        assertTrue(shows(login("", "alice", "pw"), "填服务器地址"));
        // After five wrong passwords, even the right one meets the too-many-attempts message.
        for (int i = 0; i < 5; i++) {
            Activity a = login(gw.url(), "alice", "nope");
            waitFor(() -> shows(a, "用户名或密码不对"));
        }
        Activity limited = login(gw.url(), "alice", "pw");
        waitFor(() -> shows(limited, "尝试过多"));
        // Signing in to a Gateway made with a null password gives the message containing "只在本机".
        Gateway closed = new Gateway("alice", null).start(0);
        Activity c = login(closed.url(), "alice", "pw");
        waitFor(() -> shows(c, "只在本机"));
        closed.server.shutdown();
    }
}
