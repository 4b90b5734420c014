/*
 * A titled photo request, Serializable so it can be placed in an Intent or Bundle.
 */
package hiring;

import java.io.Serializable;

/** A photo a new driver is asked for, such as a document page. */
public class HiringRequest implements Serializable {
    public String title;

    public HiringRequest(String title) {
        this.title = title;
    }
}
