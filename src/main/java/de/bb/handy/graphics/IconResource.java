/*
 * Loads PNG icon bytes from classpath resources into static caches chosen by a type string, and
 * returns the cached bytes for that type. Each cache is filled by the first constructor call with
 * a matching type. "Schlag" and "Psi" share the armor bytes, and "UNBEWAFFNET" and "UNGERUESTET"
 * share the hand bytes.
 */
package de.bb.handy.graphics;

import java.io.IOException;
import java.io.InputStream;

public final class IconResource {

    /**
     * Static, so all instances share them; once a cache is non-null, later constructions with that
     * type skip reading.
     */
    private static byte[] strengthIcon = null;
    private static byte[] dexterityIcon = null;
    private static byte[] psiIcon = null;
    private static byte[] armorIcon = null;
    private static byte[] handIcon = null;
    private String type;

    public IconResource(String type) {
        this.type = type;
        try {
            InputStream is = null;
            if (type.equals("STRWAFFE") && strengthIcon == null) {
                is = this.getClass().getResourceAsStream("/icons/nah.png");
                // The buffer is sized from available() and filled by a single read call.
                strengthIcon = new byte[is.available()];
                is.read(strengthIcon);
                is.close();
            } else if (type.equals("DEXWAFFE") && dexterityIcon == null) {
                is = this.getClass().getResourceAsStream("/icons/fern.png");
                dexterityIcon = new byte[is.available()];
                is.read(dexterityIcon);
                is.close();
            } else if (type.equals("PSIWAFFE") && psiIcon == null) {
                is = this.getClass().getResourceAsStream("/icons/psi.png");
                psiIcon = new byte[is.available()];
                is.read(psiIcon);
                is.close();
            } else if ( (type.equals("UNBEWAFFNET") || type.equals("UNGERUESTET"))
                        && handIcon == null) {
                is = this.getClass().getResourceAsStream("/icons/hand.png");
                handIcon = new byte[is.available()];
                is.read(handIcon);
                is.close();
            } else if (type.equals("Schlag") && armorIcon == null) {
                is = this.getClass().getResourceAsStream("/icons/ruestung.png");
                armorIcon = new byte[is.available()];
                is.read(armorIcon);
                is.close();
            } else if (type.equals("Psi") && armorIcon == null) {
                is = this.getClass().getResourceAsStream("/icons/ruestung.png");
                armorIcon = new byte[is.available()];
                is.read(armorIcon);
                is.close();
           }

        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the shared cached array itself, null if the constructor did not load it; any other
     * type gets a new one-byte array holding 1.
     */
    public final byte[] getIconData() {
        if (type.equals("STRWAFFE")) {
            return strengthIcon;
        } else if (type.equals("DEXWAFFE")) {
            return dexterityIcon;
        } else if (type.equals("PSIWAFFE")) {
            return psiIcon;
        } else if (type.equals("Schlag") || type.equals("Psi")) {
            return armorIcon;
        } else if (type.equals("UNGERUESTET")) {
            return handIcon;
        } else if (type.equals("UNBEWAFFNET")) {
            return handIcon;
        } else {
            byte[] back = new byte[1];
            back[0] = 1;
            return back;
        }
    }

}
