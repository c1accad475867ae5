/*
 * Checks SWCrypto's singleton terminal. getInstance returns the same object, and initTerminal
 * fails on a wrong PFX password, leaving the handle at -1. Once the terminal is open, each
 * successful init counts a connection. destoryOne closes one connection; only the last resets the
 * handle to -1 and drops the instance, so getInstance then makes a new one.
 */
package com.quatetix.SWCrypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.quatetix.DRMAgent.Fixtures;

@RunWith(RobolectricTestRunner.class)
public class SWCryptoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void terminalOpensOnceWithTheRightPasswordAndClosesWithItsLastConnection() throws Exception {
        byte[] pfx = Files.readAllBytes(Fixtures.device(tmp.getRoot(), "secret").keyFile.toPath());
        SWCrypto terminal = SWCrypto.getInstance();
        assertSame(terminal, SWCrypto.getInstance());

        assertFalse(terminal.initTerminal(pfx, "wrong".getBytes(), null, null, 0));
        assertEquals(-1, terminal.getHkey());
        assertTrue(terminal.initTerminal(pfx, "secret".getBytes(), null, null, 0));
        long handle = terminal.getHkey();
        assertNotEquals(-1, handle);
        // Already open: a wrong password still returns true and leaves the handle unchanged, and
        // it counts as a second connection that must be closed.
        assertTrue(terminal.initTerminal(pfx, "wrong".getBytes(), null, null, 0));
        assertEquals(handle, terminal.getHkey());

        assertTrue(terminal.destoryOne());
        // With one connection left, the handle and the singleton both survive.
        assertEquals(handle, terminal.getHkey());
        assertSame(terminal, SWCrypto.getInstance());
        assertTrue(terminal.destoryOne());
        assertEquals(-1, terminal.getHkey());
        assertNotSame(terminal, SWCrypto.getInstance());
        // A fresh instance has nothing open, so destoryOne returns false.
        assertFalse(SWCrypto.getInstance().destoryOne());
    }
}
