/*
 * Drives AppNativeAndroid's alarm calls under Robolectric and reads the results back two ways:
 * from the shadow AlarmManager, as trigger times and PendingIntent request codes, and from the
 * stored-settings getters. Tests arm alarms, sometimes move the clock with Host.setNow, and then
 * cancel, save or rebuild, so the order of calls is part of what is checked. The expected dates
 * place the starting clock on Friday 2030/1/11 after 07:30, with the holiday table loaded.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** Holiday tables, daily alarms, date helpers, tamper check. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * Week bits count Sunday as bit 0. 0x3e is binary 0111110, which sets bits 1 to 5, Monday to
     * Friday; 0x02 alone is Monday and 0x7f is all seven days.
     */
    private static final int MON_TO_FRI = 0x3e;
    private AppActivity app;
    private AlarmManager am;

    @Before
    public void setUp() {
        // The expected dates treat Mondays 2030/1/14 and 2030/2/11 as holidays from this table.
        app = Host.startWithHolidays();
        am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    /** The scheduled alarms' times, in order. */
    private List<Calendar> alarms() {
        List<Calendar> days = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(alarm.getTriggerAtMs());
            days.add(c);
        }
        // Calendar compares by instant, so after sorting index 0 is the earliest firing, whatever
        // order AlarmManager keeps.
        Collections.sort(days);
        return days;
    }

    private List<Integer> alarmIds() {
        // The sorted request codes of the alarms' PendingIntents show which code slots a type
        // occupies.
        List<Integer> ids = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            ids.add(shadowOf(alarm.operation).getRequestCode());
        }
        Collections.sort(ids);
        return ids;
    }

    private static String day(Calendar c) {
        // Calendar.MONTH counts from 0, hence the +1. Hours are unpadded and minutes padded, so 15
        // January at 07:30 prints as 2030/1/15 7:30.
        return String.format("%d/%d/%d %d:%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    @Test
    public void weekdayAlarmSkipsWeekendAndHolidayAndSavesItsSettings() {
        // The arguments match the getters below: type 0, 07:30, snooze 0, no voice, volume 80,
        // Monday to Friday, public-holiday off, holiday-off on, repeating, group 2.
        AppNativeAndroid.AndroidNativeSetAlarm(0, 7, 30, 0, null, 80, MON_TO_FRI, false, true, false, 2);

        List<Calendar> days = alarms();
        assertEquals(17, days.size());
        // The first firing is Tuesday the 15th, because Saturday the 12th and Sunday the 13th fall
        // outside MON_TO_FRI and Monday the 14th is a holiday.
        assertEquals("2030/1/15 7:30", day(days.get(0)));
        for (Calendar c : days) {
            int wd = c.get(Calendar.DAY_OF_WEEK);
            assertTrue(day(c), wd != Calendar.SATURDAY && wd != Calendar.SUNDAY);
            assertFalse(day(c), day(c).startsWith("2030/1/14 "));
            assertFalse("National Foundation Day", day(c).startsWith("2030/2/11 "));
        }
        assertTrue(AppNativeAndroid.AndroidNativeIsSetAlarm(0));
        // The saved date is that of the first firing, 2030/1/15, not the day the alarm was set.
        assertEquals(2030, AppNativeAndroid.AndroidNativeGetAlarmYear(0));
        assertEquals(1, AppNativeAndroid.AndroidNativeGetAlarmMonth(0));
        assertEquals(15, AppNativeAndroid.AndroidNativeGetAlarmDay(0));
        assertEquals(7, AppNativeAndroid.AndroidNativeGetAlarmHour(0));
        assertEquals(30, AppNativeAndroid.AndroidNativeGetAlarmMinute(0));
        assertEquals("notice_default", AppNativeAndroid.AndroidNativeGetAlarmVoice(0));
        assertEquals(80, AppNativeAndroid.AndroidNativeGetAlarmVoiceVolume(0));
        assertEquals(2, AppNativeAndroid.AndroidNativeGetAlarmGroupNum(0));
        // Week bits and the three flags are read without a type argument, unlike the date, time,
        // voice, volume and group getters above.
        assertEquals(MON_TO_FRI, AppNativeAndroid.AndroidNativeGetAlarmWeeks());
        assertFalse(AppNativeAndroid.AndroidNativeIsAlarmPublicHoliday());
        assertTrue(AppNativeAndroid.AndroidNativeIsAlarmPublicHolidayOff());
        assertFalse(AppNativeAndroid.AndroidNativeIsAlarmNotRepeat());
    }

    @Test
    public void holidayIsKeptOnlyWithPublicHolidayOnAndHolidayOffOff() {
        AppNativeAndroid.AndroidNativeSetAlarm(0, 7, 30, 0, null, 100, MON_TO_FRI, true, false, false, 0);
        assertEquals("2030/1/14 7:30", day(alarms().get(0)));

        // With false as the second argument, the cancel leaves nothing scheduled.
        AppNativeAndroid.AndroidNativeCancelAlarm(0, false);
        assertTrue(alarms().isEmpty());
        // With both flags on, the holiday is skipped again, so the holiday-off flag wins over the
        // public-holiday flag.
        AppNativeAndroid.AndroidNativeSetAlarm(0, 7, 30, 0, null, 100, MON_TO_FRI, true, true, false, 0);
        assertEquals("2030/1/15 7:30", day(alarms().get(0)));
    }

    @Test
    public void notRepeatSetsOneAlarmAtTheNextOccurrence() {
        // Monday only, but a one-off alarm ignores the week bits: 07:30 has passed, so tomorrow.
        AppNativeAndroid.AndroidNativeSetAlarm(0, 7, 30, 0, "v01", 100, 0x02, false, true, true, 0);
        List<Calendar> days = alarms();
        assertEquals(1, days.size());
        assertEquals("2030/1/12 7:30", day(days.get(0)));
        assertEquals("v01", AppNativeAndroid.AndroidNativeGetAlarmVoice(0));
    }

    @Test
    public void snoozeSelectsTheFourDayLayoutForEveryType() {
        // With a snooze of 5, type 0 occupies request codes 0, 2, 4 and 6. Type 2 then adds 16 to
        // 22, which fits eight codes per type in steps of two, and type 0's alarms stay.
        AppNativeAndroid.AndroidNativeSetAlarm(0, 7, 30, 5, null, 100, MON_TO_FRI, false, true, false, 0);
        assertEquals(List.of(0, 2, 4, 6), alarmIds());
        AppNativeAndroid.AndroidNativeSetAlarm(2, 23, 0, 0, null, 100, MON_TO_FRI, false, true, false, 0);
        assertEquals(List.of(0, 2, 4, 6, 16, 18, 20, 22), alarmIds());
        assertEquals(5, AppNativeAndroid.AndroidNativeGetAlarmSnooze(0));
    }

    @Test
    public void twoTypesAtTheSameMinuteKeepTheLowerType() {
        AppNativeAndroid.AndroidNativeSetAlarm(1, 7, 30, 0, null, 100, MON_TO_FRI, false, true, false, 0);
        assertTrue(AppNativeAndroid.isSetPending(1, 34));
        AppNativeAndroid.AndroidNativeSetAlarm(0, 7, 30, 0, null, 100, MON_TO_FRI, false, true, false, 0);

        assertTrue(AppNativeAndroid.isSetPending(0, 0));
        // Type 1 took code 34 first. After type 0 is set at the same minute, only type 0's 17
        // firings remain, and AndroidNativeSameDates reports the clash for type 1.
        assertFalse(AppNativeAndroid.isSetPending(1, 34));
        assertEquals(17, alarms().size());
        assertTrue(AppNativeAndroid.AndroidNativeSameDates(1));
        assertFalse(AppNativeAndroid.AndroidNativeSameDates(0));
    }

    @Test
    public void passedAlarmsAreReportedAndRebuiltByAutoSet() {
        AppNativeAndroid.AndroidNativeSetAlarm(0, 7, 30, 0, null, 100, MON_TO_FRI, false, true, false, 0);
        assertEquals(-1, AppNativeAndroid.AndroidNativeCheckAlarmNoticeAfterSet());

        // Five minutes after the first firing: the alarm type carries the 0x100 marker.
        Host.setNow(2030, 1, 15, 7, 35);
        assertEquals(0x100, AppNativeAndroid.AndroidNativeCheckAlarmNoticeAfterSet());
        // Notices of today before 23:59:59 go; the later days stay.
        AppNativeAndroid.AndroidNativeCancelAlarmFromNow(0);
        // Request code 0 is the firing at 07:30 on the 15th, which has passed; code 2 is a later
        // firing and survives.
        assertFalse(AppNativeAndroid.isSetPending(0, 0));
        assertTrue(AppNativeAndroid.isSetPending(0, 2));

        // AutoSet rebuilds from the new clock: there are 17 firings again, now starting on
        // Wednesday the 16th, and the plural check returns null.
        AppNativeAndroid.AndroidNativeCheckAlarmAutoSet(0);
        assertEquals(17, alarms().size());
        assertEquals("2030/1/16 7:30", day(alarms().get(0)));
        assertNull(AppNativeAndroid.AndroidNativeCheckAlarmNoticeAfterSets());
    }

    @Test
    public void cancelFromSetDateDropsOnlyPastNotices() {
        AppNativeAndroid.AndroidNativeSetAlarm(0, 7, 30, 0, null, 100, MON_TO_FRI, false, true, false, 0);
        // At 07:00 on the 16th, code 0, the firing on the 15th, is past and dropped; code 2
        // remains.
        Host.setNow(2030, 1, 16, 7, 0);
        AppNativeAndroid.AndroidNativeCancelAlarmFromSetDate(0);
        assertFalse(AppNativeAndroid.isSetPending(0, 0));
        assertTrue(AppNativeAndroid.isSetPending(0, 2));
    }

    @Test
    public void cancelWithTempFlagKeepsTheSetFlagAndSaveKeepsAlarms() {
        AppNativeAndroid.AndroidNativeSetAlarm(0, 7, 30, 0, null, 100, MON_TO_FRI, false, true, false, 0);
        // Saving new settings, 06:45 every day, rewrites the stored hour and week bits without
        // rescheduling, so the 17 firings at 07:30 stay.
        AppNativeAndroid.AndroidNativeSaveAlarm(0, 6, 45, 0, 0x7f, true, false, false);
        assertEquals(17, alarms().size());
        assertEquals(6, AppNativeAndroid.AndroidNativeGetAlarmHour(0));
        assertEquals(0x7f, AppNativeAndroid.AndroidNativeGetAlarmWeeks());

        // Cancelling with true as the second argument removes every scheduled alarm yet leaves
        // AndroidNativeIsSetAlarm reporting true.
        AppNativeAndroid.AndroidNativeCancelAlarm(0, true);
        assertTrue(alarms().isEmpty());
        assertTrue(AppNativeAndroid.AndroidNativeIsSetAlarm(0));

        AppNativeAndroid.AndroidNativeSaveBelongs(5, "club");
        assertEquals(5, AppNativeAndroid.AndroidNativeGetAlarmBelongs());
        assertEquals("club", AppNativeAndroid.AndroidNativeGetAlarmBelongEtc());
    }

    @Test
    public void withoutPermissionOrWithoutAnyDaySettingsAreSavedAndNothingScheduled() throws InterruptedException {
        // A repeating alarm with no weekday and holidays left out has no day to ring on.
        Thread set = new Thread(() -> AppNativeAndroid.AndroidNativeSetAlarm(0, 6, 0, 0, null, 100, 0, true, true, false, 0));
        // The thread is joined for at most ten seconds, so a call that never returns fails the
        // test with a message instead of blocking the run. As a daemon, it cannot keep the JVM
        // alive.
        set.setDaemon(true);
        set.start();
        set.join(10000);
        assertFalse("AndroidNativeSetAlarm did not return", set.isAlive());
        assertTrue(alarms().isEmpty());
        assertFalse(AppNativeAndroid.AndroidNativeIsSetAlarm(0));
        assertEquals(6, AppNativeAndroid.AndroidNativeGetAlarmHour(0));
        assertEquals(0, AppNativeAndroid.AndroidNativeGetAlarmWeeks());

        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertFalse(AppNativeAndroid.AndroidNativeGetNotificationPermission());
        AppNativeAndroid.AndroidNativeSetAlarm(0, 7, 30, 0, null, 100, MON_TO_FRI, false, true, false, 0);

        assertTrue(alarms().isEmpty());
        assertFalse(AppNativeAndroid.AndroidNativeIsSetAlarm(0));
        assertEquals(7, AppNativeAndroid.AndroidNativeGetAlarmHour(0));
        // The saved day is 11, today's date, rather than the 15th that a scheduled alarm would
        // store.
        assertEquals(11, AppNativeAndroid.AndroidNativeGetAlarmDay(0));
    }

    @Test
    public void dateHelpers() {
        // Friday 2030/1/11 gives 5, counting Sunday as 0, the same numbering as the week bits.
        assertEquals(5, AppNativeAndroid.AndroidNativeGetDateToWeekNo(2030, 1, 11));
        long base = Host.setNow(2030, 1, 31, 10, 0);
        Calendar c = Calendar.getInstance();
        // Adding one month to 31 January gives 28 February, clamped because 2030 is not a leap
        // year.
        c.setTimeInMillis(AppNativeAndroid.AndroidNativeTimeAddMonth(base, 1));
        assertEquals("2030/2/28 10:00", day(c));
        // Minutes and hours are plain millisecond offsets, 90 × 60000 and -3 × 3600000, so
        // negative amounts go back in time.
        assertEquals(base + 90 * 60000L, AppNativeAndroid.AndroidNativeTimeAddMin(base, 90));
        assertEquals(base - 3 * 3600000L, AppNativeAndroid.AndroidNativeTimeAddHour(base, -3));
        c.setTimeInMillis(AppNativeAndroid.AndroidNativeTimeAddDay(base, 1));
        assertEquals("2030/2/1 10:00", day(c));
        assertEquals(18446744073709551L, AppNativeAndroid.AndroidNativeStringToUll("18446744073709551"));
        String docs = AppNativeAndroid.AndroidNativeGetDocumentsDirectoryPath();
        assertTrue(docs, docs.endsWith("/Documents/"));
    }

    @Test
    public void tamperCheckSeesEitherNamedPackage() {
        assertFalse(AppNativeAndroid.AndroidNativeCheckInjusticeTools());
        PackageInfo info = new PackageInfo();
        info.packageName = "cc.madkite.freedom";
        // Installing a package under a name the check looks for turns the result true; only this
        // one name is exercised.
        shadowOf(app.getPackageManager()).installPackage(info);
        assertTrue(AppNativeAndroid.AndroidNativeCheckInjusticeTools());
    }
}
