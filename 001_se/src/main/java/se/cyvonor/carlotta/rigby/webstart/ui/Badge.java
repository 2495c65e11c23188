/*
 * Paints a rounded-rectangle badge icon in a settable color, with its count centered in black,
 * widening as the count gains digits. paintIcon sets up a disposable copy of the Graphics with
 * antialiasing and the host component's font and background, then hands it to render. Count and
 * color are plain fields, so the host has to repaint after changing them.
 */
package se.cyvonor.carlotta.rigby.webstart.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;
import java.util.Optional;

import javax.swing.Icon;

import se.cyvonor.carlotta.rigby.webstart.common.Util;

public class Badge implements Icon {

    private int count = 0;

    private Color color;

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // A null Graphics paints nothing. The copy from create is disposed in finally, so the
        // hints and font set here do not leak into the caller's Graphics.
        Optional.ofNullable(g)
                .map(Graphics::create)
                .map(Util.caster(Graphics2D.class))
                .ifPresent(scratchGraphics -> {
                    try {
                        Rectangle r = new Rectangle(x, y, getIconWidth(), getIconHeight());
                        scratchGraphics.setBackground(c.getBackground());
                        scratchGraphics.setFont(c.getFont());
                        scratchGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                RenderingHints.VALUE_ANTIALIAS_ON);
                        render(scratchGraphics, r);
                    } finally {
                        scratchGraphics.dispose();
                    }
                });
    }

    @Override
    public int getIconWidth() {
        // Adds 5 pixels per rounded decimal magnitude to a 10-pixel base. Count 3 gives log10
        // 0.48, rounded 0, width 15. Count 5 gives 0.70, rounded 1, width 20.
        return (int) (10 + 5 * ( 1 + Math.round(Math.log10(count))));
    }

    @Override
    public int getIconHeight() {
        return 15;
    }

    private void render(Graphics2D g2, Rectangle r) {
        // Clears the whole rectangle to the component background first, so the corners outside the
        // 12-pixel rounded arcs show background.
        g2.setColor(g2.getBackground());
        g2.fill(r);
        Shape badgeShape = new RoundRectangle2D.Float(r.x, r.y,
                r.width, r.height,
                12, 12);
        g2.setColor(color);
        g2.fill(badgeShape);
        // A count of zero or less draws only the colored shape. The text baseline sits one font
        // ascent below the top edge.
        if (count > 0) {
            String s = String.valueOf(count);
            FontMetrics fontMetrics = g2.getFontMetrics();
            int width = fontMetrics.stringWidth(s);
            g2.setColor(Color.BLACK);
            g2.drawString(s, r.x + (getIconWidth()-width)/2, r.y + fontMetrics.getAscent());
        }
    }
}
