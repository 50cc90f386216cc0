/*
 * Holds a shared, writable static Scene value that starts at 2.
 */
package com.belvivia.ar.common;

public class UnityParam {
    public static int Scene = 2;

}
