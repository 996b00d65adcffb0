/*
 * Runs the app's services, activities and background work on the test thread under Robolectric, so
 * tests can send intents and check the results right after. Started-service intents queue in the
 * shadow application. handOver pops them and calls onStartCommand on one cached instance per
 * class, and settle repeats that while idling the main looper and each IntentService worker looper
 * until nothing is left. The constructor resets state the process would otherwise carry from
 * earlier tests: the broadcast manager singleton, the static playlists, the AsyncTask executor and
 * the default media info. serveContent and screenshot are static and need no instance.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plays Android's part for the app under Robolectric, for the start and the tests: hands each
 * started service intent to its service (one instance per service class, IntentServices working on
 * their own threads), connects the screens' bindings, runs AsyncTasks, serves stubs/content on
 * localhost:8723 with Python's http.server, and draws screens to PNG files.
 */
final class Host {
    /**
     * The tests expect this port in the list's urls, e.g. the stream item's uri.
     */
    static final int CONTENT_PORT = 8723;
    /**
     * Shared by all Host instances in the JVM, so the server is started only when none is alive.
     */
    private static Process contentServer;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, created on first use and reused for all later intents and
     * bindings.
     */
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    /**
     * Grows with every hand-over, so each onStartCommand gets a new start id.
     */
    private int startId;

    Host() {
        forgetLocalBroadcastManager();
        // A new process holds no playlists yet
        Audio221150_PlaylistManager.setCurrentPlaylist(null);
        Podcast27392_PlaylistManager.setSharedPlaylist(null);
        // AsyncTasks run inline on the calling thread, so their results exist as soon as execute
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every data source prepares with a 3000 ms length and no delay, unless a test sets its
        // own provider.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Each registration also creates the service instance, so a screen that binds gets the
        // same object that receives the intents.
        bindable(AudioService.class, "com.ralsator.souratalkahfabdallahbasfar.audio.action.START");
        bindable(AudioCacheService.class, "com.ralsator.souratalkahfabdallahbasfar.AudioCache.action.START");
    }

    /** LocalBroadcastManager keeps one instance for the process, which would hand this test's broadcasts to the receivers of earlier tests. */
    private static void forgetLocalBroadcastManager() {
        try {
            final Field field = LocalBroadcastManager.class.getDeclaredField("mInstance");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void bindable(Class<? extends Service> cls, String action) {
        final Intent intent = new Intent(action, null, app, cls);
        // Maps intents with this action to the service's own binder for bindService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(cls).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        // The service is created through onCreate only; onStartCommand comes later through
        // handOver.
        return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService((Class<T>) c).create().get());
    }

    /** Hands on every started service intent and waits until that work and what it posts to the main thread are done. */
    void settle() {
        final ShadowLooper main = shadowOf(Looper.getMainLooper());
        do {
            handOver();
            for (Service service : services.values().toArray(new Service[0])) {
                if (service instanceof IntentService) {
                    // Idles the IntentService's own looper, so the intents queued for its worker
                    // are processed before the check below.
                    shadowOf(workerLooper(service)).idle();
                }
            }
        } while (!main.isIdle() || shadowOf(app).peekNextStartedService() != null);
    }

    /** Hands on every started service intent without waiting for the IntentServices' work (for acting while one is busy). */
    void handOver() {
        final ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Idled first, so startService calls still waiting in main-thread messages join the queue
        // before it is drained.
        main.idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                // The service class comes from the intent's component, so only explicit intents
                // can be handed over.
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Idled after each intent, so what onStartCommand posts runs before the next intent
            // and the order is kept.
            main.idle();
        }
    }

    /** Lets the clock run on by the given time, then settles. */
    void advance(long millis) {
        // Moves the main clock on, firing timed messages such as a track's completion, then
        // settles the work they start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    private static Looper workerLooper(Service service) {
        try {
            // Reads IntentService's private field by reflection; if the field is missing this
            // fails with IllegalStateException.
            final Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts an activity as Android would, and settles. */
    <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup takes the activity through create, start and resume; settle then finishes the work
        // those steps start.
        final ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        settle();
        return controller.get();
    }

    /** Starts the activity that was last asked for with startActivity, or returns null. */
    Activity launchNext() throws ClassNotFoundException {
        final Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    static synchronized void serveContent() throws IOException, InterruptedException {
        if (contentServer == null || !contentServer.isAlive()) { // a server that lost the port to another run is started again
            contentServer = new ProcessBuilder("python3", "-m", "http.server", String.valueOf(CONTENT_PORT),
                    "--bind", "127.0.0.1", "--directory", "stubs/content")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // Destroys the server process when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(contentServer::destroy));
        }
        // Polls the port until a connection succeeds: up to 101 tries 100 ms apart, about ten
        // seconds, then rethrows the last failure.
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("127.0.0.1", CONTENT_PORT)) {
                return;
            } catch (IOException e) {
                if (tries == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    static File screenshot(Activity activity, String name) throws IOException {
        final View root = activity.getWindow().getDecorView();
        final int width = activity.getResources().getDisplayMetrics().widthPixels;
        final int height = activity.getResources().getDisplayMetrics().heightPixels;
        // Measured and laid out at the full display size by hand, since nothing has laid the
        // window out before the drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        final File file = new File("target/screens", name + ".png");
        // Creates target/screens if it is missing; an existing file with the same name is
        // overwritten.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
