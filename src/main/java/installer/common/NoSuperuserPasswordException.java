package installer.common;

import java.io.IOException;

/**
 * Thrown when a step needs superuser rights and no superuser password
 * was given.
 */
public class NoSuperuserPasswordException extends IOException {
}
