package com.ralrolio.sdk.engine;

/**
 * Codes for when visuals may appear; protected, so only this package and subclasses can read them.
 */
public class KATVisualMode {
    //All: no foreground or background limitation
    protected static final int KATVisualModeAll = 0;
    protected static final int KATVisualModeForeground = 1;
    protected static final int KATVisualModeBackground = 2;

    public KATVisualMode() {

    }

}
