/*
 * Pairs an ApplicationInfo with an enabled flag; both fields are public and mutable.
 */
package com.quametix.one.model;

import android.content.pm.ApplicationInfo;

/**   package数据包安装的app包抽象类 */

public final class PackageEntry {
    public ApplicationInfo appInfo;
	public boolean enabled;
}
