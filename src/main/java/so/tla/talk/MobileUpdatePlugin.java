package so.tla.talk;

import com.getcapacitor.CapacitorPlugin;
import com.getcapacitor.Plugin;

/**
 * Registered under "MobileUpdate"; it offers the page no methods of its own yet.
 */
@CapacitorPlugin(name = "MobileUpdate")
public class MobileUpdatePlugin extends Plugin {
}
