/*
 * Hands React Native one native module, a GPSInfoModule built on the context it is given, and no
 * view managers.
 */
package ir.velrolia.rn.srvdriver;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/** Registers the "GPSInfo" native module with React Native. */
public class GPSInfoPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // A new module is built on every call, so each React context gets its own instance.
    return Collections.singletonList(new GPSInfoModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
