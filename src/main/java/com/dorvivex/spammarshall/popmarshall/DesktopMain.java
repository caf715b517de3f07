package com.dorvivex.spammarshall.popmarshall;

/**
 * Starts the desktop program: the splash screen, then the main frame. init() reads the
 * configuration and checks the licence (the setup wizard opens when there is none).
 */
public class DesktopMain
{
  public static void main(String[] args)
  {
    SplashScreen splash = new SplashScreen(null, 400, 250, 3, "images/PopMarshallLogo.gif");
    PopMarshallFrame frame = PopMarshallFrame.getInstance();
    frame.init();
    frame.setVisible(true);
    splash.dispose();
  }
}
