/*
 * Does for Robolectric tests the work the system does around services. It creates
 * AudioCacheService and AudioService once, registers their binders so bindService calls connect to
 * them, and keeps every created service in a map keyed by class. run alternates between draining
 * the main looper and delivering started-service intents until both are empty, because handling
 * one intent can post messages and start further intents. deliver creates a missing service on
 * first use and, for IntentService subclasses, waits for the worker looper so the work is done
 * when it returns. contextItem builds a real context menu for a list row and picks an entry by
 * group.
 */
package com.peldano.raftaar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the host's part for tests and the start example: serves the app's bound services, hands each
 * started intent to its service, and runs the main thread's queue.
 */
public final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final AudioService audioService;
    public final AudioCacheService cacheService;
    /**
     * One instance per service class, reused for every delivery as a running service would be; the
     * constructor adds the two bound services so that started intents reach the same objects.
     */
    private final Map<Class<?>, Service> running = new HashMap<>();

    public Host() {
        // Android gives an app's process its cache folder as java.io.tmpdir
        System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
        // The screens bind the player with its START or PLAY intent, the cache with a plain one
        ShadowApplication shadow = shadowOf(app);
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // Matched against this exact intent, so only a bind intent equal to it receives the
        // cache's binder.
        shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // Registered by component, so any intent naming AudioService connects to this instance.
        shadow.setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        running.put(AudioService.class, audioService);
        running.put(AudioCacheService.class, cacheService);
    }

    /**
     * Runs the main thread's queue and hands every started intent to its service, until both are
     * done. Returns how many intents were handed on.
     */
    public int run() {
        int handed = 0;
        ShadowApplication shadow = shadowOf(app);
        while (true) {
            // Idling first lets posted callbacks start services before the list of started intents
            // is checked.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadow.getNextStartedService();
            if (intent == null) {
                // Stops only when the looper is idle and no started intent is left; the count
                // tells the caller whether anything was delivered.
                return handed;
            }
            deliver(intent);
            handed++;
        }
    }

    /**
     * Hands one intent to its service as the system would: onStartCommand, then for an
     * IntentService onHandleIntent.
     */
    public void deliver(Intent intent) {
        try {
            // The intent must be explicit; an intent without a component throws a
            // NullPointerException here.
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (cls == AudioCacheService.class && intent.getAction() == null) {
                // Robolectric lists bindService calls among the started services: this is a bind
                return;
            }
            Service service = running.get(cls);
            if (service == null) {
                // Created and given onCreate once, then kept in running so that later intents
                // reach the same instance.
                service = (Service)Robolectric.buildService(cls.asSubclass(Service.class)).create().get();
                running.put(cls, service);
            }
            // Every delivery uses flags 0 and startId 1.
            service.onStartCommand(intent, 0, 1);
            if (service instanceof IntentService) {
                // Wait for the worker thread to handle it
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper)looper.get(service)).idle();
            }
        } catch (ReflectiveOperationException e) {
            // A reflection failure is a setup error, so it fails the test outright.
            throw new AssertionError(e);
        }
    }

    /**
     * Long-presses a row of the screen's list as the window would, and gives the context menu
     * entry of the given group, or null when the row's menu has none.
     */
    public static MenuItem contextItem(AndromoActivity screen, int row, int group) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A row that is off screen has no holder until it has been scrolled into view and laid
        // out.
        if (list.findViewHolderForAdapterPosition(row) == null) {
            // Scroll the row into the window
            list.scrollToPosition(row);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View rowView = list.findViewHolderForAdapterPosition(row).itemView;
        try {
            // The framework's context menu class is not public API, so it is created by name;
            // createContextMenu then fills it just as a long press would.
            ContextMenu menu = (ContextMenu)Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                    .getConstructor(Context.class).newInstance(screen);
            // Calls the row's OnCreateContextMenuListener, which for these lists is
            // TrackViewHolder forwarding the call to the screen.
            rowView.createContextMenu(menu);
            for (int i = 0; i < menu.size(); ++i) {
                // The first entry in the group is returned; a group with several entries yields
                // only that first one.
                if (menu.getItem(i).getGroupId() == group) {
                    return menu.getItem(i);
                }
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
