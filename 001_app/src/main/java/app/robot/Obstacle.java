package app.robot;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

// Round object (a cylinder) on the track, pushed by the robots and their grippers.
public final class Obstacle extends Component {
    // World position of the centre, and the drawing angle.
    public double x, y, angle;
    // Diameter in mm; 4.355 converts it to world units.
    public double size;
    
    private double zoom;
    
    // Not added to the scene here: the scene adds it, and Game also keeps plain poses.
    public Obstacle(DrawingCanvas world) {
        zoom = world.zoom;
    }
    
    public final void setPosition(double x, double y) {
        this.x = x;
        this.y = y;
        refresh();
    }
    
    public final void moveBy(double dx, double dy) {
        setPosition(x + dx, y + dy);
    }
    
    public final void setDiameter(double size) {
        this.size = size;
        refresh();
    }
    
    public final void setScale(double zoom) {
        this.zoom = zoom;
        refresh();
    }
    
    public final void setAngle(double angle) {
        this.angle = angle;
        repaint();
    }
    
    public final void update() {
        refresh();
    }
    
    // Places the component at the zoomed position, centred on x, y, and repaints it.
    public final void refresh() {
        double diameter = size * 4.355 * zoom;
        setSize((int)diameter + 2, (int)diameter + 2);
        setLocation((int)(x * zoom - diameter / 2), (int)(y * zoom - diameter / 2));
        repaint();
    }
    
    @Override
    public final void paint(Graphics g) {
        Graphics2D g2d = (Graphics2D)g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int d = getWidth() - 2;
        g2d.setColor(new Color(90, 90, 200));
        g2d.fillOval(0, 0, d, d);
        g2d.setColor(new Color(40, 40, 120));
        g2d.drawOval(0, 0, d, d);
        // A mark from the centre shows the angle.
        g2d.rotate(angle, d / 2.0, d / 2.0);
        g2d.drawLine(d / 2, d / 2, d / 2, 0);
    }
}
