/*
 * Carries the IMSI, IMEI and certificate directory for the client SDK. Of these, only the
 * directory can be read back here.
 */
package com.renlelio.wlan;

/**
 * 设备信息：IMSI、IMEI和证书文件目录，交给ClientSDK。
 */
public class DeviceInfo {
	private String strImsi;
	private String strImei;
	private String filePath;

	public void setStrImsi(String strImsi) {
		this.strImsi = strImsi;
	}

	public void setStrImei(String strImei) {
		this.strImei = strImei;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
