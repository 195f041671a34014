/*
 * Hosts the React Native root component "main" inside Expo's delegate wrapper, with the Fabric
 * renderer and Concurrent Root switched off. It also changes back-button handling on older Android
 * versions.
 */
package ir.velrolia.rn.srvdriver;

import android.os.Build;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;

import expo.modules.ReactActivityDelegateWrapper;

public class MainActivity extends ReactActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Set before super.onCreate so the theme is in place when the window is built.
    setTheme(R.style.AppTheme);
    // Passes null instead of savedInstanceState, so saved view state is ignored when the activity
    // is recreated.
    super.onCreate(null);
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "main";
  }

  /**
   * Returns the instance of the {@link ReactActivityDelegate}, wrapped by Expo's
   * {@link ReactActivityDelegateWrapper} with the New Architecture disabled.
   */
  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegateWrapper(this, false, new MainActivityDelegate(this, getMainComponentName()));
  }

  public static class MainActivityDelegate extends ReactActivityDelegate {
    public MainActivityDelegate(ReactActivity activity, String mainComponentName) {
      super(activity, mainComponentName);
    }

     @Override
     protected ReactRootView createRootView() {
          ReactRootView reactRootView = new ReactRootView(getContext());
          // The Fabric Renderer stays disabled.
          reactRootView.setIsFabric(false);
          return reactRootView;
      }

     @Override
     protected boolean isConcurrentRootEnabled() {
          // Concurrent Root stays disabled.
          return false;
      }
  }

  @Override
  public void invokeDefaultOnBackPressed() {
    // On API 30 and lower, back sends the task to the background instead of finishing the
    // activity. moveTaskToBack(false) only works when this activity is the task's root and returns
    // false otherwise, in which case the default handling runs. Later versions always use the
    // default handling.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!this.moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed();
      }
      return;
    }
    super.invokeDefaultOnBackPressed();
  }
}
