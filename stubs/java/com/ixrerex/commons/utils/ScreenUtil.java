// Stand-in for com.ixrerex.commons.utils.ScreenUtil of the ixrerex identity-scan SDK, which no registry serves.
package com.ixrerex.commons.utils;

import android.content.Context;

public class ScreenUtil {

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
