package unnamed;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the push-notification SDK's start-up builder. There is no push service here:
 * start() only logs which service it would start.
 */
public class ServiceConfig {

    public enum Kind {Notification}

    private final Context context;
    private Kind kind;
    private boolean enabled;

    private ServiceConfig(Context context) {
        this.context = context;
    }

    public static ServiceConfig builder(Context context) {
        return new ServiceConfig(context);
    }

    public ServiceConfig withKind(Kind kind) {
        this.kind = kind;
        return this;
    }

    public ServiceConfig withEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public void start() {
        if (enabled) {
            Log.i("ServiceConfig", kind + " service started for " + context.getPackageName());
        }
    }
}
