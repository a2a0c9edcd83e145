/*
 * Wraps routed byte payloads in a tagged, versioned envelope and delivers incoming envelopes to
 * handlers by route name. Handlers live in a shared concurrent map keyed by route; send writes the
 * protocol version, then the envelope, and ships the bytes as a HandshakeC2S, while dispatch
 * parses an envelope that starts at offset zero and calls the matching handler. Both sides reject
 * routes over 32 characters and bodies over MAX_PAYLOAD_BYTES.
 */
package com.daldelin.furniture.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/**
 * Envelope for routed furniture RPCs. Outgoing envelopes travel inside the
 * {@link FurniturePayloads.HandshakeC2S} payload; incoming envelopes are
 * dispatched to the handler registered for their route.
 */
public final class FurnitureTunnel
{
  /** ASCII envelope tag, big-endian on the wire. */
  public static final int MAGIC = 0x56465458; // 'VFTX'
  public static final int VERSION = 1;
  /**
   * 30 * 1024 = 30720 bytes, the largest body send will accept and dispatch will deliver.
   */
  public static final int MAX_PAYLOAD_BYTES = 30 * 1024;

  private static final Map<String, Consumer<byte[]>> HANDLERS = new ConcurrentHashMap<>();

  private FurnitureTunnel() {}

  public static void register(String route, Consumer<byte[]> handler)
  {
    if (route == null || route.isBlank() || route.length() > 32 || handler == null)
      throw new IllegalArgumentException("Invalid furniture tunnel route");
    Consumer<byte[]> previous = HANDLERS.putIfAbsent(route, handler);
    // putIfAbsent keeps registration atomic; registering the same handler object again for a route
    // does nothing, while a different handler throws.
    if (previous != null && previous != handler) throw new IllegalStateException("Furniture tunnel route is already registered: " + route);
  }

  public static void unregister(String route) { if (route != null) HANDLERS.remove(route); }

  public static boolean send(String route, byte[] payload)
  {
    if (route == null || route.isBlank()) return false;
    if (route.length() > 32) return false;
    if (payload == null) return false;
    if (payload.length > MAX_PAYLOAD_BYTES) return false;
    // Only when the server accepts the handshake payload.
    if (!ClientPlayNetworking.canSend(FurniturePayloads.HandshakeC2S.ID)) return false;
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(payload.length + 32);
      try (DataOutputStream out = new DataOutputStream(bytes))
      {
        // Protocol version prefix ahead of the envelope (see isClientEnvelope).
        out.writeInt(FurniturePayloads.PROTOCOL_VERSION);
        writeEnvelope(out, route, payload);
      }
      ClientPlayNetworking.send(new FurniturePayloads.HandshakeC2S(bytes.toByteArray()));
      return true;
    }
    catch (IOException ignored)
    {
      return false;
    }
  }

  public static boolean dispatch(byte[] data)
  {
    // Returns false only when the first four bytes are not MAGIC, so callers can try another
    // format; once the magic matches, every outcome, including a bad version, bad length or
    // missing handler, returns true.
    if (!hasMagic(data, 0)) return false;
    try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data)))
    {
      int magic = in.readInt();
      if (magic != MAGIC || in.readUnsignedByte() != VERSION) return true;
      String route = in.readUTF();
      int length = in.readInt();
      if (route.length() > 32 || length < 0 || length > MAX_PAYLOAD_BYTES || length != in.available()) return true;
      byte[] payload = in.readNBytes(length);
      Consumer<byte[]> handler = HANDLERS.get(route);
      if (handler != null) handler.accept(payload);
      return true;
    }
    catch (IOException | RuntimeException ignored)
    {
      return true;
    }
  }

  /**
   * Client-sent bodies begin with the four-byte PROTOCOL_VERSION, so the magic is checked at
   * offset 4 here, whereas dispatch expects it at offset 0.
   */
  public static boolean isClientEnvelope(byte[] data) { return hasMagic(data, 4); }

  private static void writeEnvelope(DataOutputStream out, String route, byte[] payload) throws IOException
  {
    out.writeInt(MAGIC);
    out.writeByte(VERSION);
    out.writeUTF(route);
    out.writeInt(payload.length);
    out.write(payload);
  }

  private static boolean hasMagic(byte[] data, int offset)
  {
    // Rebuilds a big-endian int from four bytes, masking each with 0xFF so negative bytes do not
    // sign-extend; a null or too-short array gives false.
    return data != null && data.length >= offset + 4
      && (((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
      | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF)) == MAGIC;
  }
}
