/*
 * Robolectric tests of the trial and unlock rules. A fresh install starts with 7 trial days, and
 * ownerSetTrialDaysLeft moves the count; at 0, allowed turns false, which stops keyword replies
 * and scheduled sends while a plain reply to a contact still goes out. Device ids, unlock codes
 * and the owner PIN are checked, with a lock-out after repeated wrong PINs. A restored backup
 * carries the trial state, so clearing the app's data cannot win back days.
 */
package com.talvalia.autoreply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    private final Context ctx = App.ctx();

    @Test
    public void trialCountsDownAndPaidFeaturesLockWhenItEnds() {
        assertEquals(7, License.daysLeft(ctx));
        assertTrue(License.allowed(ctx));
        App.grantNotificationAccess();
        Prefs p = new Prefs(ctx);
        p.setEnabled(true);
        p.setKeywordOn(true);
        p.setKeywordRules(List.<String[]>of(new String[]{"hours", "We're open 9 to 5."}));
        ReplyService svc = App.replyService();
        Messages messages = new Messages(ctx);
        messages.receive(svc, "Ann", "What are your hours?");
        App.idle();
        // During the trial the keyword rule answers Ann.
        assertEquals(Arrays.asList("Ann: We're open 9 to 5."), messages.replies);

        License.ownerSetTrialDaysLeft(ctx, 2);
        assertEquals(2, License.daysLeft(ctx));
        License.ownerSetTrialDaysLeft(ctx, 0);
        assertEquals(0, License.daysLeft(ctx));
        assertFalse(License.allowed(ctx));
        // No keyword answer any more; basic auto-reply to contacts stays free.
        messages.receive(svc, "Bob", "What are your hours?");
        App.idle();
        // Bob gets the basic message from p.message() instead of the keyword answer, as the second
        // reply.
        assertEquals("Bob: " + p.message(), messages.replies.get(1));

        Scheduled.Item it = new Scheduled.Item();
        it.number = "2035550142";
        it.text = "Happy anniversary";
        it.when = System.currentTimeMillis();
        Scheduled.put(ctx, it);
        // An item due now is refused when it is sent, and the reason is kept in its status.
        Scheduled.sendIfDue(ctx, it.id);
        assertEquals("failed: free trial ended", Scheduled.load(ctx).get(0).status);
    }

    @Test
    public void wrongUnlockCodeAndOwnerPinAreRefusedWithALockOut() {
        String id = License.deviceId(ctx);
        assertTrue(License.validDeviceId(id));
        // Lower-case letters and digits pass, while upper case with a hyphen fails.
        assertTrue(License.validDeviceId("ar7f3k92qd"));
        assertFalse(License.validDeviceId("AR-7F3K"));
        assertFalse(License.enterCode(ctx, "7Q2M-K9XD"));
        assertFalse(License.enterCode(ctx, ""));
        assertFalse(License.unlocked(ctx));
        // Four wrong PINs cause no lock; the fifth starts a 30-minute lock-out.
        for (int i = 0; i < 4; i++) assertFalse(License.checkOwnerPin(ctx, "0000" + i));
        assertEquals(0, License.ownerLockedMinutes(ctx));
        assertFalse(License.checkOwnerPin(ctx, "12345"));
        assertEquals(30, License.ownerLockedMinutes(ctx));
    }

    @Test
    public void aRestoredBackupCannotRestartTheTrial() throws Exception {
        License.ownerSetTrialDaysLeft(ctx, 0);
        // The backup is taken while the trial stands at 0 days.
        byte[] backup = Backup.build(ctx, false, "");
        // A clean install: the app's data is gone and a new trial starts.
        ctx.getSharedPreferences("license", Context.MODE_PRIVATE).edit().clear().commit();
        ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().clear().commit();
        assertEquals(7, License.daysLeft(ctx));
        // Restoring brings back the old trial state, so the count drops to 0.
        Backup.restore(ctx, new String(backup, "UTF-8"), "");
        assertEquals(0, License.daysLeft(ctx));
        // A later start from a backup never adds days.
        assertFalse(License.mergeTrialStart(ctx, System.currentTimeMillis()));
        assertFalse(License.mergeTrialStart(ctx, 0));
        assertEquals(0, License.daysLeft(ctx));
    }
}
