/*
 * Robolectric tests of the OriginMobile lifecycle: builder initialization on the main thread
 * handing over either the instance or a failure, modules created by factories up front or loaded
 * on demand, batched registrations reaching listeners, the main and work executors, and release.
 * Module hooks write to the static LOG, which is cleared before each test, and every instance that
 * starts is kept in made so it can be released afterwards. offMain runs calls on a second thread,
 * because some calls refuse the main thread. idleUntil advances the Robolectric main looper while
 * real time passes for the work-pool threads.
 */
package app.common;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import app.compat.SerializableMessage;
import app.function.WriterAction;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OriginMobileTest {
  /**
   * Static because modules are built by factories that get only the sdk, not the test instance;
   * the list is copy-on-write because on-demand loads run hooks on other threads.
   */
  static final List<String> LOG = new CopyOnWriteArrayList<>();
  /**
   * Counts how often Broken's factory runs, so a test can show that a failed load is not tried
   * again.
   */
  static final AtomicInteger BROKEN_CREATES = new AtomicInteger();

  /** A module that logs its hooks and registers what it is given. */
  public static class Mod extends Plugin {
    /**
     * Records the context handed to onInit, so a test can check it is the application context and
     * not the wrapper given to the builder.
     */
    Context initContext;

    public Mod(OriginMobile sdk) {
      super("mod", sdk);
    }

    @Override
    protected void onInit(Context cx) throws Exception {
      initContext = cx;
      LOG.add("init " + getClass().getSimpleName());
    }

    /**
     * Entries from this hook show up in the expected logs only after release, newest module first,
     * and also after a failed onInit.
     */
    @Override
    protected void onStart() {
      LOG.add("stop " + getClass().getSimpleName());
    }

    void send(SerializableMessage message) {
      // Exposes the protected register so tests can push a message to the instance's listeners on
      // behalf of this module.
      register(message);
    }
  }

  public static final class Other extends Mod {
    public Other(OriginMobile sdk) {
      super(sdk);
    }
  }

  /**
   * Its onInit throws without calling super, so it logs no "init" line, while its "stop" line is
   * still expected once the instance is released.
   */
  public static final class FailingInit extends Mod {
    public FailingInit(OriginMobile sdk) {
      super(sdk);
    }

    @Override
    protected void onInit(Context cx) throws Exception {
      throw new Exception("init failed");
    }
  }

  public static final class Lazy extends Mod {
    public Lazy(OriginMobile sdk) {
      super(sdk);
    }

    /**
     * getOrLoadModule(Lazy.class) succeeds off the main thread for this class, which declares this
     * static provider, while Mod, which declares none, is refused.
     */
    public static Plugin.PluginFactory<Lazy> ofProvider() {
      return factory(Lazy.class, Lazy::new);
    }
  }

  public static final class Misfit extends Mod {
    public Misfit(OriginMobile sdk) {
      super(sdk);
    }

    /**
     * Returns a factory for Other, not for Misfit, and loading Misfit is refused with
     * IllegalArgumentException.
     */
    public static Plugin.PluginFactory<Other> ofProvider() {
      return factory(Other.class, Other::new);
    }
  }

  public static final class Broken extends Mod {
    public Broken(OriginMobile sdk) {
      super(sdk);
    }

    public static Plugin.PluginFactory<Broken> ofProvider() {
      // Counts the call before throwing, so the counter shows whether a second load attempt called
      // the factory again.
      return factory(Broken.class, sdk -> {
        BROKEN_CREATES.incrementAndGet();
        throw new IllegalStateException("create failed");
      });
    }
  }

  /**
   * Adapts a constructor-like function to a PluginFactory; the Context passed to create is
   * ignored.
   */
  static <M extends Plugin> Plugin.PluginFactory<M> factory(Class<M> type, Function<OriginMobile, M> make) {
    return new Plugin.PluginFactory<M>(type) {
      @Override
      protected M create(OriginMobile manager, Context cx) {
        return make.apply(manager);
      }
    };
  }

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Holds only instances that initialized successfully; failed ones are checked and released
   * within their own test.
   */
  private final List<OriginMobile> made = new ArrayList<>();

  @Before
  public void clearLog() {
    LOG.clear();
  }

  @After
  public void releaseAll() throws Exception {
    for (OriginMobile sdk : made) {
      // Waits up to ten seconds for each instance to stop, so a test that leaves work running
      // fails here instead of affecting the next test.
      sdk.release();
      assertTrue(sdk.awaitTermination(10, SECONDS));
    }
  }

  /** Initializes on the main thread and gives the instance, or the failure. */
  private Object initialize(OriginMobile.Builder builder) throws Exception {
    CompletableFuture<Object> result = new CompletableFuture<>();
    // The callback gets (instance, failure), and the future completes with the failure when there
    // is one, so a single future carries either outcome.
    builder.initialize((sdk, failure) -> result.complete(failure != null ? failure : sdk));
    Object value = result.get(10, SECONDS);
    if (value instanceof OriginMobile) {
      made.add((OriginMobile) value);
    }
    return value;
  }

  private OriginMobile start(Plugin.PluginFactory<?>... factories) throws Exception {
    OriginMobile.Builder builder = OriginMobile.builder().setContext(app);
    for (Plugin.PluginFactory<?> f : factories) {
      builder.addModule(f);
    }
    // The cast throws ClassCastException if initialization gave a failure, which fails the calling
    // test.
    return (OriginMobile) initialize(builder);
  }

  /** Runs the call on another thread and gives its result, or what it threw. */
  private static Object offMain(Callable<?> call) throws Exception {
    // A throwable is returned as the result instead of failing the task, so callers check it with
    // instanceof instead of unwrapping an ExecutionException.
    FutureTask<Object> task = new FutureTask<>(() -> {
      try {
        return call.call();
      } catch (Throwable t) {
        return t;
      }
    });
    new Thread(task).start();
    return task.get(10, SECONDS);
  }

  private static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
    // Up to 1000 rounds, each moving the looper clock 10 ms and sleeping 5 ms of real time for
    // pool threads: at most about 10 s of looper time.
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      Thread.sleep(5);
    }
    // Returns the final check rather than failing, so callers assert on it.
    return done.getAsBoolean();
  }

  @Test
  public void initializeHandsTheActiveInstanceWithItsModulesLoaded() throws Exception {
    OriginMobile sdk = (OriginMobile) initialize(OriginMobile.builder()
        .setContext(new ContextWrapper(app))
        .addModule(factory(Mod.class, Mod::new)));

    // Built with a ContextWrapper, the instance still reports the application itself as its
    // context.
    assertSame(app, sdk.getContext());
    Mod mod = sdk.findModule(Mod.class);
    assertSame(mod, sdk.getModule(Mod.class));
    assertSame(app, mod.initContext);
    assertEquals(List.of("init Mod"), LOG);
    // The config takes the package name and label from the application's own package data.
    assertEquals(app.getPackageName(), sdk.getConfig().getPackageName());
    assertEquals(app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString(),
        sdk.getConfig().getAppLabel());
  }

  @Test
  public void initializeNeedsAContextAndTheMainThread() throws Exception {
    // A builder without a context throws at once, before any callback.
    IllegalStateException noContext =
        assertThrows(IllegalStateException.class, () -> OriginMobile.builder().initialize((s, f) -> { }));
    assertEquals("context not specified", noContext.getMessage());

    // Called from a thread other than the main one, initialize throws IllegalStateException.
    Object offMain = offMain(() -> {
      OriginMobile.builder().setContext(app).initialize((s, f) -> { });
      return null;
    });
    assertTrue(offMain instanceof IllegalStateException);
  }

  @Test
  public void aFailingModuleGivesNullAndReleasesTheInstance() throws Exception {
    // Captures the instance the factory receives, because a failed initialization never hands it
    // to the callback.
    AtomicReference<OriginMobile> created = new AtomicReference<>();
    Object failure = initialize(OriginMobile.builder().setContext(app)
        .addModule(factory(Mod.class, sdk -> {
          created.set(sdk);
          throw new IllegalStateException("create failed");
        })));
    // The failure wraps the factory's exception as its cause.
    assertEquals("create failed", ((Throwable) failure).getCause().getMessage());
    assertTrue(created.get().awaitTermination(10, SECONDS));
    // The half-built instance is still shut down and its context released.
    assertTrue(created.get().isContextReleased());

    failure = initialize(OriginMobile.builder().setContext(app)
        .addModule(factory(FailingInit.class, sdk -> {
          created.set(sdk);
          return new FailingInit(sdk);
        })));
    assertEquals("init failed", ((Throwable) failure).getCause().getMessage());
    assertTrue(created.get().awaitTermination(10, SECONDS));
    assertEquals(List.of("stop FailingInit"), LOG);
  }

  @Test
  public void whenReadyRunsEachActionOncePerActivation() throws Exception {
    BlockingQueue<OriginMobile> early = new LinkedBlockingQueue<>();
    BlockingQueue<OriginMobile> late = new LinkedBlockingQueue<>();
    WriterAction<OriginMobile> earlyAction = early::add;
    // Registered before any instance exists, so it runs once the first one becomes active.
    OriginMobile.whenReady(earlyAction);

    OriginMobile first = start();
    assertSame(first, early.poll(10, SECONDS));
    OriginMobile.whenReady(late::add);
    // An action registered while an instance is active runs right away with that instance.
    assertSame(first, late.poll(10, SECONDS));
    OriginMobile.whenReady(earlyAction);
    // Registering an action that has already run does not run it again for the same instance.
    assertNull(early.poll(200, MILLISECONDS));

    OriginMobile second = start();
    // Starting a second instance releases the first and has finished terminating it by the time
    // the second is handed over.
    assertTrue(first.isContextReleased());
    assertTrue(first.awaitTermination(0, SECONDS));
    // The early action runs once more, for the new instance, and only once.
    assertSame(second, early.poll(10, SECONDS));
    assertNull(early.poll(200, MILLISECONDS));
  }

  @Test
  public void modulesLoadOnDemandAndFailuresStay() throws Exception {
    OriginMobile sdk = start();
    // getModule refuses a module that is not loaded, and getOrLoadModule refuses the main thread.
    assertThrows(IllegalArgumentException.class, () -> sdk.getModule(Lazy.class));
    assertThrows(IllegalStateException.class, () -> sdk.getOrLoadModule(Lazy.class));

    Lazy lazy = (Lazy) offMain(() -> sdk.getOrLoadModule(Lazy.class));
    assertSame(lazy, sdk.findModule(Lazy.class));
    assertSame(lazy, offMain(() -> sdk.getOrLoadModule(Lazy.class)));
    // Loading twice calls onInit only once, and both calls give the same instance.
    assertEquals(List.of("init Lazy"), LOG);

    assertTrue(offMain(() -> sdk.getOrLoadModule(Mod.class)) instanceof IllegalArgumentException);
    assertTrue(offMain(() -> sdk.getOrLoadModule(Misfit.class)) instanceof IllegalArgumentException);

    // Reset because the counter is static and shared across tests.
    BROKEN_CREATES.set(0);
    for (int i = 0; i < 2; i++) {
      IllegalStateException failed = (IllegalStateException) offMain(() -> sdk.getOrLoadModule(Broken.class));
      assertEquals("module failed to load", failed.getMessage());
      assertEquals("create failed", failed.getCause().getMessage());
    }
    // One factory call for two attempts: the failure is kept, and the second attempt throws it
    // again without creating anything.
    assertEquals(1, BROKEN_CREATES.get());
  }

  @Test
  public void registrationsReachEveryListenerInBatches() throws Exception {
    OriginMobile sdk = start(factory(Mod.class, Mod::new), factory(Other.class, Other::new));
    BlockingQueue<Map<Plugin, SerializableMessage>> a = new LinkedBlockingQueue<>();
    BlockingQueue<Map<Plugin, SerializableMessage>> b = new LinkedBlockingQueue<>();
    // This listener throws and is added first, yet the listeners after it still get every batch.
    sdk.addListener(m -> {
      throw new IllegalStateException("listener failed");
    });
    sdk.addListener(a::add);
    sdk.addListener(b::add);
    AppInfo one = AppInfo.builder().setKey("one").build();
    AppInfo two = AppInfo.builder().setKey("two").build();
    Mod mod = sdk.getModule(Mod.class);
    Other other = sdk.getModule(Other.class);

    mod.send(one);
    other.send(two);
    Map<Plugin, SerializableMessage> batch = a.poll(10, SECONDS);
    // Two sends made back to back arrive as one map keyed by the sending module.
    assertEquals(Map.of(mod, one, other, two), batch);
    // Both listeners receive the very same map object.
    assertSame(batch, b.poll(10, SECONDS));

    other.send(one);
    // A later send arrives as its own batch holding only that module's message.
    assertEquals(Map.of(other, one), a.poll(10, SECONDS));
    assertEquals(Map.of(other, one), b.poll(10, SECONDS));
  }

  @Test
  public void runOnMainThreadRunsInlineOrPostsToTheMainHandler() throws Exception {
    OriginMobile sdk = start();
    List<Thread> ran = new CopyOnWriteArrayList<>();
    // On the main thread the runnable runs inline, and the future is already done when returned.
    assertTrue(sdk.runOnMainThread(() -> ran.add(Thread.currentThread())).isDone());
    assertEquals(List.of(Thread.currentThread()), ran);

    ListenableFuture<?> failed = sdk.runOnMainThread(() -> {
      throw new IllegalStateException("boom");
    });
    // An exception thrown by the runnable ends up as the future's cause instead of escaping the
    // call.
    assertEquals("boom", assertThrows(Exception.class, failed::get).getCause().getMessage());

    ListenableFuture<?> posted = (ListenableFuture<?>) offMain(() -> sdk.runOnMainThread(() -> ran.add(Thread.currentThread())));
    // From another thread the runnable is posted instead, and it runs on the main thread only once
    // the looper is idled.
    assertFalse(posted.isDone());
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(posted.isDone());
    assertEquals(List.of(Thread.currentThread(), Thread.currentThread()), ran);
  }

  @Test
  public void postToMainHandsTheCommandToTheWorkPool() throws Exception {
    OriginMobile sdk = start();
    AtomicReference<Thread> ran = new AtomicReference<>();
    ListenableFuture<?> task = sdk.postToMain(() -> ran.set(Thread.currentThread()));
    assertTrue(idleUntil(task::isDone));
    // The command runs on a thread other than the test's main thread, despite the method's name.
    assertTrue(ran.get() != null && ran.get() != Thread.currentThread());
  }

  @Test
  public void scheduleRepeatingRunsOnTheWorkPoolUntilCancelled() throws Exception {
    OriginMobile sdk = start();
    List<Thread> runs = new CopyOnWriteArrayList<>();
    // Initial delay 50 ms, period 100 ms.
    ListenableFuture<?> task = sdk.scheduleRepeating(() -> runs.add(Thread.currentThread()), 50, 100, MILLISECONDS);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
    Thread.sleep(50);
    // Only 40 ms of looper time has passed, short of the 50 ms delay, so no run is expected yet.
    assertTrue(runs.isEmpty());
    assertTrue(idleUntil(() -> runs.size() >= 3));
    assertFalse(runs.contains(Thread.currentThread()));

    task.cancel(false);
    int count = runs.size();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    Thread.sleep(50);
    // After cancel, a further second of looper time adds no runs.
    assertEquals(count, runs.size());
  }

  @Test
  public void bothExecutorsSubmitScheduleAndRepeat() throws Exception {
    OriginMobile sdk = start();
    // Both executors are run through the same calls; idleUntil serves both, since one needs looper
    // time and the other real time.
    for (ListeningScheduledExecutorService ex : List.of(sdk.getMainExecutor(), sdk.getWorkExecutor())) {
      ListenableFuture<String> now = ex.submit(() -> "now");
      assertTrue(idleUntil(now::isDone));
      assertEquals("now", now.get());

      ListenableFuture<String> late = ex.schedule(() -> "late", 200, MILLISECONDS);
      assertFalse(late.isDone());
      assertTrue(idleUntil(late::isDone));
      assertEquals("late", late.get());

      CountDownLatch rate = new CountDownLatch(3);
      CountDownLatch delay = new CountDownLatch(3);
      // No initial delay and a 20 ms period, so three runs each come soon.
      ListenableFuture<?> fixedRate = ex.scheduleAtFixedRate(rate::countDown, 0, 20, MILLISECONDS);
      ListenableFuture<?> fixedDelay = ex.scheduleWithFixedDelay(delay::countDown, 0, 20, MILLISECONDS);
      assertTrue(idleUntil(() -> rate.getCount() == 0 && delay.getCount() == 0));
      fixedRate.cancel(false);
      fixedDelay.cancel(false);
    }
  }

  @Test
  public void shutdownRejectsNewTasksAndTerminatesOncePendingOnesEnd() throws Exception {
    OriginMobile sdk = start();
    ListeningScheduledExecutorService main = sdk.getMainExecutor();
    ListenableFuture<?> pending = main.submit(() -> { });
    // After shutdown the queued task still counts as pending, so the executor is shut down but not
    // terminated.
    main.shutdown();
    assertTrue(main.isShutdown());
    assertFalse(main.isTerminated());
    assertFalse(main.awaitTermination(0, MILLISECONDS));
    assertThrows(RejectedExecutionException.class, () -> main.submit(() -> { }));
    // shutdownNow is not supported and throws.
    assertThrows(UnsupportedOperationException.class, main::shutdownNow);

    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(pending.isDone());
    // Idling the looper runs the pending task, and only then does the executor report terminated.
    assertTrue(main.isTerminated());
    assertTrue(main.awaitTermination(0, MILLISECONDS));
  }

  @Test
  public void releaseUnloadsModulesNewestFirstAndShutsDown() throws Exception {
    OriginMobile sdk = start(factory(Mod.class, Mod::new));
    offMain(() -> sdk.getOrLoadModule(Lazy.class));

    sdk.release();
    assertTrue(sdk.awaitTermination(10, SECONDS));
    // Modules are stopped newest first: Lazy, loaded on demand after Mod, stops before Mod.
    assertEquals(List.of("init Mod", "init Lazy", "stop Lazy", "stop Mod"), LOG);
    assertTrue(sdk.getWorkExecutor().isTerminated());
    assertTrue(sdk.getMainExecutor().isTerminated());
    assertTrue(sdk.isContextReleased());
    assertThrows(IllegalStateException.class, sdk::getContext);
    assertNull(sdk.findModule(Mod.class));
    // After release the instance holds no modules and refuses new loads, and start makes a new
    // instance.
    assertTrue(offMain(() -> sdk.getOrLoadModule(Mod.class)) instanceof IllegalStateException);
    assertNotSame(sdk, start());
  }
}
