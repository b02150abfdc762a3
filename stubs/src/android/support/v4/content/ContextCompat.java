/*
 * Stand-in: the support library served here (support-v4 r7) has no ContextCompat. Only
 * checkSelfPermission, handing on to the platform's own permission check.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
