package com.obletec.howler.gcm;

import static org.junit.Assert.assertEquals;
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
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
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
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** Push registration and the pushes Parse hands to the app, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    /** Installation ids saved on the Parse stand-in below. */
    private static final List<String> parseInstallations = new CopyOnWriteArrayList<>();
    private static String parseURL;

    private Application app;
    private HowlerService service;

    @BeforeClass
    public static void startServers() throws IOException {
        TestServer.start();
        // Parse's own backend is gone: this stands in for its one call the app makes, the save of
        // the installation, keeping the id and answering as Parse's REST API does.
        HttpServer parse = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        parse.createContext("/1/classes/_Installation", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String id = body.replaceFirst("(?s).*\"installationId\"\\s*:\\s*\"([^\"]+)\".*", "$1");
            parseInstallations.add(id);
            byte[] out = ("{\"objectId\":\"i" + parseInstallations.size()
                    + "\",\"createdAt\":\"2017-01-01T00:00:00.000Z\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(201, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        parse.start();
        parseURL = "http://" + parse.getAddress().getHostString() + ":" + parse.getAddress().getPort() + "/1/";
    }

    @Before
    public void signUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Field server = Class.forName("com.parse.ParseRESTCommand").getDeclaredField("server");
        server.setAccessible(true);
        server.set(null, new URL(parseURL));
        service = TestServer.signUp("886912345600", "Ann");
    }

    @Test
    public void contactsScreenRegistersTheInstallationOnce() {
        ActivityController<ContactActivity> contacts = Robolectric.buildActivity(ContactActivity.class).setup();

        TestServer.await(() -> service.getAuthenticator().isRegisteredRemoteNotification());
        // Counted by this app's installation id: a save that an earlier test's app retries may
        // reach this stand-in too.
        String id = ParseInstallation.getCurrentInstallation().getInstallationId();
        assertEquals(1, Collections.frequency(parseInstallations, id));

        contacts.pause().resume();
        long end = System.currentTimeMillis() + 1000;
        TestServer.await(() -> System.currentTimeMillis() > end);
        assertEquals(1, Collections.frequency(parseInstallations, id));
    }

    @Test
    public void eachPushShowsItsNotificationAndAMessageOpensItsRoom() throws Exception {
        AtomicReference<Room> created = new AtomicReference<>();
        service.getRoomManager().createDirectRoomByPhone("0987654300", "Bob", (error, room) -> created.set(room));
        TestServer.await(() -> created.get() != null);
        String roomId = created.get().getId();
        String alert = ",\"alert\":{\"loc-key\":\"%1$@ sent you a message\",\"loc-args\":[\"Bob\"]}";

        ServiceController<PushNotificationService> message = push("{\"t\":\"ma\",\"r\":\"" + roomId + "\"" + alert + "}");
        Notification shown = notification("New message", "Bob sent you a message");
        TestServer.await(() -> shadowOf(message.get()).isStoppedBySelf()); // after the event sync
        shown.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity(); // the last of the task stack
        assertEquals(MessageActivity.class.getName(), opened.getComponent().getClassName());
        MessageActivity room = Robolectric.buildActivity(MessageActivity.class, opened).setup().get();
        assertEquals(roomId, room.getRoom().getId());

        push("{\"t\":\"rc\",\"r\":\"" + roomId + "\"" + alert + "}");
        assertOpens(notification("Howler", "Bob sent you a message"), MessageActivity.class, roomId);
        push("{\"t\":\"omsgv\"" + alert + "}");
        assertOpens(notification("Howler", "Bob sent you a message"), MessageActivity.class, roomId);
        push("{\"t\":\"ocrv\"" + alert + "}");
        assertOpens(notification("Howler", "Bob sent you a message"), CreateRoomActivity.class, null);
        push("{\"t\":\"omav\"" + alert + "}");
        assertOpens(notification("Howler", "Bob sent you a message"), MainActivity.class, null);
        push("{\"t\":\"news\",\"alert\":{\"loc-key\":\"no such text\"}}");
        assertOpens(notification("Howler", null), MainActivity.class, null);
    }

    /** A push as Parse's router broadcasts it, then the service the receiver starts, run by the host. */
    private ServiceController<PushNotificationService> push(String data) {
        app.getSystemService(NotificationManager.class).cancelAll();
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", data).putExtra("com.parse.Channel", (String) null));
        TestServer.await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PushNotificationService.class.getName(), started.getComponent().getClassName());
        ServiceController<PushNotificationService> controller = Robolectric.buildService(PushNotificationService.class, started).create();
        controller.startCommand(0, 1);
        return controller;
    }

    private Notification notification(String title, String text) {
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        Notification notification = notifications.getNotification(0);
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, Objects.toString(notification.extras.getCharSequence(Notification.EXTRA_TEXT), null));
        return notification;
    }

    private static void assertOpens(Notification notification, Class<?> screen, String roomId) {
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        Intent last = intents[intents.length - 1];
        assertEquals(screen.getName(), last.getComponent().getClassName());
        assertEquals(roomId, last.getStringExtra("room_id"));
    }
}
