package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads images through a shared loader, optionally keeping them in a static table by path.
 */
public class ImageCache
{
    private static Hashtable  cache  = new Hashtable();

    private static DataLoader loader = null;

    /**
     * Set the datasource.
     * 
     * @param l The DataSource to use.
     */
    public static void setLoader(DataLoader l)
    {
        loader = l;
    }

    /**
     * Get an image stored under the specified path without caching it.
     * 
     * @param path The path of the image.
     * @return The loaded image.
     */
    public static Image getImage(String path)
    {
        return getImage(path, false);
    }

    /**
     * Get an image stored under the specified path.
     * 
     * @param path The path of the image.
     * @param keepInCache Put this image into cache?
     *            ATTENTION: This caches values. Use true only if you use a
     *            relatively low number of different images.
     * @return The loaded image.
     */
    public static Image getImage(String path, boolean keepInCache)
    {
        Image img = null;

        // Returns null when no loader is set yet or the path is null, instead of throwing.
        if ((path == null) || (loader == null))
        {
            return null;
        }

        img = (Image) cache.get(path);

        if (img == null)
        {
            try
            {
                InputStream stream = loader.openStream(path);
                // Any load failure is logged and null is returned; the stream is closed either way.
                try
                {
                    img = Image.createImage(stream);
                }
                finally
                {
                    stream.close();
                }

                // Uncached images are loaded again on every call.
                if (keepInCache)
                {
                    cache.put(path, img);
                }
            }
            catch (Exception e)
            {
                Log.log("Images.getImage(" + path + ", " + keepInCache + ") :"
                        + e.getMessage());
            }
        }

        return img;
    }

    /**
     * Empties the image cache.
     */
    public static void clearCache()
    {
        // Replaces the table rather than clearing it, so earlier references stay intact.
        cache = new Hashtable();
    }

}
