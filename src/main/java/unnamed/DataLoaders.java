package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Singleton holding the loaders; each getter returns null until its loader has reported success.
 */
public class DataLoaders {
  /**
   * Created when the class loads; every loader object exists from then on, even before its data is
   * read.
   */
  private static DataLoaders sharedInstance = new DataLoaders();
  private CountryList store = new CountryList();
  private boolean storeLoaded;
  private PoiCategorySet categoryStore = new PoiCategorySet();
  private boolean categoriesLoaded;
  private boolean soundsLoaded;
  private SoundBank sounds = new SoundBank();
  private boolean textLoaded;
  private TextLoader textStore = new TextLoader();
  private ResourceLoader resources = new ResourceLoader();
  private boolean resourcesLoaded;

  private DataLoaders() {
    storeLoaded = false;
    categoriesLoaded = false;
    soundsLoaded = false;
    textLoaded = false;
    resourcesLoaded = false;
  }

  public static DataLoaders getInstance() {
    return sharedInstance;
  }


  /**
   * Gets an input stream for a resource. The resource can be stored in the record store with rsName or
   * with rfName in the jar file
   *
   * @param rsName resource name in the record store
   * @param rfName resource name in the resource file
   */
  public InputStream openResource(String rsName, String rfName) {
    byte[] buf = null;

    // A copy in the record store takes precedence over the jar resource, and that copy is read
    // fully into memory.
    buf = RecordStoreUtil.readRecordByName(rsName, rfName);
    if (buf != null) {
      return new ByteArrayInputStream(buf);
    }

    // Class.getResourceAsStream gives null when the jar has no such resource; a name without a
    // leading "/" resolves against this class's package.
    return getClass().getResourceAsStream(rfName);
  }

  /**
   * A step that returns false does not stop the later steps, but an exception from one does. The
   * result is true only when all five succeeded.
   */
  public boolean loadAll() throws IOException {
    loadText();
    loadStore();
    loadCategories();
    loadResources();
    loadSound();

    // checks if everything was loaded properly
    return (textLoaded && storeLoaded && categoriesLoaded && resourcesLoaded && soundsLoaded);
  }

  private void loadResources() {
    resourcesLoaded = resources.load();
  }

  public void loadSound() {
    soundsLoaded = sounds.load();
  }

  private void loadCategories() throws IOException {
    categoriesLoaded = categoryStore.load();
  }

  /**
   * The store is the country list used by the address search.
   */
  private void loadStore() throws IOException {
    storeLoaded = store.load();
  }

  private void loadText() throws IOException {
    textLoaded = textStore.load();
  }

  public CountryList getStore() {
    if (storeLoaded) {
      return store;
    }
    return null;
  }

  public PoiCategorySet getCategories() {
    if (categoriesLoaded) {
      return categoryStore;
    }
    return null;
  }

  public SoundBank getSounds() {
    if (soundsLoaded) {
      return sounds;
    }
    return null;
  }

  /**
   * Only loaders that reported success are unloaded; sounds and the text are never unloaded
   * here.
   */
  public void releaseAll() {
    // The loaded flags stay set, so the getters still return these loaders. CountryList reads its
    // data again on next use.
    if (storeLoaded && store != null)
      store.unload();
    if (categoriesLoaded && categoryStore != null)
      categoryStore.unload();
    if (resourcesLoaded && resources != null)
      resources.unload();
  }


}
