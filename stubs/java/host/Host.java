package host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.elberio.utils.ConverterService;
import com.elberio.utils.IConverter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Android host's part that Robolectric leaves out. It registers the MediaStore
 * stand-in, creates ConverterService and hands its binder to bindService (BIND_AUTO_CREATE),
 * delivers the intents that the app starts it with, and when the service stops itself
 * (shutdown() then kills its process) it does what the system does on that kill: the process's
 * children (ffmpeg) end, its callbacks stop, and bound clients are disconnected and reconnected
 * to a new instance.
 */
public final class Host {
    private static ServiceController<ConverterService> service;
    private static int startId;

    private Host() {
    }

    public static void install() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        createService();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ComponentName serviceName() {
        return new ComponentName(app(), ConverterService.class);
    }

    private static IBinder createService() {
        service = Robolectric.buildService(ConverterService.class).create();
        IBinder binder = service.get().onBind(new Intent(app(), ConverterService.class));
        shadowOf(app()).setComponentNameAndServiceForBindService(serviceName(), binder);
        return binder;
    }

    /**
     * Delivers each intent started for ConverterService, then kills the service's process if it
     * has stopped itself.
     */
    public static void pump() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (serviceName().equals(intent.getComponent())) {
                service.withIntent(intent).startCommand(0, ++startId);
                killIfStopped();
            }
        }
        killIfStopped();
    }

    /** The running service's binder, as bindService hands it to the app. */
    public static IConverter converter() {
        return IConverter.IConverterStub.asInterface(service.get().onBind(null));
    }

    private static void killIfStopped() {
        if (!shadowOf(service.get()).isStoppedBySelf()) {
            return;
        }
        try {
            converter().setCallback(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
        IBinder binder = createService();
        for (ServiceConnection connection
                : new ArrayList<>(shadowOf(app()).getBoundServiceConnections())) {
            connection.onServiceDisconnected(serviceName());
            connection.onServiceConnected(serviceName(), binder);
        }
    }
}
