package com.obletec.howler.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.obletec.howler.HowlerService;
import com.obletec.howler.TestServer;
import com.obletec.howler.room.Room;
import com.obletec.howler.ui.MainActivity;
import com.obletec.howler.ui.contacts.ContactActivity;
import com.obletec.howler.ui.message.MessageActivity;
import com.obletec.howler.ui.room.CreateRoomActivity;
import com.parse.ParseInstallation;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Push registration, with Parse and the app's server both stood in for by the server stand-in, and
 * the pushes Parse hands to the app.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    /**
     * Both fields are set again before each test by signUp.
     */
    private Application app;
    private HowlerService service;

    @BeforeClass
    public static void startServer() throws IOException {
        TestServer.start();
    }

    @Before
    public void signUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = TestServer.signUp("886912345600", "Ann");
    }

    @Test
    public void contactsScreenRegistersTheInstallationOnce() throws IOException {
        ActivityController<ContactActivity> contacts = Robolectric.buildActivity(ContactActivity.class).setup();

        // The authenticator records the registration, so the wait ends once the save has gone
        // through.
        TestServer.await(() -> service.getAuthenticator().isRegisteredRemoteNotification());
        // Counted by this app's installation id: a save that an earlier test's app retries may
        // reach this stand-in too.
        String id = ParseInstallation.getCurrentInstallation().getInstallationId();
        assertEquals(1, saves(id));

        contacts.pause().resume();
        long end = System.currentTimeMillis() + 1000;
        TestServer.await(() -> System.currentTimeMillis() > end);
        assertEquals(1, saves(id));
    }

    /** The saves of the installation that reached Parse's stand-in. */
    private static long saves(String installationId) throws IOException {
        // start() returns the server already running, because it creates one only when none
        // exists.
        return TestServer.start().getParseInstallations().stream()
                .filter(saved -> installationId.equals(saved.optString("installationId"))).count();
    }

    @Test
    public void eachPushShowsItsNotificationAndAMessageOpensItsRoom() throws Exception {
        AtomicReference<Room> created = new AtomicReference<>();
        // The callback's room carries the id that the pushes below refer to.
        service.getRoomManager().createDirectRoomByPhone("0987654300", "Bob", (error, room) -> created.set(room));
        TestServer.await(() -> created.get() != null);
        String roomId = created.get().getId();
        // The alert carries a loc-key with a %1$@ slot and loc-args; the app fills in "Bob" to
        // give the expected text.
        String alert = ",\"alert\":{\"loc-key\":\"%1$@ sent you a message\",\"loc-args\":[\"Bob\"]}";

        ServiceController<PushNotificationService> message = push("{\"t\":\"ma\",\"r\":\"" + roomId + "\"" + alert + "}");
        // Only this push type gets the title "New message"; the others below show "Howler".
        Notification shown = notification("New message", "Bob sent you a message");
        // This service stops itself only after its event sync, so the test waits for that before
        // tapping.
        TestServer.await(() -> shadowOf(message.get()).isStoppedBySelf()); // after the event sync
        shown.contentIntent.send();
        // Sending the content intent starts a task stack, and getNextStartedActivity returns its
        // last entry, the screen the user sees.
        Intent opened = shadowOf(app).getNextStartedActivity(); // the last of the task stack
        assertEquals(MessageActivity.class.getName(), opened.getComponent().getClassName());
        MessageActivity room = Robolectric.buildActivity(MessageActivity.class, opened).setup().get();
        // Built from the intent that was opened, the message screen shows the room named in the
        // push.
        assertEquals(roomId, room.getRoom().getId());

        // A push with no sync to wait for stops its service at once.
        assertTrue(shadowOf(push("{\"t\":\"rc\",\"r\":\"" + roomId + "\"" + alert + "}").get()).isStoppedBySelf());
        assertOpens(notification("Howler", "Bob sent you a message"), MessageActivity.class, roomId);
        push("{\"t\":\"omsgv\"" + alert + "}");
        // This push names no room, yet its notification still opens the message screen for roomId.
        assertOpens(notification("Howler", "Bob sent you a message"), MessageActivity.class, roomId);
        push("{\"t\":\"ocrv\"" + alert + "}");
        assertOpens(notification("Howler", "Bob sent you a message"), CreateRoomActivity.class, null);
        push("{\"t\":\"omav\"" + alert + "}");
        assertOpens(notification("Howler", "Bob sent you a message"), MainActivity.class, null);
        push("{\"t\":\"news\",\"alert\":{\"loc-key\":\"no such text\"}}");
        // With an unknown loc-key the notification shows no text and opens the main screen.
        assertOpens(notification("Howler", null), MainActivity.class, null);

        // A push without data, or with data that is not JSON, shows nothing and stops its service.
        assertTrue(shadowOf(push(null).get()).isStoppedBySelf());
        assertTrue(shadowOf(push("{").get()).isStoppedBySelf());
    }

    /** A push as Parse's router broadcasts it, then the service the receiver starts, run by the host. */
    private ServiceController<PushNotificationService> push(String data) {
        // Clearing all notifications first lets notification() read this push's notification as id
        // 0.
        app.getSystemService(NotificationManager.class).cancelAll();
        // The package is set so that only this app's receiver gets the broadcast; the channel
        // extra is null.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", data).putExtra("com.parse.Channel", (String) null));
        TestServer.await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PushNotificationService.class.getName(), started.getComponent().getClassName());
        // The host does not run the started service, so the controller creates it and delivers one
        // start command with flags 0 and start id 1.
        ServiceController<PushNotificationService> controller = Robolectric.buildService(PushNotificationService.class, started).create();
        controller.startCommand(0, 1);
        return controller;
    }

    private Notification notification(String title, String text) {
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        Notification notification = notifications.getNotification(0);
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        // Objects.toString turns the CharSequence into a String and keeps null when there is no
        // text, so a null expectation can match.
        assertEquals(text, Objects.toString(notification.extras.getCharSequence(Notification.EXTRA_TEXT), null));
        return notification;
    }

    private static void assertOpens(Notification notification, Class<?> screen, String roomId) {
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        // The last saved intent is the top of the stack the tap opens, and it carries the room_id
        // extra.
        Intent last = intents[intents.length - 1];
        assertEquals(screen.getName(), last.getComponent().getClassName());
        assertEquals(roomId, last.getStringExtra("room_id"));
    }
}
