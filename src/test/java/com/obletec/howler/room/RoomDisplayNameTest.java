package com.obletec.howler.room;

import static org.junit.Assert.assertEquals;

import com.obletec.howler.HowlerApplication;
import com.obletec.howler.HowlerService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The name a room is shown under: its own name, else the other members' names, three at most.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomDisplayNameTest {

    @Test
    public void namedRoomsKeepTheirNameOthersListTheOtherMembers() throws Exception {
        HowlerService service = ((HowlerApplication) RuntimeEnvironment.getApplication()).getInjector()
                .getInstance(HowlerService.class);
        service.getMe().setUserId("me");
        RoomManager rooms = service.getRoomManager();

        assertEquals("Trip", rooms.getDisplayName(rooms.insertOrUpdateRoom(room("g1", "group", "Trip", "me", "bob"))));
        service.getMe().updateContacts(new JSONObject("{\"contacts\": [{\"id\": \"carl\", \"contact_name\": \"Uncle Carl\"}]}"));
        // A direct room has no name: it is the other member, under my own name for them if I gave one.
        assertEquals("Bob", rooms.getDisplayName(rooms.insertOrUpdateRoom(room("d1", "direct", null, "bob", "me"))));
        assertEquals("Uncle Carl", rooms.getDisplayName(rooms.insertOrUpdateRoom(room("d2", "direct", null, "me", "carl"))));
        assertEquals("Bob, Uncle Carl", rooms.getDisplayName(rooms.insertOrUpdateRoom(room("g2", "group", "", "bob", "me", "carl"))));
        assertEquals("Bob, Uncle Carl, Dora +2", rooms.getDisplayName(
                rooms.insertOrUpdateRoom(room("g3", "group", null, "bob", "carl", "me", "dora", "ed", "fay"))));
    }

    /** A room as the server sends it, with its members' users (Carl saved as "Uncle Carl", as in my contacts). */
    private static JSONObject room(String id, String type, String name, String... members) throws Exception {
        JSONArray memberArray = new JSONArray();
        JSONArray users = new JSONArray();
        for (String member : members) {
            memberArray.put(new JSONObject().put("id", member).put("role", member.equals(members[0]) ? "owner" : "member"));
            String userName = Character.toUpperCase(member.charAt(0)) + member.substring(1);
            users.put(new JSONObject().put("id", member).put("phone", "md5-" + member).put("status", "active")
                    .put("name", userName).put("contact_name", member.equals("carl") ? "Uncle Carl" : null));
        }
        return new JSONObject().put("id", id).put("type", type).put("name", name)
                .put("members", memberArray).put("users", users);
    }
}
