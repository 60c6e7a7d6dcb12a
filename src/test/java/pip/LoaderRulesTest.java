package pip;

import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AssetLoader;
import unnamed.TextScroller;

/** The loader of script layers, in the MIDlet (at its login form) with its game loop stopped. */
public class LoaderRulesTest {

  @BeforeClass
  public static void stopTheGameLoop() throws Exception {
    Play.startClientStopped();
  }

  @Test
  public void waitBoxTheLoaderClearsDuringAnUpdateIsLetGo() {
    AssetLoader.waitDialog = new TextScroller("Подождите ...") {
      public void update() {
        // the loader thread ends its queue at this moment
        AssetLoader.waitDialog = null;
      }
    };
    AssetLoader.update();
    assertNull(AssetLoader.waitDialog);
  }
}
