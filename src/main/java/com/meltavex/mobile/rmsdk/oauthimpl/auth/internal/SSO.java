/*
 * Runs a single sign-on login through an external account-manager class that is reached only by
 * reflection, then stores the resulting token and finishes login setup. login builds a dynamic
 * Proxy for the manager's LoginCallback interface and calls the manager's login method with it.
 * Both the proxy's success path and onActivityResult with RESULT_OK lead to onLoginSuccess.
 * onLoginSuccess saves a UserInfo in RMConnectCenter and then, on a worker thread, verifies,
 * refreshes error messages, notifies the listener on the main looper and follows the app's page.
 * isEnabled and getAccounts each build a throwaway manager instance and query it. onActivityResult
 * matches the request code set by login, and that code is kept across recreation through the
 * save/restore pair.
 */
package com.meltavex.mobile.rmsdk.oauthimpl.auth.internal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.meltavex.mobile.rmsdk.core.RMConnectCenter;
import com.meltavex.mobile.rmsdk.core.base.UserInfo;
import com.meltavex.mobile.rmsdk.core.utils.LocalizationUtil;
import com.meltavex.mobile.rmsdk.oauthimpl.auth.LogoutBroadCastDispactcher;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 这里进行SSO登陆的业务逻辑实现
 */
public class SSO {
	
	private static final String TAG = "SSO";

	/**
	 * LOGD prints only when this is true.
	 */
	private static final boolean DEBUG = false;

	protected static final String SSO_PACKAGE_NAME = "com.meltavex.mobile.android";
	
	protected static final String SSO_CLASS_NAME = "com.meltavex.mobile.android.sso.SSO_WelcomeScreen";
	
	protected static final String INTENT_REQUEST_KEY_SECRETKEY = "secretkey";
	
	public static final String INTENT_REQUEST_KEY_APIKEY = "apikey";

	protected static final String INTENT_REQUEST_KEY_APPID = "appid";
	
	public static final String INTENT_REQUEST_KEY_SWITH_USER = "switch_user";
	
	public static final String INTENT_REQUEST_KEY_SCOPES = "scopes";
	
	public static final String INTENT_REQUEST_KEY_READ_ONLY = "read_only";
	
	protected static final String INTENT_RESPONSE_KEY_PAGEID = "page_id";
	
	public static final String INTENT_REQUEST_KEY_ACCESS_TOKEN = "access_token";
	
	/**
	 * Looked up with Class.forName on each use; if the class is absent, login and isEnabled return
	 * false and getAccounts returns null.
	 */
	private static final String AM_CLS_NAME = "com.meltavex.renren_account_management.RenrenAccountManager";
	/**
	 * Created by login and used later by the proxy callback and by logout.
	 */
	private Object mRenrenAccountManagerInstance;
	
	
	private Context mContext;
    @SuppressWarnings("unused")
    private LoginLogic mLoginLogic;
	private String mClientSecretKey;
	
	private int mRequestCode;
	
	/**
	 * May be null; every call site checks it first.
	 */
	private RMConnectCenter.LoginListener mLoginListener;
	//进度条
	private ProgressDialog mProgressDialog;
	LocalizationUtil localizationUtil;
	
	public SSO(Context context,LoginLogic loginLogic) {
		mContext = context;
		mLoginLogic = loginLogic;
		
		//为了做国际化，需要修改进度条的提示字样
		localizationUtil = LocalizationUtil.getInstance(mContext);
		
		// Only this constructor creates the dialog, so instances made with the one-argument
		// constructor run onLoginSuccess without any progress UI.
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setMessage(localizationUtil.getString("load_hud_string"));
		
	}
	
	/**
	 * Leaves mProgressDialog and localizationUtil null.
	 */
	public SSO(Context context) {
		mContext = context;
	}
	
	
	public int getRequestCode() {
		return mRequestCode;
	}

	public void setRequestCode(int requestCode) {
		this.mRequestCode = requestCode;
	}
	
	public void setLoginListener(RMConnectCenter.LoginListener listener) {
		mLoginListener = listener;
	}
	
	/**
	 * 这里使用反射调用人人账户管理服务
	 * @param requestCode
	 */
	public boolean login(int requestCode, String clientId, String secretKey, String scopes) {
		// Stored before the Activity check, so onActivityResult can match this code even when
		// login returns false.
		mRequestCode = requestCode;
		
		// The manager's constructor takes an Activity, so any other Context cannot start a login.
		if (!(mContext instanceof Activity)) {
			return false;
		}
		
		boolean ret = false;
		try {
			Class<?> amClass = Class.forName(AM_CLS_NAME);
			Class<?> loginCallbackClass = Class.forName("com.meltavex.renren_account_management.RenrenAccountManager$LoginCallback");
			Class<?> loginErrorClass = Class.forName("com.meltavex.renren_account_management.RenrenAccountManager$LoginError");
			
			// The reflected signatures must match exactly; a mismatch throws
			// NoSuchMethodException, which is caught below and turns into false.
			Constructor<?> constructorMethod = amClass.getConstructor(Activity.class, String.class, String.class);
			Method loginMethod = amClass.getMethod("login", loginCallbackClass);
			final Method getAccessTokenMethod = amClass.getMethod("getAccessToken");
			final Method getScopeMethod = amClass.getMethod("getScope");
			final Method loginSuccessMethod = loginCallbackClass.getMethod("loginSuccess", boolean.class);
			final Method loginFailMethod = loginCallbackClass.getMethod("loginFail", loginErrorClass);
			
			mRenrenAccountManagerInstance = constructorMethod.newInstance(mContext, clientId, scopes);
			
			// loginCallback is a implementation of interface com.meltavex.renren_account_management.RenrenAccountManager$LoginCallback
			InvocationHandler loginCallback = new InvocationHandler() {
				@Override
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					if (method.equals(loginSuccessMethod)) {
						LOGD("[SSO] login success");
						// Stays false unless the callback passes exactly one argument.
						Boolean isFromHD = false;
						if (args != null && args.length == 1) {
							isFromHD = (Boolean) args[0];
							LOGD("[SSO] : isFromHD" + isFromHD);
						}
						// Token and scope are read back from the manager instance after success
						// rather than taken from the callback arguments.
						String accessToken = (String) getAccessTokenMethod.invoke(mRenrenAccountManagerInstance);
						String scopes = (String) getScopeMethod.invoke(mRenrenAccountManagerInstance);
						LOGD("[account manager]: accessToken:" + accessToken + ", scopes:" + scopes);
						onLoginSuccess(accessToken, scopes, true, isFromHD);
					} else if (method.equals(loginFailMethod)) {
						LOGD("[SSO] login failed");
						if (args != null && args.length == 1) {
						}
						
						// A failed login is reported as a cancel, posted to the main looper so the
						// listener runs on the UI thread whatever thread the callback arrives on.
						if (mLoginListener != null) {
							Handler handler = new Handler(mContext.getMainLooper());
							handler.post(new Runnable() {
								@Override
								public void run() {
									mLoginListener.onLoginCanceled();
								}
							});
						}
					}
					return null;
				}
			};
			
			Object proxyCallback = Proxy.newProxyInstance(mContext.getClassLoader(), new Class[] {
				loginCallbackClass
			}, loginCallback);
			
			// ret becomes true only when the reflected login returns a Boolean true; any other
			// result leaves it false.
			Object result = loginMethod.invoke(mRenrenAccountManagerInstance, proxyCallback);
			if (result instanceof Boolean) {
				LOGD("[SSO] : invoke result" + result);
				ret = (Boolean)result;
			}			
		} catch (ClassNotFoundException cnfe) {
			Log.e(TAG, cnfe.getMessage());
			cnfe.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
		// Each caught reflection failure is printed and ends here with false.
		return ret;
	}
	
	/**
	 * The manager's logout runs only if login created an instance, but the logout broadcast is
	 * sent in either case.
	 */
	public void logout() {
		try {
			if (mRenrenAccountManagerInstance != null) {
				Class<?> amClass = mRenrenAccountManagerInstance.getClass();
				Method logoutMethod = amClass.getMethod("logout");				
				logoutMethod.invoke(mRenrenAccountManagerInstance);
			}
			
			LogoutBroadCastDispactcher.logout(mContext);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true only for a matching request code with RESULT_OK and non-null data. A cancel
	 * notifies the listener but still returns false, and other result codes are ignored.
	 */
	public boolean onActivityResult(int requestCode, int resultCode,
			Intent data) {
		boolean ret = false;

		LOGD("[[SSO]] =======on activity result========");
		LOGD("[[SSO]] =====request code = " + requestCode + " result code = "
				+ resultCode + " data = " + data);
		if (requestCode == this.mRequestCode) {
			LOGD("[[SSO]] result ok");
			switch (resultCode) {
			case Activity.RESULT_OK:
				if (data != null) {
					String accessToken = data
							.getStringExtra(INTENT_REQUEST_KEY_ACCESS_TOKEN);
					String scope = data
							.getStringExtra(INTENT_REQUEST_KEY_SCOPES);
					// This path always passes isFromHD as false.
					onLoginSuccess(accessToken, scope, true, false);
					ret = true;
				}
				break;
			case Activity.RESULT_CANCELED:
				if (mLoginListener != null) {
					mLoginListener.onLoginCanceled();
				}
				break;
			default:
				break;
			}
		}
		return ret;
	}

	/**
	 * Stores the token first, then verifies on a worker thread. The listener's success is posted
	 * before becomeFan runs and before the dialog is dismissed.
	 */
	void onLoginSuccess(final String accessToken, final String scope, final boolean isFromSSO, final boolean isFromHD) {
		
		LOGD("accessToken:" + accessToken + ", scope:" + scope);

		// The token is stored synchronously, before the worker thread starts, so RMConnectCenter
		// holds it as soon as this method returns.
		UserInfo ui = new UserInfo();
		ui.setAccessToken(accessToken);
		ui.setScope(scope);
		
		final RMConnectCenter center = RMConnectCenter.getInstance(mContext);
		center.getAppInfo().setSDKStartTime(System.currentTimeMillis());
		center.setUserInfo(ui);
		
		new Thread() {

			@Override
			public void run() {
				
				// Bound to the main looper so the dialog and listener calls run on the UI thread
				// even though this code runs on the worker.
				final Handler handler = new Handler(mContext.getMainLooper());
				
				if(mProgressDialog != null) {
					
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							mProgressDialog.show();
						}
					});
				}
				
				// verify and updateErrorMsgList run in order on this worker thread, before the
				// listener is told about success.
				center.verify();
				
				center.updateErrorMsgList();
				
				// Both callers pass true, so the flag is recorded on every login that reaches
				// here.
				if(isFromSSO) {
					LogoutBroadCastDispactcher.setLoginFromHD(mContext, isFromHD);	
				}
				
				if (mLoginListener != null) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							mLoginListener.onLoginSuccess();	
						}
					});
					
				}
				
				//关注应用主页
				becomeFan();
				
				// The dismiss also nulls the field, so a later onLoginSuccess on the same instance
				// shows no dialog.
				if (mProgressDialog != null && mProgressDialog.isShowing()) {

					handler.post(new Runnable() {

						@Override
						public void run() {
							mProgressDialog.dismiss();
							mProgressDialog = null;
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Messages are dropped unless DEBUG is true.
	 */
	private static final void LOGD(String msg) {
		if (DEBUG) {
			Log.d(TAG, msg);
		}
	}
	
	/**
	 * Asks the server for the app's page id and, when that id is non-zero, sends a
	 * BecomeFanRequest for it. Any exception abandons the attempt silently, so login success does
	 * not depend on this call.
	 */
	private void becomeFan() {
		try {
			RMConnectCenter center = RMConnectCenter.getInstance(mContext);
			GetAppInfoRequest getAppInfoRequest = new GetAppInfoRequest.Builder()
					.create();

			GetAppInfoResponse getAppInfoResponse = center
					.request(getAppInfoRequest);

			long pageId = getAppInfoResponse.getPageId();

			LOGD("[[SSO]] =======becomeFan========" + pageId);
			if (getAppInfoResponse != null && pageId != 0) {
				BecomeFanRequest fanRequest = new BecomeFanRequest.Builder(
						pageId).create();

				center.request(fanRequest);
			}
		} catch (Exception e) {
			return;
		}
	}
	
	/**
	 * Builds a manager with the center's API key and requested scopes and asks hasAccountManager.
	 * A non-Activity context makes newInstance throw, and that exception, like any other failure,
	 * yields false.
	 */
	public static boolean isEnabled(Context context) {
		boolean ret = false;
		try {
			Class<?> amClass = Class.forName(AM_CLS_NAME);
			Constructor<?> constructor = amClass.getConstructor(Activity.class, String.class, String.class);
			RMConnectCenter center = RMConnectCenter.getInstance(context);
			String apiKey = center.getApiKey();
			String scope = center.getRequestAccessScopes();
			
			Object instance = constructor.newInstance(context, apiKey, scope);
			Method method = amClass.getMethod("hasAccountManager");
			
			Object result = method.invoke(instance);
			if (result instanceof Boolean) {
				ret = (Boolean)result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Returns null on any failure or when the reflected call does not return a String[].
	 */
	public static String[] getAccounts(Context context) {
		String[] ret = null;
		try {
			Class<?> amClass = Class.forName(AM_CLS_NAME);
			Constructor<?> constructor = amClass.getConstructor(Activity.class, String.class, String.class);
			RMConnectCenter center = RMConnectCenter.getInstance(context);
			String apiKey = center.getApiKey();
			String scope = center.getRequestAccessScopes();
			
			Object instance = constructor.newInstance(context, apiKey, scope);
			Method method = amClass.getMethod("getSSOAccounts");
			
			Object result = method.invoke(instance);
			if (result != null
					&& result instanceof String[]) {
				ret = (String[])result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * savedInstanceState must be non-null; the keys match those written by onSaveInstanceState.
	 */
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		mClientSecretKey = savedInstanceState.getString("clientSecretKey");
		mRequestCode = savedInstanceState.getInt("requestCode");
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putString("clientSecretKey", mClientSecretKey);
		outState.putInt("requestCode", mRequestCode);
	}
}
