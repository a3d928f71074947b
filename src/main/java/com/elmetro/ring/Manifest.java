package com.elmetro.ring;

public final class Manifest {

    public static final class permission {
        /**
         * Full permission name, prefixed with the application ID com.elmetro.ring.
         */
        public static final String JPUSH_MESSAGE_PERMISSION = "com.elmetro.ring.permission.JPUSH_MESSAGE";
    }
}
