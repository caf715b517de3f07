package com.dorvivex.spammarshall.popmarshall;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.ImageIcon;

/**
 * Splash screen for Pop Marshall
 */
public class SplashScreen extends Window implements Runnable {
        
    /**
     * Image filename to splash on screen
     */
    private String imageFile = "images/PopMarshallLogo.gif";

    /**
     * Thread that keeps the splash window visible for the delay
     */
    private Thread splashThread = null;

    /**
     * Parent frame of the splash window
     */
    private Frame parentFrame = null;

    /**
     * Number of milliseconds this splash window will be displayed
     */
    private int delayMillis = 0;
    
    /**
     * Toolkit, used to position the splash window in the middle of the screen
     */
    private Toolkit toolkit = null;

    /**
     * Construct a Splash screen to be displayed on the screen
     */
    public SplashScreen(Frame f, int w, int h, int delay, String imageFile) {

        super(f);

        // Replaces the default path. The image is looked up through the system class loader each
        // time paint runs.
        this.imageFile = imageFile;       
        
        // First retrieve the dimensions of the screen
        toolkit = Toolkit.getDefaultToolkit();
        Dimension d = toolkit.getScreenSize();

        setSize(w, h);
        // Centres the window; for example, a 1280x1024 screen with w 400 and h 300 gives location
        // (440, 362).
        setLocation(d.width / 2 - w / 2, d.height / 2 - h / 2);

        // delay is given in seconds; 3 becomes 3000 ms.
        delayMillis = delay * 1000;
        parentFrame = f;
        
        // Started from the constructor, so the window shows, waits and disposes itself without any
        // further call.
        splashThread = new Thread(this);
        splashThread.start();
    }

    /**
     * Paint the splash image
     */
    public void paint(Graphics g) {

        ImageIcon icon = null;
        
        try {
            
            // If the resource is not found, getSystemResource gives null and the ImageIcon
            // constructor throws. The exception is caught and nothing is drawn.
            icon = new ImageIcon(ClassLoader.getSystemResource(imageFile));
            
        } catch (Exception e) {            
            e.printStackTrace();
        } 

        if (icon != null) {
            g.drawImage(icon.getImage(), 0, 0, this);
        }
    }


    /**
     * Show the splash window for the specified delay, then dispose of it
     */
    public void run() {

        // Only false once splashThread is null.
        if (splashThread instanceof Thread) {

            setVisible(true);
            
            try {
                
                Thread.sleep(delayMillis);

            } catch(Exception ex) {                
                // Even when the sleep is interrupted, the finally block still hides and disposes
                // the window.
                return;
            } finally {
                
                setVisible(false);
                splashThread = null;
                
                dispose();
            }
        }
    }
}
