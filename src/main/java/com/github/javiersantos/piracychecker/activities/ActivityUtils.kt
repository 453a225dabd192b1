/*
 * Context and View extension helpers: getAppName returns the app's label with fallbacks, and
 * setupLightStatusBar sets or clears only the light status bar flag, keeping the other flags.
 */
package com.github.javiersantos.piracychecker.activities

import android.content.Context
import android.view.View

fun Context.getAppName(): String {
  var appName = try {
    packageManager?.getApplicationLabel(applicationInfo)?.toString() ?: ""
  } catch (e: Exception) { "" }
  // A blank or failed package manager label falls back to the non-localized label, or to the label
  // resource when one is set.
  if (appName.isNullOrBlank() || appName.length <= 0) {
    val labelRes = applicationInfo?.labelRes ?: 0
    appName =
      if (labelRes == 0) {
        applicationInfo?.nonLocalizedLabel?.toString() ?: ""
      } else {
        try { getString(labelRes) } catch (e: Exception) { "" }
      }
  }
  return appName
}

fun View.setupLightStatusBar(status: Boolean) {
  var flags = systemUiVisibility
  flags = if (status) {
    flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
  } else {
    flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
  }
  systemUiVisibility = flags
}
