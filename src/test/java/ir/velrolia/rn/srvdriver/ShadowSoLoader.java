/*
 * Shadow for SoLoader.init, the call MainApplication.onCreate makes: instead of preparing native
 * library loading, it only switches SoLoader to test mode.
 */
package ir.velrolia.rn.srvdriver;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** React Native's native libraries cannot load on a JVM: SoLoader runs in its test mode. */
@Implements(SoLoader.class)
public class ShadowSoLoader {
  @Implementation
  protected static void init(Context context, boolean nativeExopackage) {
    SoLoader.setInTestMode();
  }
}
