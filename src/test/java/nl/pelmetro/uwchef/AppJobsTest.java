/*
 * Robolectric tests that drive MainActivity, the two Firebase services and the database helper
 * against a local RestaurantServer, which is started on port 18080 before each test and stopped
 * after it. Each test builds the activity or service, runs the main looper, and then checks web
 * view URLs, tab tags, stored messages, notifications, toasts and queued requests. Server replies
 * arrive on Volley threads, so waitFor polls a condition while idling the main looper. Every test
 * reaches the database and the MySingleton queue through the same application context that the app
 * code uses.
 */
package nl.pelmetro.uwchef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import restaurant.RestaurantServer;

/**
 * Runs each job of the app through its own classes, with the restaurant server stand-in on
 * localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * URLs the order and app web views are expected to end on; their port must match the one
     * passed to RestaurantServer.start.
     */
    private static final String SITE = "http://localhost:18080/site/";
    private static final String APP = "http://localhost:18080/app/";
    private final Application context = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = RestaurantServer.start(18080);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Checks done before each pause and stops once it is true or after 200 rounds of 25 ms,
        // about 5 seconds; it never fails by itself, so a timeout shows up in the asserts that
        // follow.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(25);
            // Robolectric holds callbacks that Volley posts to the main thread, such as
            // onResponse, until the looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private MainActivity start(Intent intent) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The app web view gets a URL only after the restaurant lookup has answered, so this waits
        // out the network round trip.
        waitFor(() -> url(activity, R.id.app_webview) != null);
        return activity;
    }

    private static String url(MainActivity activity, int webview) {
        // Null until loadUrl has been called on that web view.
        return shadowOf((WebView) activity.findViewById(webview)).getLastLoadedUrl();
    }

    private SQLiteDatabase database() {
        // Goes through the app's own helper, which creates the table on first use, so rows written
        // here are the ones MainActivity reads.
        return new MessagesDBHelper(context).getWritableDatabase();
    }

    @Test
    public void startLoadsRestaurantPagesAndListsUnexpiredMessagesNewestFirst() throws Exception {
        SQLiteDatabase db = database();
        // One row expired in 2000 and two expiring in 2999; eerste is inserted before tweede, so
        // tweede gets the higher id.
        for (String[] row : new String[][] {{"oud", "2000-01-01"}, {"eerste", "2999-01-01"}, {"tweede", "2999-01-01"}}) {
            ContentValues values = new ContentValues();
            values.put("message", row[0]);
            values.put("expire", row[1]);
            db.insert("messages", null, values);
        }
        // Uses the launch intent so the test also proves MainActivity is the launcher entry point.
        MainActivity activity = start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));

        assertTrue(activity.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(SITE, url(activity, R.id.order_webview));
        assertEquals(APP, url(activity, R.id.app_webview));
        assertTrue(((WebView) activity.findViewById(R.id.app_webview)).getSettings().getJavaScriptEnabled());
        TabHost tabs = activity.findViewById(R.id.tabHost);
        for (String tag : new String[] {"Berichten", "Instellingen", "Bestellen"}) {
            tabs.setCurrentTabByTag(tag);
            assertEquals(tag, tabs.getCurrentTabTag());
        }
        // The expired row is dropped and the rest come newest first: tweede, then eerste.
        assertEquals(Arrays.asList("tweede", "eerste"), activity.mMessages);
        // Builds the first row view through the list's adapter to check that the screen shows the
        // same order.
        View cell = activity.lv.getAdapter().getView(0, null, activity.lv);
        assertEquals("tweede", ((TextView) cell.findViewById(R.id.message_title)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.no_messages_notification).getVisibility());
    }

    @Test
    public void startWithServerDownOnlyLogs() throws Exception {
        // With the server down before the activity starts, the lookup fails and the test waits for
        // the error to reach the APP log.
        server.stop(0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !ShadowLog.getLogsForTag("APP").isEmpty());

        assertFalse(ShadowLog.getLogsForTag("APP").isEmpty());
        // Neither web view loads anything when the lookup fails.
        assertNull(url(activity, R.id.order_webview));
        assertNull(url(activity, R.id.app_webview));
    }

    @Test
    public void withoutInternetShowsNoticesAndRetryRelaunches() {
        // A null active network makes DetectConnection.checkInternetConnection return false.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        List<Object> queued = new ArrayList<>();
        // Records every event on the shared queue during setup; an empty list proves no request
        // was even queued while offline.
        RequestQueue.RequestEventListener listener = (request, event) -> queued.add(request);
        MySingleton.getInstance(context).getRequestQueue().addRequestEventListener(listener);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MySingleton.getInstance(context).getRequestQueue().removeRequestEventListener(listener);

        assertTrue(queued.isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_internet_notification).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_messages_notification).getVisibility());
        View retry = activity.findViewById(R.id.no_internet_notification_2);
        assertEquals(View.VISIBLE, retry.getVisibility());
        // Retry is expected to finish this activity and start it again with an equal intent;
        // filterEquals compares action, data, type, component and categories, not extras.
        retry.performClick();
        assertTrue(activity.isFinishing());
        assertTrue(activity.getIntent().filterEquals(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void deepLinkOpensOnlyUrlsOnTheRestaurantHost() throws Exception {
        // Each pair is a deep-link target and the URL the order view should load: http or https on
        // localhost or a subdomain of it opens as given, while another host, including
        // notlocalhost, or an ftp scheme falls back to SITE.
        String[][] cases = {
                {"http://localhost:18080/menu", "http://localhost:18080/menu"},
                {"https://bestel.localhost/menu", "https://bestel.localhost/menu"},
                {"http://notlocalhost/menu", SITE},
                {"ftp://localhost/menu", SITE}};
        for (String[] link : cases) {
            // Uri.encode keeps the target's own slashes and colons from breaking the outer uwchef
            // query parameter GoToUrl.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("uwchef://open?GoToUrl=" + Uri.encode(link[0])));
            // Proves the manifest routes the uwchef scheme to MainActivity.
            assertEquals(MainActivity.class.getName(),
                    context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
            assertEquals(link[1], url(start(intent), R.id.order_webview));
        }
    }

    @Test
    public void linksOffTheSiteOpenInAnotherApp() throws Exception {
        MainActivity activity = start(null);
        WebView order = activity.findViewById(R.id.order_webview);
        WebViewClient client = shadowOf(order).getWebViewClient();

        // False means the web view keeps a link on the site and loads it itself, with no activity
        // started.
        assertFalse(client.shouldOverrideUrlLoading(order, SITE + "menu"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // True means the app took over an off-site link and passed it on as an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(order, "https://elders.nl/pagina"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://elders.nl/pagina", opened.getDataString());
    }

    @Test
    public void appPageShowsSpinnerWhileLoadingAndBackGoesThroughItsHistory() throws Exception {
        MainActivity activity = start(null);
        WebView app = activity.findViewById(R.id.app_webview);
        View spinner = activity.findViewById(R.id.spinner);

        // The client callbacks are called directly because Robolectric's WebView never loads
        // pages.
        shadowOf(app).getWebViewClient().onPageStarted(app, APP, null);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        shadowOf(app).getWebViewClient().onPageFinished(app, APP);
        assertEquals(View.GONE, spinner.getVisibility());

        // With history available, back steps the web view back once and keeps the activity;
        // without history, back finishes the activity.
        shadowOf(app).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(app).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(app).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void everyThirdLongPressOnTheAppPageShowsTheToken() throws Exception {
        WebView app = start(null).findViewById(R.id.app_webview);
        for (int press = 1; press <= 6; press++) {
            assertTrue(shadowOf(app).getOnLongClickListener().onLongClick(app));
            // Integer division gives the expected toast count: presses 1 and 2 give 0, press 3
            // gives 1 and press 6 gives 2; every press reports the long click as handled.
            assertEquals(press / 3, ShadowToast.shownToastCount());
        }
        assertEquals("token: " + FirebaseInstanceId.getInstance().getToken(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushMessageIsNotifiedAndStoredOnce() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<MediaPlayer> players = new ArrayList<>();
        // Gives every data source default media info so the player can prepare and start without a
        // real sound file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Collects each MediaPlayer the service creates so the test can check that the sound
        // plays.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        RemoteMessage message = new RemoteMessage(Map.of("message", "Vandaag korting", "expire", "2999-01-01"));
        service.onMessageReceived(message);
        // The same message arrives twice; afterwards there should be only one notification, one
        // stored row and one list entry.
        service.onMessageReceived(message);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(players.get(0).isPlaying());
        List<Notification> posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Vandaag korting", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The tap intent carries message and expire back to MainActivity, which is the path
        // openedFromNotificationShowsAndStoresTheMessage covers.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("Vandaag korting", tap.getStringExtra("message"));
        assertEquals("2999-01-01", tap.getStringExtra("expire"));
        // The activity already running has its list updated without being restarted.
        assertEquals(Arrays.asList("Vandaag korting"), activity.mMessages);
        assertEquals(1, DatabaseUtils.queryNumEntries(database(), "messages"));
    }

    @Test
    public void openedFromNotificationShowsAndStoresTheMessage() {
        // Built like the notification's tap intent.
        Intent intent = new Intent(context, MainActivity.class).putExtra("message", "Nieuw menu").putExtra("expire", "2999-01-01");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        assertEquals("Berichten", ((TabHost) activity.findViewById(R.id.tabHost)).getCurrentTabTag());
        assertEquals(Arrays.asList("Nieuw menu"), activity.mMessages);
        assertEquals(1, DatabaseUtils.queryNumEntries(database(), "messages"));
    }

    @Test
    public void tokenRefreshRegistersTheTokenWithTheServer() throws Exception {
        // Read before the refresh, since every getToken call returns the same token.
        String token = FirebaseInstanceId.getInstance().getToken();
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
        // Registration is asynchronous, so this waits until the server has recorded the POSTed
        // token.
        waitFor(() -> RestaurantServer.tokens.contains(token));

        assertTrue(RestaurantServer.tokens.contains(token));
    }
}
