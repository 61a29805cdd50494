// Example host standing in for the browser: it does for the lvbook applet what a browser's
// Java plug-in does with an applet tag, and no more.
// java -cp target/classes lvbookviewer WIDTH HEIGHT [NAME=VALUE ...]
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Frame that holds one lvbook applet and acts as both its stub and its context: it serves
 * parameters, a base URL and images, and prints document and status requests to standard output
 * rather than acting on them.
 */
public final class lvbookviewer extends Frame implements AppletStub, AppletContext {
   final Map<String, String> parameters = new HashMap<>();
   /**
    * Document base and code base are both this URL, the current working directory as a file URL,
    * which is why the constructor declares MalformedURLException.
    */
   final URL base = new File("").getAbsoluteFile().toURI().toURL();
   final lvbook applet = new lvbook();
   boolean active;

   public static void main(String[] args) throws MalformedURLException {
      new lvbookviewer(args);
   }

   lvbookviewer(String[] args) throws MalformedURLException {
      // Arguments from index 2 on are split at their first '=', so "=dddddd" gives the empty name
      // "" and later '=' signs stay in the value; a repeated name keeps its last value, and an
      // argument with no '=' makes substring(0, -1) throw.
      for (int index = 2; index < args.length; ++index) {
         int split = args[index].indexOf('=');
         this.parameters.put(args[index].substring(0, split), args[index].substring(split + 1));
      }

      // The stub is set before init so the applet can read parameters there; then pack sizes the
      // frame from the preferred size, and active turns true just before start, as a browser would
      // do.
      this.applet.setStub(this);
      // Width and height must be present and decimal, or this throws before any window appears.
      this.applet.setPreferredSize(new Dimension(Integer.parseInt(args[0]), Integer.parseInt(args[1])));
      this.add(this.applet);
      this.pack();
      this.applet.init();
      this.active = true;
      this.applet.start();
      this.addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent event) {
            // isActive turns false before stop and destroy, and only then does the process exit.
            lvbookviewer.this.active = false;
            lvbookviewer.this.applet.stop();
            lvbookviewer.this.applet.destroy();
            System.exit(0);
         }
      });
      this.setVisible(true);
   }

   public boolean isActive() {
      return this.active;
   }

   public URL getDocumentBase() {
      return this.base;
   }

   public URL getCodeBase() {
      return this.base;
   }

   public String getParameter(String name) {
      return this.parameters.get(name);
   }

   public AppletContext getAppletContext() {
      return this;
   }

   /**
    * Resize requests are ignored, so the frame keeps its packed size.
    */
   public void appletResize(int width, int height) {
   }

   public AudioClip getAudioClip(URL url) {
      return null;
   }

   public Image getImage(URL url) {
      return Toolkit.getDefaultToolkit().getImage(url);
   }

   public Applet getApplet(String name) {
      return null;
   }

   public Enumeration<Applet> getApplets() {
      return Collections.emptyEnumeration();
   }

   public void showDocument(URL url) {
      // Without a target the request is passed on with "_self".
      this.showDocument(url, "_self");
   }

   public void showDocument(URL url, String target) {
      // Printed as "show: URL TARGET", the line the tests match.
      System.out.println("show: " + url + " " + target);
   }

   public void showStatus(String status) {
      System.out.println("status: " + status);
   }

   public void setStream(String key, InputStream stream) {
   }

   public InputStream getStream(String key) {
      return null;
   }

   public Iterator<String> getStreamKeys() {
      return Collections.emptyIterator();
   }
}
