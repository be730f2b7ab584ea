package options;

/**
 * Options of the crop screen; a new instance holds the defaults.
 */
public class CropOptions {
}
