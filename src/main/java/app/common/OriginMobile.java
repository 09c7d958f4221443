/*
 * Builder.initialize, on the main thread, constructs an instance and seeds its module map with the
 * registered factories. On the background pool it then loads each module and installs the instance
 * as the static active one through setUpInstance, which first releases any previous instance and
 * waits for its teardown. The static instance and pendingCallbacks, guarded by instanceLock, let
 * whenReady actions run on each instance that becomes active. For each module class the modules
 * map holds a factory, an in-progress future, a loaded Plugin or a Throwable, and getOrLoadModule
 * moves entries between these states under moduleLock. Releasing the context enqueues its weak
 * reference, so the ReferenceCleaner thread unloads modules, stops both schedulers and counts down
 * shutdownLatch.
 */
package app.common;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.SettableFuture;

import app.compat.FutureUtil;
import app.compat.SerializableMessage;
import app.compat.ThreadUtil;
import app.compat.TwoArgConsumer;
import app.function.WriterAction;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * SDK entry point: holds the application context, the loaded {@link Plugin} modules and the work
 * schedulers. At most one instance is active at a time.
 */
public final class OriginMobile
{
  public static final String VERSION = "0.4.4";

  /**
   * Set by activate and cleared by ReferenceCleaner, both while holding instanceLock.
   */
  private static OriginMobile instance;
  private static final ReentrantLock instanceLock;
  /**
   * Identity set of whenReady actions whose values are always TRUE. Entries are not removed here,
   * so each action runs again for every instance activated later.
   */
  private static final IdentityHashMap pendingCallbacks;
  /**
   * Non-null while a flush is scheduled, so further registrations join that batch instead of
   * scheduling another.
   */
  private TriggerFuture pendingTrigger;
  private final UUID instanceId;
  private final AppInfo config;
  /**
   * Registered with the cleaner's queue, so enqueueing it through release, or its collection,
   * wakes the cleaner thread.
   */
  private final WeakReference contextRef;
  private final HandlerScheduler mainScheduler;
  private final TimerPoolScheduler workScheduler;
  private final ReadWriteLock moduleLock;
  /**
   * Insertion order records load order, which unloadModules walks backwards.
   */
  private final LinkedHashMap modules;
  /**
   * Counted down once by the cleaner after teardown; awaitTermination waits on it.
   */
  private final CountDownLatch shutdownLatch;
  private final ReadWriteLock listenerLock;
  /**
   * Every registration made on this instance, plugin to options.
   */
  private final IdentityHashMap registered;
  /**
   * Registrations since the last flush; flushModules clears it.
   */
  private final IdentityHashMap pending;
  /**
   * Identity set of listeners whose values are always TRUE.
   */
  private final IdentityHashMap listeners;

  static {
    instanceLock = new ReentrantLock();
    pendingCallbacks = new IdentityHashMap();
  }

  private OriginMobile(Builder builder) {
    Context ctx;
    // The builder's context must be non-null; initialize checks this before constructing.
    ctx = Builder.peekContext(builder);
    ReferenceCleaner cleaner;
    // Created first because its queue is needed when contextRef is built below.
    cleaner = new ReferenceCleaner(this);
    this.instanceId = UUID.randomUUID();
    this.config = Builder.buildConfig(builder);
    this.contextRef = new WeakReference(ctx, cleaner.queue);
    this.mainScheduler = new HandlerScheduler(ctx.getMainLooper());
    this.workScheduler = new TimerPoolScheduler();
    this.moduleLock = ThreadUtil.newReadWriteLock();
    this.modules = new LinkedHashMap();
    this.shutdownLatch = new CountDownLatch(1);
    this.listenerLock = ThreadUtil.newReadWriteLock();
    this.registered = new IdentityHashMap();
    this.pending = new IdentityHashMap();
    this.listeners = new IdentityHashMap();
    // The thread blocks on the queue until the context reference is enqueued.
    new Thread(cleaner).start();
  }

  /**
   * Creates a default instance of {@link Builder}.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Specifies an action to be invoked when the SDK is ready. If an instance is already active,
   * the action is invoked on its background work pool. Otherwise, the action will be invoked
   * when an instance becomes active. An action registered twice is ignored.
   */
  public static void whenReady(WriterAction<OriginMobile> action) {
    final ReentrantLock lock;
    final OriginMobile active;

    lock = instanceLock;
    lock.lock();

    try {
      // put returns the previous value, so a second registration of the same action returns here.
      // The action is recorded even with no active instance, so activate can run it later.
      if (pendingCallbacks.put(action, Boolean.TRUE) != null) {
        return;
      }

      if ((active = instance) == null || active.isContextReleased()) {
        return;
      }
    } finally {
      instanceLock.unlock();
    }

    // Submitted outside the lock; notifyCallback rechecks under the lock that this instance is
    // still active before running the action.
    try {
      active.workScheduler.submit(() -> {
        notifyCallback(active, action);
      }, null);
    } catch (RejectedExecutionException ign) {
      // pool already shut down
    }
  }

  static WeakReference peekContextRef(OriginMobile instance) {
    return instance.contextRef;
  }

  static HandlerScheduler peekMainExecutor(OriginMobile instance) {
    return instance.mainScheduler;
  }

  static TimerPoolScheduler peekWorkExecutor(OriginMobile instance) {
    return instance.workScheduler;
  }

  static LinkedHashMap peekModules(OriginMobile instance) {
    return instance.modules;
  }

  static CountDownLatch peekShutdownLatch(OriginMobile instance) {
    return instance.shutdownLatch;
  }

  static void unloadModulesOf(OriginMobile instance) {
    instance.unloadModules();
  }

  static ReentrantLock getInitLock() {
    return instanceLock;
  }

  static OriginMobile getInstance() {
    return instance;
  }

  static void setInstance(OriginMobile value) {
    instance = value;
  }

  static void shutdownWorkPool(String name, ExecutorService pool) {
    awaitShutdown(name, pool);
  }

  static void setUpInstanceOf(OriginMobile instance) {
    setUpInstance(instance);
  }

  /**
   * The caller must hold the module write lock passed as lock; it is released while the factory
   * runs and held again on return. The result is the loaded Plugin or the Throwable that stopped
   * it.
   */
  private Object loadModule(Lock lock, Class moduleClass, Plugin.PluginFactory provider) {
    Object result;

    // The factory's declared type must be the requested module class or a subclass of it.
    if (!moduleClass.isAssignableFrom(provider.getType())) {
      throw new IllegalArgumentException(
          provider.getClass()
              + " provides module type "
              + provider.getType()
              + ", which is not assignable to "
              + moduleClass);
    }

    Context ctx;
    SettableFuture future;
    Plugin plugin;
    Throwable thrown;

    ctx = this.getContext();
    future = SettableFuture.create();
    result = future;

    // A future stands in for the module while the lock is released, so concurrent getOrLoadModule
    // calls for this class wait on it instead of creating a second instance.
    this.modules.put(moduleClass, result);

    // Unlocking lets the factory and onInit call getOrLoadModule for other modules without
    // blocking on this lock.
    lock.unlock();

    thrown = null;
    plugin = null;

    try {
      plugin = provider.create(this, ctx);
      // result is set before onInit, so if onInit throws, the catch replaces it with the
      // exception.
      result = plugin;
      plugin.onInit(ctx);
      future.set(result);
    } catch (Throwable ex) {
      thrown = ex;
      result = ex;
    }

    if (thrown != null) {

      if (plugin != null) {
        try {
          plugin.onStart();
        } catch (Throwable ex) {
          Log.w("OriginMobile", "failed to destroy module", ex);
        }
      }

      // Threads waiting on the future receive this failure wrapped in an ExecutionException.
      future.setException(thrown);
    }

    lock.lock();
    if (result instanceof Plugin) {
      plugin = (Plugin) result;

      // put on an existing key keeps its place, so removing first moves the class to the end of
      // the order. Example: if A's onInit loads B, B finishes first and sits before A, so
      // unloadModules handles A before B.
      this.modules.remove(moduleClass);
      this.modules.put(moduleClass, plugin);

    } else {
      // The Throwable stays in the map, so later getOrLoadModule calls for this class fail at once
      // without retrying.
      this.modules.put(moduleClass, result);
      Log.w("OriginMobile", "failed to load module " + moduleClass, (Throwable) result);
    }

    return result;
  }

  private void flushModules() {
    Lock lock;
    lock = this.listenerLock.readLock();
    lock.lock();
    Map queuedModules;
    WriterAction[] keys;

    try {
      // Copies pending and the listener keys under the lock, then calls listeners outside it, so a
      // listener can register modules or add listeners.
      queuedModules = Collections.unmodifiableMap(new IdentityHashMap(this.pending));
      keys = (WriterAction[]) this.listeners.keySet().toArray(new WriterAction[0]);
      this.pending.clear();
    } finally {
      // Resetting the trigger lets the next registerModule schedule a new flush.
      this.pendingTrigger = null;
      lock.unlock();
    }

    int count = keys.length;

    for (int i = 0; i < count; i++) {
      WriterAction action;
      action = keys[i];
      try {
        // Every listener receives the same unmodifiable map of plugins to options.
        action.accept(queuedModules);
      } catch (Throwable ex) {
        // listener failures are ignored
      }
    }
  }

  /**
   * While holding instanceLock, this activates the new instance at once if none is active.
   * Otherwise it releases the old one and waits up to five one-minute rounds for its
   * shutdownLatch, and an interruption uses up a round. The cleaner counts the latch down before
   * taking instanceLock, so holding the lock here does not block it. After five failed rounds the
   * exception reaches initialize's callback.
   */
  private static void setUpInstance(OriginMobile newActiveInstance) {
    final ReentrantLock lock;

    lock = instanceLock;
    lock.lock();

    try {
      final OriginMobile oldActiveInstance;

      if ((oldActiveInstance = instance) == null) {
        activate(newActiveInstance);
        return; // finally, unlock
      }

      // shut down previous context
      oldActiveInstance.release();

      // wait for old instance to deallocate
      // need to avoid indefinite wait

      for (int i = 0; i != 5; i++) {
        try {
          if (oldActiveInstance.awaitTermination(1, TimeUnit.MINUTES)) {
            activate(newActiveInstance);
            return; // finally, unlock
          }

          Log.w("OriginMobile", "previous SDK shut down taking longer than 1 minute");
        } catch (InterruptedException ex) {
          Log.w("OriginMobile", "previous SDK shut down wait interrupted", ex);
        }
      }

      // fail instance setup

      throw new IllegalStateException("failed to stop previous SDK");
    } finally {
      lock.unlock();
    }
  }

  /**
   * The caller holds instanceLock. Each recorded whenReady action is queued on the new instance's
   * work executor, without the active check that notifyCallback makes.
   */
  private static void activate(OriginMobile active) {
    instance = active;

    for (WriterAction callback : (Set<WriterAction>) pendingCallbacks.keySet()) {
      active.getWorkExecutor().execute(() -> {
        invokeCallback(callback, active);
      });
    }
  }

  /**
   * Runs action only if expected is still the active instance and its context is alive. The check
   * runs under instanceLock, but the action runs after the lock is released.
   */
  private static void notifyCallback(OriginMobile expected, WriterAction action) {
    final ReentrantLock lock;

    lock = instanceLock;
    lock.lock();

    try {
      if (expected != instance) {
        return;
      }

      if (expected.isContextReleased()) {
        return;
      }
    } finally {
      instanceLock.unlock();
    }

    action.accept(expected);
  }

  private static void invokeCallback(WriterAction action, OriginMobile active) {
    action.accept(active);
  }

  /**
   * Calls shutdown, then waits up to a minute; if the pool has not stopped, it calls shutdownNow
   * and waits up to another minute. Each of the two rounds counts whether it timed out or was
   * interrupted, and the method returns without error either way.
   */
  private static void awaitShutdown(String name, ExecutorService executor) {
    executor.shutdown();

    int i = 0;
    while (i < 2) {
      try {
        if (executor.awaitTermination(1, TimeUnit.MINUTES)) {
          return;
        }

        Log.w("OriginMobile", name + " work pool taking longer than 1 minute to terminate");
        executor.shutdownNow();
      } catch (InterruptedException ex) {
        Log.w("OriginMobile", "interrupted while awaiting " + name + " work pool shut down", ex);
      }
      ++i;
    }
  }

  /**
   * Calls a static no-argument ofProvider method found with getDeclaredMethod, so only a method
   * declared on moduleClazz itself qualifies, not an inherited one. Reflection failures are
   * rethrown wrapped in IllegalArgumentException.
   */
  private static Plugin.PluginFactory loadProvider(Class moduleClazz) {
    Object obj;
    Method method;
    try {
      method = moduleClazz.getDeclaredMethod("ofProvider");
      obj = method.invoke(null);
    } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException ex) {
      obj = ex;
    }

    if (obj instanceof Throwable) {
      throw new IllegalArgumentException("unable to access "
          + moduleClazz.getSimpleName()
          + "::ofProvider()",
          (Throwable) obj);
    }

    // A null return also fails this check.
    if (!(obj instanceof Plugin.PluginFactory)) {
      throw new IllegalArgumentException(moduleClazz.getSimpleName() + "::ofProvider() did not return a provider");
    }

    return (Plugin.PluginFactory) obj;
  }

  /**
   * Entries are snapshotted under the read lock and handled from last to first, so modules go in
   * reverse of their final insertion order. Only loaded Plugin entries are processed; factories,
   * futures and failures stay as they are.
   */
  private void unloadModules() {
    final List snapshot;
    final IllegalStateException error;

    error = new IllegalStateException("module unloaded");
    this.moduleLock.readLock().lock();

    try {
      snapshot = new ArrayList(this.modules.entrySet());
    } finally {
      this.moduleLock.readLock().unlock();
    }

    // unload in reverse load order
    while (!snapshot.isEmpty()) {
      Map.Entry entry;
      Object value;

      entry = (Map.Entry) snapshot.remove(snapshot.size() - 1);
      value = entry.getValue();

      if (!(value instanceof Plugin)) {
        continue;
      }

      Plugin plugin = (Plugin) value;
      try {
        plugin.onStart();
      } catch (Exception ex) {
        Log.w("OriginMobile", String.format("failed to destroy module %s", plugin), ex);
      }

      // Each processed class is mapped to one shared exception, so findModule then returns null
      // and getOrLoadModule throws "module failed to load".
      this.moduleLock.writeLock().lock();
      try {
        this.modules.put((Class) entry.getKey(), error);
      } finally {
        this.moduleLock.writeLock().unlock();
      }
    }
  }

  public Context getContext() {
    final Context ctx;

    // Throws once release has cleared the reference or the context has been collected.
    ctx = (Context) this.contextRef.get();
    if (ctx == null) {
      throw new IllegalStateException();
    }

    return ctx;
  }

  // module manager

  public ListeningScheduledExecutorService getWorkExecutor() {
    return this.workScheduler;
  }

  /**
   * Returns only a fully loaded Plugin. A factory, an in-progress future, a stored failure or a
   * missing entry all give null, and nothing is loaded.
   */
  public <M extends Plugin> M findModule(Class<M> type) {
    Object module;
    Lock lock;
    lock = this.moduleLock.readLock();
    lock.lock();

    try {
      module = this.modules.get(type);
      // try return instance

      if (module instanceof Plugin) {
        return (M) module;
      }

      return null;
    } finally {
      lock.unlock();
    }
  }

  public ListeningScheduledExecutorService getMainExecutor() {
    return this.mainScheduler;
  }

  /**
   * Unlike findModule, an absent or not-yet-loaded module throws IllegalArgumentException.
   */
  public <M extends Plugin> M getModule(Class<M> type) {
    Object module;
    module = findModule(type);
    if (module != null) {
      return (M) module;
    }

    throw new IllegalArgumentException();
  }

  /**
   * This can block on locks and on other threads' loads, which is why it must not run on the main
   * thread.
   */
  public <M extends Plugin> M getOrLoadModule(Class<M> moduleClazz) {
    // cannot be called from main thread
    ThreadUtil.assertNotMainThread();

    // avoid lock
    Object module;
    // Fast path that takes only the read lock.
    module = findModule(moduleClazz);
    if (module != null) {
      return (M) module;
    }

    // cannot be called from main thread
    ThreadUtil.assertNotMainThread();

    Lock lock;
    lock = this.moduleLock.writeLock();
    lock.lock();
    try {
      // try read module
      module = this.modules.get(moduleClazz);
      // At this point module may be null (no factory), a factory, a future, a Plugin or a
      // Throwable.
      if (module == null) {
        // no registered provider, look it up by reflection
        module = OriginMobile.loadProvider(moduleClazz);
      }

      // A provider found by reflection is not stored in the map; loadModule puts the future in its
      // place.
      if (module instanceof Plugin.PluginFactory) {
        // we have provider class
        module = loadModule(lock, moduleClazz, (Plugin.PluginFactory) module);
      }

      // Covers both a failure loadModule just returned and one stored by an earlier attempt or by
      // unloadModules.
      if (module instanceof Throwable) {
        throw new IllegalStateException("module failed to load", (Throwable) module);
      }
    } finally {
      lock.unlock();
    }


    // another thread is still loading the module
    if (module instanceof Future) {
      // The wait happens after the write lock is released, so the loading thread can finish. A
      // timeout is read as a cycle: if A's onInit loads B and B's loads A, B's call waits on A's
      // own future and can only time out.
      Future future = (Future) module;
      try {
        module = future.get(1, TimeUnit.MINUTES);
      } catch (TimeoutException ex) {
        throw new IllegalStateException("recursive dependency on " + moduleClazz + " detected");
      } catch (ExecutionException | InterruptedException ex) {
        throw new IllegalStateException("module failed to load", ex);
      }
    }

    // Here module is a loaded Plugin, taken from the map, from loadModule or from the future.
    return (M) module;
  }

  public boolean isContextReleased() {
    return this.contextRef.get() == null;
  }

  /**
   * Adding the same listener twice keeps one entry, since this is an identity set. Listeners only
   * see batches flushed after they were added; earlier registrations are not replayed.
   */
  public void addListener(WriterAction<Map<Plugin, SerializableMessage>> listener) {
    final Lock lock;
    lock = this.listenerLock.writeLock();
    lock.lock();

    try {
      this.listeners.put(listener, Boolean.TRUE);
    } finally {
      lock.unlock();
    }
  }

  @Override
  public String toString() {
    return "OriginMobile" + '[' + this.instanceId + ']';
  }

  public ListenableFuture<?> runOnMainThread(Runnable command)
  {
    ListenableFuture<?> future;

    // On the main thread the command runs inline and a completed future is returned. An Exception
    // becomes a failed future, while an Error propagates to the caller.
    if (ThreadUtil.isMainThread()) {
      try {
        command.run();
      } catch (Exception ex) {
        return Futures.immediateFailedFuture(ex);
      }
      future = Futures.immediateVoidFuture();
    } else {
      future = this.mainScheduler.submit(command);
    }

    return future;
  }

  public ListenableFuture<?> postToMain(Runnable command)
  {
    // Unlike runOnMainThread, the command is always queued, even when the caller is already on the
    // main thread.
    DispatchingTask task;
    task = new DispatchingTask(this.mainScheduler, this.workScheduler, command);

    this.mainScheduler.enqueueTask(task, 0L,
        false);

    return task;
  }

  public AppInfo getConfig()
  {
    return this.config;
  }

  public ListenableFuture<?> scheduleRepeating(Runnable command, long timeout,
      long interval, TimeUnit unit)
  {
    RepeatingTask task;
    // Both durations are converted to milliseconds; for example, timeout 2 and interval 5 in
    // SECONDS become 2000 and 5000.
    task = new AlternatingTask(this.mainScheduler, this.workScheduler, command, unit.toMillis(timeout),
        unit.toMillis(interval));

    // The first run is placed at the task's own nextRunMillis.
    this.mainScheduler.enqueueTask(task, task.nextRunMillis,
        false);

    return task;
  }

  /**
   * Enqueueing wakes the cleaner without waiting for collection. Clearing makes isContextReleased
   * return true and getContext throw.
   */
  public void release() {
    this.contextRef.enqueue();
    this.contextRef.clear();
  }

  public UUID getInstanceId() {
    return this.instanceId;
  }

  final void registerModule(Plugin plugin, SerializableMessage options) {
    plugin.getManager();

    final Lock lock;
    lock = this.listenerLock.writeLock();
    lock.lock();

    try {
      // registered keeps every registration, while pending holds only what the next flush
      // delivers.
      this.registered.put(plugin, options);
      this.pending.put(plugin, options);

      if (this.pendingTrigger == null) {
        // Registrations made within 10 ms of the first share one flush, so three plugins
        // registering in that window reach each listener as one map of three entries. If the pool
        // rejects the task, pendingTrigger stays null and the entries wait in pending until a
        // later registration schedules a flush.
        try {
          // registrations are batched and delivered to listeners shortly afterwards
          ListenableFutureTask future = new ListenableFutureTask(this.workScheduler, () -> {
            this.flushModules();
          }, null);

          this.pendingTrigger = this.workScheduler.scheduleTask(future, 10L, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignore) {
          // pool already shut down
        }
      }
    } finally {
      lock.unlock();
    }
  }

  public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
    // Returns true once the cleaner has finished teardown, whether or not teardown succeeded.
    return this.shutdownLatch.await(timeout, unit);
  }

  /**
   * A builder used to create an {@link OriginMobile} instance.
   */
  public static final class Builder {
    /**
     * Keyed by each factory's type, so a second factory for the same type replaces the first.
     */
    private IdentityHashMap factories;
    private Context context;
    private AppInfo config;

    static Context peekContext(Builder builder) {
      return builder.context;
    }

    static AppInfo buildConfig(Builder builder) {
      return builder.probeConfig();
    }

    /**
     * Starts from the supplied config or from empty defaults, then overrides package name, label
     * and version with non-empty values from the PackageManager. The setters run only after every
     * lookup has succeeded, so a failure part-way leaves all three as they were. A null
     * versionName becomes "" and is skipped.
     */
    private AppInfo probeConfig() {
      AppInfo base;
      AppInfo.Builder config;

      if ((base = this.config) == null) {
        config = AppInfo.builder();
      } else {
        config = base.toBuilder();
      }

      try {
        String packageName;
        String versionName;
        String appLabel;
        PackageManager pm;
        PackageInfo pinfo;
        ApplicationInfo ainfo;

        packageName = this.context.getPackageName();
        pm = this.context.getPackageManager();
        ainfo = pm.getApplicationInfo(packageName, 0);
        appLabel = pm.getApplicationLabel(ainfo).toString();
        pinfo = pm.getPackageInfo(packageName, 0);
        versionName = pinfo.versionName;
        versionName = Strings.nullToEmpty(versionName);

        if (!packageName.isEmpty()) {
          config.setPackageName(packageName);
        }
        if (!appLabel.isEmpty()) {
          config.setAppLabel(appLabel);
        }
        if (!versionName.isEmpty()) {
          config.setVersionName(versionName);
        }
      } catch (Throwable th) {
        Log.d("OriginMobile", "failed to probe application", th);
      }

      return config
          .build();
    }

    private Builder() {
    }

    /**
     * Registers a module factory under the module type it provides.
     *
     * @param factory the factory used to create the module instance
     */
    public Builder addModule(Plugin.PluginFactory<?> factory) {
      // Created lazily, so a builder with no modules keeps null and initialize uses an empty list.
      if (factories == null) {
        factories = new IdentityHashMap();
      }
      factories.put(factory.getType(), factory);
      return this;
    }

    /**
     * Specifies the context to use for this instance. A context that is not the application is
     * replaced by its application context.
     *
     * @param context the application context
     */
    public Builder setContext(Context context) {
      // A null argument fails on the getApplicationContext call; requireNonNull catches a null
      // application context.
      if (!(context instanceof Application)) {
        context = context.getApplicationContext();
      }
      Objects.requireNonNull(context);
      this.context = context;
      return this;
    }

    /**
     * Runs on the new instance's background pool. Any load failure throws before setUpInstanceOf,
     * so a failed instance never becomes active.
     */
    private static void loadModules(List moduleClasses, OriginMobile newInstance) {
      final Iterator iterator;
      iterator = moduleClasses.iterator();

      while (iterator.hasNext()) {
        newInstance.getOrLoadModule((Class) iterator.next());
      }

      // replace default instance

      OriginMobile.setUpInstanceOf(newInstance);
    }

    /**
     * On failure the new instance is released so its cleaner tears it down, and the callback gets
     * a null instance. If release itself throws, the callback still gets the original failure
     * before that exception propagates. value is not used.
     */
    private static void notifyResult(OriginMobile newInstance, TwoArgConsumer<OriginMobile, ? super Throwable> callback,
        Object value, Throwable failure) {


      // release in case of failure
      // suppress failure cases

      if (failure != null) {

        try {
          newInstance.release();
        } catch (Throwable exception) {
          callback.accept(null, failure);
          throw exception;
        }

      }

      callback.accept(failure != null ? null : newInstance, failure);
    }

    /**
     * Creates an instance of an {@link OriginMobile} object.
     * @param callback a callback used to receive the result of this operation
     */
    public void initialize(TwoArgConsumer<OriginMobile, ? super Throwable> callback)
    {
      // require main thread check

      ThreadUtil.assertMainThread();

      ListenableFuture queuedResult;
      Preconditions.checkState(this.context != null, "context not specified");

      OriginMobile newInstance;
      newInstance = new OriginMobile(this);

      List moduleClasses;
      // IdentityHashMap iteration order is unspecified, so modules are not loaded in the order
      // they were added.
      moduleClasses = this.factories == null ? Collections.emptyList() : new ArrayList(this.factories.keySet());

      if (!moduleClasses.isEmpty()) {
        // Seeding the map with factories lets getOrLoadModule use them instead of looking up
        // ofProvider by reflection.
        OriginMobile.peekModules(newInstance).putAll(this.factories);
      }

      // Module loading and activation run off the main thread, which getOrLoadModule requires.
      queuedResult = OriginMobile.peekWorkExecutor(newInstance).submit(() -> {
        loadModules(moduleClasses, newInstance);
      }, null);

      FutureUtil.addCallback(queuedResult, (value, failure) -> {
        notifyResult(newInstance, callback, value, failure);
      });

    }
  }
}
