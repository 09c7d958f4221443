/*
 * Message contract: writeTo emits fields, and mergeFrom reads them back from a ProtoReader.
 */
package app.compat;

public interface SerializableMessage {
    void writeTo(ProtoWriter writer);

    SerializableMessage mergeFrom(ProtoReader reader);
}
