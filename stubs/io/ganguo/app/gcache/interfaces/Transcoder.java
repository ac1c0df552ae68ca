// Replacement for gcache's Transcoder: turns cached values into bytes and back.
package io.ganguo.app.gcache.interfaces;

public interface Transcoder {
    byte[] encode(Object value);

    Object decode(byte[] data);
}
