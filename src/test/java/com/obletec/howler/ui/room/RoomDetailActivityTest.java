/*
 * Exercises a group room's detail screen for Ann, who signs up anew before each test, in a room
 * Bob creates with her and Carl over HTTP. Each test opens the message screen for the room and
 * reaches the detail screen through its menu. It then acts there and checks both the screen and
 * the room as Bob reads it back from the server. The helpers names and row idle the main looper
 * before reading the member list, so queued updates land before a row is looked up. openDetail
 * returns the controller, so a test can stop and restart the detail screen around another
 * activity.
 */
package com.obletec.howler.ui.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.obletec.howler.HowlerService;
import com.obletec.howler.R;
import com.obletec.howler.TestServer;
import com.obletec.howler.event.Member;
import com.obletec.howler.ui.OtherUsers;
import com.obletec.howler.ui.PickedAvatar;
import com.obletec.howler.ui.adapter.ContactListAdapter;
import com.obletec.howler.ui.contacts.ContactActivity;
import com.obletec.howler.ui.message.MessageActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * A group room's details, opened from its message screen by a signed-up member; the other members
 * act over HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomDetailActivityTest {

    /**
     * Ann's service, replaced by a new sign-up before every test so each test starts with a new
     * user.
     */
    private HowlerService service;

    @BeforeClass
    public static void startServer() throws IOException {
        TestServer.start();
    }

    @Before
    public void signUp() {
        service = TestServer.signUp(OtherUsers.newPhone(), "Ann");
    }

    @Test
    public void renameAndNewAvatar() throws Exception {
        Member bob = Member.register("Bob");
        Member carl = Member.register("Carl");
        // Bob owns the room, and Ann and Carl are its other members.
        String roomId = groupRoom(bob, carl, "Trip");

        RoomDetailActivity detail = openDetail(roomId).get();
        assertEquals("Trip", detail.groupNameTextView.getText().toString());

        detail.groupNameLayout.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The rename dialog's view is the text field itself.
        EditText field = (EditText) shadowOf(dialog).getView();
        field.setText("Holiday");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.await(() -> "Holiday".equals(detail.groupNameTextView.getText().toString()));
        // Bob reads the room back to confirm the rename reached the server, not just the screen.
        assertEquals("Holiday", bob.call("GET", "/rooms/" + roomId, null).getString("name"));

        PickedAvatar.installMediaStore();
        detail.avatarImageView.performClick();
        PickedAvatar.deliver(detail);
        // The local room gets an avatar URL only once the change has gone through, so the server
        // is read after that.
        TestServer.await(() -> service.getRoomManager().getRoom(roomId, false).getAvatarURL() != null);
        JSONObject onServer = bob.call("GET", "/rooms/" + roomId, null);
        // The avatar change must leave the earlier rename in place.
        assertEquals("Holiday", onServer.getString("name"));
        assertTrue(onServer.getString("avatar_url").endsWith(".jpg"));
    }

    @Test
    public void membersListedRemovedAddedAsContactAndAdded() throws Exception {
        Member bob = Member.register("Bob");
        Member carl = Member.register("Carl");
        String roomId = groupRoom(bob, carl, "Trip");
        ActivityController<RoomDetailActivity> controller = openDetail(roomId);
        RoomDetailActivity detail = controller.get();

        // Rows follow the order owner, Ann, Carl, the same order groupRoom passes to createGroup.
        assertEquals("Bob, Ann, Carl", names(detail));
        View ownRow = row(detail, "Ann");
        assertEquals(View.GONE, ownRow.findViewById(R.id.add_contact_image_button).getVisibility());
        // Ann's own row offers neither adding her as a contact nor swiping to remove her.
        assertFalse(((SwipeLayout) ownRow.findViewById(R.id.swipe_layout)).isSwipeEnabled());

        row(detail, "Carl").findViewById(R.id.add_contact_image_button).performClick();
        // The button hides only once Carl is among Ann's contacts, so the wait checks both
        // together.
        TestServer.await(() -> service.getMe().getContact(carl.id) != null
                && row(detail, "Carl").findViewById(R.id.add_contact_image_button).getVisibility() == View.GONE);
        // Bob is still not a contact, so his row keeps the button.
        assertEquals(View.VISIBLE, row(detail, "Bob").findViewById(R.id.add_contact_image_button).getVisibility());

        SwipeLayout carlRow = (SwipeLayout) row(detail, "Carl").findViewById(R.id.swipe_layout);
        assertTrue(carlRow.isSwipeEnabled());
        // Opening the swipe without animation makes the delete button reachable at once.
        carlRow.open(false);
        carlRow.findViewById(R.id.delete_button).performClick();
        confirm();
        TestServer.await(() -> names(detail).equals("Bob, Ann"));
        // The server agrees that two members remain.
        assertEquals(2, bob.call("GET", "/rooms/" + roomId, null).getJSONArray("members").length());

        detail.invitePeopleFab.performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        // The detail screen is paused and stopped as it would be behind the picker.
        controller.pause().stop();
        // The device turns while the picker shows: one picker, and its picks still show the button.
        AddMemberActivity add = Robolectric.buildActivity(AddMemberActivity.class, next).setup().recreate().get();
        // A count of two shows the recreated screen holds a single picker.
        assertEquals(2, ((ViewGroup) add.findViewById(R.id.main_layout)).getChildCount()); // toolbar, picker
        StickyListHeadersListView list = (StickyListHeadersListView) add.findViewById(R.id.contact_list_view);
        // Only one row is expected: Carl, added as a contact earlier and since removed from the
        // room.
        TestServer.await(() -> list.getAdapter().getCount() == 1);
        assertEquals("Carl", ((ContactListAdapter.UserInfo) list.getAdapter().getItem(0)).getUser().getName());
        assertEquals(View.GONE, add.addMemberButton.getVisibility());
        // A click on row 0 of the wrapped list picks Carl, which brings up the add button.
        list.getWrappedList().performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, add.addMemberButton.getVisibility());
        add.addMemberButton.performClick();
        TestServer.await(add::isFinishing);
        // Back from the picker, the restarted detail screen must show Carl again.
        controller.restart().resume();
        assertEquals("Bob, Ann, Carl", names(detail));
        assertEquals(3, bob.call("GET", "/rooms/" + roomId, null).getJSONArray("members").length());
    }

    @Test
    public void leavingAfterConfirmingRemovesTheRoomEverywhere() throws Exception {
        Member bob = Member.register("Bob");
        Member carl = Member.register("Carl");
        String roomId = groupRoom(bob, carl, "Trip");
        TestServer.finishCreateRoomLesson(service);
        ContactActivity home = Robolectric.buildActivity(ContactActivity.class).setup().get();
        ListView recent = home.getRecentRoomsFragment().getRoomListView();
        // Before leaving, the room is the only entry in the home screen's recent list.
        assertEquals(1, recent.getAdapter().getCount());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class).putExtra("room_id", roomId);
        MessageActivity message = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        RoomDetailActivity detail = openDetail(message).get();
        detail.leaveGroupLayout.performClick();
        // The negative button cancels, and after the looper runs the screen is still open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(detail.isFinishing());
        detail.leaveGroupLayout.performClick();
        confirm();
        TestServer.await(detail::isFinishing);
        // RESULT_EXIT is what makes the message screen close as well.
        assertEquals(MessageActivity.RESULT_EXIT, shadowOf(detail).getResultCode());
        // The detail screen's result is handed to the message screen against the intent that
        // started the detail screen.
        shadowOf(message).receiveResult(shadowOf(message).getNextStartedActivity(), shadowOf(detail).getResultCode(), null);
        assertTrue(message.isFinishing());

        // Leaving removes the room from Ann's local rooms at once, while the recent list empties
        // once its update arrives.
        assertNull(service.getRoomManager().getRoom(roomId, false));
        TestServer.await(() -> recent.getAdapter().getCount() == 0);
        // On the server the room remains, with only Bob and Carl.
        assertEquals("[" + bob.id + ", " + carl.id + "]", memberIds(bob.call("GET", "/rooms/" + roomId, null)));
    }

    private static String memberIds(JSONObject room) throws Exception {
        // List.toString gives the form [a, b], so the ids compare as one string in the server's
        // order.
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < room.getJSONArray("members").length(); i++) {
            ids.add(room.getJSONArray("members").getJSONObject(i).getString("id"));
        }
        return ids.toString();
    }

    private String groupRoom(Member owner, Member other, String name) throws Exception {
        String roomId = owner.createGroup(name, service.getMe().getUserId(), other.id);
        // The screens look the room up locally by id, so the wait lasts until Ann's side knows it.
        TestServer.await(() -> service.getRoomManager().getRoom(roomId, false) != null);
        return roomId;
    }

    /** The member rows as shown, names joined. */
    private static String names(RoomDetailActivity detail) {
        // Idling first lets queued list updates run before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < detail.membersListView.getChildCount(); i++) {
            TextView name = (TextView) detail.membersListView.getChildAt(i).findViewById(R.id.name_text_view);
            // No separator goes before the first name, so three rows give Bob, Ann, Carl.
            names.append(i == 0 ? "" : ", ").append(name.getText());
        }
        return names.toString();
    }

    private static View row(RoomDetailActivity detail, String name) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < detail.membersListView.getChildCount(); i++) {
            View row = detail.membersListView.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.name_text_view)).getText().toString())) return row;
        }
        // When no row matches, the test fails with the missing name.
        throw new AssertionError("no row " + name);
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private ActivityController<RoomDetailActivity> openDetail(String roomId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class).putExtra("room_id", roomId);
        // Builds the message screen for the room, then goes on through its menu.
        return openDetail(Robolectric.buildActivity(MessageActivity.class, intent).setup().get());
    }

    /** The message screen's menu item "room_setting", as a user picks it. */
    private static ActivityController<RoomDetailActivity> openDetail(MessageActivity message) {
        shadowOf(message).clickMenuItem(R.id.room_setting);
        // peek leaves the started intent queued, and the controller is returned already set up so
        // callers can drive its lifecycle.
        Intent next = shadowOf(message).peekNextStartedActivity();
        return Robolectric.buildActivity(RoomDetailActivity.class, next).setup();
    }
}
