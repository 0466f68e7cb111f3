/*
 * Sets up Robolectric so the app's services, binds, media playback and media store behave as on a
 * device, then drives the app until it is quiet. install registers the media store provider, gives
 * every media source a fixed duration and makes three intents bindable, each backed by the cached
 * instance of its service. settle later delivers the intents the app starts to those same
 * instances and runs the main looper until 300 ms pass with nothing done. The services map is the
 * shared state: service, bindable, end and settle all go through it, so a class name maps to one
 * live instance until end removes it. install must run before the app binds.
 */
package com.zalnovik.rachid.androapp2020;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the system's part for the app under Robolectric, and no more: one instance of each service,
 * created when first started or bound, gets the intents the app starts; binding hands out the
 * service's own binder; the media player prepares any source; the media store is a device's of the
 * app's target API (Robolectric's own refuses the file path column); main-thread work runs until the
 * app is quiet.
 */
public final class HostSystem {
    /** The media store's audio table: it keeps the rows that are inserted. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Rows are kept in insertion order. A row's id is its 1-based position, which insert
         * returns and getType reads back.
         */
        public final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // For example, the third insert returns the given uri with 3 appended as its id.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Subtracts one to turn the 1-based id into a list index, so an id with no row throws
            // IndexOutOfBoundsException.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.Audio.Media.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // Queries find nothing here, and update and delete below change no rows.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }
    }

    /**
     * Service instances by class name, created lazily by service(Intent). install clears the map
     * so each run starts with fresh services.
     */
    private static final Map<String, Service> services = new HashMap<>();
    // Robolectric lists bound intents among the started ones; the app only binds these
    private static final List<Intent.FilterComparison> bindOnly = new ArrayList<>();
    /**
     * Counts up across all starts, so every onStartCommand gets a new start id.
     */
    private static int startId;

    private HostSystem() {
    }

    public static MediaStoreProvider mediaStore() {
        // Registers the provider under the media store authority, so the app's resolver calls on
        // that authority reach it. Each call builds and registers a new provider with empty rows.
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    public static void install() {
        services.clear();
        mediaStore();
        Application app = RuntimeEnvironment.getApplication();
        // Every source reports a duration of 60000 ms and prepares with no delay, so the player
        // can prepare whatever source the app gives it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent start = new Intent("com.zalnovik.rachid.androapp2020.audio.action.START", null, app, AudioService.class);
        Intent cache = new Intent(app, AudioCacheService.class);
        // The app only binds the START intent and the cache service, so settle must not deliver
        // them as starts. PLAY is bindable but is not in this list, so a start carrying PLAY is
        // delivered.
        bindOnly.add(new Intent.FilterComparison(start));
        bindOnly.add(new Intent.FilterComparison(cache));
        // Binding to each of these intents hands back the onBind binder of the one cached service,
        // and the service is created here if it does not exist yet.
        bindable(start);
        bindable(new Intent("com.zalnovik.rachid.androapp2020.audio.action.PLAY", null, app, AudioService.class));
        bindable(cache);
    }

    /** Ends a service as the system does once its last client has unbound; a new bind creates it anew. */
    public static void end(Class<? extends Service> serviceClass) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), serviceClass);
        // Removing the instance first makes the bindable call below build a new one. The class
        // must have a live instance: otherwise remove returns null and this throws
        // NullPointerException.
        services.remove(serviceClass.getName()).onDestroy();
        bindable(intent);
    }

    private static void bindable(Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service(intent).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> serviceClass) {
        return (T) service(new Intent(RuntimeEnvironment.getApplication(), serviceClass));
    }

    @SuppressWarnings("unchecked")
    private static Service service(Intent intent) {
        // The component's class name is the key, so intents with different actions for the same
        // class share one instance.
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        if (service == null) {
            try {
                // create() runs the service's onCreate before the service is cached and returned.
                service = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, service);
        }
        return service;
    }

    // a worker of an IntentService or an AsyncTask that is not waiting for work
    private static boolean workersBusy() {
        // Workers are recognised by their thread names. This keeps settle waiting while an
        // IntentService or AsyncTask is in the middle of a job, even though the main looper is
        // idle.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            Thread.State state = thread.getState();
            if ((name.startsWith("IntentService[") || name.startsWith("AsyncTask #"))
                    && state != Thread.State.WAITING && state != Thread.State.TERMINATED) {
                return true;
            }
        }
        return false;
    }

    /** Runs started services, workers and main-thread work until nothing has happened for 300 ms. */
    public static void settle() {
        // A hard limit of 20 s stops a busy app from hanging the run.
        long deadline = System.currentTimeMillis() + 20000;
        long lastWork = System.currentTimeMillis();
        // The loop ends 300 ms after the last pass that did work, or at the deadline. For example,
        // if looper tasks run at 0 ms and at 150 ms and nothing runs after that, settle returns at
        // about 450 ms.
        while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - lastWork < 300) {
            boolean worked = false;
            Intent intent;
            // Drains every queued started intent. Bind-only intents are taken off the queue but
            // not delivered, and they still count as work.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (!bindOnly.contains(new Intent.FilterComparison(intent))) {
                    service(intent).onStartCommand(intent, 0, ++startId);
                }
                worked = true;
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                // Runs the main looper's pending tasks. Any tasks they post are picked up on the
                // next pass.
                shadowOf(Looper.getMainLooper()).idle();
                worked = true;
            }
            if (worked || workersBusy()) {
                lastWork = System.currentTimeMillis();
            } else {
                try {
                    // Sleeps briefly so time passes toward the quiet period without spinning.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops settling at once.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
