/* Part of the navigation server stand-in: Traffic on the route the stand-in gave (14). */
package navserver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class Traffic {
    /** Answers a request of the given type into out; false when the type is not this part's. */
    static boolean answer(int type, DataInputStream in, DataOutputStream out) throws IOException {
        return false;
    }
}
