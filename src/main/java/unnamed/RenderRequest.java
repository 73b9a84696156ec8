package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One destination map: the view size and zoom level it was asked for, and the picture the server
 * sent back. The reply to the type-6 request carries the map as a PNG image in the payload of its
 * record; parse takes the record as it arrives and isReady tells when the map can be shown.
 */
public class RenderRequest {
    public int width;
    public int height;
    public byte level;
    public Image image;
    public boolean failed;

    public RenderRequest(int width, int height, byte level) {
        this.width = width;
        this.height = height;
        this.level = level;
    }

    /**
     * Returns 1 when the picture was read, or -1 when the payload is empty or not an image; a
     * failure leaves any picture read before in place.
     */
    public int parse(byte[] data) {
        if (data == null || data.length == 0) {
            failed = true;
            return -1;
        }
        // createImage throws for data it cannot decode as an image. Any exception here counts as a
        // failed parse.
        try {
            image = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            failed = true;
            return -1;
        }
        // failed is cleared on success, so it reflects only the last parse.
        failed = false;
        return 1;
    }

    public boolean isReady() {
        // True once any picture was read, even if a later parse set failed.
        return image != null;
    }
}
