/*
 * Shows an undecorated, transparent splash dialog with a background image, two centred labels and
 * a thin progress bar. The constructor builds and displays it at once, and callers then report
 * progress through setProgress, which stores the value and repaints the bar through paint.
 */
package valneLor;

import static valneLor.EditorLayout.loadFont;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import app.ui.CanvasHost;
import app.ui.ComponentPainter;

public class SplashScreen extends JDialog implements ComponentPainter
{
    /**
     * This dialog is passed to the host as its painter, so the bar is drawn by paint below.
     */
    private CanvasHost
        progressBar;
    
    private double
        progress;
    
    public SplashScreen()
    {
        setUndecorated(true);
        setBackground(new Color(0, 0, 0, 0));
        
        progressBar = new CanvasHost(this);
        progressBar.setBounds(0, 380, 400, 8);
        
        JLabel site = new JLabel("www.robots.example");
        site.setFont(loadFont("Comfortaa", Font.BOLD, 16));
        int h = site.getFontMetrics(site.getFont()).getHeight();
        // The labels stack upward from the bar at y 380: the site label sits directly above it and
        // the title above that.
        site.setBounds(0, 380 - h, 400, h);
        site.setForeground(Color.BLUE);
        site.setHorizontalAlignment(JLabel.CENTER);
        
        JLabel label = new JLabel("RobiSoft V6.0.5");
        label.setFont(loadFont("Comfortaa", Font.BOLD, 32));
        h = label.getFontMetrics(label.getFont()).getHeight();
        label.setBounds(0, 380 - site.getHeight() - h, 400, h);
        label.setHorizontalAlignment(JLabel.CENTER);
        
        ImageIcon image = new ImageIcon(SplashScreen.class.getResource("/Recursos/SplashScreen/Fondo.gif"));
        
        JLabel background = new JLabel(image);
        background.setBounds(0, 0, image.getIconWidth(), image.getIconHeight());
        
        JPanel panel = new JPanel();
        panel.setPreferredSize(new Dimension(image.getIconWidth(), image.getIconHeight()));
        // A null layout keeps the absolute bounds, and the background is added last so that it is
        // painted beneath the other components.
        panel.setLayout(null);
        panel.setOpaque(false);
        panel.setBackground(new Color(0, 0, 0, 0));
        panel.add(site);
        panel.add(label);
        panel.add(progressBar);
        panel.add(background);
        
        add(panel);
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }
    
    public final void setProgress(double value)
    {
        // A value of 1 or more turns the bar green; below 1 it is drawn in cyan.
        progress = value;
        progressBar.repaint();
    }
    
    @Override
    public final void paint(JComponent component, Graphics2D graphics)
    {
        graphics.setColor(Color.DARK_GRAY);
        graphics.fillRect(0, 0, component.getWidth(), component.getHeight());
        
        if(progress < 1.0)
            graphics.setColor(new Color(0, 200, 200));
        else
            graphics.setColor(Color.GREEN);
        
        // The fill width is progress times the inner width: on the 400-wide bar, progress 0.5
        // fills 198 pixels from x 2, and the 10-pixel red marker then spans x 193 to 203.
        graphics.fillRect(2, 2, (int)(progress * (component.getWidth() - 4)), component.getHeight() - 4);
        
        graphics.setColor(Color.RED);
        graphics.fillRect((int)(progress * (component.getWidth() - 4)) - 5, 2, 10, component.getHeight() - 4);
    }
}
