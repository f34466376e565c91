/*
 * Answers role and debug questions from fixed constants. The role set is filled once by an
 * anonymous HashSet's initializer and wrapped read-only. It holds five user entries and no
 * "ADMIN", so isAdmin returns false, isNotAdmin returns true, and debug mode is off.
 */
package jp.co.sellerex.camerakit;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class UserRoles {
    private static final Set<String> userRoles = Collections.unmodifiableSet(new HashSet<String>() {
        private static final long serialVersionUID = -4952864785362986396L;

        {
            add("USER_V0");
            add("USER_V1");
            add("USER_V2");
            add("USER_V3");
            add("USER_V4");
        }
    });
    private static final boolean debugMode = false;

    public static boolean isNotAdmin() {
        return !userRoles.contains("ADMIN");
    }

    public static boolean isAdmin() {
        return userRoles.contains("ADMIN");
    }

    public static boolean isDebugEnabled() {
        return debugMode;
    }
}
