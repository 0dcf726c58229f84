/*
 * Posts a license request to the server and turns the reply into a license string plus a status
 * code. requestLicense serializes the AuthRequest with toString, sends it as the body of an HTTP
 * POST to the URL from NetworkConfig.getAbiUrl, reads the body as UTF-8 and hands it to
 * LicenseParser for the numeric result code. Each stage that fails stops the call, returns null
 * and records its own status: no client or a bad HTTP exchange gives AUTH_NETWORK_FAIL, a failing
 * request build AUTH_SDK_ERROR, a failing parse AUTH_PARSE_FAIL. The status lives in a field, so
 * getStatus has to be read after requestLicense, on the same instance.
 */
package com.zentezo.vending.auth;

import android.content.Context;

import com.zentezo.vending.util.NetworkConfig;

import mm.vending.OnLicenseListener;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * 签权接口的访问实现
 *
 */
public final class AuthNetworkClient implements AuthService {
    /**
     * Starts as SUCCEED and is overwritten by every failure path of requestLicense; one instance
     * keeps one status across all its calls.
     */
    private OnLicenseListener.StatusCode statusCode = OnLicenseListener.StatusCode.SUCCEED;
    private Context context;

    public AuthNetworkClient(Context context) {
        this.context = context;
    }

    @Override
    public final String requestLicense(AuthRequest request) {
        // Without a client no request is built at all and the call ends with AUTH_NETWORK_FAIL and
        // a null result.
        HttpClient httpClient = NetworkConfig.createHttpClient(context);
        String licenseString = null;
        if (httpClient == null) {
            statusCode = OnLicenseListener.StatusCode.AUTH_NETWORK_FAIL;
        } else {
            HttpPost httpPost = new HttpPost(NetworkConfig.getAbiUrl(context));
            String reqXml = null;
            try {
                // AuthRequest.toString wraps any serializer or signing error in a
                // RuntimeException, which lands here and becomes AUTH_SDK_ERROR.
                reqXml = request.toString();
            } catch (Exception e) {
                NetworkConfig.logError("AuthNetwork", "failed to make auth request", e);
                statusCode = OnLicenseListener.StatusCode.AUTH_SDK_ERROR;
                return licenseString;
            }
            String respXml = null;
            try {
                StringEntity stringEntity = new StringEntity(reqXml);
                NetworkConfig.log(0, "AuthNetwork", reqXml);
                httpPost.setEntity(stringEntity);
                long startTime = System.currentTimeMillis();
                HttpResponse response = httpClient.execute(httpPost);
                long endTime = System.currentTimeMillis();
                NetworkConfig.log(0, "AuthNetwork", "Auth Req/Resp Time: "
                        + (endTime - startTime));
                int ret = response.getStatusLine().getStatusCode();
                // Any status other than 200, for example 302 or 500, ends the call as a network
                // failure without reading the body.
                if (ret != 200) {
                    NetworkConfig.log(0, "AuthNetwork",
                            "http response status code is " + ret);
                    statusCode = OnLicenseListener.StatusCode.AUTH_NETWORK_FAIL;
                    return licenseString;
                }

                // The raw text is kept in respXml because the license is later cut out of it
                // directly, not taken from the parsed object.
                respXml = EntityUtils.toString(response.getEntity(), "utf-8");
                NetworkConfig.log(0, "AuthNetwork", "response:" + respXml);
            } catch (Exception e) {
                NetworkConfig.logError("AuthNetwork", "network failed", e);
                statusCode = OnLicenseListener.StatusCode.AUTH_NETWORK_FAIL;
                return licenseString;
            }

            AuthResponse authResponse = null;
            int code = 0;
            try {
                authResponse = LicenseParser.parse(respXml.getBytes(), "utf-8");
                // A result code that is missing or not a plain integer, such as "OK", makes
                // parseInt throw and is reported as AUTH_PARSE_FAIL.
                code = Integer.parseInt(authResponse.getCode());
            } catch (Exception e) {
                NetworkConfig.logError("AuthNetwork", "parse failed", e);
                statusCode = OnLicenseListener.StatusCode.AUTH_PARSE_FAIL;
                return licenseString;
            }

            NetworkConfig.log(0, "AuthNetwork", "auth response : code = " + code);

            if (code == 0) {
                // 获得授权文件
                String startTag = "<MM_User_Authorization>";
                String endTag = "</MM_User_Authorization>";
                // The license is the text strictly between the authorization start and end tags;
                // for a body whose element holds "abc", license_file is "abc".
                int startIndex = respXml.indexOf(startTag);
                String license_file = respXml.substring(startIndex + startTag.length(),
                        respXml.indexOf(endTag));
                // An empty element, start tag directly followed by end tag, yields "" and is
                // treated as a parse failure with a null result.
                if (license_file == null || license_file.length() == 0) {
                    NetworkConfig.log(2, "AuthNetwork", "no license file");
                    statusCode = OnLicenseListener.StatusCode.AUTH_PARSE_FAIL;
                } else {
                    licenseString = license_file;
                }
            } else if (code == 2) {
                // Code 2 is the only non-zero code that returns a value: the whole response XML,
                // alongside AUTH_NOT_FOUND.
                statusCode = OnLicenseListener.StatusCode.AUTH_NOT_FOUND;
                licenseString = respXml;
            } else if (code == 1) {
                statusCode = OnLicenseListener.StatusCode.AUTH_FROZEN;
            } else if (code == 4) {
                statusCode = OnLicenseListener.StatusCode.AUTH_NOT_DOWNLOAD;
            } else if (code == 3) {
                statusCode = OnLicenseListener.StatusCode.AUTH_FORBIDDEN;
            } else if (code == 5) {
                statusCode = OnLicenseListener.StatusCode.AUTH_PAYCODE_ERROR;
            } else if (code == 11) {
                statusCode = OnLicenseListener.StatusCode.AUTH_NO_AUTHORIZATION;
            } else if (code == 12) {
                statusCode = OnLicenseListener.StatusCode.AUTH_CSSP_BUSY;
            } else if (code == 13) {
                statusCode = OnLicenseListener.StatusCode.AUTH_OTHER_ERROR;
            } else if (code == 14) {
                // Besides its status, code 14 passes false to NetworkConfig.saveCertValid, the one
                // code with a side effect outside this object.
                NetworkConfig.saveCertValid(context, false);
                statusCode = OnLicenseListener.StatusCode.AUTH_INVALID_USER;
            } else if (code == 15) {
                statusCode = OnLicenseListener.StatusCode.AUTH_INVALID_APP;
            } else if (code == 16) {
                statusCode = OnLicenseListener.StatusCode.AUTH_LICENSE_ERROR;
            } else if (code == 17) {
                statusCode = OnLicenseListener.StatusCode.AUTH_INVALID_SIGN;
            } else if (code == 18) {
                statusCode = OnLicenseListener.StatusCode.AUTH_NO_ABILITY;
            } else if (code == 19) {
                statusCode = OnLicenseListener.StatusCode.AUTH_NO_APP;
            } else if (code == 100) {
                statusCode = OnLicenseListener.StatusCode.AUTH_TIME_LIMIT;
            } else {
                // Any code not listed above, for example 6 or 20, maps to AUTH_UNDEFINED_ERROR.
                statusCode = OnLicenseListener.StatusCode.AUTH_UNDEFINED_ERROR;
            }
        }
        // Non-null only for code 0 with a non-empty license or for code 2; every other path
        // returns null.
        return licenseString;
    }

    @Override
    public final OnLicenseListener.StatusCode getStatus() {
        return statusCode;
    }
}
