/*
 * Robolectric tests of ContactActivity, the home screen, each run for a newly signed-up Ann with
 * AddressBook registered as the device's contacts provider. Each test fills the static address
 * book rows before building the activity, because the screen reads the provider while it sets up.
 * Other users register and write through Member over HTTP, and TestServer.await polls until the
 * screen has caught up with the server. The static helpers turn tab titles, list sections, row
 * views and started intents into strings, so assertions compare against what the user would see.
 * WelcomeLessonsTest reuses those helpers.
 */
package com.obletec.howler.ui.contacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.design.widget.TabLayout;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obletec.howler.ForegroundTest;
import com.obletec.howler.HowlerService;
import com.obletec.howler.R;
import com.obletec.howler.TestServer;
import com.obletec.howler.event.Member;
import com.obletec.howler.room.Room;
import com.obletec.howler.ui.OtherUsers;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The home screen: the contacts tab, the direct chats started from it and the recent rooms tab, for
 * a signed-up user whose address book is the contacts provider below; other users act over HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {

    /**
     * Signed up again before every test, so no rooms, contacts or unread counts carry over between
     * tests.
     */
    private HowlerService service;

    /** The host's address book: rows of contact id, name, number (read by ContactLoaderImpl). */
    public static class AddressBook extends ContentProvider {
        /**
         * Static, so it is shared by every provider instance and every test. signUpWithAddressBook
         * clears it, and a test must add its rows before the activity loads contacts.
         */
        public static final List<String[]> rows = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The provider answers two queries and tells them apart only by URI: the phone numbers
            // of one contact, or, for any other URI, the contact list.
            boolean phones = uri.equals(Phone.CONTENT_URI);
            MatrixCursor cursor = new MatrixCursor(phones ? new String[]{Phone.NUMBER, Phone.TYPE}
                    : new String[]{ContactsContract.Data.CONTACT_ID, StructuredName.DISPLAY_NAME,
                    StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME, Phone.PHOTO_THUMBNAIL_URI});
            for (String[] row : rows) {
                if (!phones) {
                    // Contact query: every row is listed, with the name used as both display and
                    // given name, and with no family name or photo.
                    cursor.addRow(new Object[]{row[0], row[1], row[1], null, null});
                } else if (row[0].equals(args[0])) {
                    cursor.addRow(new Object[]{row[2], Phone.TYPE_MOBILE});
                }
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * The provider is read-only. Inserts, deletes and updates change nothing and report no
         * rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The same number as written in the address book. */
    public static String local(String phone) {
        // Replaces the first three characters with a single "0". The address book therefore holds
        // a different form of the number than the one registered on the server, and the screen
        // still has to match the two.
        return "0" + phone.substring(3);
    }

    @BeforeClass
    public static void startServer() throws IOException {
        // Runs once per class; each test then signs up its own user.
        TestServer.start();
    }

    @Before
    public void setUp() {
        service = signUpWithAddressBook();
    }

    /**
     * Signs Ann up with the address book (empty until filled) as the host's contacts provider, as
     * a user past the tutorial: no lesson opens screens of its own.
     */
    public static HowlerService signUpWithAddressBook() {
        // Cleared before the provider is registered, so each test starts with an empty address
        // book.
        AddressBook.rows.clear();
        // Registered under the contacts authority, so queries on ContactsContract URIs reach
        // AddressBook.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        // A fresh phone for every sign-up keeps users from different tests apart on the shared
        // server.
        HowlerService service = TestServer.signUp(OtherUsers.newPhone(), "Ann");
        // Without this, the home screen can start CreateRoomActivity by itself, as
        // WelcomeLessonsTest shows. openedRoom would then read that intent instead of the chat.
        TestServer.finishCreateRoomLesson(service);
        return service;
    }

    @Test
    public void contactsTabListsUsersSuggestionsAndAddressBookAndSearchOffersToAdd() throws Exception {
        Member bob = Member.register("Robert"); // listed under the address book's name
        String doraPhone = OtherUsers.newPhone();
        AddressBook.rows.add(new String[]{"1", "Bob", local(bob.phone)});
        AddressBook.rows.add(new String[]{"2", "Dora", local(doraPhone)});
        // Adds 16 more rows, Friend a to Friend p, for 18 in all. That is enough to show that
        // Suggested holds five names and the rest fall to the address book section.
        for (int i = 0; i < 16; i++) {
            AddressBook.rows.add(new String[]{"f" + i, "Friend " + (char) ('a' + i), local(OtherUsers.newPhone())});
        }
        ContactActivity activity = Robolectric.buildActivity(ContactActivity.class).setup().get();
        StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.contact_list_view);
        // The numbers are looked up on the server asynchronously, so the test waits for all 18
        // rows and for Bob, the only known user, to sort first.
        TestServer.await(() -> list.getAdapter().getCount() == 18 && name(list, 0).equals("Bob"));

        // 1 friend + 5 suggested + 12 address book = 18 rows.
        assertEquals("Friends on Howler: Bob | Suggested: Dora Friend a Friend b Friend c Friend d"
                + " | Address book: Friend e Friend f Friend g Friend h Friend i Friend j Friend k"
                + " Friend l Friend m Friend n Friend o Friend p", sections(list));
        assertEquals("Contacts", tab(activity, 0));

        Member.register("Dora", doraPhone); // joins: the stand-in tells Ann, who uploaded the number
        // The contacts tab title gains the count of new users in parentheses.
        TestServer.await(() -> tab(activity, 0).equals("Contacts (1)"));
        // Dora moves to New on Howler, and Friend e moves up to keep Suggested at five names.
        assertEquals("New on Howler: Dora | Friends on Howler: Bob | Suggested: Friend a Friend b Friend c"
                + " Friend d Friend e | Address book: Friend f Friend g Friend h Friend i Friend j Friend k"
                + " Friend l Friend m Friend n Friend o Friend p", sections(list));

        // The search icon reveals the search box.
        activity.findViewById(R.id.search_image_view).performClick();
        EditText search = (EditText) activity.findViewById(R.id.search_edit_text);
        // Matching ignores case: "friend O" finds only "Friend o".
        search.setText("friend O");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Friend o", name(list, 0));
        // With no match the list is empty, and the add button offers the typed text as a new
        // contact's name.
        search.setText("Zed");
        assertEquals(0, list.getAdapter().getCount());
        Button add = (Button) activity.findViewById(R.id.add_contact_button);
        assertEquals("Add \"Zed\" as a new contact", add.getText().toString());
        add.performClick();
        // The add button starts AddUserByPhoneActivity for a result, passing the search text as
        // its preset name.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AddUserByPhoneActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("Zed", started.intent.getStringExtra(AddUserByPhoneActivity.PRESET_NAME));
        assertEquals(ContactActivity.REQUEST_CODE_ADD_CONTACT, started.requestCode);
    }

    @Test
    public void addingByPhoneOpensTheNewDirectRoomAndRejectsAnUnparsableNumber() throws Exception {
        ContactActivity activity = Robolectric.buildActivity(ContactActivity.class).setup().get();
        // The create button starts the add-by-phone screen for a result.
        activity.findViewById(R.id.create_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Built from the started intent, so the screen gets the extras the home screen sent.
        AddUserByPhoneActivity add = Robolectric.buildActivity(AddUserByPhoneActivity.class, started.intent)
                .setup().get();
        ((EditText) add.findViewById(R.id.name_edit_text)).setText("Eve");
        EditText phone = (EditText) add.findViewById(R.id.phone_edit_text);
        // A number that does not parse shows a toast and leaves the screen open.
        phone.setText("12-ab");
        add.findViewById(R.id.done_button).performClick();
        assertEquals("Invalid phone number", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        String evePhone = OtherUsers.newPhone();
        // The local form of a fresh number is accepted.
        phone.setText(local(evePhone));
        add.findViewById(R.id.done_button).performClick();
        // The screen finishes only after the server answers, hence the wait.
        TestServer.await(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // Hands the add screen's result back to the home screen, which then opens the new room.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(add).getResultIntent());

        String roomId = openedRoom(activity);
        assertEquals(shadowOf(add).getResultIntent().getStringExtra(AddUserByPhoneActivity.BACK_EXTRA_KEY_ROOM_ID), roomId);
        Room room = service.getRoomManager().getRoom(roomId, false);
        assertEquals("direct", room.getType());
        assertEquals("Eve", service.getRoomManager().getDisplayName(room));

        // Me's own add by phone passes over a contact the server named before its user (no phone yet).
        service.getMe().updateContacts(new JSONObject("{\"contacts\": [{\"id\": \"u-later\"}]}"));
        List<Exception> added = new ArrayList<>();
        // The callback gets null on success; exactly one call is expected.
        service.getMe().addContactByPhone("Fay", local(OtherUsers.newPhone()), added::add);
        TestServer.await(() -> added.size() == 1);
        assertNull(added.get(0));
    }

    @Test
    public void tappingAContactOpensTheDirectChat() throws Exception {
        Member bob = Member.register("Bob");
        String doraPhone = OtherUsers.newPhone();
        AddressBook.rows.add(new String[]{"1", "Bob", local(bob.phone)});
        AddressBook.rows.add(new String[]{"2", "Dora", local(doraPhone)});
        ContactActivity activity = Robolectric.buildActivity(ContactActivity.class).setup().get();
        StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.contact_list_view);
        // Both address book rows are loaded once the count reaches 2.
        TestServer.await(() -> list.getAdapter().getCount() == 2);

        click(list, 0); // Bob, a user: the direct room is made on the device
        String me = service.getMe().getUserId();
        // directRoomWith gives the id the device must have chosen for the Bob and Ann room.
        assertEquals(bob.directRoomWith(me), openedRoom(activity));

        click(list, 1); // Dora, only in the address book: pick her number, the stand-in makes the room
        AlertDialog numbers = (AlertDialog) ShadowDialog.getLatestDialog();
        // The number dialog lists the number in international form with a leading "+", not the
        // local form stored in the address book.
        assertEquals("+" + doraPhone, numbers.getListView().getAdapter().getItem(0));
        shadowOf(numbers).clickOnItem(0);
        // The room is made through the server, so the test waits until the chat screen has been
        // started.
        TestServer.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Room room = service.getRoomManager().getRoom(openedRoom(activity), false);
        assertEquals("direct", room.getType());
        assertEquals("Dora", service.getRoomManager().getDisplayName(room));
    }

    @Test
    public void recentRoomsShowNewestFirstWithUnreadCountsAndOpenOrMarkRead() throws Exception {
        Member bob = Member.register("Bob");
        Member carl = Member.register("Carl");
        // The controller is kept so the screen can be paused, stopped and resumed later.
        ActivityController<ContactActivity> controller = Robolectric.buildActivity(ContactActivity.class).setup();
        ContactActivity activity = controller.get();
        // With nothing unread the tab title has no count.
        assertEquals("Recent", tab(activity, 1));
        String me = service.getMe().getUserId();
        // Two unread messages from Bob make the Recent tab read "Recent (2)".
        bob.say(bob.directRoomWith(me), "hi");
        bob.say(bob.directRoomWith(me), "are you there?");
        // Rooms are ordered by when the device last stored them: Bob's is in place before Carl writes.
        ListView rooms = activity.getRecentRoomsFragment().getRoomListView();
        TestServer.await(() -> tab(activity, 1).equals("Recent (2)") && "Bob".equals(roomRow(rooms, 0)[0]));
        carl.say(carl.directRoomWith(me), "hello");
        TestServer.await(() -> tab(activity, 1).equals("Recent (3)"));
        // Carl's room moves to the top with 1 unread; Bob's keeps 2, for 3 in all.
        TestServer.await(() -> rooms.getAdapter().getCount() == 2 && "Carl".equals(roomRow(rooms, 0)[0]));
        assertArrayEquals(new String[]{"Carl", "1"}, roomRow(rooms, 0));
        assertArrayEquals(new String[]{"Bob", "2"}, roomRow(rooms, 1));
        // A new name shows while the list is open.
        carl.call("PUT", "/me", new JSONObject().put("name", "Carlos"));
        // Carl's rename reaches the open list without reopening it.
        TestServer.await(() -> "Carlos".equals(roomRow(rooms, 0)[0]));

        // The user leaves the app: the launcher badge shows the unread count.
        controller.pause().stop();
        // Runs the main looper for a second of simulated time, so delayed work such as the badge
        // update can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // 1 unread from Carl + 2 from Bob = 3.
        assertEquals(3, ForegroundTest.lastBadge(RuntimeEnvironment.getApplication()));
        controller.start().resume();

        // A long press on position 1, Bob's room, opens that room's menu.
        rooms.getOnItemLongClickListener().onItemLongClick(rooms, null, 1, 1);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Mark as read", menu.getListView().getAdapter().getItem(0));
        shadowOf(menu).clickOnItem(0);
        // Marking Bob's 2 messages read leaves Carl's 1, and Bob's row hides its badge.
        TestServer.await(() -> tab(activity, 1).equals("Recent (1)"));
        assertArrayEquals(new String[]{"Bob", ""}, roomRow(rooms, 1));

        // Tapping position 0 opens Carl's room, which is still on top.
        rooms.performItemClick(null, 0, 0);
        assertEquals(carl.directRoomWith(me), openedRoom(activity));
    }

    @Test
    public void aStoppedHomeScreenStopsListeningAndCatchesUpWhenShownAgain() throws Exception {
        Member bob = Member.register("Bob");
        String roomId = bob.directRoomWith(service.getMe().getUserId());
        bob.say(roomId, "hi");
        // The message and its room from the server are stored before the screen opens.
        TestServer.await(() -> service.getMessageManager().getUnreadMessageCount() == 1
                && service.getRoomManager().getRoom(roomId, false).getMembers().size() == 2);
        ActivityController<ContactActivity> controller = Robolectric.buildActivity(ContactActivity.class).setup();
        ContactActivity activity = controller.get();
        // Lets posted work run so the tab shows the stored count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Recent (1)", tab(activity, 1));

        controller.pause().stop(); // the message is read elsewhere meanwhile
        service.getMessageManager().markMessageRead(service.getMessageManager().getLastMessageInRoom(roomId));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Recent (1)", tab(activity, 1)); // no longer listening while stopped
        controller.start().resume();
        // On resume the tab is counted again and drops its count, since nothing is unread.
        assertEquals("Recent", tab(activity, 1));
    }

    public static String tab(Activity activity, int position) {
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.view_pager_tab_layout);
        // Title text as shown, including any count in parentheses.
        return String.valueOf(tabs.getTabAt(position).getText());
    }

    /** The room id of the MessageActivity the screen started. */
    public static String openedRoom(Activity activity) {
        // Removes the intent it reads, so each call checks the next started activity in turn.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra(MessageActivity.ROOM_ID);
    }

    /** Name and unread badge ("" when hidden) of a row of the recent rooms list, as shown. */
    private static String[] roomRow(ListView rooms, int position) {
        // getChildAt counts visible children, so it matches the adapter position only for rows on
        // screen.
        View row = rooms.getChildAt(position);
        TextView unread = (TextView) row.findViewById(R.id.unread_count_text_view);
        return new String[]{((TextView) row.findViewById(R.id.name_text_view)).getText().toString(),
                unread.getVisibility() == View.VISIBLE ? unread.getText().toString() : ""};
    }

    public static void click(StickyListHeadersListView list, int position) {
        list.getWrappedList().performItemClick(null, position, position);
    }

    public static String name(StickyListHeadersListView list, int position) {
        // Builds a new row from the adapter instead of reading a visible child, so it also works
        // for rows that are off screen.
        View row = list.getAdapter().getView(position, null, list.getWrappedList());
        return ((TextView) row.findViewById(R.id.name_text_view)).getText().toString();
    }

    /** The list as shown: each section header followed by the names under it. */
    private static String sections(StickyListHeadersListView list) {
        StickyListHeadersAdapter adapter = list.getAdapter();
        StringBuilder text = new StringBuilder();
        // Starts at -1 so that the first row always opens a section, as long as no header id is
        // -1.
        long header = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A new header is written whenever the header id changes, so the result reads
            // correctly only while each section's rows are contiguous.
            if (adapter.getHeaderId(i) != header) {
                header = adapter.getHeaderId(i);
                View view = adapter.getHeaderView(i, null, list);
                // Sections are joined with " | ", and there is no separator before the first one.
                text.append(text.length() == 0 ? "" : " | ")
                        .append(((TextView) view.findViewById(R.id.section_header_title)).getText()).append(":");
            }
            text.append(" ").append(name(list, i));
        }
        return text.toString();
    }
}
