// Stand-in for react-android's ReactActivityDelegate (the React Native host, whose JS runtime cannot load on the JVM).
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;
import androidx.annotation.Nullable;
import expo.modules.splashscreen.SplashScreenManager;

/** Loads the main component into the activity; the stand-in root view names the component. */
public class ReactActivityDelegate {
  private final ReactActivity mActivity;
  private final @Nullable String mMainComponentName;

  public ReactActivityDelegate(ReactActivity activity, @Nullable String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public @Nullable String getMainComponentName() {
    return mMainComponentName;
  }

  public void onCreate(@Nullable Bundle savedInstanceState) {
    if (mMainComponentName != null) loadApp(mMainComponentName);
  }

  /**
   * Shows only a TextView naming the component, where react-android starts the JS app in a React
   * root view.
   */
  protected void loadApp(String appKey) {
    TextView root = new TextView(mActivity);
    root.setGravity(Gravity.CENTER);
    root.setText(appKey);
    root.setTag(appKey);
    mActivity.setContentView(root);
    SplashScreenManager.INSTANCE.hide(mActivity);
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, @Nullable Intent data) {}

  /** JS handles no back press here: the platform's default runs. */
  public boolean onBackPressed() {
    mActivity.invokeDefaultOnBackPressed();
    return true;
  }
}
