// Stand-in for the browser's applet host (the Java Plug-in, or the JDK's former appletviewer), which
// cannot be had here. It takes the page RECEIVEPAYMENT answered: a file (the page, or the whole
// PSApiResult reply with its URL-encoded PackagedContent) or the URL-encoded text itself. It reads the
// <applet> tag's code, width and height and its <param>s, loads the applet's class from the class path
// (the tag's codebase and archive name nothing this machine serves), and runs it in a frame, init()
// then start(), as a browser's applet host would. showDocument prints the address it is sent to.
// Closing the frame stops and destroys the applet and ends the program.
package appletviewer;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer implements AppletStub, AppletContext
{
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(?:'([^']*)'|\"([^\"]*)\"|([^\\s>]+))");

    private final Map params = new HashMap();
    private final URL documentBase;
    private final Applet applet;

    public static void main(String[] args) throws Exception
    {
        if (args.length != 1)
        {
            System.out.println("usage: AppletViewer <file of the page or reply> | <URL-encoded page>");
            return;
        }
        File file = new File(args[0]);
        String page = file.isFile() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : args[0];
        Matcher content = Pattern.compile("<PackagedContent[^>]*>([^<]*)</PackagedContent>").matcher(page);
        if (content.find())
            page = content.group(1);
        if (page.indexOf("<applet") < 0)
            page = URLDecoder.decode(page, "UTF-8");
        new AppletViewer(page, (file.isFile() ? file.getAbsoluteFile().getParentFile() : new File(".")).toURI().toURL());
    }

    AppletViewer(String page, URL documentBase) throws Exception
    {
        this.documentBase = documentBase;
        Matcher tag = Pattern.compile("<applet\\s([^>]*)>").matcher(page);
        if (!tag.find())
            throw new IllegalArgumentException("no <applet> tag in " + page);
        Map attributes = attributes(tag.group(1));
        Matcher param = Pattern.compile("<param\\s([^>]*)>").matcher(page.substring(tag.end()));
        while (param.find())
        {
            Map p = attributes(param.group(1));
            params.put(((String) p.get("name")).toLowerCase(), p.get("value"));
        }
        String code = ((String) attributes.get("code")).replaceFirst("\\.class$", "");
        applet = (Applet) Class.forName(code).newInstance();
        applet.setStub(this);

        final Frame frame = new Frame("Applet: " + code);
        frame.add(applet);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                applet.stop();
                applet.destroy();
                frame.dispose();
                System.exit(0);
            }
        });
        appletResize(Integer.parseInt((String) attributes.get("width")), Integer.parseInt((String) attributes.get("height")));
        applet.init();
        frame.pack();
        frame.setVisible(true);
        applet.start();
    }

    private static Map attributes(String text)
    {
        Map result = new HashMap();
        Matcher m = ATTRIBUTE.matcher(text);
        while (m.find())
            result.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4));
        return result;
    }

    // AppletStub
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return documentBase; }
    /**
     * The page's folder, not the tag's codebase as in a browser's applet host.
     */
    public URL getCodeBase() { return documentBase; }
    public String getParameter(String name) { return (String) params.get(name.toLowerCase()); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { applet.setPreferredSize(new Dimension(width, height)); }

    // AppletContext
    public AudioClip getAudioClip(URL url) { return null; }
    /**
     * null here; a browser's host loads the image the URL names.
     */
    public Image getImage(URL url) { return null; }
    /**
     * null for any name; an applet host finds the page's applets by name.
     */
    public Applet getApplet(String name) { return null; }
    public Enumeration getApplets() { Vector v = new Vector(); v.addElement(applet); return v.elements(); }
    public void showDocument(URL url) { showDocument(url, "_self"); }
    public void showDocument(URL url, String target) { System.out.println("showDocument " + url + " " + target); }
    public void showStatus(String status) { System.out.println(status); }
    /**
     * Streams are dropped here; an applet host's context keeps them.
     */
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator getStreamKeys() { return null; }
}
