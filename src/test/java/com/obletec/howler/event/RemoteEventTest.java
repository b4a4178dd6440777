/*
 * Hands an injected EventReceiver one socket frame whose JSON array holds four events. It then
 * checks which events took effect and how far the last event time moved.
 */
package com.obletec.howler.event;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.obletec.howler.HowlerService;
import com.obletec.howler.TestServer;
import com.obletec.howler.message.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RemoteEventTest {

    @Test
    public void socketEventsRunByTypeAndOnlyNewerKnownOnesMoveTheLastEventTime() {
        HowlerService service = TestServer.injectedService();
        EventReceiver receiver = service.getEventReceiver();

        // Order matters: m1 at 300, a ping at 400, then m2 at 350 (older than the ping), then an
        // unknown type at 900.
        receiver.onMessage("[" + messageArrive("m1", 300) + ","
                + "{\"type\":\"ping\",\"created_time\":400},"
                + messageArrive("m2", 350) + ","
                + "{\"type\":\"no_such_event\",\"created_time\":900}]");

        // The value is 400, from the ping; m2 at 350 is older and the unknown type at 900 does not
        // count, although it is the newest.
        assertEquals(400, receiver.getLastEventTime());
        List<String> ids = new ArrayList<>();
        for (Message message : service.getMessageManager().getMessages("r1")) {
            ids.add(message.getId());
        }
        // Only m1 is stored: m2 is dropped and does not reach the message manager.
        assertEquals(Arrays.asList("m1"), ids);
    }

    private static String messageArrive(String id, long time) {
        return "{\"type\":\"message_arrive\",\"created_time\":" + time + ",\"message\":{\"id\":\"" + id
                + "\",\"type\":\"text\",\"to\":\"r1\",\"sender_id\":\"u2\",\"created_time\":" + time
                + ",\"metadata\":{\"text\":\"hi\"}}}";
    }
}
