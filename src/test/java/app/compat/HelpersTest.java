/*
 * Robolectric tests of the compat and common helpers: BufferedHasher's fixed-size buffering,
 * FutureUtil's callbacks and null-tolerant cancelling, ContextUtil's permission, feature and
 * system-service lookups, SettingsUtil's reads with defaults, and DenyingWebChromeClient's
 * refusals. Robolectric shadows supply granted permissions, system features, settings values and
 * the cancel state of JavaScript dialog results. Each test builds its own objects; only the shared
 * Robolectric application is reused.
 */
package app.compat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;

import app.common.BufferedHasher;

import com.google.common.util.concurrent.SettableFuture;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void bufferedHasherHandsOnEachFullBuffer() {
    List<Integer> flushed = new ArrayList<>();
    // Records the remaining size of every buffer the hasher hands on, so the test can see when
    // flushes happen and how big they are.
    BufferedHasher hasher = new BufferedHasher(b -> flushed.add(((ByteBuffer) b).remaining()));
    hasher.putString("");
    // Even an empty string takes 16 bytes of the buffer.
    assertEquals(16, hasher.buffer.position());

    ByteBuffer bigEndian = ByteBuffer.wrap(new byte[4088 - 8]);
    hasher.putBuffer(bigEndian);
    // putBuffer leaves the source buffer's position unchanged.
    assertEquals(0, bigEndian.position());
    // 16 + (4088 - 8) = 4096 fills the buffer exactly, yet nothing is handed on until a later put
    // needs room.
    assertEquals(4096, hasher.buffer.position());
    assertEquals(List.of(), flushed);
    hasher.putString("x".repeat(4088));
    // The next put first hands on the full 4096-byte buffer.
    assertEquals(List.of(4096), flushed);
    hasher.putString("x");
    // The 4088-character string filled the buffer again, so a one-character put flushes a second
    // 4096-byte buffer.
    assertEquals(List.of(4096, 4096), flushed);
  }

  @Test
  public void futureUtilHandsOnResultsAndCancelsQuietly() {
    List<Object> seen = new ArrayList<>();
    SettableFuture<String> ok = SettableFuture.create();
    SettableFuture<String> failed = SettableFuture.create();
    FutureUtil.addCallback(ok, (v, t) -> seen.addAll(Arrays.asList(v, t)));
    FutureUtil.addCallback(failed, (v, t) -> seen.addAll(Arrays.asList(v, t)));
    ok.set("value");
    IOException cause = new IOException();
    failed.setException(cause);
    // The callback gets (value, null) on success and (null, cause) on failure, here in the order
    // the futures completed.
    assertEquals(Arrays.asList("value", null, null, cause), seen);

    SettableFuture<String> one = SettableFuture.create();
    FutureUtil.cancelQuietly(one);
    // A null future is ignored instead of throwing.
    FutureUtil.cancelQuietly(null);
    assertTrue(one.isCancelled());
    List<Future<?>> all = Arrays.asList(SettableFuture.create(), null, SettableFuture.create());
    // cancelAll skips null entries and cancels the rest.
    FutureUtil.cancelAll(all);
    assertTrue(all.get(0).isCancelled() && all.get(2).isCancelled());
  }

  @Test
  public void contextUtilAsksPermissionsFeaturesAndServices() {
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    shadowOf(app.getPackageManager()).setSystemFeature("test.feature", true);
    assertTrue(ContextUtil.hasPermission(app, Manifest.permission.CAMERA));
    assertFalse(ContextUtil.hasPermission(app, Manifest.permission.RECORD_AUDIO));
    assertTrue(ContextUtil.hasAnyPermission(app, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA));
    // With no permissions given, hasAnyPermission is false.
    assertFalse(ContextUtil.hasAnyPermission(app));
    assertTrue(ContextUtil.hasSystemFeature(app, "test.feature"));
    assertFalse(ContextUtil.hasSystemFeature(app, "absent.feature"));

    AlarmManager alarms = ContextUtil.getSystemServiceOf(app, AlarmManager.class, Context.ALARM_SERVICE);
    assertSame(app.getSystemService(Context.ALARM_SERVICE), alarms);
    // When the service under that name is not of the requested class, null is returned instead of
    // throwing.
    assertNull(ContextUtil.getSystemServiceOf(app, WindowManager.class, Context.ALARM_SERVICE));
    assertSame(alarms, ContextUtil.applyToSystemService(app, AlarmManager.class, Context.ALARM_SERVICE, a -> a));
    // The fallback is used both when the service has the wrong type and when the function returns
    // null.
    assertEquals("other", ContextUtil.applyToSystemServiceOr(app, WindowManager.class, Context.ALARM_SERVICE, w -> "w", "other"));
    assertEquals("other", ContextUtil.applyToSystemServiceOr(app, AlarmManager.class, Context.ALARM_SERVICE, a -> null, "other"));
  }

  @Test
  public void settingsUtilReadsWithFallbacks() {
    ContentResolver resolver = app.getContentResolver();
    Settings.Global.putInt(resolver, "global.int", 5);
    Settings.Global.putString(resolver, "global.text", "text");
    Settings.Secure.putInt(resolver, "secure.int", 0);

    assertEquals(5, SettingsUtil.getGlobalInt(resolver, "global.int", 1));
    assertEquals(1, SettingsUtil.getGlobalInt(resolver, "missing", 1));
    // A stored non-zero int such as 5 reads as true; a missing setting reads as false.
    assertTrue(SettingsUtil.getGlobalBoolean(resolver, "global.int"));
    assertTrue(SettingsUtil.getGlobalBooleanOr(resolver, "missing", true));
    assertFalse(SettingsUtil.getGlobalBoolean(resolver, "missing"));
    assertEquals("text", SettingsUtil.getGlobalString(resolver, "global.text"));
    // A missing string reads as an empty string, not null.
    assertEquals("", SettingsUtil.getGlobalString(resolver, "missing"));
    assertEquals("other", SettingsUtil.getGlobalStringOr(resolver, "missing", "other"));
    assertEquals(0, SettingsUtil.getSecureInt(resolver, "secure.int", 1));
    assertEquals(2, SettingsUtil.getSecureInt(resolver, "missing", 2));
    // A stored 0 gives false even when the default is true; the default applies only to missing
    // settings.
    assertFalse(SettingsUtil.getSecureBooleanOr(resolver, "secure.int", true));
    assertTrue(SettingsUtil.getSecureBooleanOr(resolver, "missing", true));
    assertFalse(SettingsUtil.getSecureBoolean(resolver, "missing"));
  }

  @Test
  public void webChromeClientDeniesWhatAPageAsks() {
    DenyingWebChromeClient client = new DenyingWebChromeClient();
    // The results are made with a null receiver; only their cancelled state, recorded by the
    // shadow, is checked.
    JsResult alert = new JsResult(null);
    JsResult confirm = new JsResult(null);
    JsResult unload = new JsResult(null);
    JsPromptResult prompt = new JsPromptResult(null);
    assertTrue(client.onJsAlert(null, "u", "m", alert));
    assertTrue(client.onJsConfirm(null, "u", "m", confirm));
    assertTrue(client.onJsPrompt(null, "u", "m", "d", prompt));
    assertTrue(client.onJsBeforeUnload(null, "u", "m", unload));
    // Every dialog handler reports the event as handled and cancels its result, so the page gets
    // no confirmation or input.
    for (JsResult result : List.of(alert, confirm, prompt, unload)) {
      assertTrue(shadowOf(result).wasCancelled());
    }

    AtomicReference<Uri[]> chosen = new AtomicReference<>();
    assertTrue(client.onShowFileChooser(null, chosen::set, null));
    // The file chooser is answered at once with an empty array, meaning no files.
    assertArrayEquals(new Uri[0], chosen.get());

    List<String> answers = new ArrayList<>();
    client.onPermissionRequest(new PermissionRequest() {
      @Override public Uri getOrigin() { return null; }
      @Override public String[] getResources() { return new String[0]; }
      @Override public void grant(String[] resources) { answers.add("grant"); }
      @Override public void deny() { answers.add("deny"); }
    });
    assertEquals(List.of("deny"), answers);
    // Requests to open a new window are refused.
    assertFalse(client.onCreateWindow(null, false, true, null));
  }
}
