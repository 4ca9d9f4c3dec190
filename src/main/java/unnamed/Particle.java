/*
 * Snow particle for the menu. The constructor places it at a random point on the right or bottom
 * edge, picks a speed and appends itself to the given list. Each draw paints it at its current
 * point, then moves it up and to the left.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Particle
{
    private Image image;
    public int x;
    public int y;
    private int dx;
    private int dy;
    
    public Particle(final MainMenuScreen2 menuScreen, final Vector particles, final Image image) {
        // Makes a new shared Random when onShow has cleared it.
        if (MainMenuScreen2.getSharedRandom() == null) {
            MainMenuScreen2.setSharedRandom(new Random());
        }
        this.image = image;
        // Half of the particles start on the right edge with y from 101 to 360, and the rest start
        // on the bottom edge with x from 441 to 640.
        if (MainMenuScreen2.getSharedRandom().nextInt() % 2 == 0) {
            this.x = 640;
            this.y = 360 - Math.abs(MainMenuScreen2.getSharedRandom().nextInt() % 260);
        }
        else {
            this.x = 640 - Math.abs(MainMenuScreen2.getSharedRandom().nextInt() % 200);
            this.y = 360;
        }
        // About one in five is fast, with dx 4..7 and dy 3..8; the others get dx 2..3 and dy 2..4.
        if (MainMenuScreen2.getSharedRandom().nextInt() % 5 == 0) {
            this.dx = Math.abs(MainMenuScreen2.getSharedRandom().nextInt() % 4) + 4;
            this.dy = Math.abs(MainMenuScreen2.getSharedRandom().nextInt() % 6) + 3;
        }
        else {
            this.dx = Math.abs(MainMenuScreen2.getSharedRandom().nextInt() % 2) + 2;
            this.dy = Math.abs(MainMenuScreen2.getSharedRandom().nextInt() % 3) + 2;
        }
        particles.addElement(this);
    }
    
    public final void draw(final Graphics graphics) {
        graphics.drawImage(this.image, this.x, this.y, 0);
        this.x -= this.dx;
        this.y -= this.dy;
    }
}
