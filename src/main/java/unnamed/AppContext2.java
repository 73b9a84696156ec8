package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Singleton holding the loaders; each getter returns null until its loader has reported success.
 */
public class AppContext2 {
  private static AppContext2 si = new AppContext2();
  private CountryList store = new CountryList();
  private boolean storeLoaded;
  private PoiCategorySet settings = new PoiCategorySet();
  private boolean settingsLoaded;
  private boolean soundsLoaded;
  private SoundBank sounds = new SoundBank();
  private boolean bundleLoaded;
  private TextLoader bundle = new TextLoader();
  private ResourceLoader resources = new ResourceLoader();
  private boolean resourcesLoaded;

  private AppContext2() {
    storeLoaded = false;
    settingsLoaded = false;
    soundsLoaded = false;
    bundleLoaded = false;
    resourcesLoaded = false;
  }

  public static AppContext2 getInstance() {
    return si;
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

    buf = RecordStoreUtil.readRecordByName(rsName, rfName);
    if (buf != null) {
      return new ByteArrayInputStream(buf);
    }

    return getClass().getResourceAsStream(rfName);
  }

  public boolean loadAll() throws IOException {
    loadBase();
    loadMap();
    loadImages();
    loadFonts();
    loadSound();

    // checks if everything was loaded properly
    return (bundleLoaded && storeLoaded && settingsLoaded && resourcesLoaded && soundsLoaded);
  }

  private void loadFonts() {
    resourcesLoaded = resources.load();
  }

  public void loadSound() {
    soundsLoaded = sounds.load();
  }

  private void loadImages() throws IOException {
    settingsLoaded = settings.load();
  }

  private void loadMap() throws IOException {
    storeLoaded = store.load();
  }

  private void loadBase() throws IOException {
    bundleLoaded = bundle.load();
  }

  public CountryList getStore() {
    if (storeLoaded) {
      return store;
    }
    return null;
  }

  public PoiCategorySet getLayout() {
    if (settingsLoaded) {
      return settings;
    }
    return null;
  }

  public SoundBank getOptions() {
    if (soundsLoaded) {
      return sounds;
    }
    return null;
  }

  /**
   * Only loaders that reported success are unloaded; sounds and the bundle are never unloaded
   * here.
   */
  public void releaseAll() {
    if (storeLoaded && store != null)
      store.unload();
    if (settingsLoaded && settings != null)
      settings.unload();
    if (resourcesLoaded && resources != null)
      resources.unload();
  }


}
