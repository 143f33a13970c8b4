/*
 * Checks the home screen under Robolectric: its ten entries and their labels, the service-phone
 * screen that dials and closes, and what happens when the stored token is unknown to the backend.
 * Started activities are taken from the shadow's queue through Support.next.
 */
package com.velverio.jcsr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velverio.jcsr.application.JCAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void mainScreenShowsItsTenEntries() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The two arrays run in parallel: entry i must be shown, clickable, and carry labels[i] as
        // the text of its first child.
        int[] entries = { R.id.main_phone_call_layout, R.id.main_naviga_layout, R.id.main_wish_layout,
                R.id.main_treasure_layout, R.id.main_spot_layout, R.id.main_encounter_layout, R.id.main_news_layout,
                R.id.main_tour_layout, R.id.main_fellow_layout, R.id.main_person_layout };
        String[] labels = { "便民电话", "景区导览", "星愿空间", "寻宝天地", "景区卡口", "邂逅", "资讯", "景点导览", "找旅伴",
                "登录和个人信息" };
        for (int i = 0; i < entries.length; i++) {
            ViewGroup entry = main.findViewById(entries[i]);
            assertTrue(entry.isShown() && entry.hasOnClickListeners());
            assertEquals(labels[i], ((TextView) entry.getChildAt(0)).getText().toString());
        }
    }

    @Test
    public void servicePhoneDialsTheHotlineAndCloses() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_phone_call_layout).performClick();
        ServicePhoneActivity phone = Support.next(main, ServicePhoneActivity.class);

        // Tapping the number starts an ACTION_DIAL intent with the tel: URI and also finishes the
        // screen; the close view finishes it too.
        phone.findViewById(R.id.service_phone_number).performClick();
        Intent dial = shadowOf(phone).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:01000000000", dial.getDataString());
        assertTrue(phone.isFinishing());

        // refire taps the entry again so a second ServicePhoneActivity is queued, the first one
        // having finished.
        ServicePhoneActivity again = Support.next(refire(main), ServicePhoneActivity.class);
        again.findViewById(R.id.service_phone_clone).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void anUnknownTokenIsClearedForGood() throws Exception {
        Support.syncTasks();
        Support.backend();
        // A token the backend never issued; MainActivity's startup drops it, and JCAccount.init
        // does not bring it back.
        Support.app().setToken("no-such-token");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Support.idle();
        assertNull(Support.app().getToken());
        JCAccount.init(main);
        assertNull(Support.app().getToken());

        // With no token, a guarded entry leads to LoginActivity instead of its own screen.
        main.findViewById(R.id.main_wish_layout).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static MainActivity refire(MainActivity main) {
        main.findViewById(R.id.main_phone_call_layout).performClick();
        return main;
    }
}
