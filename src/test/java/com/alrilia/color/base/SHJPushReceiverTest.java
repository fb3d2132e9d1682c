/*
 * Sends push-library broadcasts to the app's registered receiver. A custom message's JSON becomes
 * a package in the messaging platform's list, and an opened notification starts MainActivity in a
 * new task. Other actions add nothing and start nothing.
 */
package com.alrilia.color.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.alrilia.color.MainActivity;
import com.onwing.color.platform.message.SHMsgManager;
import com.onwing.color.platform.message.SHResMsgM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SHJPushReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void broadcast(String action, String extra) {
        // The action gets the push library's intent prefix and the payload goes in its extra;
        // idling the main looper delivers the broadcast before returning.
        app.sendBroadcast(new Intent("cn.jpush.android.intent." + action).putExtra("cn.jpush.android.EXTRA", extra));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void customMessageReachesTheMessagingPlatform() {
        // SHMsgManager is a singleton that keeps its packages between tests, so counts start from
        // the size before.
        int before = SHMsgManager.getInstance().getPackages().size();
        broadcast("MESSAGE_RECEIVED", "{\"data\":\"d\",\"code\":3,\"message\":\"m\",\"response\":\"r\"}");
        // An empty payload adds no package, so these two broadcasts add one package.
        broadcast("MESSAGE_RECEIVED", "");

        List<SHResMsgM> packages = SHMsgManager.getInstance().getPackages();
        assertEquals(before + 1, packages.size());
        SHResMsgM message = packages.get(before);
        assertEquals("d 3 m r", message.getResult() + " " + message.getRespinfo().getCode() + " "
                + message.getRespinfo().getMessage() + " " + message.getResponse());
    }

    @Test
    public void openedNotificationStartsTheAppAndOtherActionsAreOnlyLogged() {
        int before = SHMsgManager.getInstance().getPackages().size();
        // Each of these carries a data payload and still must have no visible effect.
        for (String action : new String[]{"REGISTRATION", "NOTIFICATION_RECEIVED", "ACTION_RICHPUSH_CALLBACK", "CONNECTION"}) {
            broadcast(action, "{\"data\":\"d\"}");
        }
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(before, SHMsgManager.getInstance().getPackages().size());

        broadcast("NOTIFICATION_OPENED", "{\"data\":\"d\"}");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from a receiver, not from an
        // activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
