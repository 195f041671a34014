/*
 * Application object that owns the React Native host. The host loads the stock package plus
 * GPSInfoPackage and turns on developer support in debug builds. onCreate prepares native loading
 * and then creates the database helper that GPSInfoModule keeps in a static field.
 */
package ir.velrolia.rn.srvdriver;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      return BuildConfig.DEBUG;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      return Arrays.asList(new MainReactPackage(), new GPSInfoPackage());
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Runs before the helper is created and before anything asks the host for a React instance.
    SoLoader.init(this, /* native exopackage */ false);
    // The module and the services read this helper, also before RunService and after a restart.
    GPSInfoModule.dbHelper = new GPSLocationTableDbHelper(this);
  }
}
