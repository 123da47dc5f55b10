/*
 * Exercises MacroRunner and the weekly schedule against AlarmManager: a macro or fetched schedule
 * arms an alarm, fire sends its PendingIntent, and the test checks what was started and when the
 * next alarm is due. The default zone is rebuilt before each test so local time is exactly noon,
 * which lets the tests compute alarm times from now and at(). Steps are written with single quotes
 * and turned into JSON by q.
 */
package com.brileno.splashtiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import standin.BackendServer;

/** Macros and the weekly schedule. The default time zone is set so that each test starts at 12:00 local. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication sa = shadowOf(app);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Calendar DAY_OF_WEEK for today, 1 (Sunday) to 7, read after the zone switch.
     */
    private int today;

    @Before
    public void noonAndFreshRunners() throws Exception {
        long now = System.currentTimeMillis();
        // The offset is noon minus the UTC time of day, so local time is 12:00; at 09:30 UTC
        // (34_200_000 ms into the day) the offset is 9_000_000 ms, that is +2:30, and at 20:00 UTC
        // it is -8 hours. SimpleTimeZone without rules has no daylight saving, so the offset never
        // shifts.
        TimeZone.setDefault(new SimpleTimeZone((int) (43_200_000 - now % 86_400_000), "Noon"));
        today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        ShadowSettings.setCanDrawOverlays(true);
        TestSupport.freshSingletons();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static String q(String s) {
        return s.replace('\'', '"');
    }

    /** Local time today plus days, at h:m. */
    private static long at(int days, int h, int m) {
        Calendar c = Calendar.getInstance();
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) + days, h, m, 0);
        return c.getTimeInMillis();
    }

    private void assertAlarmAt(long when) {
        // Allows 1.5 seconds, since now is read a little before the code under test schedules.
        assertEquals(when, alarms.peekNextScheduledAlarm().triggerAtTime, 1500);
    }

    /** Fires the next alarm as AlarmManager does, by sending its PendingIntent. */
    private void fire() throws Exception {
        // getNextScheduledAlarm removes the alarm, so the next peek sees only what firing
        // rescheduled.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent assertStarted(Class<?> cls, String slide) {
        Intent i = sa.getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        assertEquals(slide, i.getStringExtra("slide"));
        return i;
    }

    @Test
    public void macroRunsStepsUntilAWaitAndTheAlarmResumesAtTheNext() throws Exception {
        long now = System.currentTimeMillis();
        MacroRunner.getInstance(app).startMacro(q("[['FULL','','a'],['PIP','','b','20'],['OVERL','','c','5','1'],"
                + "['WAIT','',0,2,30],['FULL','','d'],['WAIT','',1,0,0],['FULL','','e']]"));
        // Activities come back newest first, so the PIP from step two is read before the FULL from
        // step one.
        assertEquals(20, assertStarted(APIPActivity.class, "b").getIntExtra("dur", 0));
        assertStarted(MainActivity.class, "a");
        Intent s = sa.getNextStartedService();
        assertEquals("c", s.getStringExtra("slide"));
        assertEquals(1, s.getIntExtra("interactive", 0));
        // WAIT takes hours, minutes and seconds: 0,2,30 is 2 min 30 s, which is 150_000 ms after
        // the steps ran.
        assertAlarmAt(now + 150_000);
        fire();
        assertStarted(MainActivity.class, "d");
        // Execution stops at the second WAIT, so the last FULL has not started; that one-hour WAIT
        // is the next alarm.
        assertNull(sa.getNextStartedActivity());
        assertAlarmAt(now + 3_600_000);
        MacroRunner.getInstance(app).stopMacro();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void dayTimeAndLtimeWaitForTheirMoment() throws Exception {
        long now = System.currentTimeMillis();
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // TIME is read in UTC: one hour ahead in UTC puts the alarm one hour from now, whatever
        // the local offset.
        utc.add(Calendar.HOUR, 1);
        // The second DAY is tomorrow; today % 7 + 1 wraps Saturday (7) to Sunday (1).
        MacroRunner.getInstance(app).startMacro(q("[['DAY','','" + today + "'],['DAY','','" + (today % 7 + 1) + "'],"
                + "['TIME',''," + utc.get(Calendar.HOUR_OF_DAY) + "," + utc.get(Calendar.MINUTE) + "," + utc.get(Calendar.SECOND)
                + "],['LTIME','',11,0,0],['FULL','','x']]"));
        // DAY for today passes at once, and DAY for tomorrow waits a full day.
        assertAlarmAt(now + 86_400_000);
        fire();
        assertAlarmAt(now + 3_600_000);
        fire();
        // LTIME is local time; 11:00 has already passed at noon, so it waits for 11:00 tomorrow.
        assertAlarmAt(at(1, 11, 0));
        fire();
        assertStarted(MainActivity.class, "x");
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void loopWithoutAWaitCancelsAndNonJsonIsDropped() throws Exception {
        // A LOOP with no WAIT before it reruns the steps once and then cancels, hence two starts
        // and no alarm.
        MacroRunner.getInstance(app).startMacro(q("[['FULL','','a'],['LOOP']]"));
        assertStarted(MainActivity.class, "a");
        assertStarted(MainActivity.class, "a");
        assertNull(sa.getNextStartedActivity());
        assertNull(alarms.peekNextScheduledAlarm());
        MacroRunner.getInstance(app).startMacro(q("[['WAIT','',0,0,5],['LOOP']]"));
        fire();
        long now = System.currentTimeMillis();
        assertAlarmAt(now + 5000);
        // Text that is not JSON is dropped and also clears the looping macro's alarm.
        MacroRunner.getInstance(app).startMacro("FULL a");
        assertNull(alarms.peekNextScheduledAlarm());
        new OnAlarmReceive().onReceive(app, new Intent());
        assertNull(sa.getNextStartedActivity());
    }

    /** Serves this device a schedule (todays steps today, one FULL step on the other days) or none, and fetches it. */
    private void fetch(String steps) throws Exception {
        String uuid = DeviceUtils.getDeviceGuid(app);
        String days = "";
        // Seven day entries with Sunday first; today's entry sits at index today - 1, matching the
        // dow list read back in the tests.
        for (int d = 1; d <= 7; d++) days += (d > 1 ? "," : "") + (d == today ? steps : "[['FULL','','other']]");
        BackendServer.start(q("{'accounts':[{'id':'1','devices':{'" + uuid + "':{}}"
                + (steps == null ? "" : ",'schedule':{'name':'Week','days':[" + days + "]}") + "}]}"));
        ScheduleFetchTask task = new ScheduleFetchTask(app);
        task.execute();
        // The task runs in the background; idle until it reports FINISHED before checking prefs or
        // alarms.
        TestSupport.idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void fetchedScheduleRunsTodaysStepsAMinuteLater() throws Exception {
        long now = System.currentTimeMillis();
        fetch("[['FULL','','today']]");
        PrefsStore prefs = new PrefsStore(app);
        assertEquals("Week", prefs.getString("schedule"));
        assertEquals(q("[['FULL','','today']]"), prefs.getStringList("dow").get(today - 1));
        assertEquals(7, prefs.getStringList("dow").size());
        assertAlarmAt(now + 60_000);
        fire();
        assertStarted(MainActivity.class, "today");
    }

    @Test
    public void waitsCountFrom0001AndPastTimesCatchUp() throws Exception {
        fetch("[['PIP','','p','15'],['OVERL','','o','5','1'],['WAIT','',0,30,0],['WAIT','',12,0,0],"
                + "['LTIME','',13,0,0],['FULL','','end']]");
        fire();
        assertEquals(15, assertStarted(APIPActivity.class, "p").getIntExtra("dur", 0));
        assertEquals("o", sa.getNextStartedService().getStringExtra("slide"));
        // WAIT times in a schedule count from 00:01: 0:30 gives 00:31, already past at noon, so
        // the alarm is set about 30 seconds out to catch up.
        assertAlarmAt(System.currentTimeMillis() + 30_000);
        fire();
        // The next WAIT adds 12 hours to 00:31, giving 12:31 today.
        assertAlarmAt(at(0, 12, 31));
        fire();
        assertAlarmAt(at(0, 13, 0));
        fire();
        assertStarted(MainActivity.class, "end");
        assertAlarmAt(at(1, 0, 1));
    }

    @Test
    public void noneStopsTheScheduleAndRunsNothing() throws Exception {
        fetch("[['FULL','','today']]");
        // Serving no schedule replaces the fetched one with None and cancels its alarm.
        fetch(null);
        assertEquals("None", new PrefsStore(app).getString("schedule"));
        assertNull(alarms.peekNextScheduledAlarm());
        new OnAlarmReceive2().onReceive(app, new Intent());
        assertNull(sa.getNextStartedActivity());
    }
}
