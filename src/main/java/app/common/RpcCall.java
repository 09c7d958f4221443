/*
 * Tracks one request and the future for its result. writeRequest emits the id as tag 1 and the
 * payload as tag 2. readResponse reads the status from tag 1 and the body from tag 2, then
 * completes the future with the decoded response, the raw body or a failure.
 */
package app.common;

import app.compat.ProtoReader;
import app.compat.ProtoWriter;
import app.compat.SerializableMessage;

import com.google.common.util.concurrent.SettableFuture;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class RpcCall {
   public final SettableFuture future;
   public final long requestId;
   public final Object payload;
   public final SerializableMessage responseType;

   public RpcCall(long id, Object payload, SerializableMessage responseType) {
     this.future = SettableFuture.create();
     this.requestId = id;
     this.payload = payload;
     this.responseType = responseType;
   }

  /**
   * Reads the response fields and completes {@link #future} with the decoded result or the failure.
   */
  public final void readResponse(ProtoReader protoReader) {
    // -1 marks a missing status field.
    int status = -1;
    Object body = null;

    try {
      while (protoReader.isAtEnd()) {
        switch (protoReader.readTag()) {
          case 1:
            status = protoReader.readVarint32();
            break;
          case 2:
            body = protoReader.readLengthDelimited();
            break;
          default:
            protoReader.skipField();
            break;
        }
      }
    } catch (Throwable throwable) {
      // Any read error fails the future instead of propagating to the caller.
      this.future.setException(throwable);
      return;
    }

    if (status == -1) {
      this.future.setException(new IllegalStateException("expected status"));
      return;
    }

    if (body == null) {
      // A missing body is treated as empty, so a failure message can still be built.
      body = ByteBuffer.allocate(0);
    }

    if (status != 0) {
      // A non-zero status fails the future with the body read as UTF-8 text; status 3 with body
      // "timeout" gives "request failed: timeout".
      this.future.setException(new IllegalStateException("request failed: " + StandardCharsets.UTF_8.decode((ByteBuffer)body).toString()));
      return;
    }

    try {

      // With a response prototype the body is merged into it; without one the future gets the raw
      // body buffer.
      if (this.responseType != null) {
        this.future.set(this.responseType.mergeFrom(new ProtoReader((ByteBuffer)body)));
        return;
      }

      this.future.set(body);
      return;
    } catch (Throwable throwable) {
      this.future.setException(throwable);
      return;
    }
  }

  /**
   * Writes this request to the provided writer.
   */
  public final void writeRequest(ProtoWriter writer) {
    // A call whose future is already complete, answered or failed, writes nothing.
    if (future.isDone()) {
      return;
    }

    writer.writeFixed64(1, requestId);

    // A payload of any other type, including null, writes only the id.
    if (payload instanceof ByteBuffer) {
      // duplicate gives the copy an independent position, so writing leaves the stored buffer
      // unconsumed for a later write.
      writer.writeBytes(2, ((ByteBuffer) payload).duplicate());
    } else if (payload instanceof SerializableMessage) {
      writer.writeMessage(2, (SerializableMessage) payload);
    }
  }
}
