/*
 * Supplies a string map of parameters; AppLog stores it on its instance.
 */
package ob;

import java.util.Map;

public interface ParamsProvider {
    Map<String, String> getParams();
}
