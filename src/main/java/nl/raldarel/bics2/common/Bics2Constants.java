/*
 * Holds one shared constant: the root package name of the application.
 */
package nl.raldarel.bics2.common;

public final class Bics2Constants {

    public static final String BICS2_PACKAGE_NAME = "nl.raldarel.bics2";

    /**
     * The private constructor keeps this constant holder from being instantiated.
     */
    private Bics2Constants() {
    }
}
