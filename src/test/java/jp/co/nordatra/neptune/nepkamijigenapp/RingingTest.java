/*
 * Checks alarms and anime reminders as the app arms and fires them, with the clock set by
 * Host.startWithHolidays. The alarm manager's scheduled alarms are looked up by their request
 * codes, and an alarm fires by handing its saved intent straight to AlarmReceiver. With the app
 * stopped, a ring opens AlarmDialogActivity, whose buttons open the app or close and keep the
 * snooze. On a locked screen the app opens through BootDummyActivity once unlocked. With the app
 * in front, the game is told instead. Further tests cover the snooze limit, the anime slots and
 * their alarms, and a clash between an anime notice and a daily alarm.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/** An alarm ringing, in front of the app or through the alarm screen; anime reminders. */
@RunWith(RobolectricTestRunner.class)
public class RingingTest {
    private AppActivity app;
    private AlarmManager am;
    private Application application;

    /**
     * Every test starts from the same Friday 08:00 clock and holiday table, so trigger times below
     * can be compared as fixed strings.
     */
    @Before
    public void setUp() {
        app = Host.startWithHolidays();
        am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        application = RuntimeEnvironment.getApplication();
    }

    /**
     * Finds the scheduled alarm whose pending intent has the given request code, or null when none
     * is armed.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm(int id) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            // The request code is what separates alarms here: 0 and 1 for the alarm and its
            // snooze, 156 and up for anime slots.
            if (shadowOf(alarm.operation).getRequestCode() == id) {
                return alarm;
            }
        }
        return null;
    }

    /** Delivers alarm id's broadcast to AlarmReceiver, as AlarmManager does when it fires. */
    private void fire(int id) {
        // Uses the intent saved in the alarm's pending intent, so the receiver gets what
        // AlarmManager would deliver.
        new AlarmReceiver().onReceive(application, shadowOf(alarm(id).operation).getSavedIntent());
    }

    private static String time(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        // Month is zero-based in Calendar, hence the + 1; minutes are padded so 8:05 reads as
        // "8:05", not "8:5".
        return String.format("%d/%d %d:%02d", c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    @Test
    public void alarmScreenRingsShowsItsDialogAndOpensTheApp() {
        AppNativeAndroid.AndroidNativeSetAlarm(0, 7, 30, 5, null, 100, 0x3e, false, true, false, 0);
        // Pausing and stopping the main activity puts the app out of the foreground, so the ring
        // must go to the alarm screen.
        Host.controller.pause().stop();
        fire(0);

        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(AlarmDialogActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(0, started.getIntExtra(AppNativeAndroid.INTENT_ALARM_ID, -1));
        AlarmDialogActivity screen = Robolectric.buildActivity(AlarmDialogActivity.class, started).create().start().resume().get();
        // The screen shows its dialog and starts its voice through delayed main-looper tasks,
        // which one second of idling runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        MediaPlayer voice = ReflectionHelpers.getField(screen, "voicePlayer");
        assertTrue(voice.isPlaying());
        MyDialogFragment fragment = (MyDialogFragment) screen.getFragmentManager().findFragmentByTag("default");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertEquals("アプリ起動", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("閉じる", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The second line appears because this alarm has a snooze.
        assertEquals("おはよう通知です\nスヌーズ", shadowOf(dialog).getMessage().toString());
        assertEquals(app.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
        // The regular alarm is spent and its snooze is armed five minutes on.
        assertNull(alarm(0));
        // The clock reads 08:00, and a five-minute snooze gives 08:05 under request code 1.
        assertEquals("1/11 8:05", time(alarm(1).getAlarmClockInfo().getTriggerTime()));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), opened.getComponent().getClassName());
        // Opening the app finishes the alarm screen and cancels the pending snooze.
        assertTrue(screen.isFinishing());
        assertNull(alarm(1));
    }

    @Test
    public void lockedScreenOpensTheAppThroughBootDummyOnceUnlocked() throws InterruptedException {
        AppNativeAndroid.AndroidNativeSetAlarm(0, 7, 30, 0, null, 100, 0x3e, false, true, false, 0);
        Host.controller.pause().stop();
        fire(0);
        Intent started = shadowOf(application).getNextStartedActivity();
        AlarmDialogActivity screen = Robolectric.buildActivity(AlarmDialogActivity.class, started).create().start().resume().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AlertDialog dialog = (AlertDialog) ((MyDialogFragment) screen.getFragmentManager().findFragmentByTag("default")).getDialog();
        // This alarm has no snooze, so the message has no second line.
        assertEquals("おはよう通知です", shadowOf(dialog).getMessage().toString());

        KeyguardManager km = (KeyguardManager) application.getSystemService(Context.KEYGUARD_SERVICE);
        // With the keyguard locked, the positive button hands off to BootDummyActivity instead of
        // opening the app directly.
        shadowOf(km).setKeyguardLocked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent dummy = shadowOf(screen).getNextStartedActivity();
        assertEquals(BootDummyActivity.class.getName(), dummy.getComponent().getClassName());

        BootDummyActivity boot = Robolectric.buildActivity(BootDummyActivity.class, dummy).create().get();
        // After a second and a half still locked, the dummy must still be waiting.
        Thread.sleep(1500);
        assertFalse(boot.isFinishing());
        shadowOf(km).setKeyguardLocked(false);
        Intent opened = null;
        // Polls for up to three seconds, since the dummy notices the unlock on its own and not
        // through the looper.
        for (int i = 0; i < 30 && opened == null; i++) {
            Thread.sleep(100);
            opened = shadowOf(boot).getNextStartedActivity();
        }
        assertEquals(AppActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void closeButtonReArmsTheSnoozeAndFinishes() {
        AppNativeAndroid.AndroidNativeSetAlarm(0, 7, 30, 5, null, 100, 0x3e, false, true, false, 0);
        Host.controller.pause().stop();
        fire(0);
        AlarmDialogActivity screen = Robolectric.buildActivity(AlarmDialogActivity.class,
                shadowOf(application).getNextStartedActivity()).create().start().resume().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AlertDialog dialog = (AlertDialog) ((MyDialogFragment) screen.getFragmentManager().findFragmentByTag("default")).getDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        // Closing keeps the snooze armed, unlike opening the app.
        assertNotNull(alarm(1));
    }

    @Test
    public void inFrontOfTheAppTheGameIsToldAndTheSnoozeIsArmedUpToTenTimes() {
        AppNativeAndroid.AndroidNativeSetAlarm(0, 7, 30, 5, null, 100, 0x3e, false, true, false, 0);
        fire(0);
        // The first call comes during the receive itself; the alarm's own callback follows only
        // after the looper runs.
        assertEquals("onReceiveResumeAlarmCallback", GameStandIn.told.get(0));
        ShadowLooper.idleMainLooper();
        assertEquals("onAlarmCallback 0 おはよう通知です false", GameStandIn.told.get(1));
        assertNull(alarm(0));
        assertEquals("1/11 8:05", time(alarm(1).getAlarmClockInfo().getTriggerTime()));
        // In front of the app no alarm screen is started.
        assertNull(shadowOf(application).getNextStartedActivity());

        // The snooze's ninth ring still arms the next one; the tenth does not.
        application.getSharedPreferences("ALARM_TYPE_0", Context.MODE_PRIVATE).edit().putInt("ALARM_SNOOZE_COUNT", 8).commit();
        // The stored count of 8 becomes 9 on this ring, which still arms another snooze; the next
        // ring makes it 10 and arms none.
        fire(1);
        ShadowLooper.idleMainLooper();
        assertNotNull(alarm(1));
        fire(1);
        ShadowLooper.idleMainLooper();
        assertEquals(10, application.getSharedPreferences("ALARM_TYPE_0", Context.MODE_PRIVATE).getInt("ALARM_SNOOZE_COUNT", 0));
        assertNull(alarm(1));
    }

    @Test
    public void animeReminderFiresBeforeTheAiringAndIsReArmedWeekly() {
        // First aired Monday 7 January 23:30; with a five-minute lead the next notice is the 14th, 23:25.
        assertTrue(AppNativeAndroid.AndroidNativeSetAnimeSchedule(-1, "Title", "BS", 2030, 1, 7, 23, 30,
                2030, 3, 25, 24, 0, null, 5, 70));
        // Slot -1 asks for a free slot, and the first free one is 0.
        assertTrue(AppNativeAndroid.AndroidNativeIsSetAnime(0));
        assertEquals("Title", AppNativeAndroid.AndroidNativeGetAnimeTitle(0));
        assertEquals("BS", AppNativeAndroid.AndroidNativeGetAnimeTitleOption(0));
        assertEquals(23, AppNativeAndroid.AndroidNativeGetAnimeStHour(0));
        assertEquals(24, AppNativeAndroid.AndroidNativeGetAnimeEndHour(0));
        assertEquals("notice_default", AppNativeAndroid.AndroidNativeGetAnimeVoice(0));
        assertEquals(5, AppNativeAndroid.AndroidNativeGetAnimeNoticeBeforeMinute(0));
        assertEquals(70, AppNativeAndroid.AndroidNativeGetAnimeVoiceVolume(0));
        assertEquals("1/14 23:25", time(alarm(156).getAlarmClockInfo().getTriggerTime()));
        // Once the reminder is armed, the app no longer asks for it to be set.
        assertFalse(AppNativeAndroid.AndroidNativeIsNecessarySetAnimeSchedule(0));

        // It rings in front of the app: the game is told and it is set again a week on.
        fire(156);
        ShadowLooper.idleMainLooper();
        // Index 1 because the resume callback comes first. Alarm type 20 is the anime notice, and
        // its message names the five-minute lead and the title with its option in brackets.
        assertEquals("onAlarmCallback 20 アニメ5分前通知です\nTitle(BS) false", GameStandIn.told.get(1));
        assertEquals("1/18 8:00", time(alarm(156).getAlarmClockInfo().getTriggerTime()));
    }

    @Test
    public void animeSlotsSwitchingAndEnding() {
        for (int i = 0; i < AppNativeAndroid.ANIME_ENTRY_MAX; i++) {
            // Slot i ends on the 20th of month 1 + i, so slot 0 ends first, on 20 January.
            assertTrue(AppNativeAndroid.AndroidNativeSetAnimeSchedule(-1, "T" + i, null, 2030, 1, 7, 20, 0,
                    2030, 1 + i, 20, 21, 0, null, 0, 100));
        }
        // With every slot taken, a further schedule is refused.
        assertFalse(AppNativeAndroid.AndroidNativeSetAnimeSchedule(-1, "full", null, 2030, 1, 7, 20, 0, 2030, 2, 1, 21, 0, null, 0, 100));

        AppNativeAndroid.AndroidNativeSetAnimeNoticeEnabled(false);
        assertFalse(AppNativeAndroid.AndroidNativeGetAnimeNoticeEnabled());
        // Turning notices off removes the armed reminders and marks the slots as needing to be set
        // again.
        assertNull(alarm(156));
        assertTrue(AppNativeAndroid.AndroidNativeIsNecessarySetAnimeSchedule(0));
        AppNativeAndroid.AndroidNativeSetAnimeNoticeEnabled(true);
        // Turning notices back on arms the reminders again, as the alarm with request code 165
        // shows.
        assertNotNull(alarm(165));

        // Slot 0 ended on 20 January, 21:00; on the 21st it is dropped and its slot is free again.
        Host.setNow(2030, 1, 21, 9, 0);
        // Only slots whose end has passed are dropped; slot 1 ends on 20 February and stays.
        AppNativeAndroid.AndroidNativeCheckAnimeScheduleCancel();
        assertFalse(AppNativeAndroid.AndroidNativeIsSetAnime(0));
        assertTrue(AppNativeAndroid.AndroidNativeIsSetAnime(1));
        assertNull(alarm(156));
        // The new schedule takes slot 0, the lowest free slot.
        assertTrue(AppNativeAndroid.AndroidNativeSetAnimeSchedule(-1, "new", null, 2030, 1, 22, 20, 0, 2030, 3, 1, 21, 0, null, 0, 100));
        assertEquals("new", AppNativeAndroid.AndroidNativeGetAnimeTitle(0));
    }

    @Test
    public void animeNoticeAtTheMinuteOfADailyAlarmGivesWay() {
        // Good-night alarm every day at 23:25, holidays included.
        AppNativeAndroid.AndroidNativeSetAlarm(2, 23, 25, 0, null, 100, 0x7f, true, false, false, 0);
        // The anime's first airing is 23:30 with a five-minute lead, so its notice falls at 23:25,
        // the minute of the daily alarm.
        AppNativeAndroid.AndroidNativeSetAnimeSchedule(-1, "Title", null, 2030, 1, 7, 23, 30, 2030, 3, 25, 24, 0, null, 5, 100);
        // The anime notice at that minute is not armed, and the daily alarm stays pending.
        assertFalse(AppNativeAndroid.isSetPending(20, 156));
        assertTrue(AppNativeAndroid.isSetPending(2, 68 + 6));
    }
}
