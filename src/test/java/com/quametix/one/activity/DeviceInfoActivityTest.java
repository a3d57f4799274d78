/*
 * Drives the device-information screen under Robolectric with a faked model name and faked memory
 * figures, then checks the header text, the RAM line and the first info card. The main looper is
 * advanced by fake time so delayed work posted by the screen can run. The screen is then taken
 * through pause, stop and destroy to check that its periodic RAM update stops.
 */
package com.quametix.one.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quametix.one.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoActivityTest {

    @Test
    public void showsModelCardsAndRam() {
        ShadowBuild.setModel("Pixel 7");
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // 4 GiB total and 1 GiB available; the screen is expected to show used over total, so 4 −
        // 1 gives "3 GB/4 GB".
        memoryInfo.totalMem = 4L << 30;
        memoryInfo.availMem = 1L << 30;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);

        ActivityController<DeviceInfoActivity> screen = Robolectric.buildActivity(DeviceInfoActivity.class).setup();
        DeviceInfoActivity activity = screen.get();
        // Two seconds of looper time lets posted, delayed updates of the views run before the
        // asserts read them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals("Pixel 7", ((TextView) activity.findViewById(R.id.deviceModel)).getText().toString());
        assertEquals("RAM: 3 GB/4 GB", ((TextView) activity.findViewById(R.id.ramUsagePercent)).getText().toString());
        RecyclerView cards = activity.findViewById(R.id.deviceInfoRecycleView);
        assertEquals(3, cards.getAdapter().getItemCount());
        ViewGroup first = (ViewGroup) cards.getChildAt(0);
        assertEquals("Device", ((TextView) first.findViewById(R.id.deviceTitle)).getText().toString());
        ViewGroup rows = first.findViewById(R.id.subItemView);
        // The model row is expected as the fourth child of the card's row container.
        assertEquals("► Model : Pixel 7", ((TextView) rows.getChildAt(3)).getText().toString());

        // Once the screen is left, the RAM line is no longer refreshed.
        screen.pause().stop().destroy();
        TextView ram = activity.findViewById(R.id.ramUsagePercent);
        // Blanking the text makes any later refresh visible: if one ran in the next four seconds,
        // the text would no longer be empty.
        ram.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("", ram.getText().toString());
    }
}
