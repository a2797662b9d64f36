package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.daltetro.forumslader.DeviceListActivity;
import com.daltetro.forumslader.Forumslader;
import com.daltetro.forumslader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * The start: runs the app in Robolectric, links it to the charger stand-in as a user would (the
 * connect menu, the device list, FL_BLE), lets it run some seconds and prints the main list.
 * Run with: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() {
        ChargerStandIn charger = new ChargerStandIn("C4:4F:33:12:34:56", System.getProperty("hardware", "6.1.0"));
        AppHost.prepare(charger.getDevice());
        ActivityController<Forumslader> controller = Robolectric.buildActivity(Forumslader.class).setup();
        Forumslader main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        // the connect menu opens the device list
        shadowOf(main).clickMenuItem(R.id.menu_connect);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        Activity devices = Robolectric.buildActivity(DeviceListActivity.class, request.intent).setup().get();
        ListView paired = devices.findViewById(R.id.paired_devices);
        View row = paired.getAdapter().getView(0, null, paired);
        System.out.println("Device list: " + ((TextView) row).getText().toString().replace('\n', ' '));
        paired.performItemClick(row, 0, 0);
        Intent result = shadowOf(devices).getResultIntent();
        shadowOf(main).receiveResult(request.intent, shadowOf(devices).getResultCode(), result);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.getLong("seconds", 8)));

        ListView list = main.findViewById(R.id.list);
        System.out.println("Main screen:");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            TextView label = item.findViewById(R.id.lbl1);
            TextView value = item.findViewById(R.id.lbl2);
            System.out.println(String.format("  %-32s %s", label.getText(), value.getText()));
        }
        controller.pause().stop().destroy();
    }
}
