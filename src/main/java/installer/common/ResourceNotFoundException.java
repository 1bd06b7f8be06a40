package installer.common;

import java.io.IOException;

/**
 * Thrown when a resource the installer needs is not in its package.
 */
public class ResourceNotFoundException extends IOException {
    public ResourceNotFoundException(String resourceName) {
        super("Resource not found in the installer: " + resourceName);
    }
}
