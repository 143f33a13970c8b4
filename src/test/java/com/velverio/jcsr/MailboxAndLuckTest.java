/*
 * Drives the mailbox, lucky-draw and prize-list screens under Robolectric against the in-process
 * TourBackend from Support, then checks both the views and the backend's records. Each test starts
 * from setUp, which prepares Support's tasks and backend and logs in a tourist whose record is
 * kept in me. Tests put conches into that record directly and read the balance back after the
 * screens act. Screens are built through Robolectric, and Support.idle lets their pending work run
 * before any assertion.
 */
package com.velverio.jcsr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.velverio.jcsr.https.HttpUtils;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tourbackend.TourBackend;

@RunWith(RobolectricTestRunner.class)
public class MailboxAndLuckTest {
    private TourBackend backend;
    /**
     * Record of the tourist logged in by setUp; the conch checks rely on it being the same object
     * the backend updates when a draw is charged.
     */
    private JSONObject me;

    @Before
    public void setUp() throws Exception {
        Support.syncTasks();
        backend = Support.backend();
        me = backend.tourist(Support.login("mail-1"));
    }

    @Test
    public void editingTheMailboxDeletesExactlyTheSelectedMessages() throws Exception {
        // Support.login replaces the app token with the sender's, so the receiver's token is kept
        // here and restored after the posts; the mailbox then opens as the receiver.
        String token = Support.app().getToken();
        Support.login("mail-2");
        // Two friend requests from mail-2 to me; with what the inbox already holds they make the
        // three rows checked below.
        for (int i = 0; i < 2; i++) {
            HttpUtils.postByHttpClient(null, "https://tour-api.example/friends.app",
                    new JSONObject().put("friendId", me.getString("_id")), Support.app().getToken());
        }
        Support.app().setToken(token);

        MailboxActivity mailbox = Robolectric.buildActivity(MailboxActivity.class).setup().get();
        Support.idle();
        ListView list = mailbox.findViewById(R.id.news_list);
        assertEquals(3, list.getAdapter().getCount());
        TextView editer = mailbox.findViewById(R.id.top_editer_text);

        // The first click enters edit mode; the second, with nothing ticked, is refused with a
        // toast, and the button keeps its confirm label, so edit mode stays on.
        mailbox.findViewById(R.id.top_editer_layout).performClick();
        mailbox.findViewById(R.id.top_editer_layout).performClick();
        assertEquals("请选择您要删除的消息!", ShadowToast.getTextOfLatestToast());
        assertEquals("确定", editer.getText().toString());

        // Ticks rows 0 and 2, leaving row 1 as the only survivor; its title is read now so it can
        // be matched against the backend afterwards.
        click(list, 0);
        click(list, 2);
        CheckBox check = list.getAdapter().getView(2, null, list).findViewById(R.id.mailbox_check);
        assertTrue(check.getVisibility() == View.VISIBLE && check.isChecked());
        String kept = ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.mailbox_title)).getText().toString();
        // Confirming deletes the ticked messages and leaves edit mode, which the label check below
        // shows.
        mailbox.findViewById(R.id.top_editer_layout).performClick();
        Support.idle();

        assertEquals("编辑", editer.getText().toString());
        // Only messages whose owner is me are counted, so other tourists' records in the same list
        // don't change the total.
        JSONArray left = new JSONArray();
        for (int i = 0; i < backend.list("messages").length(); i++) {
            if (backend.list("messages").getJSONObject(i).getString("owner").equals(me.getString("_id"))) {
                left.put(backend.list("messages").getJSONObject(i));
            }
        }
        assertEquals(1, left.length());
        assertEquals(kept, left.getJSONObject(0).getString("title"));
        assertEquals(1, list.getAdapter().getCount());

        // Outside edit mode a click on the remaining row opens its content instead of ticking it.
        click(list, 0);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.mailbox_content).getVisibility());
    }

    @Test
    public void aRaffleTurnsTheWheelToASectorOfTheResult() throws Exception {
        // Exactly the price of one draw, per the label checked below, so after the draw the
        // balance must be 0.
        me.put("conches", 10);
        LuckDrawActivity luck = Robolectric.buildActivity(LuckDrawActivity.class).setup().get();
        Support.idle();
        assertEquals("10个海螺可以抽奖一次", text(luck, R.id.luck_unm));
        assertEquals("一等奖  景区门票", text(luck, R.id.luck_prize_first));
        assertEquals("二等奖  椰子饮品", text(luck, R.id.luck_prize_two));
        assertEquals("三等奖  纪念明信片", text(luck, R.id.luck_prize_three));

        luck.findViewById(R.id.luck_runner_start).performClick();
        Support.idle();
        View wheel = luck.findViewById(R.id.luck_runner_bg_layout);
        // The wheel steps on its own thread by the test's clock; it has stopped once it stays put.
        float angle = 0;
        // At most 300 rounds, each moving the main looper's clock 100 ms and sleeping 30 ms of
        // real time so the wheel's thread can step; the loop ends once the rotation is nonzero and
        // unchanged for three rounds in a row.
        for (int i = 0, still = 0; i < 300 && still < 3; i++) {
            still = angle == wheel.getRotation() && angle != 0 ? still + 1 : 0;
            angle = wheel.getRotation();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }

        // The backend logs every raffle reply; the last one belongs to this click, and a reply
        // with win 0 is treated as no prize.
        JSONObject reply = backend.raffles.get(backend.raffles.size() - 1);
        String type = reply.getInt("win") == 1 ? reply.getJSONObject("data").getString("type") : "no";
        // The wheel is twelve 30-degree sectors, and each result may land only on its own sector
        // numbers.
        List<Integer> sectors = Arrays.asList(type.equals("first") ? new Integer[] { 5, 11 }
                : type.equals("second") ? new Integer[] { 3, 9 } : type.equals("third") ? new Integer[] { 7 }
                : new Integer[] { 0, 1, 2, 4, 6, 8, 10 });
        // Maps the final angle to the sector under the pointer: for 735, 735 % 360 = 15, 360 - 15
        // = 345, minus 15 gives 330, and 330 / 30 = 11, a first-prize sector. The cast truncates
        // toward zero, so a value just below 0 also falls in sector 0.
        int under = (int) ((360 - angle % 360) % 360 - 15) / 30;
        // More than 360 degrees means at least one full turn before stopping.
        assertTrue(angle > 360 && sectors.contains(under));
        assertEquals(0, me.getInt("conches"));
    }

    @Test
    public void tooFewConchesShowTheBackendsMessage() {
        // No conches are added here, so the backend refuses the draw and its message reaches the
        // toast.
        LuckDrawActivity luck = Robolectric.buildActivity(LuckDrawActivity.class).setup().get();
        Support.idle();
        luck.findViewById(R.id.luck_runner_start).performClick();
        Support.idle();
        assertEquals("海螺不足,去寻宝获得更多海螺吧!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theListShowsAWonPrize() throws Exception {
        // Enough conches for as many draws as it takes; the raffle endpoint is called directly
        // until a reply has a nonzero win, so exactly one prize is owned when the list opens.
        me.put("conches", 100000);
        JSONObject reply;
        do {
            reply = new JSONObject(HttpUtils.getByHttpClient(null, "https://api.app-backend.example/roulette_games.app/raffle",
                    null, Support.app().getToken()));
        } while (reply.getInt("win") == 0);

        PersonPriceActivity prizes = Robolectric.buildActivity(PersonPriceActivity.class).setup().get();
        Support.idle();
        ListView list = prizes.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        String name = ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1)).getText().toString();
        assertTrue(Arrays.asList("景区门票", "椰子饮品", "纪念明信片").contains(name));
    }

    /**
     * Uses a freshly inflated row as the clicked view and passes the position as both position and
     * row id.
     */
    private static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
