// Stand-in for the MIDlet base class (MIDP javax.microedition.midlet.MIDlet) that GameMIDlet extends.
// host.Launcher calls the lifecycle; the app's properties come from /game.jad on the class path.
package javax.microedition.midlet;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public abstract class MIDlet
{
    private Properties properties;

    protected MIDlet()
    {
    }

    protected abstract void startApp();

    protected abstract void pauseApp();

    protected abstract void destroyApp(boolean unconditional);

    // getAppProperty: a "Key: value" line of /game.jad, or null
    public String P(String key)
    {
        if (properties == null)
        {
            properties = new Properties();
            try (InputStream in = MIDlet.class.getResourceAsStream("/game.jad"))
            {
                if (in != null)
                {
                    properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return properties.getProperty(key);
    }

    // platformRequest: there is no browser here, so the request is only printed
    public boolean Q(String url)
    {
        System.out.println("platform request: " + url);
        return false;
    }

    // Ends the program.
    public void notifyDestroyed()
    {
        System.exit(0);
    }
}
