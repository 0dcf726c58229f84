/*
 * Holds one dynamic-key answer from InflaterTool.getTempPassworldServiceInit: the trimmed result
 * code, the error message as sent and the trimmed encrypted dynamic key. Each stays null when its
 * tag is absent.
 */
package com.renlelio.wlan;

/**
 * 动态密钥应答：结果码、错误信息和加密的动态密钥。
 */
public class PassWorldInfo {
	private String result;
	private String errormsg;
	private String encDynKey;

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getErrormsg() {
		return errormsg;
	}

	public void setErrormsg(String errormsg) {
		this.errormsg = errormsg;
	}

	public String getEncDynKey() {
		return encDynKey;
	}

	public void setEncDynKey(String encDynKey) {
		this.encDynKey = encDynKey;
	}
}
