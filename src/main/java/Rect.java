/**
 * A mutable box with a position and a size; the two-argument constructor leaves width and height
 * at 0.
 */
public final class Rect {
    int x;
    int y;
    int width;
    int height;

    public Rect() {
        this.height = this.width = this.y = this.x = 0;
    }

    public Rect(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
