/*
 * Callers check getStatus after queryCopyright returns null, to learn why no declaration text was
 * found.
 */
package com.zentezo.vending.copyright;

import mm.vending.OnLicenseListener;

/**
 * 版权声明的来源（本地缓存或网络）。
 */
public interface CopyrightProvider {
	/** 返回应用的版权声明原文，没有时返回null，原因见getStatus。 */
	String queryCopyright(String appId, String key);

	OnLicenseListener.StatusCode getStatus();
}
