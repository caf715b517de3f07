/*
 * Draws a label whose visible area is filled with a diagonal gradient from leftColor to
 * rightColor. It adds a solid leftColor strip along the bottom and paints the normal label text
 * over both. Neither the setters nor swapColors repaint, so a colour change shows at the next
 * paint.
 */
package com.dorvivex.spammarshall.gui.label;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class GradientLabel extends JLabel
{
  Color leftColor = new Color(0, 0, 128);
  /**
   * Field initializers run after the JLabel constructor, so this takes the label's background at
   * construction time; a later setBackground does not change it.
   */
  Color rightColor = getBackground();

  public GradientLabel()
  {
    super();
    this.setForeground(Color.WHITE);
    this.setVerticalTextPosition(SwingConstants.TOP);

  }

  public void paint(Graphics g)
  {
    Graphics2D g2 = (Graphics2D) g;
    Rectangle clip = this.getVisibleRect();
    Paint forePaint = g2.getPaint();
    GradientPaint gradient = new GradientPaint(clip.x, clip.y, leftColor, (int)
                                               clip.getWidth(),
                                               (int) clip.getHeight(), rightColor);
    g2.setPaint(gradient);
    g2.fill(clip);
    g2.setPaint(forePaint);

    // For a label 20 pixels high the strip starts at y 18 and is 20 high, so only rows 18 and 19
    // fall inside the label.
    Rectangle underline = new Rectangle(clip.x, (int) clip.getHeight() - 2, (int) clip.
                                        getWidth(),
                                        (int) clip.getHeight());
    // setColor replaces the gradient paint that was just restored, so the strip is filled solid
    // leftColor.
    g.setColor(leftColor);
    g2.fill(underline);
    // Text and icon are painted last so they sit over the gradient and the strip.
    super.paint(g);
  }
  public void setLeftColor(Color c)
  {
    leftColor = c;
  }
  public void setRightColor(Color c)
  {
    rightColor = c;
  }

  public void swapColors()
  {
    Color tempColor = leftColor;
    leftColor = rightColor;
    rightColor = tempColor;
  }

}
