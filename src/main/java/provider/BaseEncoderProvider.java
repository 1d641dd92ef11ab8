/*
 * Abstract factory in which each subclass decides which Encoder createEncoder builds.
 */
package provider;

import codec.Encoder;

public abstract class BaseEncoderProvider {
    public abstract Encoder createEncoder();
}
