/*
 * Asks the package manager for every broadcast receiver that matches the intent and reports
 * whether at least one exists.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public class BroadcastUtils {

  /**
   * Checks whether any broadcast receiver matches the given intent.
   */
  public static boolean hasBroadcastReceivers(Context context, Intent intent) {
    List<ResolveInfo> resolveInfoList =
        context.getPackageManager().queryBroadcastReceivers(intent, 0);

    // A null result from the query is treated like an empty list and gives false.
    return resolveInfoList != null && resolveInfoList.size() > 0;
  }
}
