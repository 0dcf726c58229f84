/*
 * Holds one certificate-application answer as InflaterTool.getServiceInit reads it: the result
 * code, the certificate and the encrypted key. Each is trimmed, and each stays null when its tag
 * is absent.
 */
package com.renlelio.wlan;

/**
 * 证书申请应答：结果码、证书和加密的动态密钥。
 */
public class CertApplyInfo {
	private String result;
	private String cert;
	private String encKey;

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getCert() {
		return cert;
	}

	public void setCert(String cert) {
		this.cert = cert;
	}

	public String getEncKey() {
		return encKey;
	}

	public void setEncKey(String encKey) {
		this.encKey = encKey;
	}
}
