/*
 * Checks that two Lib objects with one name but ids 3 and -1 are equal with equal hash codes, so a
 * HashSet holds just one of them.
 */
package com.cytavex.hss.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

public class LibTest {

    @Test
    public void libsOfOneNameAreOneInAHashSet() {
        Lib listed = new Lib(3);
        listed.setName("libcodec.so");
        Lib stored = new Lib(-1);
        stored.setName("libcodec.so");

        Set<Lib> libs = new HashSet<Lib>();
        libs.add(listed);
        assertTrue(libs.contains(stored));
        libs.add(stored);
        assertEquals(1, libs.size());
    }
}
