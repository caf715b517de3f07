/*
 * Draws a label with a one-pixel line along its bottom edge, filled with a diagonal gradient from
 * leftColor to rightColor, then paints the normal label over it. Only that line is coloured, not
 * the background. Colour changes take effect at the next repaint.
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

public class UnderlinedLabel extends JLabel
{
  Color leftColor = new Color(0, 0, 128);
  Color rightColor = getBackground();

  public UnderlinedLabel()
  {
    super();
    this.setVerticalTextPosition(SwingConstants.TOP);

  }

  public void paint(Graphics g)
  {
    Graphics2D g2 = (Graphics2D) g;
    Rectangle clip = this.getVisibleRect();
    Paint forePaint = g2.getPaint();
    GradientPaint gradient = new GradientPaint(clip.x,
        clip.y,
        leftColor,
        (int) clip.getWidth(),
        (int) clip.getHeight(),
        rightColor);
    g2.setPaint(gradient);

    // For a label 20 pixels high the rectangle starts at y 19, so only the last pixel row lies
    // inside the label and carries the gradient.
    Rectangle underline = new Rectangle(clip.x,
        (int) clip.getHeight() - 1,
        (int) clip.getWidth(),
        (int) clip.getHeight());
    g2.fill(underline);

    // The original paint is put back before super.paint so the label's own drawing does not
    // inherit the gradient.
    g2.setPaint(forePaint);
    super.paint(g);
  }

  public void setLeftColor(Color leftColor)
  {
    this.leftColor = leftColor;
  }

  public void setRightColor(Color rightColor)
  {
    this.rightColor = rightColor;
  }

  public void switchColorOrientation()
  {
    Color tempColor = leftColor;
    leftColor = rightColor;
    rightColor = tempColor;
  }
}
