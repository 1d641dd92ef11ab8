/*
 * Empty Encoder implementation, expected at SDK level 24 and for an unknown level.
 */
package platform;

import codec.Encoder;

public class ModernEncoder implements Encoder {
}
