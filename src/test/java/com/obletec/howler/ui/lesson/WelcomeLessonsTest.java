/*
 * Robolectric tests of the tutorial lessons on the home, room-creation and room-naming screens for
 * a newly signed-up user. The lesson on screen is found by searching the window's view tree for a
 * shown LessonOverlay and reading its description. The app-open count in the "Howler" preferences,
 * the user's contacts on the server and Mixpanel tweaks decide which lesson starts. Each test
 * walks a lesson to its end, then opens a new screen to check that the lesson does not come back.
 */
package com.obletec.howler.ui.lesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mixpanel.android.mpmetrics.Tweaks;
import com.obletec.howler.HowlerService;
import com.obletec.howler.R;
import com.obletec.howler.TestServer;
import com.obletec.howler.event.Member;
import com.obletec.howler.ui.OtherUsers;
import com.obletec.howler.ui.contacts.ContactActivity;
import com.obletec.howler.ui.message.MessageActivityTest;
import com.obletec.howler.ui.room.CreateRoomActivity;
import com.obletec.howler.ui.room.CreateRoomInfoActivity;
import com.obletec.howler.ui.widget.LessonOverlay;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The welcome lessons of a new user's home and room-creation screens: each shows until it is
 * finished, and never after.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeLessonsTest {

    private HowlerService service;

    @BeforeClass
    public static void startServer() throws IOException {
        TestServer.start();
    }

    @Before
    public void signUp() {
        // Unlike the other tests, the create-room lesson is not finished here, so every lesson can
        // run.
        service = TestServer.signUp(OtherUsers.newPhone(), "Ann");
    }

    @Test
    public void invitedUserIsShownTheFirstRoomThenTheComposeButton() throws Exception {
        Member bob = Member.register("Bob");
        Member carl = Member.register("Carl");
        String roomId = bob.createGroup("Trip", service.getMe().getUserId(), carl.id);
        // The group with Ann and Carl must be stored on the device before the home screen opens.
        TestServer.await(() -> service.getRoomManager().getRoom(roomId, false) != null);
        // The third start of the app, from which on the compose lesson may show.
        RuntimeEnvironment.getApplication().getSharedPreferences("Howler", Context.MODE_PRIVATE).edit()
                .putInt("open_app_times", 3).commit();

        ContactActivity home = Robolectric.buildActivity(ContactActivity.class).setup().get();
        // An invited user first gets the lesson pointing at the room they were added to.
        assertEquals(home.getString(R.string.tutorial_contact_user_invited_desc), lessonText(home));
        // The pager has moved to the Recent tab, at index 1.
        assertEquals(1, home.getViewPager().getCurrentItem());
        ListView rooms = home.getRecentRoomsFragment().getRoomListView();
        // Tapping the room ends the lesson and opens it.
        rooms.performItemClick(null, 0, 0);
        assertNull(lessonText(home));
        assertEquals(roomId, shadowOf(home).getNextStartedActivity().getStringExtra("room_id"));

        ContactActivity second = Robolectric.buildActivity(ContactActivity.class).setup().get();
        // Lets posted work run before the compose lesson is looked for.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(second.getString(R.string.tutorial_contact_compose_desc), lessonText(second));
        // Tapping the compose button ends the lesson and opens room creation.
        second.getCreateButton().performClick();
        assertNull(lessonText(second));
        assertEquals(CreateRoomActivity.class.getName(),
                shadowOf(second).getNextStartedActivity().getComponent().getClassName());

        ContactActivity third = Robolectric.buildActivity(ContactActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // By the third screen both lessons are done, and rooms open normally.
        assertNull(lessonText(third));
        rooms = third.getRecentRoomsFragment().getRoomListView();
        rooms.performItemClick(null, 0, 0);
        assertEquals(roomId, shadowOf(third).getNextStartedActivity().getStringExtra("room_id"));
    }

    @Test
    public void userWithoutRoomsIsLedThroughCreatingAndNamingARoom() throws Exception {
        Member bob = Member.register("Bob");
        Member carl = Member.register("Carl");
        // Gives Ann two contacts on the server, then reloads Me so the device knows them before
        // the home screen opens.
        OtherUsers.call("POST", "/me/contacts", service.getSession().getAccessToken(),
                new JSONObject().put("user_ids", new JSONArray().put(bob.id).put(carl.id)));
        AtomicBoolean loaded = new AtomicBoolean();
        service.getMe().updateMeFromServer((error, me) -> loaded.set(error == null));
        TestServer.await(loaded::get);

        ContactActivity home = Robolectric.buildActivity(ContactActivity.class).setup().get();
        Intent opened = shadowOf(home).getNextStartedActivity();
        // A user with contacts but no rooms is sent to room creation by the home screen itself.
        assertEquals(CreateRoomActivity.class.getName(), opened.getComponent().getClassName());
        CreateRoomActivity create = Robolectric.buildActivity(CreateRoomActivity.class, opened).setup().get();
        assertEquals(create.getString(R.string.tutorial_contact_create_room_desc), lessonText(create));
        Button createButton = create.getCreateRoomButton();
        StickyListHeadersListView contacts = (StickyListHeadersListView) create.findViewById(R.id.contact_list_view);
        TestServer.await(() -> contacts.getAdapter().getCount() == 2);
        contacts.getWrappedList().performItemClick(null, 0, 0);
        // After one pick the hint takes the number 1, and the create button stays disabled.
        assertEquals(String.format(create.getString(R.string.tutorial_contact_create_room_hint), 1), lessonText(create));
        assertFalse(createButton.isEnabled());
        contacts.getWrappedList().performItemClick(null, 1, 1);
        // The second pick moves the lesson to its next step.
        assertEquals(create.getString(R.string.tutorial_contact_create_room_next), lessonText(create));
        createButton.performClick();
        TestServer.await(create::isFinishing);
        String roomId = shadowOf(create).getNextStartedActivity().getStringExtra("room_id");
        JSONObject room = bob.call("GET", "/rooms/" + roomId, null);
        // The room is named with the tweak's value and has three members: Ann, Bob and Carl.
        assertEquals(CreateRoomActivity.roomNameTweak.get(), room.getString("name"));
        assertEquals(3, room.getJSONArray("members").length());

        ContactActivity again = Robolectric.buildActivity(ContactActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // With the lesson done, the home screen no longer opens room creation by itself.
        assertNull(shadowOf(again).getNextStartedActivity());
        again.getCreateButton().performClick();
        create = Robolectric.buildActivity(CreateRoomActivity.class, shadowOf(again).getNextStartedActivity())
                .setup().get();
        assertNull(lessonText(create));
        StickyListHeadersListView list = (StickyListHeadersListView) create.findViewById(R.id.contact_list_view);
        TestServer.await(() -> list.getAdapter().getCount() == 2);
        list.getWrappedList().performItemClick(null, 0, 0);
        list.getWrappedList().performItemClick(null, 1, 1);
        create.getCreateRoomButton().performClick();
        // Outside the lesson, creating leads on to the naming screen.
        Intent naming = shadowOf(create).getNextStartedActivity();

        CreateRoomInfoActivity info = Robolectric.buildActivity(CreateRoomInfoActivity.class, naming).setup().get();
        assertEquals(info.getString(R.string.tutorial_contact_create_room_info_group_name_desc), lessonText(info));
        info.getNameEditText().setText("F");
        // Typing one character moves the naming lesson to its create step.
        assertEquals(info.getString(R.string.tutorial_contact_create_room_info_create_desc), lessonText(info));
        info.getNameEditText().setText("Family");
        info.getCreateButton().performClick();
        TestServer.await(info::isFinishing);

        // Reopened with the same intent after the room was made, the naming screen shows no
        // lesson.
        info = Robolectric.buildActivity(CreateRoomInfoActivity.class, naming).setup().get();
        assertNull(lessonText(info));
    }

    @Test
    public void aFamilyListThatDoesNotParseLeavesThePlainTexts() throws Exception {
        Member bob = Member.register("Bob");
        OtherUsers.call("POST", "/me/contacts", service.getSession().getAccessToken(),
                new JSONObject().put("user_ids", new JSONArray().put(bob.id)));
        AtomicBoolean loaded = new AtomicBoolean();
        service.getMe().updateMeFromServer((error, me) -> loaded.set(error == null));
        TestServer.await(loaded::get);
        // The tweaks are shared with other tests, so the finally block puts back the values they
        // expect.
        Tweaks tweaks = MessageActivityTest.tweaks();
        tweaks.set("start select family lesson", true);
        // "parents" is not a JSON list; the restored value shows the list is read as a JSON array
        // string.
        tweaks.set("family list string", "parents");
        try {
            CreateRoomActivity create = Robolectric.buildActivity(CreateRoomActivity.class).setup().get();
            assertEquals(create.getString(R.string.tutorial_contact_create_room_desc), lessonText(create));
            StickyListHeadersListView contacts = (StickyListHeadersListView) create.findViewById(R.id.contact_list_view);
            TestServer.await(() -> contacts.getAdapter().getCount() == 1);
            contacts.getWrappedList().performItemClick(null, 0, 0);
            // Even though the family list does not parse, the lesson goes on with its plain texts.
            assertEquals(create.getString(R.string.tutorial_contact_create_room_next), lessonText(create));
        } finally {
            tweaks.set("start select family lesson", false);
            tweaks.set("family list string", "[\"parents\",\"grandparents\"]");
        }
    }

    /** The description of the lesson shown over the screen, or null when none is. */
    private static String lessonText(Activity activity) {
        // Idles first so that lessons shown by posted work are on screen.
        shadowOf(Looper.getMainLooper()).idle();
        LessonOverlay overlay = find(activity.getWindow().getDecorView());
        return overlay == null ? null
                : ((TextView) overlay.findViewById(R.id.lesson_desc_text_view)).getText().toString();
    }

    private static LessonOverlay find(View view) {
        // Depth-first; the first overlay that is shown wins, and overlays still attached but
        // hidden are skipped.
        if (view instanceof LessonOverlay && view.isShown()) return (LessonOverlay) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                LessonOverlay found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
