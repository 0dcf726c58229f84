/*
 * Stand-in for the sign-in SDK's login flow object (oauthimpl.auth.internal.LoginLogic) that SSO
 * is handed; SSO keeps it but calls nothing on it.
 */
package com.meltavex.mobile.rmsdk.oauthimpl.auth.internal;

public class LoginLogic {
}
