/*
 * On each broadcast it receives, asks the singleton MacroRunner for this context to run its macro.
 */
package com.brileno.splashtiles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnAlarmReceive extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        MacroRunner.getInstance(context).runMacro();
    }
}
