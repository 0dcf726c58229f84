package com.zentezo.vending.copyright;

/**
 * 版权声明：程序信息、开发者证书部分(CIDC)和内容签名部分(TAAC)。
 */
public final class CopyrightData {

	/** 开发者证书部分。 */
	public static final class Cidc {
		private String key;
		private String cert;

		public String getKey() {
			return key;
		}

		public String getCert() {
			return cert;
		}

		void setKey(final String key) {
			this.key = key;
		}

		void setCert(final String cert) {
			this.cert = cert;
		}
	}

	/** 内容签名部分。 */
	public static final class Taac {
		public String certificate;
	}

	private String programId;
	/**
	 * Built eagerly, so getCidc and getTaac never answer null.
	 */
	private Cidc cidc = new Cidc();
	private Taac taac = new Taac();

	public String getProgramId() {
		return programId;
	}

	void setProgramId(final String programId) {
		this.programId = programId;
	}

	public Cidc getCidc() {
		return cidc;
	}

	public Taac getTaac() {
		return taac;
	}
}
