/*
 * Runs a daily schedule: for each weekday a JSON step list, read from stored preferences, that
 * opens slides and waits for set times using one wake-up alarm. startSchedule loads the lists and
 * arms the first wake-up a minute later. Each runSchedule call picks today's list and resumes from
 * stepIndex until a WAIT or LTIME step arms the next wake-up. Times are measured on baseTime, a
 * timeline starting at 00:01 local time, so WAIT offsets add up across calls. After the last step
 * the runner resets and wakes again at 00:01 the next day.
 */
package com.brileno.splashtiles;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;

public class ScheduleRunner {

	/**
	 * Whole schedule text from preferences. Null means no schedule is active; the steps themselves
	 * come from daySchedules.
	 */
	public String schedule = null;
	/**
	 * Per-day step lists, index 0 for Sunday through 6 for Saturday.
	 */
	private ArrayList<String> daySchedules;
	private Context context = null;
	private int stepIndex;
	/**
	 * The moment the schedule has reached in the day. It is null until the first run of a day,
	 * then moved forward by WAIT and set by LTIME.
	 */
	private Calendar baseTime = null;

	private static ScheduleRunner instance;
	public ScheduleRunner(Context context) {
		this.context = context;
	}
	
	public static ScheduleRunner getInstance(Context context) {
		if (instance == null) {
			instance = new ScheduleRunner(context);
		}
		return instance;
	}
	
	private void scheduleWakeup(Calendar wakeAt) {
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, OnAlarmReceive2.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		

		Log.d("ScheduleClass", "Setting wakeup for " + wakeAt.toString());
		alarmMgr.set(AlarmManager.RTC_WAKEUP, wakeAt.getTimeInMillis(), pendingIntent);
	}
	
	private void cancelAlarm() {
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, OnAlarmReceive2.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmMgr.cancel(pendingIntent);
	}
	
	public void runSchedule() {
		if (schedule != null) {
			JSONArray steps = null;
			int command_dow =0;
			Calendar today = Calendar.getInstance(TimeZone.getDefault());
			command_dow = today.get(Calendar. DAY_OF_WEEK);
			//DAY_OF_WEEK starts at 1, the day list at 0
			try {
				// A missing or unparsable list for today stops the whole schedule.
				String daySchedule = daySchedules.get(command_dow-1);
				steps = new JSONArray(daySchedule);
			} catch (Exception ie) {
				Log.d("ScheduleClass", "Schedule string invalid, cancelling " + this.schedule);
				stopSchedule();
				return;
			}
			if (baseTime==null){
				baseTime = Calendar.getInstance(TimeZone.getDefault());
				baseTime.set(baseTime.get(Calendar.YEAR), baseTime.get(Calendar.MONTH), baseTime.get(Calendar.DAY_OF_MONTH), 0, 1, 0);
			}
			for(int i = stepIndex;i < steps.length(); i++)
			{
				try {
					String command = steps.getJSONArray(i).getString(0);
					String arg1 = (steps.getJSONArray(i).length() > 2) ? steps.getJSONArray(i).getString(2) : "";
					String arg2 = (steps.getJSONArray(i).length() > 3) ? steps.getJSONArray(i).getString(3) : "";
					String arg3 = (steps.getJSONArray(i).length() > 4) ? steps.getJSONArray(i).getString(4) : "";
					Log.d("ScheduleClass", "Running schedule step " + command + " " + arg1 + " " + arg2 + " " + arg3); 
					if (command.equalsIgnoreCase("FULL")) {
						Intent itemIntent = new Intent(context, MainActivity.class);
						itemIntent.putExtra("slide", arg1);
						itemIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(itemIntent);
					} else if (command.equalsIgnoreCase("PIP")) {

						Intent dIntent = new Intent(context, APIPActivity.class);
						dIntent.putExtra("slide", arg1);
						if (arg2 != null && arg2.length() > 0) {
							dIntent.putExtra("dur", Integer.parseInt(arg2));
						}
						dIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						dIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						context.startActivity(dIntent);


					} else if (command.equalsIgnoreCase("OVERL")) {

						if (OverlayService.checkOverlayPermission(context)) {
							Intent dIntent = new Intent(context, OverlayService.class);
							dIntent.putExtra("slide", arg1);
							if (arg2 != null && arg2.length() > 0) {
								dIntent.putExtra("dur", Integer.parseInt(arg2));
							}
							if (arg3 != null && arg3.length() > 0) {
								dIntent.putExtra("interactive", Integer.parseInt(arg3));
							}
							context.startService(dIntent);
						}

					} else if (command.equalsIgnoreCase("WAIT")) {

						Calendar now = Calendar.getInstance(TimeZone.getDefault());

						// Offsets accumulate on baseTime, not on now. From 00:01, WAIT 8,0,0
						// targets 08:01; if it is already 09:00, the alarm is set for 09:00:30 so
						// late steps catch up quickly.
						baseTime.add(Calendar.HOUR, Integer.parseInt(arg1));
						baseTime.add(Calendar.MINUTE, Integer.parseInt(arg2));
						baseTime.add(Calendar.SECOND, Integer.parseInt(arg3));
						if (baseTime.after(now)) {
							scheduleWakeup(baseTime);
						} else {
							now.add(Calendar.SECOND, 30);
							scheduleWakeup(now);
						}
						// break skips the loop increment, so stepIndex is moved to the following
						// step here.
						stepIndex = stepIndex +1;
						break;
					}  else if (command.equalsIgnoreCase("LTIME")) {
						Calendar now = Calendar.getInstance(TimeZone.getDefault());
						// Sets baseTime to an absolute local time today, so later WAIT steps count
						// from it. A time already passed fires 30 seconds from now rather than
						// tomorrow.
						baseTime.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), Integer.parseInt(arg1), Integer.parseInt(arg2), Integer.parseInt(arg3));
						if (baseTime.after(now)) {
							scheduleWakeup(baseTime);
						} else {
							now.add(Calendar.SECOND, 30);
							scheduleWakeup(now);
						}
						stepIndex = stepIndex +1;
						break;
					}
				} catch (Exception e) {
					Log.d("ScheduleClass", "invalid schedule step " + i + " err: " + e);
				}
				// Keeps stepIndex in line with i for steps that run straight through or fail.
				stepIndex++;
			}
			// Day finished: the next wake-up is 00:01:00 tomorrow, with the position and baseTime
			// reset so the next day's list starts fresh.
			if (stepIndex >= steps.length()) {
				Calendar wakeAt = Calendar.getInstance(TimeZone.getDefault());
				wakeAt.set(wakeAt.get(Calendar.YEAR), wakeAt.get(Calendar.MONTH), wakeAt.get(Calendar.DAY_OF_MONTH), 0, 1, 0);
				wakeAt.add(Calendar.DATE, 1);
				stepIndex = 0;
				baseTime = null;
				scheduleWakeup(wakeAt);
				Log.d("ScheduleClass", "Schedule complete, triggering tomorrow");
			}
		} else {
			Log.d("ScheduleClass", "No schedule to execute");
		}
	}

	public void startSchedule() {
		stepIndex = 0;
		baseTime = null;

		PrefsStore prefs = new PrefsStore(this.context);
		daySchedules = prefs.getStringList("dow");
		schedule = prefs.getString("schedule");
		// The literal None in preferences means no schedule. Otherwise the first run comes from an
		// alarm one minute from now rather than a direct call.
		if (schedule.equals("None")) {
			Log.d("ScheduleClass", "No schedule ");
			schedule = null;

		} else {
			Log.d("ScheduleClass", "Starting schedule " + schedule);
			Calendar wakeAt = Calendar.getInstance(TimeZone.getDefault());
			wakeAt.add(Calendar.MINUTE, 1);
			scheduleWakeup(wakeAt);
		}
	}
	
	public void stopSchedule() {
		if (schedule != null) {
			Log.d("ScheduleClass", "Stopping running schedule " + schedule);
			cancelAlarm();
			schedule = null;
			baseTime = null;
			stepIndex = 0;
		}
	}
}
