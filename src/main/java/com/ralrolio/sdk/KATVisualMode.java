/*
 * Three integer mode codes, numbered 0 to 2, shared as package constants.
 */
package com.ralrolio.sdk;

public class KATVisualMode {

    protected static final int KATVisualModeAll = 0;
    protected static final int KATVisualModeForeground = 1;
    protected static final int KATVisualModeBackground = 2;
}
