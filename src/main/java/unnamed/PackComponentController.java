/*
 * Declares a contract that supplies pack identifiers and changes a component's enabled state,
 * failing with StickerPackException.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public interface PackComponentController {
    List<String> getPackIdentifiers();

    void setComponentEnabled(Context context, ComponentName componentName, int enabledSetting) throws StickerPackException;
}
