package com.obletec.howler.event;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.obletec.howler.HowlerService;
import com.obletec.howler.R;
import com.obletec.howler.TestServer;
import com.obletec.howler.ui.OtherUsers;
import com.obletec.howler.ui.contacts.ContactActivity;
import com.obletec.howler.ui.message.MessageActivity;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class LiveEventsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // start() creates the server only on its first call, and each call sets the server
        // property that the application of each test reads when it is built.
        TestServer.start();
    }

    @Test
    public void anotherMembersChangesReachTheOpenScreensOverTheSocket() throws Exception {
        // signUp waits out all three authenticator steps (phone, texted code, name) and fails the
        // test on any error, so the service returned is signed in.
        HowlerService service = TestServer.signUp(OtherUsers.newPhone(), "Ann");
        ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class).setup().get();
        EventReceiver receiver = service.getEventReceiver();
        // Bob starts acting only once the socket is up, so the events he causes come over the
        // socket, which is the path under test.
        TestServer.await(() -> receiver.getState() == EventReceiver.State.CONNECTED);

        // room_create: Bob makes a group with Ann; it shows in her recent list.
        Member bob = Member.register("Bob");
        // The group includes Ann by her own user id; createGroup returns the id from the server's
        // answer, and every later message step uses that id.
        String roomId = bob.createGroup("Trip", service.getMe().getUserId());
        // recentNames joins the row names with commas, so "Trip" means the list holds exactly that
        // one room.
        TestServer.await(() -> recentNames(contacts).equals("Trip"));

        // message_arrive: counted in the recent list, then shown in the room once open.
        bob.say(roomId, "hi");
        // unread reads only the first row, which is here the only room.
        TestServer.await(() -> unread(contacts).equals("1"));
        MessageActivity screen = Robolectric.buildActivity(MessageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class).putExtra("room_id", roomId))
                .setup().get();
        // Counts are written as messages + 2, because the adapter holds two items besides the
        // messages; 1 + 2 is the single "hi".
        TestServer.await(() -> screen.getRecyclerView().getAdapter().getItemCount() == 1 + 2);
        bob.say(roomId, "how are you?");
        TestServer.await(() -> screen.getRecyclerView().getAdapter().getItemCount() == 2 + 2);

        // room_update and user_update.
        bob.call("PUT", "/rooms/" + roomId, new JSONObject().put("name", "Holiday"));
        // The action bar title is a CharSequence, so contentEquals compares its text whatever its
        // concrete type.
        TestServer.await(() -> "Holiday".contentEquals(screen.getSupportActionBar().getTitle()));
        bob.call("PUT", "/me", new JSONObject().put("name", "Robert"));
        // The user_update is checked in the user manager rather than on a screen, by Bob's id.
        TestServer.await(() -> "Robert".equals(service.getObletecUserManager().getUserById(bob.id).getName()));

        // A direct message opens a room Ann did not have yet.
        String me = service.getMe().getUserId();
        bob.say(bob.directRoomWith(me), "psst");
        // The new direct room takes Bob's new name, "Robert", and comes ahead of Holiday; unread
        // reads the first row, so the "1" belongs to it.
        TestServer.await(() -> recentNames(contacts).equals("Robert,Holiday") && unread(contacts).equals("1"));

        // contact_update: a number Ann added joins.
        String carolPhone = OtherUsers.newPhone();
        Object[] added = {null};
        // The callback stores "" on success and the error otherwise, so the wait ends either way
        // and the assertEquals below reports the error itself.
        service.getMe().addContactByPhone("Carol", "+" + carolPhone, e -> added[0] = e == null ? "" : e);
        TestServer.await(() -> added[0] != null);
        assertEquals("", added[0]);
        // Carol registers only after Ann has added her number, so her joining must arrive as a
        // contact_update.
        Member carol = Member.register("Carol", carolPhone);
        TestServer.await(() -> service.getMe().getContact(carol.id) != null);
        assertEquals("Carol", service.getObletecUserManager().getUserById(carol.id).getName());

        // The network drops and returns: what Bob said meanwhile arrives on the new socket.
        setNetwork(false);
        // After the broadcast the receiver has to reach CLOSED before Bob speaks, so his message
        // cannot travel on the old socket.
        TestServer.await(() -> receiver.getState() == EventReceiver.State.CLOSED);
        bob.say(roomId, "are you there?");
        setNetwork(true);
        // The third message (3 + 2) can only come from the socket that reopened when the network
        // returned.
        TestServer.await(() -> screen.getRecyclerView().getAdapter().getItemCount() == 3 + 2);

        // With the socket stopped (as in the background), a sync (as a push starts it) fetches
        // what was missed; the socket opened again brings nothing twice.
        service.stopService();
        bob.say(roomId, "call me");
        Object[] synced = {null};
        // The sync runs while the socket is stopped; as before, "" marks success.
        receiver.sync(error -> synced[0] = error == null ? "" : error);
        TestServer.await(() -> synced[0] != null);
        assertEquals("", synced[0]);
        TestServer.await(() -> screen.getRecyclerView().getAdapter().getItemCount() == 4 + 2);
        service.startService();
        TestServer.await(() -> receiver.getState() == EventReceiver.State.CONNECTED);
        // Waiting 300 ms more gives any duplicate events from the reopened socket time to land
        // before the count.
        long settled = System.currentTimeMillis() + 300;
        TestServer.await(() -> System.currentTimeMillis() > settled);
        // Four stored messages (hi, how are you?, are you there?, call me) means the reopened
        // socket added none again.
        assertEquals(4, service.getMessageManager().getMessages(roomId).size());
    }

    @Test
    public void aMessageForARoomNotStoredYetDatesThatRoom() throws Exception {
        HowlerService service = TestServer.signUp(OtherUsers.newPhone(), "Ann");
        // The room's server copy never comes (the server does not know it either).
        service.getMessageManager().messageArrived(new JSONObject().put("id", "m1").put("to", "r1")
                .put("sender_id", "u1").put("created_time", 5000).put("type", "text")
                .put("metadata", new JSONObject().put("text", "hi")));
        // Room r1 exists only through the message, and its last message time is taken from the
        // message's created_time of 5000.
        assertEquals(5000, service.getRoomManager().getRoom("r1", false).getLastMessageTime());
    }

    /**
     * Each row view comes from the adapter's getView with no view to reuse, and its name text is
     * read; an empty list gives "".
     */
    private static String recentNames(ContactActivity contacts) {
        ListView list = contacts.getRecentRoomsFragment().getRoomListView();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.append(i == 0 ? "" : ",").append(((TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(R.id.name_text_view)).getText());
        }
        return names.toString();
    }

    private static String unread(ContactActivity contacts) {
        ListView list = contacts.getRecentRoomsFragment().getRoomListView();
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.unread_count_text_view))
                .getText().toString();
    }

    /** The device's network goes down or comes back (Wi-Fi), as the connectivity broadcast tells. */
    public static void setNetwork(boolean connected) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow ConnectivityManager's active network is set before the broadcast goes out, so
        // receivers that check the active network when the broadcast arrives see the new state.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED
                        : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
