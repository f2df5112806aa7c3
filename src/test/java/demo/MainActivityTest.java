/*
 * Runs MainActivity under Robolectric against a GameServer, checking each stage of startup: the
 * network dialog, the device lookup at /api/uuid, the engine WebView loaded with the returned
 * uuid, the load and close notices, and the optional APK update check. Server replies arrive on
 * other threads, so tests poll with waitFor, which idles the main looper between tries. Each test
 * gets a fresh server, so the first device it sees receives uuid 1, the value most assertions
 * expect.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import eldetia.game.config.config;
import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The stand-in server's port, as src/test/resources/assets/config.ini names it. */
    private static final int PORT = 18093;
    /**
     * Expected base of the loaded page; a successful lookup appends the uuid as a query, giving
     * GAME_URL plus ?uuid=1.
     */
    private static final String GAME_URL = "https://game.example/a/";

    private GameServer server;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Fixes the Android ID so the posted macId is predictable and this device is the server's
        // first, getting uuid 1.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-a");
        // 1.0.0 matches the appVersion the app posts, so the update check finds nothing unless a
        // test restarts the server with another version.
        server = new GameServer(PORT, "1.0.0");
    }

    @After
    public void tearDown() {
        // Frees the port so the next test's server, or the test's own bare HttpServer, can bind
        // it.
        server.stop();
    }

    // Start through to the game

    @Test
    public void startShowsSplashAndPostsDeviceDetails() throws Exception {
        start();
        assertTrue(ShadowDialog.getShownDialogs().contains(MainActivity.mSplashDialog));
        waitFor(() -> !server.posted("/api/uuid").isEmpty());
        JSONObject device = server.posted("/api/uuid").get(0);
        assertEquals("device-a", device.getString("macId"));
        assertEquals(Build.MODEL, device.getString("model"));
        assertEquals(1, device.getInt("channelCode"));
        assertEquals("1.0.0", device.getString("appVersion"));
        assertEquals("android", device.getString("sysType"));
        assertEquals(Build.VERSION.RELEASE, device.getString("sysVersion"));
    }

    @Test
    public void engineStartsOnGameUrlWithUuidAndSplashCloses() throws Exception {
        MainActivity activity = start();
        waitFor(() -> engineView(activity) != null);
        // The lookup gave device-a uuid 1, so the page URL carries it as a query.
        assertEquals(GAME_URL + "?uuid=1", shadowOf(engineView(activity)).getLastLoadedUrl());
        assertFalse(MainActivity.mSplashDialog.isShowing());
    }

    @Test
    public void failedLookupStartsPlainUrlWithoutLoadNotice() throws Exception {
        // With nothing listening, the lookup fails, yet the game still starts on the bare URL.
        server.stop();
        MainActivity unanswered = start();
        waitFor(() -> engineView(unanswered) != null);
        assertEquals(GAME_URL, shadowOf(engineView(unanswered)).getLastLoadedUrl());

        List<String> paths = new CopyOnWriteArrayList<>();
        // Binding the same port works because the GameServer was stopped at the start of this
        // test.
        HttpServer malformed = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        malformed.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            // Status 200 with length -1 sends no body, so the reply cannot be parsed as JSON.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        malformed.start();
        try {
            MainActivity garbled = start();
            waitFor(() -> engineView(garbled) != null);
            assertEquals(GAME_URL, shadowOf(engineView(garbled)).getLastLoadedUrl());
            // Gives any further request time to arrive, so the path list can show that no
            // /api/load followed a failed lookup.
            Thread.sleep(200);
            assertEquals(List.of("/api/uuid"), paths);
        } finally {
            malformed.stop(0);
        }
    }

    @Test
    public void loadNoticePostsUuid() throws Exception {
        start();
        waitFor(() -> !server.posted("/api/load").isEmpty());
        // The load notice carries the uuid from the lookup, 1 here.
        assertEquals(1, server.posted("/api/load").get(0).getInt("uuid"));
    }

    @Test
    public void lifecycleReachesEngineAndDestroyPostsClose() throws Exception {
        MainActivity activity = start();
        waitFor(() -> engineView(activity) != null);
        WebView view = engineView(activity);
        controller.pause();
        assertTrue(shadowOf(view).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(view).wasOnResumeCalled());
        // Runs the activity down to destroy; that both destroys the WebView and sends /api/close
        // with the uuid.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(view).wasDestroyCalled());
        waitFor(() -> !server.posted("/api/close").isEmpty());
        assertEquals(1, server.posted("/api/close").get(0).getInt("uuid"));
    }

    // No network, the return from settings and the APK update check

    @Test
    public void noNetworkDialogOpensSettingsOrCloses() {
        // With no active network, start shows the dialog instead of contacting the server.
        setNetwork(null);
        MainActivity yes = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("连接失败，请检查网络或与开发商联系", shadowOf(dialog).getTitle());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(yes).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, settings.intent.getAction());
        // The settings screen is opened for a result under AR_CHECK_UPDATE, which is how the
        // activity recognises the return.
        assertEquals(MainActivity.AR_CHECK_UPDATE, settings.requestCode);

        MainActivity no = start();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        // The negative button finishes the activity before any lookup is posted.
        assertTrue(no.isFinishing());
        assertTrue(server.posted("/api/uuid").isEmpty());
    }

    @Test
    public void returnFromSettingsRechecksNetwork() throws Exception {
        NetworkInfo network = setNetwork(null);
        MainActivity activity = start();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        returnFromSettings(activity);
        // Still offline on return, so a new dialog replaces the first and no engine starts.
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(engineView(activity));

        // Restoring the saved network lets the next return go on to the lookup.
        setNetwork(network);
        returnFromSettings(activity);
        waitFor(() -> engineView(activity) != null);
        assertEquals(GAME_URL + "?uuid=1", shadowOf(engineView(activity)).getLastLoadedUrl());
    }

    @Test
    public void updateCheckAtSameVersionOrWithoutServerStartsEngine() throws Exception {
        MainActivity same = returnOnlineWithUpdateCheck();
        waitFor(() -> engineView(same) != null);
        // The check posts the app version; the server answers the same 1.0.0, so nothing downloads
        // and the engine starts.
        assertEquals("1.0.0", server.posted("/api/update").get(0).getString("appVersion"));

        // With no server the check fails, which AutoUpdateAPK reports as no update, so the engine
        // still starts.
        server.stop();
        MainActivity unanswered = returnOnlineWithUpdateCheck();
        waitFor(() -> engineView(unanswered) != null);
    }

    @Test
    public void newerVersionStartsDownloadAndCloses() throws Exception {
        server.stop();
        // A server answering 2.0.0 differs from the posted 1.0.0, so parseUpdate takes its url and
        // the activity opens it and finishes.
        server = new GameServer(PORT, "2.0.0");
        MainActivity activity = returnOnlineWithUpdateCheck();
        waitFor(activity::isFinishing);
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The URL GameServer builds on its own port, passed through unchanged into the intent.
        assertEquals("http://localhost:" + PORT + "/game.apk", download.getDataString());
        assertNull(engineView(activity));
    }

    @Test
    public void networkCheckOffGoesStraightToUuidLookup() throws Exception {
        setNetwork(null);
        MainActivity activity = start();
        // Properties.load adds to the keys already loaded, so only IsCheckNetwork changes,
        // switching m_bCheckNetwork off on the shared instance.
        config.GetInstance().init(new ByteArrayInputStream("IsCheckNetwork=0".getBytes()));
        // Calling getUUID again with the flag off skips the network check, even though no network
        // is set.
        activity.getUUID(activity);
        waitFor(() -> engineView(activity) != null);
        assertEquals(GAME_URL + "?uuid=1", shadowOf(engineView(activity)).getLastLoadedUrl());
    }

    private MainActivity start() {
        // setup drives the activity through to resumed and visible; each call replaces controller,
        // so later lifecycle steps act on the newest activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Starts with no network, then comes back from settings with one and IsHandleUpdateAPK=1. */
    private MainActivity returnOnlineWithUpdateCheck() {
        // Cleared first so the dialog path is taken, then restored before returning from settings.
        NetworkInfo network = setNetwork(null);
        MainActivity activity = start();
        setNetwork(network);
        // Set on the shared config after start, so it takes effect only on the return from
        // settings.
        config.GetInstance().setProperty("IsHandleUpdateAPK", "1");
        returnFromSettings(activity);
        return activity;
    }

    /** Answers "是" in the network dialog, then returns from the settings screen it opened. */
    private static void returnFromSettings(MainActivity activity) {
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Delivers the settings result with RESULT_CANCELED; the tests show that this return alone
        // is enough for the activity to recheck.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles the main looper so work posted by the click runs before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the active network and returns the one before. */
    private static NetworkInfo setNetwork(NetworkInfo network) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo before = manager.getActiveNetworkInfo();
        // Passing null leaves no active network for the activity's connectivity check.
        shadowOf(manager).setActiveNetworkInfo(network);
        return before;
    }

    private static WebView engineView(MainActivity activity) {
        // The engine's view is the content's first child; the splash is a dialog outside this
        // tree, so null means no engine has started.
        View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return view instanceof WebView ? (WebView) view : null;
    }

    /** Runs the main looper until the condition holds, as the replies come in on other threads. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 tries 20 ms apart, about 5 seconds in all, after which the final assert fails
        // if the condition never held.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
