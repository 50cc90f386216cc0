/*
 * Stores app settings in the application's default SharedPreferences: the rest-timer minutes, a
 * cancel-update day, a new version code and a test-network flag. One shared instance is created on
 * the first getInstance call. Each setter writes with commit, so the value is on disk when the
 * call returns.
 */
package com.belvivia.ar.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharePreHelper {

	private SharedPreferences sharedPreferences;
	private static SharePreHelper sharePreHelper;
	private Context context;
	
	private static final String REST_TIME = "sp_settings_rest_time";
	private static final String CANCEL_UDDATE_TIME = "sp_last_cancelupdate_time";
	private static final String NEW_VER_CODE = "sp_settings_new_ver_code";
	private static final String IS_TEST_NET = "sp_is_test_net";
	
	private SharePreHelper(Context context)
	{
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}
	
	/**
	 * Creates the instance on first use; the context passed on later calls is ignored.
	 */
	public static SharePreHelper getInstance(Context context)
	{
		if(sharePreHelper==null)
			sharePreHelper = new SharePreHelper(context);
		return sharePreHelper;
	}
	
	/**
	 * 设置防沉迷时间 默认0 不防沉迷
	 * @param value
	 */
	public void setRestTime(int value)
	{
		sharedPreferences.edit().putInt(REST_TIME, value).commit();
	}
	
	/**
	 * 获得防沉迷时间
	 * @return
	 */
	public int getRestTime()
	{
		// Returns 0 when never set, which RestHandler.timeToRest treats as no rest timer.
		return sharedPreferences.getInt(REST_TIME, 0);
	}
	
	/**
	 * 设置取消更新的时间
	 * @param strDay
	 */
	public void setCancelUpdateTime(String strDay)
	{
		sharedPreferences.edit().putString(CANCEL_UDDATE_TIME, strDay).commit();
	}
	
	/**
	 * 获得取消更新的时间
	 * @return
	 */
	public String getCancelUpdateTime()
	{
		return sharedPreferences.getString(CANCEL_UDDATE_TIME, "");
	}
	
	/**
	 * 设置新版本号
	 * @param verCode
	 */
	public void setNewVerCode(String verCode)
	{
		sharedPreferences.edit().putString(NEW_VER_CODE, verCode).commit();
	}
	
	/**
	 * 获得新版本号
	 * @return
	 */
	public String getNewVerCode()
	{
		return sharedPreferences.getString(NEW_VER_CODE, "");
	}
	

	/**
	 * 设置为测试网络
	 * @param isTest
	 */
	public void changeToTestNet(boolean isTest)
	{
		sharedPreferences.edit().putBoolean(IS_TEST_NET, isTest).commit();
	}
	
	/**
	 * 是否是测试网络
	 * @return
	 */
	public boolean isTestNet()
	{
		// Returns true when the flag was never written.
		return sharedPreferences.getBoolean(IS_TEST_NET, true);
	}
}
