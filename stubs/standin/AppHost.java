/*
 * prepare grants three permissions, turns on the shared adapter with the given bonded devices and
 * makes binding to ForumsladerLeService return the created service's binder.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.daltetro.forumslader.ForumsladerLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.HashSet;

/**
 * The part of the Android system that Robolectric leaves to the tests: a Bluetooth adapter that
 * is on, the app's permissions granted, and ForumsladerLeService handed to whoever binds it.
 */
public final class AppHost {
    private AppHost() {
    }

    public static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public static ForumsladerLeService prepare(BluetoothDevice... bonded) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(adapter()).setEnabled(true);
        shadowOf(adapter()).setBondedDevices(new HashSet<>(Arrays.asList(bonded)));
        Intent intent = new Intent(app, ForumsladerLeService.class);
        ServiceController<ForumsladerLeService> service = Robolectric.buildService(ForumsladerLeService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, ForumsladerLeService.class), service.get().onBind(intent));
        return service.get();
    }
}
