/*
 * Marker interface with no methods, implemented by the encoder classes.
 */
package codec;

public interface Encoder {
}
