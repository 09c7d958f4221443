/*
 * Drives the SDK end to end under Robolectric: the builder gets the application context and a
 * factory for the Greeter module, and the initialize callback is bridged into a future so the test
 * can block for at most ten seconds. After that the test adds a listener, has the module register
 * an AppInfo, prints the config and the first listener payload, then releases the SDK and prints
 * whether termination completed in time.
 */
package app.example;

import android.content.Context;

import app.common.AppInfo;
import app.common.OriginMobile;
import app.common.Plugin;
import app.compat.SerializableMessage;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with the SDK: initialize it with one module, listen for registrations, have
 * the module register a message, then release. Run it with {@code mvn -q test -Dtest=Example}.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
  /** A module that registers the message it is given. */
  public static final class Greeter extends Plugin {
    Greeter(OriginMobile sdk) {
      super("greeter", sdk);
    }

    void announce(AppInfo info) {
      register(info);
    }
  }

  @Test
  public void run() throws Exception {
    // Completing exceptionally on failure makes the later get throw an ExecutionException at once
    // instead of waiting out the timeout.
    CompletableFuture<OriginMobile> ready = new CompletableFuture<>();
    OriginMobile.builder()
        .setContext(RuntimeEnvironment.getApplication())
        .addModule(new Plugin.PluginFactory<Greeter>(Greeter.class) {
          @Override
          protected Greeter create(OriginMobile sdk, Context cx) {
            return new Greeter(sdk);
          }
        })
        .initialize((sdk, failure) -> {
          if (failure != null) {
            ready.completeExceptionally(failure);
          } else {
            ready.complete(sdk);
          }
        });
    OriginMobile sdk = ready.get(10, TimeUnit.SECONDS);

    CompletableFuture<Map<Plugin, SerializableMessage>> received = new CompletableFuture<>();
    // The listener is added before announce so it is in place for that registration; complete
    // keeps only the first payload and ignores later calls.
    sdk.addListener(received::complete);
    sdk.getModule(Greeter.class).announce(AppInfo.builder().setKey("example-key").build());

    System.out.println("config: " + sdk.getConfig());
    System.out.println("listener received: " + received.get(10, TimeUnit.SECONDS));
    sdk.release();
    System.out.println("terminated: " + sdk.awaitTermination(10, TimeUnit.SECONDS));
  }
}
