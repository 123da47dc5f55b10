/*
 * Runs a macro, a JSON array of steps that open slides full screen, picture-in-picture or as an
 * overlay, with pauses set by a single wake-up alarm. The macro text and the next step's position
 * live in one shared instance. startMacro sets them and runs steps at once, and each later
 * runMacro call resumes from stepIndex until a timing step arms the next wake-up. stopMacro clears
 * everything, including on invalid text, on finishing, or on a loop with no timing step.
 */
package com.brileno.splashtiles;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;

public class MacroRunner {

	private String macro = null;
	private Context context = null;
	/**
	 * Index of the next step to run. It moves with the loop counter in runMacro and survives
	 * between calls.
	 */
	private int stepIndex;

	private static MacroRunner instance;
	public MacroRunner(Context context) {
		this.context = context;
	}
	
	/**
	 * Lazily created singleton. The Context passed on the first call is kept, and later arguments
	 * are ignored.
	 */
	public static MacroRunner getInstance(Context context) {
		if (instance == null) {
			instance = new MacroRunner(context);
		}
		return instance;
	}
	
	private void scheduleWakeup(Calendar wakeAt) {
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, OnAlarmReceive.class);
		// Request code 0 and the same explicit Intent make every wakeup reuse one PendingIntent,
		// so a new alarm replaces a pending one and cancelAlarm can match it.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Log.d("Main", "Setting wakeup for " + wakeAt.toString());
		alarmMgr.set(AlarmManager.RTC_WAKEUP, wakeAt.getTimeInMillis(), pendingIntent);
	}
	
	private void cancelAlarm() {
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, OnAlarmReceive.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmMgr.cancel(pendingIntent);
	}
	
	public void runMacro() {
		if (macro != null) {
			JSONArray steps = null;
			try {
				steps = new JSONArray(macro);
			} catch (Exception ie) {
				Log.d("Main", "Macro string invalid, cancelling " + macro);
				stopMacro();
				return;
			}
			int i = stepIndex;
			int loopCount = 0;
			while(i < steps.length()) {
				try {
					// Each step is an array: element 0 is the command, element 1 is not read, and
					// arguments come from elements 2 to 4. Missing arguments become empty strings,
					// and a parse failure is caught below so only that step is skipped.
					String command = steps.getJSONArray(i).getString(0);
					String arg1 = (steps.getJSONArray(i).length() > 2) ? steps.getJSONArray(i).getString(2) : "";
					String arg2 = (steps.getJSONArray(i).length() > 3) ? steps.getJSONArray(i).getString(3) : "";
					String arg3 = (steps.getJSONArray(i).length() > 4) ? steps.getJSONArray(i).getString(4) : "";
					Log.d("Main", "Running macro step " + command);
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
						Calendar wakeAt = Calendar.getInstance();
						// Offset from now: arguments 1, 30, 0 wake 1 h 30 min later. stepIndex is
						// advanced here because break skips the increments at the end of the loop.
						wakeAt.add(Calendar.HOUR, Integer.parseInt(arg1));
						wakeAt.add(Calendar.MINUTE, Integer.parseInt(arg2));
						wakeAt.add(Calendar.SECOND, Integer.parseInt(arg3));

						scheduleWakeup(wakeAt);
						stepIndex = stepIndex +1;
						break;
					} else if (command.equalsIgnoreCase("DAY")) {
						// The argument follows Calendar.DAY_OF_WEEK, 1 for Sunday to 7 for
						// Saturday. If today already matches, the step falls through to the next
						// one; otherwise days are added keeping the current time, e.g. Wednesday
						// (4) to Monday (2) adds five days.
						if (Integer.parseInt(arg1) > 0 && Integer.parseInt(arg1) < 8) {
							Calendar wakeAt = Calendar.getInstance();
							if (wakeAt.get(Calendar. DAY_OF_WEEK) != Integer.parseInt(arg1)) {
								while(wakeAt.get(Calendar. DAY_OF_WEEK) != Integer.parseInt(arg1)) {
									wakeAt.add(Calendar.DAY_OF_WEEK, 1);
								}
								scheduleWakeup(wakeAt);
								stepIndex = stepIndex +1;
								break;
							} else {
								Log.d("Main", "Already on day of week, skipping");
							}
						}
					} else if (command.equalsIgnoreCase("TIME")) {
						// Hour, minute and second are read as UTC and moved to tomorrow if that
						// moment has already passed; LTIME below does the same in the device time
						// zone.
						Calendar wakeAt = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
						wakeAt.set(wakeAt.get(Calendar.YEAR), wakeAt.get(Calendar.MONTH), wakeAt.get(Calendar.DAY_OF_MONTH), Integer.parseInt(arg1), Integer.parseInt(arg2), Integer.parseInt(arg3));
						Calendar now = Calendar.getInstance();
						if (wakeAt.before(now)) {
							wakeAt.add(Calendar.DATE, 1);
						}
						scheduleWakeup(wakeAt);
						stepIndex = stepIndex +1;
						break;
					} else if (command.equalsIgnoreCase("LTIME")) {
						Calendar wakeAt = Calendar.getInstance(TimeZone.getDefault());
						wakeAt.set(wakeAt.get(Calendar.YEAR), wakeAt.get(Calendar.MONTH), wakeAt.get(Calendar.DAY_OF_MONTH), Integer.parseInt(arg1), Integer.parseInt(arg2), Integer.parseInt(arg3));
						Calendar now = Calendar.getInstance();
						if (wakeAt.before(now)) {
							wakeAt.add(Calendar.DATE, 1);
						}
						scheduleWakeup(wakeAt);
						stepIndex = stepIndex +1;
						break;
					}  else if (command.equalsIgnoreCase("LOOP")) {
						// Both counters are set to -1 so the increments at the end of the loop
						// restart them at step 0.
						i = -1;
						stepIndex = -1;
						// a second LOOP in the same run means no wait step lies in between
						if (loopCount > 0) {
							Log.d("Main", "Loop without wait, cancelling!");
							stopMacro();
							break;
						} else {
							loopCount++;
						}
					}
				} catch (Exception e) {
					Log.d("Main", "invalid macro step " + i + " err: " + e);
				}
				i++;
				stepIndex++;
			}
			// Once stepIndex has passed the last step the macro is finished and cleared.
			if (stepIndex >= steps.length()) {
				stopMacro();
			}
		} else {
			Log.d("Main", "No macro to execute");
		}
	}
	
	public void startMacro(String toRun) {
		Log.d("Main", "Starting macro " + toRun);
		macro = toRun;
		stepIndex = 0;
		runMacro();
	}
	
	public void stopMacro() {
		if (macro != null) {
			Log.d("Main", "Stopping running macro " + macro);
			cancelAlarm();
			macro = null;
			stepIndex = 0;
		}
	}
}
