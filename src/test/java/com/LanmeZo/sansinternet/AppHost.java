package com.LanmeZo.sansinternet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part that Robolectric leaves out: runs each service that the app starts, one
 * instance a class as Android keeps it, and binds AudioCacheService. Also serves track files over
 * HTTP on 127.0.0.1 and points the app's tracks_url setting at them.
 */
final class AppHost {
    /**
     * The application Robolectric made for this test; started services, bindings, preferences and
     * local broadcasts all go through it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /** Every start request that the app made, in order. */
    final List<Intent> started = new ArrayList<>();
    /** Requests for tracks/slow.mp3 wait for this before they are answered. */
    final CountDownLatch slowGate = new CountDownLatch(1);
    /**
     * One instance per service class, made on first use and kept for the whole test, so every
     * later start request reaches the same object and its fields.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Raised before each onStartCommand, so the first request gets id 1 and each later one a new
     * id.
     */
    private int startId;
    private HttpServer server;

    AppHost() {
        // The support library keeps one LocalBroadcastManager for the process; Robolectric runs
        // each test in a new application, so the receivers of earlier tests' services go.
        try {
            final java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // With the static field cleared, the next getInstance builds a manager for this test's
            // application.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails every test here, instead of leaving earlier
            // receivers registered.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The unchecked cast holds because each instance is stored under its own class as the key.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        if (!services.containsKey(type)) {
            // Only create() runs, so onCreate happens once; the instance is never destroyed, even
            // when it stops itself.
            services.put(type, Robolectric.buildService(type).create().get());
        }
        return (T) services.get(type);
    }

    /**
     * Must come before launch: the activity's bindService then connects to the same instance that
     * runUntil feeds, and launch waits for activity.audioCache.
     */
    AudioCacheService bindAudioCache() {
        final AudioCacheService audioCache = service(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                audioCache.onBind(new Intent(app, AudioCacheService.class)));
        return audioCache;
    }

    /** Runs the started services and the main looper until the condition holds. */
    @SuppressWarnings("unchecked")
    void runUntil(String what, BooleanSupplier done) throws Exception {
        // Each call gets 20 seconds; a condition that never holds ends in an AssertionError that
        // names it.
        final long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Drains every pending request on each pass, including ones that services started
            // while handling earlier ones.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                // Robolectric lists the screen's bind request with the started ones.
                if (next.getAction() == null && next.getComponent().getClassName().equals(AudioCacheService.class.getName())) continue;
                started.add(next);
                // Every started intent must name its component; the class is loaded from that
                // name.
                service((Class<? extends Service>) Class.forName(next.getComponent().getClassName()))
                        .onStartCommand(next, 0, ++startId);
            }
            // Runs posted main-thread work, such as local broadcasts, after the services have had
            // their requests.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out waiting for " + what);
            // The short pause lets other threads, such as the HTTP server's, move on between
            // passes.
            Thread.sleep(5);
        }
    }

    /** Starts the app from its launcher intent and waits until the screen shows its tracks. */
    AudioPlayerActivity launch() throws Exception {
        // Whatever activity the manifest marks as launcher is built; the cast requires it to be
        // AudioPlayerActivity.
        final Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        final AudioPlayerActivity activity = (AudioPlayerActivity) Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        final RecyclerView trackList = activity.findViewById(R.id.track_list);
        // Waits for both: rows on screen and the bound cache service handed to the activity.
        runUntil("the tracks shown", () -> trackList.getChildCount() > 0 && activity.audioCache != null);
        return activity;
    }

    /** Local broadcasts with these actions, as they arrive. */
    List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        final IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // Broadcasts carrying CATEGORY_DEFAULT match only if the filter lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The same list is filled as broadcasts arrive, so callers see later ones and may clear it
        // between steps.
        return received;
    }

    /**
     * Sees only requests that runUntil has already taken; pending ones count after its next pass.
     */
    boolean startedService(Class<?> type) {
        for (Intent intent : started) {
            if (intent.getComponent().getClassName().equals(type.getName())) return true;
        }
        return false;
    }

    /** tracks/NAME.mp3 answers audio, tracks/page.html HTML, anything else 404. */
    void serveTracks() throws Exception {
        // Port 0 takes any free port; the real one is read back when tracks_url is written.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tracks/", exchange -> {
            final String name = exchange.getRequestURI().getPath().substring("/tracks/".length());
            // Holds this request until slowGate opens or the thread is interrupted, so a download
            // can be caught in progress.
            if (name.equals("slow.mp3")) {
                try {
                    slowGate.await();
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag and answers anyway.
                    Thread.currentThread().interrupt();
                }
            }
            // The body is built for missing.mp3 too but never sent.
            final byte[] body = name.endsWith(".html") ? "<html></html>".getBytes() : trackBytes(name);
            if (name.equals("missing.mp3")) {
                // Length -1 means a 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // page.html is labelled text/html, which the download tests expect to end in an
                // error.
                exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // Also ends the 404 exchange, which opens no body stream.
            exchange.close();
        });
        server.start();
        app.getSharedPreferences("FileDownloader", Context.MODE_PRIVATE).edit()
                .putString("tracks_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/tracks/").commit();
    }

    /** 100 KB that tell the tracks apart. */
    static byte[] trackBytes(String name) {
        final byte[] bytes = new byte[100000];
        // Byte i is the name's character at i mod length plus i, cut to 8 bits; for rain.mp3, byte
        // 9 is 'a' + 9 = 106.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (name.charAt(i % name.length()) + i);
        return bytes;
    }

    void stop() {
        // Opens the gate first so a held slow.mp3 request can finish; stop(0) then closes the
        // server without waiting.
        slowGate.countDown();
        if (server != null) server.stop(0);
    }
}
