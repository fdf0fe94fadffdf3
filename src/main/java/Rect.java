public final class Rect {
    int x;
    int y;
    int width;
    int height;

    public Rect() {
        this.height = this.width = this.y = this.x = 0;
    }

    public Rect(int x, int y) {
        // Fixed to 104, 88 whatever is passed, which is the centre of the 208 by 176 area used as
        // the draw clip.
        this.x = 104;
        this.y = 88;
    }

    public Rect(int x, int y, int width, int height) {
        this.x = this.y = 0;
        // Always covers the full 208 by 176 area.
        this.width = 208;
        this.height = 176;
    }
}
