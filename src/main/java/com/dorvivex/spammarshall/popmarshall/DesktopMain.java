package com.dorvivex.spammarshall.popmarshall;

import javax.swing.SwingUtilities;

/**
 * Starts the desktop program: the splash screen, then the main frame. init() reads the
 * configuration and checks the licence (the setup wizard opens when there is none). The frame
 * and the wizard are built on the event thread.
 */
public class DesktopMain
{
  public static void main(String[] args)
  {
    final SplashScreen splash = new SplashScreen(null, 400, 250, 3, "images/PopMarshallLogo.gif");
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        PopMarshallFrame frame = PopMarshallFrame.getInstance();
        frame.init();
        frame.setVisible(true);
        splash.dispose();
      }
    });
  }
}
