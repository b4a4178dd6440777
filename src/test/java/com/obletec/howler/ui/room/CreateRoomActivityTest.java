/*
 * Checks the two ways a room is made from the home screen's create button, against the test
 * server. Picking two contacts leads to a naming screen and a new group, while picking one opens
 * the direct room with that contact. Before each test, Ann signs up with a test address book
 * holding Bob and Carl. ContactActivity is then opened so it syncs those rows, and the test
 * reaches the picker through the tab and the button. The naming screen runs for a result, and the
 * test hands that result to the picker itself with receiveResult.
 */
package com.obletec.howler.ui.room;

import static com.obletec.howler.ui.contacts.ContactActivityTest.click;
import static com.obletec.howler.ui.contacts.ContactActivityTest.local;
import static com.obletec.howler.ui.contacts.ContactActivityTest.name;
import static com.obletec.howler.ui.contacts.ContactActivityTest.openedRoom;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obletec.howler.HowlerService;
import com.obletec.howler.R;
import com.obletec.howler.TestServer;
import com.obletec.howler.event.Member;
import com.obletec.howler.room.Room;
import com.obletec.howler.ui.contacts.ContactActivity;
import com.obletec.howler.ui.contacts.ContactActivityTest;
import com.obletec.howler.ui.contacts.ContactActivityTest.AddressBook;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Starting a room from the Recent tab's button: the contact picker, then for a group its name.
 * Ann's contacts Bob and Carl are users of the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateRoomActivityTest {

    /**
     * Set again before each test: Ann's service and two registered users listed in her address
     * book.
     */
    private HowlerService service;
    private Member bob;
    private Member carl;

    @BeforeClass
    public static void startServer() throws IOException {
        ContactActivityTest.startServer();
    }

    @Before
    public void setUp() throws Exception {
        service = ContactActivityTest.signUpWithAddressBook();
        bob = Member.register("Bob");
        carl = Member.register("Carl");
        // These rows are what the home screen reads when it syncs, after which Bob and Carl show
        // as its two contacts.
        AddressBook.rows.add(new String[]{"1", "Bob", local(bob.phone)});
        AddressBook.rows.add(new String[]{"2", "Carl", local(carl.phone)});
    }

    /** From the home screen (which syncs the address book) to the picker, as the user goes there. */
    private CreateRoomActivity openPicker() {
        ContactActivity home = Robolectric.buildActivity(ContactActivity.class).setup().get();
        StickyListHeadersListView contacts = (StickyListHeadersListView) home.findViewById(R.id.contact_list_view);
        // A count of two means both address-book rows matched users on the server.
        TestServer.await(() -> contacts.getAdapter().getCount() == 2);
        ((TabLayout) home.findViewById(R.id.view_pager_tab_layout)).getTabAt(1).select();
        home.findViewById(R.id.create_button).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(CreateRoomActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(CreateRoomActivity.class, next).setup().get();
    }

    private static StickyListHeadersListView list(Activity activity) {
        return (StickyListHeadersListView) activity.findViewById(R.id.contact_list_view);
    }

    @Test
    public void twoContactsAndANameMakeAGroupAndOpenIt() {
        CreateRoomActivity picker = openPicker();
        StickyListHeadersListView list = list(picker);
        // Bob is row 0, and Carl, at row 1, is the second pick.
        assertEquals("Bob", name(list, 0));
        click(list, 0);
        click(list, 1);
        Button next = (Button) picker.findViewById(R.id.create_room_button);
        // With two picks the button reads Next; with one it reads Done, as the other test checks.
        assertEquals("Next", next.getText().toString());
        next.performClick();
        ShadowActivity.IntentForResult started = shadowOf(picker).getNextStartedActivityForResult();
        // The naming screen is started for a result under CREATE_ROOM_CODE, which lets the picker
        // tell its reply apart.
        assertEquals(CreateRoomActivity.CREATE_ROOM_CODE, started.requestCode);

        CreateRoomInfoActivity info = Robolectric.buildActivity(CreateRoomInfoActivity.class, started.intent)
                .setup().get();
        LinearLayout chips = (LinearLayout) info.findViewById(R.id.members_layout);
        // There is one chip per picked contact, in pick order, so Carl is the second.
        assertEquals(2, chips.getChildCount());
        assertEquals("Carl", ((TextView) chips.getChildAt(1).findViewById(R.id.name_text_view)).getText().toString());
        info.findViewById(R.id.create_button).performClick();
        // An empty name stops creation with this dialog.
        assertEquals("Please enter a room name", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) info.findViewById(R.id.name_edit_text)).setText("Team");
        info.findViewById(R.id.create_button).performClick();
        // The naming screen finishes only after the server has made the room, so the wait covers
        // that request.
        TestServer.await(info::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        // The naming screen's result goes to the picker together with the intent that started it,
        // as the host would pass it.
        shadowOf(picker).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(info).getResultIntent());

        // The room the picker opened must be a group with the typed name and three members: Ann
        // and her two picks.
        Room room = service.getRoomManager().getRoom(openedRoom(picker), false);
        assertEquals("group", room.getType());
        assertEquals("Team", room.getName());
        assertEquals(3, room.getMembers().size());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void oneContactMakesTheDirectRoomAndBackClearsTheSelectionFirst() {
        CreateRoomActivity picker = openPicker();
        StickyListHeadersListView list = list(picker);
        Button done = (Button) picker.findViewById(R.id.create_room_button);
        click(list, 0);
        assertEquals(View.VISIBLE, done.getVisibility());
        assertEquals("Done", done.getText().toString());
        // The first Back clears the pick and hides the button instead of leaving the screen.
        picker.onBackPressed();
        assertEquals(View.INVISIBLE, done.getVisibility());
        assertFalse(picker.isFinishing());

        click(list, 1);
        // With a single pick, Done skips the naming step.
        done.performClick();
        String me = service.getMe().getUserId();
        String roomId = openedRoom(picker);
        // The room opened must be the one the server gives as Carl's direct room with Ann.
        assertEquals(carl.directRoomWith(me), roomId);
        assertEquals("direct", service.getRoomManager().getRoom(roomId, false).getType());
    }
}
