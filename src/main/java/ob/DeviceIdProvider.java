/*
 * Supplies device and install identifiers on request; either may be null.
 */
package ob;

import androidx.annotation.Nullable;

public interface DeviceIdProvider{

    @Nullable
    String getDeviceIdentifier();

    @Nullable
    String getInstallIdentifier();
}
