/*
 * A square component, twice the robot radius on each side, draws a faded, rotated robot body image
 * on a drawing canvas. setPosition stores world coordinates and an angle, and updateLocation turns
 * them into a pixel location through the canvas zoom. paint redraws the image using the stored
 * angle and the current zoom.
 */
package app.robot;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

// Semi-transparent robot image placed on the drawing canvas.
public final class RobotSprite extends Component {
    public double posX, posY, angle;
    
    private int imageLeft, imageRight, imageTop, imageBottom;
    
    public DrawingCanvas world;
    public RobotView robot;
    
    public RobotSprite(DrawingCanvas graph, RobotView robot) {
        world = graph;
        this.robot = robot;
        
        setVisible(false);
        resize();
        updateLocation();
        
        world.add(this);
    }
    
    public final void resize() {
        setSize((int)(2 * RobotView.radius), (int)(2 * RobotView.radius));
        updateLocation();
    }
    
    private void updateLocation() {
        // Centres the sprite on the zoomed point, subtracting the unzoomed radius; with zoom 2,
        // posX 50 and radius 20, the left edge is 80.
        setLocation((int)((posX * world.zoom) - RobotView.radius), (int)((posY * world.zoom) - RobotView.radius));
        repaint();
    }
    
    public final void setPosition(double x, double y, double angle) {
        posX = x;
        posY = y;
        this.angle = angle;
        
        updateLocation();
    }
    
    // Paint the sprite.
    @Override
    public final void paint(Graphics g) {
        Graphics2D g2d = (Graphics2D)g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        // Rotates about the component's centre, which is (radius, radius) because the size is
        // twice the radius.
        g2d.rotate(angle, RobotView.radius, RobotView.radius);
        
        // Scale the image's destination rectangle by the zoom.
        imageLeft = (int)(1000 * world.zoom);
        imageRight = imageLeft + (int)(400 * world.zoom);
        imageTop = (int)(825 * world.zoom);
        imageBottom = imageTop + (int)(540 * world.zoom);
        
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3F));
        // Scales the image's 400 by 540 source region into the zoomed rectangle at 30 percent
        // opacity.
        g2d.drawImage(robot.bodyIcon.getImage(), imageLeft, imageTop, imageRight, imageBottom, 0, 0, 400, 540, null);
    }
}
