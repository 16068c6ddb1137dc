// Stand-in for the phone's application manager and screen. It opens a 360x360 window, creates
// GameMIDlet and starts it, shows the canvas constructed last (com.a.a.d.b registers itself here)
// and turns keys, mouse and window events into that canvas's MIDP callbacks.
// The lifecycle and the canvas callbacks are protected, as in MIDP, so they are called by reflection.
package host;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import javax.microedition.midlet.MIDlet;

public final class Launcher extends Canvas
{
    private static final int WIDTH = 360;
    private static final int HEIGHT = 360;
    private static final BufferedImage screen = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
    private static com.a.a.d.b canvas;
    private static Launcher view;
    private static boolean pending;

    // Called by the canvas's constructor: the window shows the canvas constructed last.
    public static void setCurrent(com.a.a.d.b shown)
    {
        canvas = shown;
    }

    // repaint: a paint is pending until the event thread or serviceRepaints performs it.
    public static synchronized void requestRepaint()
    {
        if (view != null && !pending)
        {
            pending = true;
            EventQueue.invokeLater(new Runnable()
            {
                public void run()
                {
                    serviceRepaints();
                }
            });
        }
    }

    // serviceRepaints: performs the pending paint, if any, in the calling thread.
    public static synchronized void serviceRepaints()
    {
        if (pending)
        {
            pending = false;
            if (canvas != null)
            {
                call(canvas, com.a.a.d.b.class, "b", new com.a.a.d.i(screen).bb());
            }
            Graphics g = view.getGraphics();
            if (g != null)
            {
                view.paint(g);
                g.dispose();
            }
            Toolkit.getDefaultToolkit().sync();
        }
    }

    // Calls a method that `owner` declares (protected ones too) on target; an exception is printed.
    private static void call(Object target, Class<?> owner, String name, Object... args)
    {
        Class<?>[] types = new Class<?>[args.length];
        for (int k = 0; k < args.length; k++)
        {
            types[k] = args[k] instanceof Integer ? int.class : args[k] instanceof Boolean ? boolean.class : args[k].getClass();
        }
        try
        {
            Method m = owner.getDeclaredMethod(name, types);
            m.setAccessible(true);
            m.invoke(target, args);
        }
        catch (InvocationTargetException e)
        {
            e.getCause().printStackTrace();
        }
        catch (ReflectiveOperationException e)
        {
            e.printStackTrace();
        }
    }

    private static void toCanvas(String name, Object... args)
    {
        if (canvas != null)
        {
            call(canvas, com.a.a.d.b.class, name, args);
        }
    }

    // MIDP key code: arrows -1 up, -2 down, -3 left, -4 right; Enter -5; F1 -6, F2 -7 (soft keys);
    // any other key its character ('0'..'9' 48..57, '*' 42, '#' 35, letters); 0 for none.
    private static int keyCode(KeyEvent k)
    {
        switch (k.getKeyCode())
        {
        case KeyEvent.VK_UP:
            return -1;
        case KeyEvent.VK_DOWN:
            return -2;
        case KeyEvent.VK_LEFT:
            return -3;
        case KeyEvent.VK_RIGHT:
            return -4;
        case KeyEvent.VK_ENTER:
            return -5;
        case KeyEvent.VK_F1:
            return -6;
        case KeyEvent.VK_F2:
            return -7;
        default:
            return k.getKeyChar() == KeyEvent.CHAR_UNDEFINED ? 0 : k.getKeyChar();
        }
    }

    @Override
    public void paint(Graphics g)
    {
        g.drawImage(screen, 0, 0, getWidth(), getHeight(), null);
    }

    @Override
    public void update(Graphics g)
    {
        paint(g);
    }

    public static void main(String[] args) throws Exception
    {
        final Frame frame = new Frame("Game");
        view = new Launcher();
        view.setPreferredSize(new Dimension(WIDTH, HEIGHT));
        view.setFocusable(false);
        frame.add(view);
        frame.pack();
        frame.setFocusTraversalKeysEnabled(false);
        frame.addKeyListener(new KeyAdapter()
        {
            private final HashMap<Integer, Integer> pressed = new HashMap<Integer, Integer>();

            public void keyPressed(KeyEvent k)
            {
                int code = keyCode(k);
                if (code != 0)
                {
                    pressed.put(k.getKeyCode(), code);
                    toCanvas("p", code);
                }
            }

            // The release carries the code of its press: '*' is pressed as 42 even if Shift is up by
            // the time its key is released.
            public void keyReleased(KeyEvent k)
            {
                Integer code = pressed.remove(k.getKeyCode());
                if (code != null)
                {
                    toCanvas("q", code);
                }
            }
        });
        view.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent m)
            {
                toCanvas("e", m.getX() * WIDTH / view.getWidth(), m.getY() * HEIGHT / view.getHeight());
            }

            public void mouseReleased(MouseEvent m)
            {
                toCanvas("d", m.getX() * WIDTH / view.getWidth(), m.getY() * HEIGHT / view.getHeight());
            }
        });
        Class<?> type = Class.forName("GameMIDlet");
        Constructor<?> make = type.getDeclaredConstructor();
        make.setAccessible(true);
        final Object midlet = make.newInstance();
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent w)
            {
                call(midlet, MIDlet.class, "destroyApp", Boolean.TRUE);
                System.exit(0);
            }

            public void windowIconified(WindowEvent w)
            {
                toCanvas("aG");
            }

            public void windowDeiconified(WindowEvent w)
            {
                toCanvas("aF");
            }
        });
        frame.setVisible(true);
        call(midlet, MIDlet.class, "startApp");
    }
}
