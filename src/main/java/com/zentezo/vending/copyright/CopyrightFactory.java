package com.zentezo.vending.copyright;

import android.content.Context;

import ccit.security.bssp.CAUtility;
import ccit.security.bssp.ex.CrypException;

import com.zentezo.vending.util.NetworkConfig;

import java.util.LinkedList;
import java.util.List;

import mm.vending.OnLicenseListener;

/**
 * 用来生成版权的建造型工具。
 * 
 */
public final class CopyrightFactory {
	/** 用来显示本次处理的状态。 */
	private static OnLicenseListener.StatusCode lastStatus = OnLicenseListener.StatusCode.SUCCEED;
	/** 持有权限获得者的列表。 */
	private List providers;
	/** 缓存。*/
	private CopyrightStore cache;

	/**
	 * 构造一个建造权限工具的工厂。
	 * 
	 * @param context 上下文对象。
	 */
	public CopyrightFactory(final Context context) {
		// The order of this list is the order of lookup, so the store is asked first and a saved
		// record avoids a network call.
		providers = new LinkedList();
		cache = new CopyrightStore(context);
		providers.add(cache);
		providers.add(new CopyrightNetwork(context));
	}

	private CopyrightData resolveCopyright(final CopyrightProvider provider, final String appId, final String key, final String productId) {
		CopyrightData copyright = null;
		String content = provider.queryCopyright(appId, key);
		if (content == null) {
			lastStatus = provider.getStatus();
		} else {
			try {
				copyright = CopyrightParser.parse(content.getBytes(), "utf-8");
			} catch (Exception e) {
				NetworkConfig.logError("CopyrightFactory", "", e);
				lastStatus = OnLicenseListener.StatusCode.COPYRIGHT_PARSE_FAIL;
				return copyright;
			}
			if (copyright == null) {
				lastStatus = OnLicenseListener.StatusCode.COPYRIGHT_NOT_FOUND;
			} else {
				if (!verifyCopyright(content, copyright, productId)) {
					lastStatus = OnLicenseListener.StatusCode.COPYRIGHT_VALIDATE_FAIL;
					copyright = null;
				} else {
					// Only records from a provider other than the cache are saved, so a record
					// just read from the store is not written back to it.
					if (provider != cache) {
						cache.saveCopyright(appId, content);
					}
				}
			}
		}
		return copyright;
	}

	/**
	 * 获取内部类返回的状态码信息。
	 * 
	 * @return 错误信息。
	 */
	public static OnLicenseListener.StatusCode getStatus() {
		return lastStatus;
	}
	
	/** 依次校验CIDC签名和TAAC签名，两者都通过才算有效。 */
	private static boolean verifyCopyright(final String res, final CopyrightData copyright, final String text) {
		int result;
		boolean isValidate = true;
		// The CIDC signed text runs from the "<programdata>" start tag through the end of
		// "</developerSignature>".
		int i1 = res.indexOf("<programdata>");
		int i2 = res.indexOf("</developerSignature>");
		i2 = i2 + "</developerSignature>".length();
		// i2 falls below the tag length only when indexOf returned -1 (for example -1 + 21 = 20),
		// so a missing start or end marker makes the record invalid.
		if (i1 < 0 || i2 < "</developerSignature>".length()) {
			isValidate = false;
		} else {
			String cidcStr = res.substring(i1, i2);
			NetworkConfig.log(0, "CopyrightFactory", "CIDC content is: " + cidcStr);
			try {
				result = CAUtility.verifyWithCert(259, copyright.getCidc().getKey().getBytes(), cidcStr.getBytes(), copyright.getCidc().getCert().getBytes());
			} catch (CrypException e) {
				NetworkConfig.log(0, "CopyrightFactory", e.getMessage());
				// A crypto exception counts as a nonzero result, so it fails the check like a bad
				// signature.
				result = 1;
			}
			NetworkConfig.log(0, "CopyrightFactory", "CIDC verifyWithCert result is: " + result);
			if (result != 0) {
				isValidate = false;
			} else {
				// The TAAC check runs only after CIDC passes, and it uses the same start tag but
				// ends after "</contentSignature>".
				String taacStr = res.substring(res.indexOf("<programdata>"), res.indexOf("</contentSignature>") + "</contentSignature>".length());
				NetworkConfig.log(0, "CopyrightFactory", "TAAC content is: " + taacStr);
				try {
					// Unlike the CIDC step, the key side of this check comes from
					// NetworkConfig.getCertificate(), not from the parsed record.
					result = CAUtility.verifyWithCert(259, NetworkConfig.getCertificate().getBytes(), taacStr.getBytes(), copyright.getTaac().certificate.getBytes());
				} catch (CrypException e) {
					NetworkConfig.log(2, "CopyrightFactory", e.getMessage());
					result = 1;
				}
				NetworkConfig.log(0, "CopyrightFactory", "TAAC verifyWithCert result is: " + result);
				if (result != 0) {
					isValidate = false;
				}
			}
		}
		return isValidate;
	}

	/**
	 * 生成指定应用的版权。
	 * 
	 * @param appid 应用的id。
	 * @param appkey 应用的key。
	 * @return 生成的版权。
	 */
	public final CopyrightData getCopyright(final String appid, final String appkey) {
		CopyrightData copyright = null;
		String productId = NetworkConfig.getProductId();
		// Stops at the first non-null record. If both providers fail, null is returned and
		// lastStatus holds the reason from the last provider tried.
		for (Object o : providers) {
			copyright = resolveCopyright((CopyrightProvider) o, appid, appkey, productId);
			if (copyright != null) {
				break;
			}
		}
		return copyright;
	}
}
