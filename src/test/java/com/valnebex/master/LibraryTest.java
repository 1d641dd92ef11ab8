/*
 * Pins the value semantics of Event and Encoding, and the SDK level at which EncoderProvider
 * switches encoder classes.
 */
package com.valnebex.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.encoder.EncoderProvider;
import app.encoder.SdkVersion;
import app.event.ClickRouter;
import app.event.Encoding;
import app.event.Event;
import app.event.Priority;

import codec.LegacyEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.ModernEncoder;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @Test
    public void eventsAndEncodingsCompareByValue() {
        // Equality follows both payload and priority, and equal events share a hash code.
        Event event = new Event("p", Priority.HIGHEST);
        assertEquals(new Event("p", Priority.HIGHEST), event);
        assertEquals(new Event("p", Priority.HIGHEST).hashCode(), event.hashCode());
        assertNotEquals(new Event("p", Priority.DEFAULT), event);
        assertNotEquals(new Event("q", Priority.HIGHEST), event);
        assertEquals("Event{code=null, payload=p, priority=HIGHEST}", event.toString());
        assertThrows(ClassCastException.class, () -> event.equals(new ClickRouter() { }));
        // A null payload is refused at construction with a NullPointerException.
        assertThrows(NullPointerException.class, () -> new Event(null, Priority.DEFAULT));

        Encoding encoding = new Encoding("json");
        assertEquals(new Encoding("json"), encoding);
        // The hash is the name's String hash XOR 1000003, so equal names give equal hashes.
        assertEquals("json".hashCode() ^ 1000003, encoding.hashCode());
        assertNotEquals(new Encoding("proto"), encoding);
        assertEquals("Encoding{name=\"json\"}", encoding.toString());
        assertThrows(NullPointerException.class, () -> new Encoding(null));
    }

    @Test
    public void encoderFollowsTheSdkLevel() {
        // sdkInt is a mutable static shared across tests, so it is saved here and restored in
        // finally.
        Integer running = SdkVersion.sdkInt;
        try {
            // At Robolectric's running SDK level, the provider picks ModernEncoder.
            assertTrue(new EncoderProvider().createEncoder() instanceof ModernEncoder);
            SdkVersion.sdkInt = 23;
            // Level 23 gives LegacyEncoder and level 24 gives ModernEncoder, so the switch lies
            // between those two levels.
            assertTrue(new EncoderProvider().createEncoder() instanceof LegacyEncoder);
            SdkVersion.sdkInt = 24;
            assertTrue(new EncoderProvider().createEncoder() instanceof ModernEncoder);
            // null, meaning the platform reported no level, also gives ModernEncoder.
            SdkVersion.sdkInt = null;
            assertTrue(new EncoderProvider().createEncoder() instanceof ModernEncoder);
        } finally {
            SdkVersion.sdkInt = running;
        }
    }
}
