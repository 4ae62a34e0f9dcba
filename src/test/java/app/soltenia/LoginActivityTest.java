package app.soltenia;

import static app.soltenia.Screens.*;
import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.Gateway;
import stub.KeyStoreStub;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    Gateway gw;

    @Before public void up() throws Exception { KeyStoreStub.register(); gw = new Gateway("alice", "pw").start(0); }
    @After public void down() throws Exception { gw.server.shutdown(); }

    Activity login(String url, String user, String pass) {
        Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, "服务器地址", url); type(a, "用户名", user); type(a, "密码", pass);
        tap(a, "连接");
        return a;
    }

    @Test public void logsInAndReopensWithSavedCookies() {
        Activity a = login(gw.url(), "alice", "pw");
        waitFor(a::isFinishing);
        Activity main = next(a);
        assertTrue(main instanceof MainActivity);
        tap(main, "☰");
        waitFor(() -> shows(main, "alice"));
        Activity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(again::isFinishing);
        assertTrue(next(again) instanceof MainActivity);
    }

    @Test public void opensWithTheAppsResources() {
        Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("Soltenia", a.getString(R.string.app_name));
        assertEquals("Soltenia", a.getApplicationInfo().loadLabel(a.getPackageManager()).toString());
        assertNotNull(a.getDrawable(R.mipmap.ic_launcher));
    }

    @Test public void showsEachLoginError() {
        Activity a = login("", "alice", "pw");
        assertTrue(shows(a, "填服务器地址"));
        a = login(gw.url(), "alice", "nope");
        Activity f = a;
        waitFor(() -> shows(f, "用户名或密码不对"));
    }
}
