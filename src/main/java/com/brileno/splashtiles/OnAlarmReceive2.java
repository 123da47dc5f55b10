/*
 * On each broadcast it receives, hands control to the singleton ScheduleRunner by calling
 * runSchedule.
 */
package com.brileno.splashtiles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnAlarmReceive2 extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        ScheduleRunner.getInstance(context).runSchedule();
    }
}
