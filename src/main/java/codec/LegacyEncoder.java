/*
 * Empty Encoder implementation that LibraryTest expects at SDK level 23.
 */
package codec;

public class LegacyEncoder implements Encoder {
}
