/*
 * Checks that asking for the Psi icon returns the same byte array object already loaded for
 * Schlag, not merely equal data.
 */
package de.bb.handy.graphics;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class IconResourceTest {

    @Test
    public void psiArmourGetsTheArmourIconItLoads() {
        byte[] armour = new IconResource("Schlag").getIconData();
        assertNotNull(armour);
        assertSame(armour, new IconResource("Psi").getIconData());
    }
}
