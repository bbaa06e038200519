package com.jalberio.guide;

public final class Manifest {
    public static final class permission {
        /**
         * The permission name uses the com.jalberio prefix, not this class's package.
         */
        public static final String C2D_MESSAGE="com.jalberio.permission.C2D_MESSAGE";
    }
}
