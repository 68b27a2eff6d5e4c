/*
 * Holds two permission names in this package's namespace as string constants inside a nested
 * permission class.
 */
package net.quanelix.radarmobilemobile;

public final class Manifest { 
        public static final class permission {
                public static final String C2D_MESSAGE="net.quanelix.radarmobilemobile.permission.C2D_MESSAGE" ;
                public static final String MAPS_RECEIVE="net.quanelix.radarmobilemobile.permission.MAPS_RECEIVE" ;
        }
}
