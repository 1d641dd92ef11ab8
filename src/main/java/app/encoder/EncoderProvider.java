/*
 * Picks the encoder from the recorded SDK level: ModernEncoder when the level is unknown or at
 * least 24, otherwise LegacyEncoder.
 */
package app.encoder;

import codec.Encoder;
import codec.LegacyEncoder;
import platform.ModernEncoder;
import provider.BaseEncoderProvider;

public class EncoderProvider extends BaseEncoderProvider {
    @Override
    public final Encoder createEncoder() {
        Integer num = SdkVersion.sdkInt;
        return (num == null || num.intValue() >= 24) ? new ModernEncoder() : new LegacyEncoder();
    }
}
