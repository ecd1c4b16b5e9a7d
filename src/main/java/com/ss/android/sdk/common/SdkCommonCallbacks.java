/*
 * Interface that adds no members beyond those inherited from AppInfoProvider.
 */
package com.ss.android.sdk.common;

import com.ss.android.task.AppInfoProvider;

public interface SdkCommonCallbacks extends AppInfoProvider {
}
