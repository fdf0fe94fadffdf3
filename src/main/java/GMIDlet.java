import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. The first startApp publishes it through instance and builds the
 * GameScreen, which makes itself current and runs its own loop; later calls only resume.
 */
public class GMIDlet extends MIDlet {
    static GMIDlet instance;

    protected void startApp() {
        if (instance == null) {
            instance = this;
            new GameScreen();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Called by the game loop when it exits.
     */
    static void shutdown() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
