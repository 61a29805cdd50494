/*
 * Tests lvbook end to end through lvbookviewer: five single-colour PNG pages are written to a
 * temporary folder once, and System.out is redirected to a shared buffer so the host's "show:" and
 * "status:" lines can be checked. Each test opens a fresh viewer with open, sends mouse events
 * straight to the applet and checks the back-buffer pixels and the applet's fields. close stops
 * the applet and disposes of the frame after every test.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Starts lvbook through the example host, 200 x 100, with plain-colour 50 x 50 pages.
// The empty-named parameter is the background and the separator too: the page paths,
// links and targets below hold none of its characters ('d' and '7').
class lvbooktest {
   static final int[] COLOURS = {0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0x00ffff};
   static final int BACKGROUND = 0xdddddd;
   /**
    * Passed as a whole argument, so its name is the empty string and its value is "dddddd".
    */
   static final String HEX = "=dddddd";
   static final ByteArrayOutputStream output = new ByteArrayOutputStream();
   static File folder;
   lvbookviewer viewer;
   lvbook applet;

   @BeforeAll
   static void makePages() throws IOException {
      // Autoflush lets printed lines reach the buffer as soon as they are written.
      System.setOut(new PrintStream(output, true));
      folder = new File(System.getProperty("java.io.tmpdir"), "lvbook-test");
      folder.mkdirs();
      for (int index = 0; index < COLOURS.length; ++index) {
         BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
         for (int x = 0; x < 50; ++x) {
            for (int y = 0; y < 50; ++y) {
               image.setRGB(x, y, COLOURS[index]);
            }
         }
         // Page numbers are 1-based, so colour index 0 becomes p1.png.
         ImageIO.write(image, "png", page(index + 1));
      }
   }

   static File page(int number) {
      return new File(folder, "p" + number + ".png");
   }

   void open(String value, int pages, String... specs) throws Exception {
      // open(HEX, 4) gives {"200", "100", "=dddddd", "1=.../p1.png", ... "4=.../p4.png"}, and any
      // given spec replaces the plain path for the first pages.
      String[] args = new String[3 + pages];
      args[0] = "200";
      args[1] = "100";
      args[2] = value;
      for (int number = 1; number <= pages; ++number) {
         args[2 + number] = number + "=" + (number <= specs.length ? specs[number - 1] : page(number).getPath());
      }
      // Cleared before the viewer starts, so only lines from this opening can match.
      output.reset();
      this.viewer = new lvbookviewer(args);
      this.applet = this.viewer.applet;
   }

   @AfterEach
   void close() {
      this.applet.stop();
      this.viewer.dispose();
   }

   int pixel(int x, int y) {
      // The mask drops the alpha byte so values compare with the plain RGB colours.
      return ((BufferedImage)this.applet.backBuffer).getRGB(x, y) & 0xffffff;
   }

   void waitFor(BooleanSupplier condition) throws InterruptedException {
      // Polls every 10 ms for up to 5 s, then checks once more so that a timeout fails the test.
      long deadline = System.currentTimeMillis() + 5000;
      while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
         Thread.sleep(10);
      }
      assertTrue(condition.getAsBoolean());
   }

   boolean printed(String line) {
      // Whole lines must match, so "status: " only matches an empty status.
      return output.toString().lines().anyMatch(line::equals);
   }

   void mouse(int id, int x, int y) {
      this.applet.dispatchEvent(new MouseEvent(this.applet, id, System.currentTimeMillis(), 0, x, y, 1, false));
   }

   // a click, then the page thread's answer to it
   void click(int x) throws InterruptedException {
      // At mid-height, x = 50 lies in the left half and x = 150 in the right half of the
      // 200-pixel-wide applet.
      this.mouse(MouseEvent.MOUSE_RELEASED, x, 50);
      waitFor(() -> this.applet.pendingDirection == 0);
   }

   @Test
   void opensOnTheFirstSpread() throws Exception {
      open(HEX, 4);
      assertEquals(BACKGROUND, pixel(0, 0));
      assertEquals(COLOURS[0], pixel(50, 50));
      assertEquals(COLOURS[1], pixel(150, 50));
      // margins, gutter and label height read "dddddd" as decimal: 0, so each page is centred in its half
      assertEquals(COLOURS[0], pixel(25, 25));
      assertEquals(BACKGROUND, pixel(24, 25));
      assertEquals(COLOURS[1], pixel(125, 74));
      assertEquals(BACKGROUND, pixel(125, 75));
      assertTrue(printed("5"));
   }

   @Test
   void clicksTurnThePages() throws Exception {
      open(HEX, 5);
      click(50);
      // Going back from the first spread leaves the index at 0.
      assertEquals(0, this.applet.currentIndex);
      click(150);
      assertEquals(COLOURS[2], pixel(50, 50));
      assertEquals(COLOURS[3], pixel(150, 50));
      click(150);
      assertEquals(COLOURS[4], pixel(50, 50));
      // Five pages give spreads {1,2}, {3,4} and {5}, so the last spread's right half shows only
      // background.
      assertEquals(BACKGROUND, pixel(150, 50));
      click(150);
      // Going forward from the last spread keeps it.
      assertEquals(2, this.applet.currentIndex);
      click(50);
      assertEquals(1, this.applet.currentIndex);
      assertEquals(COLOURS[2], pixel(50, 50));
   }

   void openLinked() throws Exception {
      // Each spec reads path, 'd', label, 'd', link and an optional 'd' plus target; page 3 has no
      // link.
      open(HEX, 4, page(1) + "donedhttp://example.org/onedtop", page(2) + "dtwodbogus:x", page(3).getPath(), page(4) + "dfourdhttp://example.org/four");
   }

   @Test
   void clicksFollowLinks() throws Exception {
      openLinked();
      // A release on a linked page prints its link with its own target and does not turn.
      this.mouse(MouseEvent.MOUSE_RELEASED, 50, 50);
      assertTrue(printed("show: http://example.org/one top"));
      // Page 2's link "bogus:x" is not followed, so the click turns the page.
      click(150);
      assertEquals(1, this.applet.currentIndex);
      this.mouse(MouseEvent.MOUSE_RELEASED, 150, 50);
      // Page 4 gives no target, so the empty-named value "dddddd" is printed in its place.
      assertTrue(printed("show: http://example.org/four dddddd"));
      assertEquals(1, this.applet.currentIndex);
   }

   @Test
   void statusShowsLinkOrHint() throws Exception {
      openLinked();
      this.mouse(MouseEvent.MOUSE_MOVED, 50, 50);
      assertTrue(printed("status: http://example.org/one"));
      // Nothing on the first linked page may print an empty status.
      assertFalse(printed("status: "));
      this.mouse(MouseEvent.MOUSE_MOVED, 150, 50);
      // The bogus link on page 2 shows as an empty status.
      assertTrue(printed("status: "));
      click(150);
      output.reset();
      this.mouse(MouseEvent.MOUSE_MOVED, 50, 50);
      // Page 3 has no link, so its status is empty too.
      assertTrue(printed("status: "));
   }

   @Test
   void turnsByItselfAndComesBack() throws Exception {
      // "7" is decimal: 7 ms delay, turn time and frame delay, 7 pixel margins
      open("=7", 4);
      assertEquals(COLOURS[0], pixel(50, 50));
      // Waits for the second spread, then for the wrap back to the first.
      waitFor(() -> pixel(50, 50) == COLOURS[2] && pixel(150, 50) == COLOURS[3]);
      waitFor(() -> pixel(50, 50) == COLOURS[0] && pixel(150, 50) == COLOURS[1]);
   }

   @Test
   void flushesPagesOutsideThePreloadRange() throws Exception {
      open(HEX, 4);
      // Only the two shown pages are loaded here.
      assertArrayEquals(new boolean[] {true, true, false, false}, this.applet.loaded);
      click(150);
      assertArrayEquals(new boolean[] {false, false, true, true}, this.applet.loaded);
   }

   @Test
   void stopEndsThePageThread() throws Exception {
      open(HEX, 2);
      // Kept before stop because stop clears the field.
      Thread thread = this.applet.thread;
      assertTrue(thread.isAlive());
      this.applet.stop();
      thread.join(5000);
      assertFalse(thread.isAlive());
      assertNull(this.applet.thread);
   }
}
