package ir.velrolia.rn.srvdriver;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.facebook.react.NativeModuleRegistryBuilder;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import org.robolectric.RuntimeEnvironment;

/**
 * Does the part of React Native's native half that cannot load on a JVM: a mocked CatalystInstance
 * whose RCTDeviceEventEmitter stands for JavaScript. Modules come from the app's own packages.
 */
final class ReactHost {
  final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
  final RCTDeviceEventEmitter emitter = mock(RCTDeviceEventEmitter.class);

  ReactHost() {
    CatalystInstance catalyst = mock(CatalystInstance.class);
    ReactQueueConfiguration queues = mock(ReactQueueConfiguration.class);
    when(queues.getUIQueueThread()).thenReturn(mock(MessageQueueThread.class));
    when(queues.getNativeModulesQueueThread()).thenReturn(mock(MessageQueueThread.class));
    when(queues.getJSQueueThread()).thenReturn(mock(MessageQueueThread.class));
    when(catalyst.getReactQueueConfiguration()).thenReturn(queues);
    when(catalyst.getJSModule(RCTDeviceEventEmitter.class)).thenReturn(emitter);
    context.initializeWithInstance(catalyst);
  }

  /** The native module that the app's ReactNativeHost registers under the given name. */
  NativeModule module(String name) {
    ReactInstanceManager manager =
        ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
    NativeModuleRegistryBuilder registry = new NativeModuleRegistryBuilder(context, manager);
    for (ReactPackage reactPackage : manager.getPackages()) {
      registry.processPackage(reactPackage);
    }
    return registry.build().getModule(name);
  }
}
