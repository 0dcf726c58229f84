package com.calrania.sanguoagez;

/**
 * Contract for one platform's login, payment and user-center calls; PlatformGfan implements it.
 */
public interface Platform {
	/**
	 * 登录
	 */
	void login();

	/**
	 * 重新登录
	 */
	void relogin();

	/**
	 * 登出
	 */
	void logout();

	/**
	 * 支付
	 */
	void pay(String payInfo);

	/**
	 * Feed Back
	 */
	void feedBack();

	/**
	 * 是否已经登录
	 * @return 是否已经登录
	 */
	boolean isLogined();

	/**
	 * 离开平台
	 */
	void exitPlatform();

	/**
	 * 进入用户中心
	 */
	void enterUserCenter();

	/**
	 * 登录取消
	 */
	void loginCancel();

	/**
	 * 登录成功
	 */
	void loginSucess();

	/**
	 * 登录失败
	 */
	void loginFail();
}
