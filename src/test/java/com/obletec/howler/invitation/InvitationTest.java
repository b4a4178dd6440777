/*
 * Exercises the invitation flow under Robolectric: fake call-log rows, simulated phone-state
 * changes, the notification that results and its two action buttons. The shared TestServer starts
 * once for the class. Each test takes the service from the app's injector and sets the SIM country
 * to Taiwan, so nationally written numbers such as "0987 654 321" come out as "886987654321".
 * callFrequently goes through the host's phone-state broadcasts. offered instead calls
 * PhoneCallStateListener directly and counts finished call-log queries, so it knows when the
 * decision has been made.
 */
package com.obletec.howler.invitation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.obletec.howler.HowlerApplication;
import com.obletec.howler.HowlerService;
import com.obletec.howler.TestServer;
import com.obletec.howler.room.Room;
import com.obletec.howler.service.CallHistoryProvider;
import com.obletec.howler.ui.MainActivity;
import com.obletec.howler.ui.contacts.ContactActivity;
import com.obletec.howler.ui.message.MessageActivity;
import com.obletec.howler.user.ObletecUserManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** The invitation offered after calls with a frequently called number that is not on the app. */
@RunWith(RobolectricTestRunner.class)
public class InvitationTest {

    private Application app;
    private HowlerService service;
    /**
     * Read through its shadow to see whether the offer with PhoneCallStateListener.NOTIFICATION_ID
     * is posted or removed.
     */
    private NotificationManager notifications;

    @BeforeClass
    public static void startServer() throws IOException {
        TestServer.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = ((HowlerApplication) app).getInjector().getInstance(HowlerService.class);
        notifications = app.getSystemService(NotificationManager.class);
        // The SIM country is the region applied to national numbers read from the log, which is
        // why the offer text and the blacklist hold "886…" numbers.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("tw");
    }

    @Test
    public void callsWithANonUserOfferAnInvitationWhoseButtonsWork() throws Exception {
        // Signs up a user first; the logged-out test shows that, with no user, start opens
        // MainActivity instead of the contacts screen.
        TestServer.signUp("886912345620", "Ann");

        Notification offer = callFrequently("0987 654 321");
        assertTrue(offer.extras.getString(Notification.EXTRA_TEXT).contains("886987654321"));
        // The first action declines: the offer disappears and the normalised number goes onto the
        // blacklist.
        offer.actions[0].actionIntent.send(); // not now
        TestServer.await(() -> shadowOf(notifications).size() == 0);
        assertTrue(new BlackList().getList(app).contains("886987654321"));

        // Uses a different number because the previous one is now blacklisted, and the last test
        // shows a blacklisted number is never offered.
        callFrequently("0987 654 322").actions[1].actionIntent.send(); // start
        TestServer.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent contacts = shadowOf(app).getNextStartedActivity();
        assertEquals(ContactActivity.class.getName(), contacts.getComponent().getClassName());
        // The contacts screen receives the id of a room that already exists in the room manager,
        // and that room is a direct one.
        Room room = service.getRoomManager().getRoom(contacts.getStringExtra("room_id"), false);
        assertEquals("direct", room.getType());
        // setup drives the activity through its lifecycle, and given that room id it goes straight
        // on to MessageActivity for the same room.
        Intent opened = shadowOf(Robolectric.buildActivity(ContactActivity.class, contacts).setup().get())
                .getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(room.getId(), opened.getStringExtra("room_id"));
    }

    @Test
    public void startWhenLoggedOutOpensTheApp() {
        // Sends the intent the start button would send, straight to the receiver, with no
        // signed-up user in this test's application.
        app.sendBroadcast(new Intent(app, InvitationButtonsReceiver.class)
                .setAction(PhoneCallStateListener.ACTION_START).putExtra(PhoneCallStateListener.PHONE, "886987654323"));
        // Broadcasts are delivered on the main looper, so it is idled before the started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offeredAboveThreeCallsOnceADayAndNeverWhenBlacklisted() {
        // The injected call-history provider is wrapped so that each finished query increments
        // checks after the listener's handler has run; offered waits on that count.
        CallHistoryProvider log = ((HowlerApplication) app).getInjector().getInstance(CallHistoryProvider.class);
        AtomicInteger checks = new AtomicInteger();
        PhoneCallStateListener listener = new PhoneCallStateListener(app, (since, handler) ->
                log.queryCallHistory(since, (error, calls) -> {
                    handler.onCallHistoryQueried(error, calls);
                    checks.incrementAndGet();
                }), ((HowlerApplication) app).getInjector().getInstance(ObletecUserManager.class));

        // Rows are newest first: four recent calls with 331 only three times gives no offer.
        assertFalse(offered(listener, checks, "0987 654 331", "0987 654 332", "0987 654 331", "0987 654 331"));
        // Five calls with 331 four times gives an offer, so more than three calls are needed.
        assertTrue(offered(listener, checks, "0987 654 331", "0987 654 332", "0987 654 331", "0987 654 331", "0987 654 331"));
        // Five calls are well over the threshold, but 331 was already offered in this run, so
        // there is no second offer.
        assertFalse(offered(listener, checks, "0987 654 331", "0987 654 331", "0987 654 331", "0987 654 331", "0987 654 331"));

        // The blacklist holds the normalised form, with country code and no spaces.
        new BlackList().add(app, "886987654333");
        // Four calls would pass the threshold, yet the listed number is not offered.
        assertFalse(offered(listener, checks, "0987 654 333", "0987 654 333", "0987 654 333", "0987 654 333"));
    }

    /** A call ends with the call log (newest first) holding these calls: is the invitation shown? */
    private boolean offered(PhoneCallStateListener listener, AtomicInteger checks, String... numbers) {
        // Clears earlier notifications so the result reflects only this call.
        notifications.cancelAll();
        logCalls(numbers);
        int before = checks.get();
        // Goes off-hook, then back to idle: an answered call that has ended, which is what
        // triggers the check.
        listener.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "");
        listener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
        // Waits for the query count to rise, not for a notification, so cases that show no offer
        // still finish.
        TestServer.await(() -> checks.get() > before);
        return shadowOf(notifications).getNotification(PhoneCallStateListener.NOTIFICATION_ID) != null;
    }

    /** Four calls with the number, each ringing and ending as the host reports it: the offer shown. */
    private Notification callFrequently(String number) {
        // Starts with no notification, so the await below returns only for an offer made by this
        // call.
        notifications.cancelAll();
        logCalls(number, number, number, number);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // Each state is set both on the TelephonyManager shadow and in the broadcast, so the app
        // sees the same call whichever source it reads.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // Handles the ringing broadcast before the idle one is sent, keeping the two in order.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        TestServer.await(() -> shadowOf(notifications).getNotification(PhoneCallStateListener.NOTIFICATION_ID) != null);
        return shadowOf(notifications).getNotification(PhoneCallStateListener.NOTIFICATION_ID);
    }

    private void logCalls(String... numbers) {
        // Builds a call-log cursor with one row per number, in the order given and all cached as
        // "Bob". Registering it for CallLog.Calls.CONTENT_URI replaces the previous one, so every
        // call-log query then returns these rows.
        RoboCursor calls = new RoboCursor();
        calls.setColumnNames(Arrays.asList(CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME));
        Object[][] rows = new Object[numbers.length][];
        for (int i = 0; i < numbers.length; i++) {
            rows[i] = new Object[]{numbers[i], "Bob"};
        }
        calls.setResults(rows);
        shadowOf(app.getContentResolver()).setCursor(CallLog.Calls.CONTENT_URI, calls);
    }
}
