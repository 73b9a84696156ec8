/* Part of the navigation server stand-in: Geocoding (2), POI search (3) and reverse geocode (10). */
package navserver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class Places {
    /** Answers a request of the given type into out; false when the type is not this part's. */
    static boolean answer(int type, DataInputStream in, DataOutputStream out) throws IOException {
        return false;
    }
}
