import javax.microedition.lcdui.Graphics;

/**
 * State 0, the first screen: asks whether sound is wanted before anything plays. The left soft
 * key answers yes and the right soft key no; either answer starts the white wipe (state 3).
 */
public final class MainMenu {
    private final GameScreen screen;

    MainMenu(GameScreen screen) {
        this.screen = screen;
    }

    final void draw(Graphics g) {
        Game.fillRect(0, 0, Game.layout[4], Game.layout[5], 0);
        Game.drawText(g, "是否开启音乐？", Game.layout[8], Game.layout[11], Graphics.TOP | Graphics.HCENTER, 16777215);
        Game.drawText(g, "是", 2, Game.layout[5] - 2, Graphics.BOTTOM | Graphics.LEFT, 16777215);
        Game.drawText(g, "否", Game.layout[4] - 2, Game.layout[5] - 2, Graphics.BOTTOM | Graphics.RIGHT, 16777215);
    }

    final void update() {
        if (GameScreen.isKeyPressed(65536)) {
            Game.musicOn = true;
        } else if (GameScreen.isKeyPressed(131072)) {
            Game.musicOn = false;
        } else {
            return;
        }
        // The wipe in state 3 is timed by Game.time from zero.
        Game.time = 0L;
        screen.setState(3);
    }
}
