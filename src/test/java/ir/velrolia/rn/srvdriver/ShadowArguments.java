/*
 * Replaces Arguments.createMap under Robolectric, so module code that calls it runs in JVM tests;
 * every call returns a new empty map.
 */
package ir.velrolia.rn.srvdriver;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Arguments.createMap() builds a native map; on a JVM it is a JavaOnlyMap. */
@Implements(Arguments.class)
public class ShadowArguments {
  @Implementation
  protected static WritableMap createMap() {
    return new JavaOnlyMap();
  }
}
