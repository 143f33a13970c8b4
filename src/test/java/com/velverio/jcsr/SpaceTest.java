/*
 * Exercises the wish wall and the SpaceFindActivity lists against a TourBackend whose stored lists
 * the assertions read back. Before each test, AsyncTasks are made to run inline, a backend is
 * started and a fresh tourist logs in. The field me holds that tourist's record as the backend
 * returns it. Screens are built through Robolectric and advanced by idling or polling the main
 * looper until the backend's reply shows on screen.
 */
package com.velverio.jcsr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velverio.jcsr.bean.PersonProfileBean;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tourbackend.TourBackend;

@RunWith(RobolectricTestRunner.class)
public class SpaceTest {
    private TourBackend backend;
    /**
     * open() serialises this record into the bean a screen receives, so a field changed here
     * reaches that screen.
     */
    private JSONObject me;

    @Before
    public void setUp() throws Exception {
        // Must come before any screen is built, so its AsyncTasks already run on the calling
        // thread.
        Support.syncTasks();
        backend = Support.backend();
        me = backend.tourist(Support.login("space-1"));
    }

    @Test
    public void aWishWithAPictureIsPostedAndPraised() throws Exception {
        SpaceWishActivity wall = Robolectric.buildActivity(SpaceWishActivity.class).setup().get();
        Support.idle();
        ListView list = wall.findViewById(R.id.wish_list);
        // The count before posting; the new wish is expected at index before, the end of the list.
        int before = list.getAdapter().getCount();

        // Tapping the picture opens a popup; its album entry asks for an image through
        // startActivityForResult.
        wall.findViewById(R.id.wish_pic).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.window_person_head_album).performClick();
        Intent pick = shadowOf(wall).getNextStartedActivityForResult().intent;
        Uri picture = Uri.fromFile(new File("src/main/res/drawable/image_empty.png").getAbsoluteFile());
        // The result is delivered as if a picker had returned a file URI for a bundled drawable.
        shadowOf(wall).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        ((EditText) wall.findViewById(R.id.wish_edit)).setText("愿每天都有好天气");
        wall.findViewById(R.id.wish_send).performClick();
        // Sending works off the main thread, so the looper is pumped until the row count grows by
        // one.
        Support.waitFor(() -> list.getAdapter().getCount() == before + 1);

        int last = before;
        View row = list.getAdapter().getView(last, null, list);
        assertEquals("愿每天都有好天气", ((TextView) row.findViewById(R.id.wish_item_content)).getText().toString());
        ImageView pic = row.findViewById(R.id.wish_item_pic);
        // The row shows the image_empty placeholder until the picture arrives, so this waits for a
        // drawable from any other source.
        Support.waitFor(() -> shadowOf(pic.getDrawable()).getCreatedFromResId() != R.drawable.image_empty);
        // The stored wish must reference a file under the API's files path, not the local file
        // that was picked.
        assertTrue(backend.list("wishes").getJSONObject(last).getString("pic").startsWith("http://tour-api.example/files/"));
        assertFalse(backend.cleartext.contains("/wishing_walls.app"));

        row.findViewById(R.id.wish_item_praise).performClick();
        Support.idle();
        // One click raises the backend's praise count from 0 to 1, and a freshly built row must
        // show it.
        assertEquals(1, backend.list("wishes").getJSONObject(last).getInt("praise"));
        View praised = list.getAdapter().getView(last, null, list);
        assertEquals("赞 1", ((TextView) praised.findViewById(R.id.wish_item_praise)).getText().toString());
    }

    @Test
    public void anEmptyWishIsRefusedBeforeAnyRequest() throws Exception {
        int wishes = backend.list("wishes").length();
        SpaceWishActivity wall = Robolectric.buildActivity(SpaceWishActivity.class).setup().get();
        ((EditText) wall.findViewById(R.id.wish_edit)).setText("   ");
        wall.findViewById(R.id.wish_send).performClick();
        assertEquals("请写下你的心愿!", ShadowToast.getTextOfLatestToast());
        // Waits in case a request went out anyway, then checks that the backend list kept its
        // size.
        Thread.sleep(200);
        assertEquals(wishes, backend.list("wishes").length());
    }

    @Test
    public void theEncounterListsTouristsOfTheSameHometownAndSaysHello() throws Exception {
        // Of the seeded tourists one is from 成都, two from 长沙.
        me.put("hometown", "成都");
        // Type 2 opens the encounter list; with hometown 成都, only one seeded tourist qualifies.
        ListView list = open(2).findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("浪花", line(list, 0, android.R.id.text1));
        assertEquals("成都", line(list, 0, android.R.id.text2));
        // The item click needs only the position, so no row view is passed.
        list.performItemClick(null, 0, 0);
        Support.idle();
        assertEquals("已向浪花打招呼", ShadowToast.getTextOfLatestToast());
        JSONArray hellos = backend.list("hellos");
        JSONObject hello = hellos.getJSONObject(hellos.length() - 1);
        // The greeting is expected last in hellos, sent from this tourist's _id to the matched
        // seeded tourist.
        assertEquals(me.getString("_id"), hello.getString("from"));
        assertEquals("u-seed-3", hello.getString("to"));
    }

    @Test
    public void newsAndFellowTravellersShowTheirLists() throws Exception {
        // Type 1 lists comments and type 3 lists groups, each in the backend's order.
        ListView news = open(1).findViewById(R.id.list);
        assertEquals(backend.list("comments").length(), news.getAdapter().getCount());
        assertEquals(backend.list("comments").getJSONObject(0).getString("content"), line(news, 0, android.R.id.text1));
        ListView groups = open(3).findViewById(R.id.list);
        assertEquals(backend.list("groups").length(), groups.getAdapter().getCount());
        assertEquals(backend.list("groups").getJSONObject(1).getString("name"), line(groups, 1, android.R.id.text1));
    }

    /**
     * Parses me into a PersonProfileBean and sends it as the bean extra, together with the type
     * that selects the list. One idle delivers the list reply, since tasks run inline.
     */
    private SpaceFindActivity open(int type) {
        PersonProfileBean bean = PersonProfileBean.parse(me.toString());
        Intent intent = new Intent().putExtra("type", type).putExtra("bean", bean);
        SpaceFindActivity find = Robolectric.buildActivity(SpaceFindActivity.class, intent).setup().get();
        Support.idle();
        return find;
    }

    private static String line(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }
}
