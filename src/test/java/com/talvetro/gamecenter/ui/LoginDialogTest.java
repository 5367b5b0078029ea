/*
 * Drives LoginActivity's login dialog against the HTTP server that RobolectricHost exposes as
 * server, whose login.accounts map shows what each action did. Every test starts with open(),
 * which resets the static login flag, builds the activity and takes the dialog it shows. Helpers
 * set the inputs and click views by numeric id, and waitFor polls for results that arrive after a
 * server round trip. loggedIn is the common success check. Several tests call open() a second time
 * to see what the first login left remembered.
 */
package com.talvetro.gamecenter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import cm.sgfs.game.MyGameActivity;
import cm.sgfs.game.RobolectricHost;
import cm.sgfs.game.ld.LoginActivity;
import cm.sgfs.game.ld.R;
import cm.sgfs.game.net.PfSessionData;
import cm.sgfs.game.serverlist.ServerListActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The login dialog's jobs, each from LoginActivity against the stand-in sign-in service. */
public class LoginDialogTest extends RobolectricHost {
    /**
     * View ids of the dialog's buttons, found with findViewById in click(). They must match the
     * ids LoginDialog assigns.
     */
    private static final int LOGIN = 4113, CONFIRM = 4115, SIGN_UP = 4116, QUICK = 257, UPDATE = 256,
            SINA = 8197, RENREN = 8196, QQ = 8198, BBS = 4097;
    /**
     * Replaced on every open(). loggedIn reads the next started activity from its shadow, and
     * bbsAndBackCancels reads its views.
     */
    private LoginActivity activity;

    /** A fresh start of the login screen, as after a restart of the app. */
    private LoginDialog open() {
        // IS_LOGIN is static, so without this reset a login from an earlier open() would still
        // read true and the IS_LOGIN waits and checks would pass too early.
        MyGameActivity.IS_LOGIN = false;
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // setup() runs the activity through its start-up, during which the dialog is shown. The
        // latest shown dialog is taken as the login dialog.
        return (LoginDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(LoginDialog d, int id) {
        // performClick calls the listener at once. Anything that depends on the server is awaited
        // afterwards with waitFor.
        d.findViewById(id).performClick();
    }

    private static String text(TextView v) {
        return v.getText().toString();
    }

    private void login(LoginDialog d, String user, String password) {
        d.accountInput.setText(user);
        d.passwordInput.setText(password);
        click(d, LOGIN);
    }

    private void toast(String text) {
        // Compares only the most recent toast, polling until its text matches.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The dialog closes, the session is stored and the server list starts. */
    private void loggedIn(LoginDialog d, String account) throws Exception {
        // Waits for the dismissal first, because the started activity and the stored session are
        // checked only after the dialog has closed.
        waitFor(() -> !d.isShowing());
        assertEquals(ServerListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        final JSONObject session = (JSONObject) PfSessionData.getPipeline().pfSessionData();
        // The session's open_id is "o" followed by the account's id on the server, as the server
        // builds it.
        assertEquals("o" + server.login.accounts.get(account).id, session.getString("open_id"));
        assertTrue(MyGameActivity.IS_LOGIN);
    }

    /** The first-login tips' confirm button. */
    private static void confirmTips(LoginDialog d) {
        // Depends on the dialog's layout: the overlay's first child is the panel, and its last
        // child is the confirm button.
        final ViewGroup panel = (ViewGroup) d.tipsOverlay.getChildAt(0);
        panel.getChildAt(panel.getChildCount() - 1).performClick();
    }

    /** The modify-account panel's confirm (0) or close (1) button. */
    private static void panelButton(LoginDialog d, int index) {
        // The panel's last child is a row of buttons. Index 0 confirms and 1 closes.
        final ViewGroup panel = (ViewGroup) d.tipsOverlay.getChildAt(0);
        ((ViewGroup) panel.getChildAt(panel.getChildCount() - 1)).getChildAt(index).performClick();
    }

    @Test
    public void accountLogin() throws Exception {
        server.login.account("hero01", "secret1", true);
        final LoginDialog d = open();
        // A whitespace-only password counts as empty. The toast is read immediately without
        // waitFor, so the check is made before any request is sent.
        login(d, "hero01", " ");
        assertEquals("账号和密码不能为空", ShadowToast.getTextOfLatestToast());
        login(d, "hero01", "wrong1");
        toast("登录失败, 账号或密码错误");
        login(d, "hero01", "secret1");
        // Right after the click, while the request runs, the progress overlay holds a ProgressBar.
        assertTrue(((ViewGroup) d.progressOverlay).getChildAt(0) instanceof ProgressBar);
        loggedIn(d, "hero01");
        assertEquals("{\"1235\":213}", d.token);
    }

    @Test
    public void rememberedAccountTakesTheCachedPath() throws Exception {
        server.login.account("hero01", "secret1", true);
        login(open(), "hero01", "secret1");
        waitFor(() -> MyGameActivity.IS_LOGIN);
        final LoginDialog d = open();
        assertEquals("hero01", text(d.accountInput));
        // The mask is six asterisks while secret1 has seven characters, so the field shows a fixed
        // mask rather than the password. The UPDATE button appears only for a remembered account.
        // Clicking LOGIN without retyping must still log in.
        assertEquals("******", text(d.passwordInput));
        assertNotNull(d.findViewById(UPDATE));
        click(d, LOGIN);
        loggedIn(d, "hero01");
    }

    @Test
    public void register() throws Exception {
        server.login.account("taken1", "secret1", true);
        final LoginDialog d = open();
        click(d, SIGN_UP);
        // A null message means the case expects the previous one. The 33-character password gets
        // the same toast as the 5-character one.
        final String[][] refused = {{"", "secret1", "注册的账号和密码不能为空"},
            {"1abcde", "secret1", "账号须以字母开头，由6-32位字母或数字组成"},
            {"a12345", "12345", "密码须为6-32位"}, {"a12345", "123456789012345678901234567890123", null}};
        String expected = null;
        for (String[] c : refused) {
            expected = c[2] != null ? c[2] : expected;
            d.accountInput.setText(c[0]);
            d.passwordInput.setText(c[1]);
            click(d, CONFIRM);
            // c[0] names the failing case in the assertion message.
            assertEquals(c[0], expected, ShadowToast.getTextOfLatestToast());
            // Without the reset, a case that shows no toast would still find the previous case's
            // toast and pass.
            ShadowToast.reset();
        }
        d.accountInput.setText("taken1");
        d.passwordInput.setText("secret2");
        click(d, CONFIRM);
        toast("注册失败, 该账号已被注册");
        // The name is 32 characters (7 letters and 25 digits) and the password is 6, the upper and
        // lower limits, so both are accepted.
        d.accountInput.setText("Newhero1234567890123456789012345");
        d.passwordInput.setText("abcdef");
        click(d, CONFIRM);
        loggedIn(d, "Newhero1234567890123456789012345");
    }

    @Test
    public void quickLogin() throws Exception {
        final LoginDialog d = open();
        click(d, QUICK);
        waitFor(() -> d.tipsOverlay != null);
        final String user = text(d.accountInput), password = text(d.passwordInput);
        // The generated account is "sgfs" with seven digits, and the password is six digits. Login
        // goes on only after the tips are confirmed.
        assertTrue(user, user.matches("sgfs[0-9]{7}") && password.matches("[0-9]{6}"));
        confirmTips(d);
        loggedIn(d, user);
        final LoginDialog next = open();
        assertEquals(user, text(next.accountInput));
        // Unlike a typed account, the quick account's password is shown as it is on the next open,
        // not masked.
        assertEquals(password, text(next.passwordInput));
    }

    @Test
    public void sinaAndRenren() throws Exception {
        LoginDialog d = open();
        // Each row holds the button id, the user, the login mode expected afterwards and the
        // server's account name (site:user). Mode 3 gives the Sina hint and 4 the Renren one.
        final Object[][] modes = {{SINA, "wb", 3, "sina:wb"}, {RENREN, "rr", 4, "renren:rr"}};
        for (Object[] m : modes) {
            click(d, (Integer) m[0]);
            assertEquals("请输入" + (m[2].equals(3) ? "新浪微博" : "人人网") + "账号", d.accountInput.getHint().toString());
            login(d, (String) m[1], "pw" + m[1]);
            loggedIn(d, (String) m[3]);
            // Reopening must keep the mode and the user. The next loop pass clicks on this new
            // dialog.
            d = open();
            assertEquals(m[2], d.loginMode);
            assertEquals(m[1], text(d.accountInput));
            assertEquals("******", text(d.passwordInput));
        }
    }

    @Test
    public void qq() throws Exception {
        final LoginDialog d = open();
        click(d, QQ);
        // The overlay appears on click, before the page exists. The WebView is later added as its
        // second child.
        assertNotNull(d.progressOverlay);
        waitFor(() -> d.progressOverlay != null && ((ViewGroup) d.progressOverlay).getChildCount() == 2);
        final ViewGroup overlay = (ViewGroup) d.progressOverlay;
        final WebView wv = (WebView) overlay.getChildAt(1);
        final ShadowWebView page = shadowOf(wv);
        assertEquals(d.webUrl, page.getLastLoadedUrl());
        // The progress callback is called by hand, and the label shows the percentage.
        page.getWebChromeClient().onProgressChanged(wv, 40);
        assertEquals("正在打开QQ登录页面：40%", text((TextView) overlay.getChildAt(0)));
        // Back while the page shows removes only the overlay. It is detached and the field is
        // cleared, while the dialog stays open.
        d.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(d.progressOverlay);
        assertNull(overlay.getParent());
        assertTrue(d.isShowing());
        // The page's form sends the QQ account to /qq/auth, which hands the result on.
        final HttpURLConnection auth = (HttpURLConnection) new URL(d.webUrl.replace("/qq?", "/qq/auth?") + "&user=10086&password=pq").openConnection();
        // Redirects are not followed, so the Location header of the result address can be read.
        // Passing it to shouldOverrideUrlLoading must return true, which is how the dialog takes
        // over and completes the login.
        auth.setInstanceFollowRedirects(false);
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(wv, auth.getHeaderField("Location")));
        loggedIn(d, "qq:10086");
        final LoginDialog next = open();
        // After a QQ login, reopening sets webUrl without a click on QQ.
        waitFor(() -> next.webUrl != null);
    }

    @Test
    public void modifyAccount() throws Exception {
        LoginDialog d = open();
        click(d, QUICK);
        waitFor(() -> d.tipsOverlay != null);
        final String quick = text(d.accountInput);
        confirmTips(d);
        waitFor(() -> MyGameActivity.IS_LOGIN);
        final LoginDialog m = open();
        // A quick account's panel takes a new name and password by ids 1121 and 1131. No old
        // password is entered for it.
        click(m, UPDATE);
        ((EditText) m.findViewById(1121)).setText("myname1");
        ((EditText) m.findViewById(1131)).setText("mypass1");
        panelButton(m, 0);
        toast("账号修改成功");
        waitFor(() -> m.tipsOverlay == null);
        // The server renames the account, so the old quick name is gone from the map.
        assertFalse(server.login.accounts.containsKey(quick));
        assertEquals("mypass1", server.login.accounts.get("myname1").password);
        click(m, UPDATE);
        final ViewGroup panel = (ViewGroup) m.tipsOverlay.getChildAt(0);
        // Once the account has a password, the panel's layout changes. Child 3 is hidden, child 1
        // shows the current name, and child 2 takes the old password, which the server checks
        // before the change.
        assertEquals(View.GONE, panel.getChildAt(3).getVisibility());
        assertEquals("myname1", text((TextView) ((ViewGroup) panel.getChildAt(1)).getChildAt(1)));
        ((EditText) ((ViewGroup) panel.getChildAt(2)).getChildAt(1)).setText("mypass1");
        ((EditText) m.findViewById(1131)).setText("mypass2");
        panelButton(m, 0);
        waitFor(() -> m.tipsOverlay == null);
        assertEquals("mypass2", server.login.accounts.get("myname1").password);
        click(m, UPDATE);
        panelButton(m, 1);
        // Close sends no request, so the overlay is already gone without waiting.
        assertNull(m.tipsOverlay);
    }

    @Test
    public void bbsAndBackCancels() {
        final LoginDialog d = open();
        click(d, BBS);
        // The BBS button opens a page through an ACTION_VIEW intent.
        final Intent bbs = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, bbs.getAction());
        final View start = activity.findViewById(R.id.start_game);
        // Clicking start hides the button and shows a new dialog.
        start.performClick();
        assertEquals(View.GONE, start.getVisibility());
        final LoginDialog second = (LoginDialog) ShadowDialog.getLatestDialog();
        second.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Dialog treats back as cancel only on a key-up that is tracked and not cancelled. This up
        // event is a separate object from the down event, so FLAG_TRACKING is set on it directly.
        second.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, KeyEvent.FLAG_TRACKING));
        assertFalse(second.isShowing());
        // The button is shown again after the cancel, but not at once, hence the wait.
        waitFor(() -> start.getVisibility() == View.VISIBLE);
    }
}
