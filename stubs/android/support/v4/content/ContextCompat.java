// Stand-in for the support library's ContextCompat, which no registry here serves in a version
// that has startForegroundService: only that member, handing on to the platform's Context.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ContextCompat
{
    public static void startForegroundService(Context context, Intent intent)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            context.startForegroundService(intent);
        }
        else
        {
            context.startService(intent);
        }
    }
}
