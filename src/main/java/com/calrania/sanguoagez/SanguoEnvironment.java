/*
 * Reads the debug flag and the addresses of the statistics and update-check servers from manifest
 * meta-data. The values are read once, when the class is first loaded.
 */
package com.calrania.sanguoagez;

/**
 * 游戏服务器地址（统计和版本检查），取自 AndroidManifest.xml 的 meta-data。
 * AndroidUtils.init 须先于首次读取。
 */
public class SanguoEnvironment {
	public static final boolean DEBUG = AndroidUtils.getBoolean("SANGUO_DEBUG");
	public static final String DEBUGHTTP = AndroidUtils.getString("DEBUGHTTP");
	public static final String OFFICIALHTTP = AndroidUtils.getString("OFFICIALHTTP");
	public static final String DEBUGUPDATEHTTP = AndroidUtils.getString("DEBUGUPDATEHTTP");
	public static final String OFFICIALUPDATEHTTP = AndroidUtils.getString("OFFICIALUPDATEHTTP");
}
