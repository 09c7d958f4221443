package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.compat.ProtoReader;
import app.compat.ProtoWriter;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {
  private static final AppInfo INFO = new AppInfo("key", "pkg", "1.0", "Label");

  private static ProtoReader read(ProtoWriter writer) {
    return new ProtoReader(writer.toByteBuffer());
  }

  private static String failure(RpcCall call) {
    assertTrue(call.future.isDone());
    return assertThrows(ExecutionException.class, call.future::get).getCause().getMessage();
  }

  @Test
  public void appInfoRoundTripsAsAMessage() {
    assertEquals(new AppInfo("", "", "", ""), AppInfo.builder().build());
    assertEquals(INFO, INFO.toBuilder().build());

    ProtoWriter writer = new ProtoWriter()
        .writeVarint64(5, 1)
        .writeFixed64(6, 2)
        .writeFixed32(7, 3)
        .writeString(8, "unknown");
    INFO.writeTo(writer);
    AppInfo read = AppInfo.builder().build().mergeFrom(read(writer));
    assertEquals(INFO, read);
    assertEquals(INFO.hashCode(), read.hashCode());

    AppInfo merged = INFO.mergeFrom(read(new ProtoWriter().writeString(3, "2.0")));
    assertEquals(new AppInfo("key", "pkg", "2.0", "Label"), merged);
  }

  @Test
  public void builderNamesMissingPropertiesAndRefusesNull() {
    IllegalStateException missing = assertThrows(IllegalStateException.class, () -> new AutoBuilder_AppInfo_Builder().build());
    assertEquals("Missing required properties: key packageName versionName appLabel", missing.getMessage());
    AppInfo.Builder builder = AppInfo.builder();
    assertThrows(NullPointerException.class, () -> builder.setKey(null));
    assertThrows(NullPointerException.class, () -> builder.setPackageName(null));
    assertThrows(NullPointerException.class, () -> builder.setVersionName(null));
    assertThrows(NullPointerException.class, () -> builder.setAppLabel(null));
  }

  @Test
  public void rpcCallWritesItsRequestUntilDone() {
    RpcCall raw = new RpcCall(7, ByteBuffer.wrap(new byte[] {4, 5}), null);
    ProtoWriter writer = new ProtoWriter();
    raw.writeRequest(writer);
    ProtoReader r = read(writer);
    assertEquals(1, r.readTag());
    assertEquals(7, r.readFixed64());
    assertEquals(2, r.readTag());
    assertEquals(ByteBuffer.wrap(new byte[] {4, 5}), r.readLengthDelimited());
    assertFalse(r.isAtEnd());

    new RpcCall(8, INFO, null).writeRequest(writer);
    r = read(writer);
    r.readTag();
    r.readFixed64();
    assertEquals(2, r.readTag());
    assertEquals(INFO, r.readMessage(AppInfo.builder().build()));

    raw.future.cancel(false);
    raw.writeRequest(writer);
    assertEquals(0, writer.toByteBuffer().remaining());
  }

  @Test
  public void rpcCallReadsItsResponse() throws Exception {
    RpcCall typed = new RpcCall(1, null, AppInfo.builder().build());
    typed.readResponse(read(new ProtoWriter().writeVarint32(1, 0).writeMessage(2, INFO)));
    assertEquals(INFO, typed.future.get());

    RpcCall raw = new RpcCall(2, null, null);
    raw.readResponse(read(new ProtoWriter().writeVarint32(1, 0).writeBytes(2, new byte[] {9})));
    assertEquals(ByteBuffer.wrap(new byte[] {9}), raw.future.get());

    RpcCall refused = new RpcCall(3, null, AppInfo.builder().build());
    refused.readResponse(read(new ProtoWriter().writeVarint32(1, 3).writeString(2, "no access")));
    assertEquals("request failed: no access", failure(refused));

    RpcCall noStatus = new RpcCall(4, null, null);
    noStatus.readResponse(read(new ProtoWriter().writeString(2, "body")));
    assertEquals("expected status", failure(noStatus));

    RpcCall malformed = new RpcCall(5, null, null);
    malformed.readResponse(new ProtoReader(ByteBuffer.wrap("\u0000".getBytes(StandardCharsets.UTF_8))));
    failure(malformed);
  }
}
