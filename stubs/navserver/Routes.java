/* Part of the navigation server stand-in: Routing (4). */
package navserver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class Routes {
    /** Answers a request of the given type into out; false when the type is not this part's. */
    static boolean answer(int type, DataInputStream in, DataOutputStream out) throws IOException {
        return false;
    }
}
