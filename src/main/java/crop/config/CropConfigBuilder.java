/*
 * Stores the given crop options in the shared holder and returns itself for chaining.
 */
package crop.config;

import androidx.annotation.NonNull;

import options.CropOptions;

public class CropConfigBuilder {

    public CropConfigBuilder withConfig(@NonNull CropOptions config){
        CropConfigHolder.INSTANCE.setConfig(config);
        return this;
    }
}
