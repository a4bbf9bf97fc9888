package com.torraria.weather.news;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.torraria.weather.database.PreferenceHelper;
import com.torraria.weather.models.Event;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import org.greenrobot.eventbus.EventBus;

/**
 * Static helpers for the daily weather news dialog, its on/off flag and the turn-off hint counter.
 */
public class WeatherNewsHelper {

  /**
   * Set only after registerReceiver succeeds and cleared only after unregisterReceiver succeeds.
   */
  private static ScreenStateReceiver screenStateReceiver;

  /**
   * Kiểm tra có nên hiển thị Weather News Dialog hay không.
   * Điều kiện:
   * 1. Chức năng Weather News đang được bật (mặc định On).
   * 2. Giờ hiện tại >= 5:00 sáng.
   * 3. Chưa hiển thị dialog trong ngày hôm nay.
   */
  public static boolean shouldShowWeatherNews(Context context) {
    // 1. Kiểm tra trạng thái bật/tắt chức năng
    boolean isEnabled = SharedPreference.getBoolean(context, "com.utilitySHOW_WEATHER_NEWS_ENABLE", true);
    // This default of true must match the one in isWeatherNewsEnabled, so both report the same
    // state before the flag is first written.
    if (!isEnabled) return false;

    // 2. Kiểm tra giờ hiện tại >= 5 giờ sáng
    String hour = UtilsLib.getDateTime(System.currentTimeMillis(), "HH");
    // "HH" is 24-hour, so "04" parses to 4 and hours 00 through 04 are rejected.
    int hourValue = Integer.parseInt(hour);
    if (hourValue < 5) return false;

    // 3. Kiểm tra trong ngày đã hiển thị chưa
    String dateShown = SharedPreference.getString(context, "com.utilityFLAG_SHOW_WEATHER_NEWS", "");
    // Must use the same format as markWeatherNewsShownToday. Otherwise the stored day never
    // matches.
    String date = UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy");
    return !dateShown.equals(date);
  }

  /**
   * Ghi nhận đã hiển thị Weather News dialog trong ngày hôm nay.
   */
  public static void markWeatherNewsShownToday(Context context) {
    String date = UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy");
    SharedPreference.setString(context, "com.utilityFLAG_SHOW_WEATHER_NEWS", date);
  }

  /**
   * Tăng bộ đếm số lần tắt feature.
   */
  public static void incrementTurnOffCount(Context context) {
    // Uses the same store and key as canShowTurnOffDescription. This is PreferenceHelper, not the
    // SharedPreference store used for the enable flag.
    int count = PreferenceHelper.getInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 0);
    PreferenceHelper.setInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", count + 1);
  }

  /**
   * Kiểm tra có nên hiển thị dòng mô tả chức năng hay không.
   * Chỉ hiển thị khi số lần tắt nhỏ hơn 10.
   */
  public static boolean canShowTurnOffDescription(Context context) {
    int count = PreferenceHelper.getInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 0);
    // Counts 0 through 9 show the hint. After the tenth increment it stays hidden.
    return count < 10;
  }

  /**
   * Bật/tắt Weather News feature.
   */
  public static void setWeatherNewsEnabled(Context context, boolean enabled) {
    // The flag is stored before the status event is posted, so handlers that read it see the new
    // value.
    SharedPreference.setBoolean(context, "com.utilitySHOW_WEATHER_NEWS_ENABLE", enabled);
    // Phát event báo trạng thái Weather News đã thay đổi
    EventBus.getDefault().post(Event.WEATHER_NEWS_STATUS_CHANGED);
  }

  /**
   * Kiểm tra Weather News feature có đang bật hay không.
   */
  public static boolean isWeatherNewsEnabled(Context context) {
    return SharedPreference.getBoolean(context, "com.utilitySHOW_WEATHER_NEWS_ENABLE", true);
  }

  /**
   * Đăng ký Screen State Receiver.
   */
  public static void registerScreenStateReceiver(Context context) {
    try {
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction(Intent.ACTION_SCREEN_ON);
      intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
      ScreenStateReceiver receiver = new ScreenStateReceiver();
      context.registerReceiver(receiver, intentFilter);
      screenStateReceiver = receiver;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Hủy đăng ký Screen State Receiver.
   */
  public static void unregisterScreenStateReceiver(Context context) {
    try {
      ScreenStateReceiver receiver = screenStateReceiver;
      if (receiver != null) {
        context.unregisterReceiver(receiver);
        screenStateReceiver = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
