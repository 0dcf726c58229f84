/*
 * Holds fixed channel and platform ID strings; each instance reports CHANNEL as its channel ID and
 * PLATFORM_GFAN as its platform ID, and nothing can change them.
 */
package com.calrania.sanguoagez;

// 渠道和平台的信息
public class Channel {
	public static final String CHANNEL = "gfanz_c";
	public static final String CMCCMM = "cnmm_c";
	public static final String PLATFORM = "calrania";
	public static final String PLATFORM_RR = "renren";
	public static final String PLATFORM_GFAN = "gfan";

	private String nowChannelId = CHANNEL;
	private String nowPlatformId = PLATFORM_GFAN;

	public String getChannelID() {
		return nowChannelId;
	}

	public String getPlatformID() {
		return nowPlatformId;
	}
}
