/*
 * Holds the full names of three custom permissions as string constants inside a nested permission
 * class.
 */
package com.lorbeza.dragon3;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.lorbeza.dragon3.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE="com.lorbeza.dragon3.permission.RECEIVE_ADM_MESSAGE";
        public static final String UA_DATA="com.lorbeza.dragon3.permission.UA_DATA";
    }
}
