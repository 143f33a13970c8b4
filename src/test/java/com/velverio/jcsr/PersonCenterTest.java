/*
 * Covers the personal-profile flow under Robolectric: the encounter entry that asks for a
 * completed profile, and the age, gender and avatar editors whose results come back to
 * PersonCenterActivity. setUp logs in a tourist and keeps the phone used to look up that record in
 * the backend. openCenter must run before returnResult, because it stores the controller that
 * returnResult pauses and resumes around a delivered result. Saves are checked on screen and in
 * the backend, including that the update path never appears in the backend's cleartext log.
 */
package com.velverio.jcsr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velverio.jcsr.bean.PersonProfileBean;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import tourbackend.TourBackend;

@RunWith(RobolectricTestRunner.class)
public class PersonCenterTest {
    private TourBackend backend;
    private String phone;
    /**
     * Set by openCenter and used by returnResult to drive the lifecycle around a delivered result.
     */
    private ActivityController<PersonCenterActivity> centerController;

    @Before
    public void setUp() throws Exception {
        Support.syncTasks();
        backend = Support.backend();
        phone = Support.login("person-1");
    }

    @Test
    public void completingTheProfileOpensTheEncounterSpace() throws Exception {
        // Before the profile fetch has come back, the entry asks for the profile too.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.main_encounter_layout).performClick();
        assertTrue(latestPopup().isShowing());
        Support.syncTasks();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Support.idle();
        main.findViewById(R.id.main_encounter_layout).performClick();
        // Confirming the popup starts PersonCenterActivity with type perfect and the fetched
        // profile as its bean.
        latestPopup().getContentView().findViewById(R.id.window_ok).performClick();
        Intent perfect = shadowOf(main).peekNextStartedActivity();
        assertEquals("perfect", perfect.getStringExtra("type"));
        assertEquals("无名氏", ((PersonProfileBean) perfect.getSerializableExtra("bean")).getNickname());

        PersonCenterActivity center = Support.next(main, PersonCenterActivity.class);
        ((EditText) center.findViewById(R.id.person_nick)).setText("阿海");
        ((EditText) center.findViewById(R.id.person_hometown)).setText("长沙");
        center.findViewById(R.id.person_save).performClick();
        Support.idle();
        assertEquals("保存成功!", ShadowToast.getTextOfLatestToast());

        // Pausing and resuming MainActivity fetches the profile again; once completed, the entry
        // goes straight to SpaceFindActivity with type 2 and the saved hometown.
        controller.pause().resume();
        Support.idle();
        main.findViewById(R.id.main_encounter_layout).performClick();
        Intent find = shadowOf(main).getNextStartedActivity();
        assertEquals(SpaceFindActivity.class.getName(), find.getComponent().getClassName());
        assertEquals(2, find.getIntExtra("type", 0));
        assertEquals("长沙", ((PersonProfileBean) find.getSerializableExtra("bean")).getHometown());
    }

    @Test
    public void ageOutOfRangeOrEmptyIsRefusedAndAValidAgeIsSaved() {
        PersonCenterActivity center = openCenter();
        center.findViewById(R.id.person_age_layout).performClick();
        ShadowActivity.IntentForResult request = shadowOf(center).getNextStartedActivityForResult();
        PersonAgeActivity age = Robolectric.buildActivity(PersonAgeActivity.class, request.intent).setup().get();
        // 0 and 200 lie outside the accepted range and abc is not a number; all three get the same
        // out-of-range toast, while empty input gets its own message.
        for (String wrong : new String[] { "0", "200", "abc" }) {
            enterAge(age, wrong);
            assertEquals("超出范围,请重新输入!", ShadowToast.getTextOfLatestToast());
        }
        enterAge(age, "");
        assertEquals("请输入年龄!", ShadowToast.getTextOfLatestToast());
        enterAge(age, "25");
        Support.idle();
        // The age is saved to the backend from the age screen itself, before any result is
        // returned, and never through the cleartext update path.
        assertEquals("25", backend.tourist(phone).optString("age"));
        assertFalse(backend.cleartext.contains("/tourists.app/update"));

        // The center shows the new age only after the result has been delivered.
        returnResult(center, request, age);
        assertEquals("25", ((TextView) center.findViewById(R.id.person_age)).getText().toString());
    }

    @Test
    public void choosingFemaleSavesTheGenderAndKeepsTheTypedUnsavedNickname() {
        PersonCenterActivity center = openCenter();
        EditText nick = center.findViewById(R.id.person_nick);
        // Typed but never saved: delivering the gender result must not reload the form and wipe
        // it.
        nick.setText("未保存的昵称");
        center.findViewById(R.id.person_sex_layout).performClick();
        ShadowActivity.IntentForResult request = shadowOf(center).getNextStartedActivityForResult();
        PersonSexActivity sex = Robolectric.buildActivity(PersonSexActivity.class, request.intent).setup().get();
        // In the gender screen this view id picks female, which is saved at once.
        sex.findViewById(R.id.window_person_head_album).performClick();
        Support.idle();
        assertEquals("female", backend.tourist(phone).optString("gender"));
        assertFalse(backend.cleartext.contains("/tourists.app/update"));

        returnResult(center, request, sex);
        assertEquals("女", ((TextView) center.findViewById(R.id.person_sex)).getText().toString());
        assertEquals("未保存的昵称", nick.getText().toString());
    }

    @Test
    public void anAlbumPictureBecomesTheAvatar() throws Exception {
        PersonCenterActivity center = openCenter();
        center.findViewById(R.id.person_head_layout).performClick();
        latestPopup().getContentView().findViewById(R.id.window_person_head_album).performClick();
        ShadowActivity.IntentForResult request = shadowOf(center).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());

        // A temporary .png file holding eight bytes is returned as the picked content; the backend
        // must serve exactly those bytes from the avatar URL.
        File picture = File.createTempFile("album", ".png");
        picture.deleteOnExit();
        byte[] bytes = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4 };
        Files.write(picture.toPath(), bytes);
        shadowOf(center).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The upload runs asynchronously, and the avatar field stays empty until it completes.
        Support.waitFor(() -> !backend.tourist(phone).optString("avatar").isEmpty());
        try (InputStream in = new URL(backend.tourist(phone).optString("avatar")).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        assertFalse(backend.cleartext.contains("/tourists.app/update"));
    }

    private PersonCenterActivity openCenter() {
        Intent intent = new Intent().putExtra("type", "person");
        centerController = Robolectric.buildActivity(PersonCenterActivity.class, intent).setup();
        Support.idle();
        return centerController.get();
    }

    private static void enterAge(PersonAgeActivity age, String text) {
        ((EditText) age.findViewById(R.id.nick_edit)).setText(text);
        age.findViewById(R.id.person_group_down).performClick();
    }

    /**
     * Pause, deliver, resume follows the order an activity goes through when another one returns a
     * result to it.
     */
    private void returnResult(PersonCenterActivity center, ShadowActivity.IntentForResult request, Activity done) {
        centerController.pause();
        shadowOf(center).receiveResult(request.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        centerController.resume();
    }

    /**
     * Popups are tracked by the application shadow, so this finds the latest one whichever
     * activity showed it.
     */
    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }
}
