/*
 * Queries, by reflection, the account manager class named in AM_CLS_NAME, which is loaded at run
 * time, so its absence is caught instead of failing. Both methods follow the same steps. They look
 * up its constructor taking an Activity and two Strings, build a new instance from the context
 * plus the API key and access scopes read from RMConnectCenter, and then invoke a no-argument
 * method on it. Any exception is printed and turned into false or null, so callers of getAccounts
 * must handle null.
 */
package com.meltavex.mobile.tinyclient;

import android.app.Activity;
import android.content.Context;

import com.meltavex.mobile.rmsdk.core.RMConnectCenter;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public  class SSO {
    /**
     * 判断人人的SSO功能是否可用
     * @param ctx 用于创建 RenrenAccountManager
     */
    public static boolean isEnabled(Context ctx){
        try {
            Class<?> c = Class.forName(AM_CLS_NAME);
            // The constructor is looked up with an Activity parameter, so newInstance throws
            // IllegalArgumentException when ctx is not an Activity, and the catch turns that into
            // false.
            Constructor<?> constructor = c.getConstructor(Activity.class,String.class,String.class);

            RMConnectCenter renren = RMConnectCenter.getInstance(ctx);

            String apiKey = renren.getApiKey();
            String scope = renren.getRequestAccessScopes();

            Object accountManager = constructor.newInstance(ctx,apiKey,scope);

            Method hasAccountManagerMethod = c.getMethod("hasAccountManager");
            Object hasAccountManagerRet = hasAccountManagerMethod.invoke(accountManager);

            if(hasAccountManagerRet instanceof Boolean){
                return ((Boolean)hasAccountManagerRet).booleanValue();
            }else{
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * 获取本机人人客户端中启用了SSO服务的帐号列表（名字）。
     */
    public static String[] getAccounts(Context ctx){
        try {
            Class<?> c = Class.forName(AM_CLS_NAME);
            Constructor<?> constructor = c.getConstructor(Activity.class,String.class,String.class);

            RMConnectCenter renren = RMConnectCenter.getInstance(ctx);

            String apiKey = renren.getApiKey();
            String scope = renren.getRequestAccessScopes();
            Object accountManager = constructor.newInstance(ctx,apiKey,scope);

            Method getSSOAccountsMethod = c.getMethod("getSSOAccounts");

            Object accountsRet = getSSOAccountsMethod.invoke(accountManager);
            if(accountsRet!=null && accountsRet instanceof String[]){
                return ((String[])accountsRet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static final String AM_CLS_NAME = "com.meltavex.renren_account_management.RenrenAccountManager";

}
