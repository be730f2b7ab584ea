/*
 * Keeps one process-wide CropOptions. If none has been set, getConfig creates a fresh CropOptions
 * on first read. setConfig replaces it outright, and every later read sees the new object.
 */
package crop.config;

import androidx.annotation.NonNull;

import options.CropOptions;

public class CropConfigHolder {
    public static final CropConfigHolder INSTANCE = new CropConfigHolder();

    public CropOptions config;

    @NonNull
    public CropOptions getConfig(){
        if(config == null){
            config = new CropOptions();
        }
        return config;
    }

    public void setConfig(@NonNull CropOptions config) {
        this.config = config;
    }
}
