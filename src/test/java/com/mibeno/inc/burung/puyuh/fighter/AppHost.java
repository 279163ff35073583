package com.mibeno.inc.burung.puyuh.fighter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Looper;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of running the app (what Android does for it), for the start harness and the
 * screen tests: it registers the app's sound files with Robolectric's MediaPlayer, creates the
 * app's services and hands them the intents the app starts them with, answers the screens' binds
 * with AudioService's binder, and runs the work queued on the app's threads.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<ComponentName, Integer> lastStartIds = new HashMap<>();
    private int startId;

    AppHost() throws IOException {
        // An asset's descriptor is the app package's file, so an asset is told by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        registerSounds(app.getAssets(), "");
        // Background tasks run at once; their results reach the main thread as on a device.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ComponentName audio = new ComponentName(app, AudioService.class);
        // AudioService is created now so that every bind gets its binder.
        shadowOf(app).setComponentNameAndServiceForBindService(audio, service(audio).get().onBind(new Intent()));
        // As on a device, unbinding does not call onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** Each .wav asset plays for the time its header gives. */
    private static void registerSounds(AssetManager assets, String dir) throws IOException {
        for (String name : assets.list(dir)) {
            String path = dir.isEmpty() ? name : dir + "/" + name;
            // Any other name is listed as a folder; a plain file lists no names, so it adds
            // nothing.
            if (!name.endsWith(".wav")) {
                registerSounds(assets, path);
                continue;
            }
            int byteRate;
            try (InputStream in = assets.open(path)) {
                byte[] header = new byte[44];
                new DataInputStream(in).readFully(header);
                // Bytes 28 to 31 of a WAV header hold the byte rate, little-endian; the top byte
                // is skipped. 44100 Hz, 16-bit stereo is 176400 = 0x02B110.
                byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16;
            }
            try (AssetFileDescriptor afd = assets.openFd(path)) {
                // The data length is the file length minus the 44-byte header, in long arithmetic:
                // 176444 bytes at 176400 bytes/s give 1000 ms.
                int duration = (int) ((afd.getLength() - 44) * 1000 / byteRate);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                        afd.getLength()), new ShadowMediaPlayer.MediaInfo(duration, 0));
            }
        }
    }

    AudioService audio() {
        return (AudioService) service(new ComponentName(app, AudioService.class)).get();
    }

    private ServiceController<? extends Service> service(ComponentName name) {
        // One controller per component, created on first use, like a running service.
        ServiceController<? extends Service> c = services.get(name);
        if (c == null) {
            try {
                c = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, c);
        }
        return c;
    }

    /** Ends the screen and the services, so that nothing of this run answers the next one's broadcasts. */
    void shutDown(ActivityController<? extends Activity> screen) {
        screen.pause().stop().destroy();
        services.values().forEach(ServiceController::destroy);
        services.clear();
    }

    <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        // setup creates, starts and resumes the screen; run() then delivers what that queued.
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        run();
        return c;
    }

    /**
     * Hands each started intent to its service, runs what the app's threads have queued, and
     * ends the services that stopped themselves, until nothing is left to do.
     */
    void run() {
        do {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                // Start ids rise across all services; each service's latest id is kept to match
                // its stopSelf.
                lastStartIds.put(intent.getComponent(), ++startId);
                service(intent.getComponent()).withIntent(intent).startCommand(0, startId);
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            services.entrySet().removeIf(e -> {
                // A stopSelf with an older start id does not stop the service, as on a device;
                // only the latest id ends it.
                boolean stopped = shadowOf(e.getValue().get()).isStoppedBySelf()
                        && Integer.valueOf(shadowOf(e.getValue().get()).getStopSelfId()).equals(lastStartIds.get(e.getKey()));
                if (stopped) {
                    e.getValue().destroy();
                }
                return stopped;
            });
        } while (shadowOf(app).peekNextStartedService() != null || !shadowOf(Looper.getMainLooper()).isIdle());
    }
}
