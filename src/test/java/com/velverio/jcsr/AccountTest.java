/*
 * Robolectric tests that drive the register, password reset and login screens through their views
 * and check the outcome against the TourBackend from Support. Each flow types into EditTexts and
 * clicks, then calls Support.idle before asserting, so the asserts see the state after whatever it
 * runs. Success is judged by the token held by Support.app, by which activities are finishing and
 * by the accounts the backend holds; failure is judged by the latest toast.
 */
package com.velverio.jcsr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import tourbackend.TourBackend;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private TourBackend backend;
    /**
     * Kept so a test can destroy the login screen after leaving it.
     */
    private ActivityController<LoginActivity> loginController;

    @Before
    public void setUp() throws Exception {
        Support.syncTasks();
        backend = Support.backend();
    }

    @Test
    public void aNewUserRegistersAndEndsLoggedIn() {
        LoginActivity login = openLogin();
        String phone = Support.newPhone();
        RegisterActivity register = verify(login, R.id.login_register, phone, null);
        SetPwdActivity setPwd = Support.next(register, SetPwdActivity.class);
        type(setPwd, R.id.register_pwd, "sea-view-1");
        type(setPwd, R.id.register_pwd_again, "sea-view-1");
        setPwd.findViewById(R.id.register_confirm).performClick();
        Support.idle();

        String token = Support.app().getToken();
        assertNotNull(token);
        // The token must also be saved in the user preferences, not only held in memory.
        assertEquals(token, setPwd.getSharedPreferences("user", Context.MODE_PRIVATE).getString("token", null));
        assertTrue(login.isFinishing() && setPwd.isFinishing());
        assertNotNull(backend.tourist(phone));
        // Neither verification path may appear in the backend's cleartext record.
        assertFalse(backend.cleartext.contains("/tourists.app/verificationCode"));
        assertFalse(backend.cleartext.contains("/tourists.app/verify"));
    }

    @Test
    public void registeringAfterTheSystemDestroyedTheLoginScreenStillEndsLoggedIn() {
        String phone = Support.newPhone();
        SetPwdActivity setPwd = Support.next(verify(openLogin(), R.id.login_register, phone, null), SetPwdActivity.class);
        // Destroys the login activity while SetPwdActivity is still open, so the flow must finish
        // without it.
        loginController.pause().stop().destroy();
        type(setPwd, R.id.register_pwd, "sea-view-2");
        type(setPwd, R.id.register_pwd_again, "sea-view-2");
        setPwd.findViewById(R.id.register_confirm).performClick();
        Support.idle();

        assertNotNull(Support.app().getToken());
        assertTrue(setPwd.isFinishing());
    }

    @Test
    public void aWrongCodeShowsTheBackendsMessage() {
        // The code 000000x is passed instead of the one the backend issued, so verification fails.
        RegisterActivity register = verify(openLogin(), R.id.login_register, Support.newPhone(), "000000x");
        // The expected text is the backend's reply, shown unchanged.
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        // The register screen stays open after the failure.
        assertFalse(register.isFinishing());
    }

    @Test
    public void anIllFormedPhoneIsRefused() {
        RegisterActivity register = register("register");
        // Ten digits; the refusal is a toast, checked right after the click with no idle call.
        type(register, R.id.register_code_phone, "1234567890");
        register.findViewById(R.id.register_verification_code).performClick();
        assertEquals("输入的手机号格式不正确!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shortOrMismatchedPasswordsAreRefusedBeforeAnyRequest() {
        String phone = Support.newPhone();
        Intent intent = new Intent().putExtra("phone", phone);
        // SetPwdActivity is started directly with the phone extra, skipping verification.
        SetPwdActivity setPwd = Robolectric.buildActivity(SetPwdActivity.class, intent).setup().get();
        // Five characters, too short.
        type(setPwd, R.id.register_pwd, "12345");
        type(setPwd, R.id.register_pwd_again, "12345");
        setPwd.findViewById(R.id.register_confirm).performClick();
        assertEquals("密码位数为6-18位!", ShadowToast.getTextOfLatestToast());
        // Six and seven characters: both long enough, but different.
        type(setPwd, R.id.register_pwd_again, "123456");
        type(setPwd, R.id.register_pwd, "1234567");
        setPwd.findViewById(R.id.register_confirm).performClick();
        assertEquals("两次输入的密码不一致!", ShadowToast.getTextOfLatestToast());
        Support.idle();
        // No tourist exists for the phone, so neither attempt created an account.
        assertNull(backend.tourist(phone));
    }

    @Test
    public void aForgottenPasswordIsResetThenUsedToLogIn() throws Exception {
        String phone = Support.newPhone();
        // The account exists up front so the forget flow has something to reset.
        backend.addTourist(phone, "old-pass-1");
        LoginActivity login = openLogin();
        RegisterActivity register = verify(login, R.id.login_forget, phone, null);
        LoginModifyPwdResetActivity reset = Support.next(register, LoginModifyPwdResetActivity.class);
        type(reset, R.id.register_pwd, "new-pass-2");
        type(reset, R.id.register_pwd_again, "new-pass-2");
        reset.findViewById(R.id.register_confirm).performClick();
        Support.idle();
        assertTrue(reset.isFinishing());

        // Logging in with the new password proves the reset took effect.
        logIn(login, phone, "new-pass-2");
        assertNotNull(Support.app().getToken());
        assertTrue(login.isFinishing());
    }

    @Test
    public void aWrongPasswordShowsTheBackendsMessage() throws Exception {
        String phone = Support.newPhone();
        backend.addTourist(phone, "right-pass");
        LoginActivity login = openLogin();
        logIn(login, phone, "wrong-pass");
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        // A failed login stores no token and leaves the login screen open.
        assertNull(Support.app().getToken());
        assertFalse(login.isFinishing());
    }

    private LoginActivity openLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The login screen is reached from the main screen's wish layout, as a user would reach
        // it.
        main.findViewById(R.id.main_wish_layout).performClick();
        // Support.started gives the controller of the LoginActivity that the click started.
        loginController = Support.started(main, LoginActivity.class);
        return loginController.get();
    }

    private RegisterActivity register(String type) {
        return Robolectric.buildActivity(RegisterActivity.class, new Intent().putExtra("type", type)).setup().get();
    }

    /** Opens RegisterActivity from the login's button, asks a code for the phone and sends it. */
    private RegisterActivity verify(LoginActivity login, int button, String phone, String code) {
        // button chooses the flow: login_register for signing up, login_forget for resetting a
        // password.
        login.findViewById(button).performClick();
        RegisterActivity register = Support.next(login, RegisterActivity.class);
        type(register, R.id.register_code_phone, phone);
        register.findViewById(R.id.register_verification_code).performClick();
        Support.idle();
        // Without a code, the code the backend holds for the phone is typed, which makes
        // verification pass.
        type(register, R.id.register_code_ver, code != null ? code : backend.codeFor(phone));
        register.findViewById(R.id.register_next).performClick();
        Support.idle();
        return register;
    }

    private void logIn(LoginActivity login, String phone, String password) {
        type(login, R.id.login_phone, phone);
        type(login, R.id.login_pwd, password);
        login.findViewById(R.id.login_btn).performClick();
        Support.idle();
    }

    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
