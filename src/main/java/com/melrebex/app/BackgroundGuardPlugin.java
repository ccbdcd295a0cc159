/*
 * Reports to the JavaScript side whether notifications, battery optimization exemption and Data
 * Saver let the app work in the background, and opens the matching Android settings screens. Each
 * check helper catches exceptions and returns a fixed fallback value instead of failing the call.
 * The opening methods try the most specific screen first and fall back through launchIntentSafe to
 * the App Info page, reporting in "opened" which screen was reached. On Android 13+ the
 * notification flow uses a stored flag so the runtime prompt is not shown over and over.
 */
package com.melrebex.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * BackgroundGuardPlugin: exposes Android settings information and deep links
 * related to background execution (notifications, battery, data saver).
 */
@CapacitorPlugin(
  name = "BackgroundGuard",
  permissions = {
    @Permission(alias = "notifications", strings = {"android.permission.POST_NOTIFICATIONS"})
  }
)
public class BackgroundGuardPlugin extends Plugin {

  // Name of the private SharedPreferences file; the only key written to it is KEY_NOTIF_PROMPTED.
  private static final String PREFS = "melrebex_bg_guard_prefs";
  // Set to true just before the runtime notification prompt is requested and never cleared here,
  // so after the first request the prompt only comes back while the system still allows a
  // rationale.
  private static final String KEY_NOTIF_PROMPTED = "notif_prompted_once";

  // Any exception during the check reports notifications as enabled, not disabled.
  private boolean isNotificationsEnabledSafe(Context ctx) {
    try {
      return NotificationManagerCompat.from(ctx).areNotificationsEnabled();
    } catch (Exception ignored) {
      return true; // assume enabled to avoid blocking UX
    }
  }

  // Unlike the notification check, an exception here reports false (restricted), while a missing
  // PowerManager reports true.
  private boolean isBatteryUnrestrictedSafe(Context ctx) {
    try {
      PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
      if (pm == null) return true;
      return pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
    } catch (Exception ignored) {
      return false;
    }
  }

  // Turns the restrict-background status into the strings the web layer receives: "disabled",
  // "whitelisted", "restricted" or "unknown".
  private String getDataSaverStatusSafe(Context ctx) {
    try {
      ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm == null) return "unknown";
      int status = cm.getRestrictBackgroundStatus();
      if (status == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED) return "disabled"; // Data saver off
      if (status == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED) return "whitelisted"; // App exempted
      if (status == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) return "restricted"; // Data saver on and not exempted
      // Any other status is reported as unknown rather than mapped.
      return "unknown";
    } catch (Exception e) {
      return "unknown";
    }
  }

  // Uses the current Activity when there is one; with only a Context it adds
  // FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity from outside an
  // Activity. Returns false for a null intent, a missing context or any exception, such as no app
  // handling the intent, so callers can try their next fallback.
  private boolean launchIntentSafe(Intent intent) {
    if (intent == null) return false;
    try {
      if (getActivity() != null) {
        getActivity().startActivity(intent);
      } else {
        Context ctx = getContext();
        if (ctx != null) {
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          ctx.startActivity(intent);
        } else return false;
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  // Opens the system App Info page for this package through a package: URI; each settings method
  // uses it as its last fallback.
  private boolean openAppDetailsFallback() {
    Context ctx = getContext();
    if (ctx == null) return false;
    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    i.setData(Uri.parse("package:" + ctx.getPackageName()));
    return launchIntentSafe(i);
  }

  // Each field falls back on its own: with no context both booleans become false and
  // dataSaverStatus becomes "unknown".
  @PluginMethod
  public void getProtectionStatus(PluginCall call) {
    Context ctx = getContext();
    JSObject res = new JSObject();
    res.put("notificationsEnabled", ctx != null && isNotificationsEnabledSafe(ctx));
    res.put("batteryUnrestricted", ctx != null && isBatteryUnrestrictedSafe(ctx));
    res.put("dataSaverStatus", ctx != null ? getDataSaverStatusSafe(ctx) : "unknown");
    res.put("manufacturer", Build.MANUFACTURER != null ? Build.MANUFACTURER : "");
    res.put("model", Build.MODEL != null ? Build.MODEL : "");
    res.put("sdkInt", Build.VERSION.SDK_INT);
    call.resolve(res);
  }

  @PluginMethod
  public void openNotificationSettings(PluginCall call) {
    Context ctx = getContext();
    if (ctx == null) {
      // In this method only a missing context rejects; the other failure paths resolve with an
      // "opened" value.
      call.reject("no_context");
      return;
    }

    try {
      // Android 13+ : if notifications are disabled, use a "one-shot" strategy:
      // - Show the system prompt at most once (then stop looping)
      // - If the user denies with "Don't ask again", send them to the notification settings instead
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        boolean enabled = isNotificationsEnabledSafe(ctx);
        if (!enabled) {
          PermissionState ps = getPermissionState("notifications");
          SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
          boolean hasPrompted = prefs.getBoolean(KEY_NOTIF_PROMPTED, false);

          // Only trigger the native prompt once, or again when the system still allows a rationale.
          if (ps != PermissionState.GRANTED && (!hasPrompted || getActivity() != null && getActivity().shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS))) {
            // Saved before the request, so the flag is set whatever the user answers.
            prefs.edit().putBoolean(KEY_NOTIF_PROMPTED, true).apply();
            // notificationsPermissionCallback resolves the call; the return stops this method from
            // resolving it too.
            requestPermissionForAlias("notifications", call, "notificationsPermissionCallback");
            return;
          }
        }
      }

      // Otherwise, open the app notification settings (more specific than App Info).
      Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
      intent.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
      intent.putExtra("app_package", ctx.getPackageName()); // compat (older devices)
      if (ctx.getApplicationInfo() != null) {
        intent.putExtra("app_uid", ctx.getApplicationInfo().uid);
      }

      // via becomes "notification_settings", then "app_details", or stays "none" if both launches
      // fail; the call resolves in all three cases.
      boolean opened = launchIntentSafe(intent);
      String via = "none";
      if (opened) via = "notification_settings";
      else if (openAppDetailsFallback()) via = "app_details";

      JSObject res = new JSObject();
      res.put("opened", via);
      res.put("notificationsEnabled", isNotificationsEnabledSafe(ctx));
      call.resolve(res);
    } catch (Exception e) {
      // Last resort fallback
      openAppDetailsFallback();
      JSObject res = new JSObject();
      res.put("opened", "app_details");
      res.put("notificationsEnabled", isNotificationsEnabledSafe(ctx));
      call.resolve(res);
    }
  }

  @PermissionCallback
  private void notificationsPermissionCallback(PluginCall call) {
    Context ctx = getContext();
    // Read after the user has answered the dialog; a missing context reports false.
    boolean enabled = ctx != null && isNotificationsEnabledSafe(ctx);
    // Never re-trigger the prompt here.
    // If the user blocked notifications ("Don't ask again"), they can tap the button
    // again -> we will open the system settings page.
    JSObject res = new JSObject();
    // Tells the web side that the system dialog was shown instead of a settings page.
    res.put("opened", "runtime_prompt");
    res.put("notificationsEnabled", enabled);
    call.resolve(res);
  }

  @PluginMethod
  public void requestUnrestrictedBattery(PluginCall call) {
    Context ctx = getContext();
    if (ctx == null) {
      call.reject("no_context");
      return;
    }
    String pkg = ctx.getPackageName();
    boolean opened;
    String via = "none";
    try {
      // Tries three screens in order and stops at the first that opens: the exemption request
      // dialog for this package, the full battery optimization list, then App Info.
      Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
      i.setData(Uri.parse("package:" + pkg));
      opened = launchIntentSafe(i);
      if (opened) via = "request_ignore_battery";
      if (!opened) {
        Intent list = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        opened = launchIntentSafe(list);
        if (opened) via = "battery_optimization_list";
      }
      if (!opened) {
        opened = openAppDetailsFallback();
        if (opened) via = "app_details";
      }
    } catch (Exception e) {
      opened = openAppDetailsFallback();
      if (opened) via = "app_details";
    }

    JSObject res = new JSObject();
    res.put("opened", via);
    // Read right after startActivity returns, before the user can act on the opened screen, so it
    // gives the state at the time of the request.
    res.put("batteryUnrestricted", isBatteryUnrestrictedSafe(ctx));
    call.resolve(res);
  }

  @PluginMethod
  public void openBackgroundDataSettings(PluginCall call) {
    Context ctx = getContext();
    if (ctx == null) {
      call.reject("no_context");
      return;
    }
    String pkg = ctx.getPackageName();
    boolean opened;
    String via = "none";
    try {
      // Opens the per-app background data screen, with App Info as the fallback, so via is
      // "ignore_background_data", "app_details" or "none".
      Intent i = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS);
      i.setData(Uri.parse("package:" + pkg));
      opened = launchIntentSafe(i);
      if (opened) via = "ignore_background_data";
      if (!opened) {
        opened = openAppDetailsFallback();
        if (opened) via = "app_details";
      }
    } catch (Exception e) {
      opened = openAppDetailsFallback();
      if (opened) via = "app_details";
    }
    JSObject res = new JSObject();
    res.put("opened", via);
    // Like the battery status, this is read before the user changes anything on the opened screen.
    res.put("dataSaverStatus", getDataSaverStatusSafe(ctx));
    call.resolve(res);
  }
}
