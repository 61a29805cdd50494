/*
 * Shows a list of images as a two-page book, with an image on each side plus captions and optional
 * page numbers, and animates a page turn when the reader clicks either half or an auto-advance
 * delay runs out. init reads layout, colour, font and per-image parameters and allocates the
 * per-image arrays. start waits for the first pair, renders it into the back buffer and launches
 * the worker thread. Mouse handlers only record a requested direction or open a link. run polls
 * that request, loads and renders the new spread off-screen, draws the fold animation straight to
 * the screen, then swaps buffers and prefetches or flushes nearby pages.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

public final class lvbook extends Applet implements Runnable {
   /**
    * Indexed from 0; page p shows image 2p on the left and image 2p+1 on the right.
    */
   Image[] images;
   Image nextBuffer;
   Image backBuffer;
   Thread thread;
   /**
    * Page (spread) number from 0 to pageCount-1, not an image index.
    */
   int currentIndex;
   /**
    * Either -1, 0 or 1; set by mouseUp and by the auto-advance branch of run, and cleared by run
    * once the turn is done or refused.
    */
   int pendingDirection;
   /**
    * Image indices of the spread on screen; rightIndex equals imageCount when the last page holds
    * only a left image, which is why each use of it is range-checked.
    */
   int leftIndex;
   int rightIndex;
   int width;
   int height;
   int imageCount;
   int pageCount;
   String separator;
   String defaultTarget;
   Color gradientColor;
   Color backgroundColor;
   Color captionColor;
   String[] captions;
   URL[] links;
   String[] targets;
   /**
    * Taken in start and used by the worker thread to draw animation frames directly, bypassing
    * paint.
    */
   Graphics screenGraphics;
   Font font;
   FontMetrics fontMetrics;
   int topMargin;
   int bottomMargin;
   int leftMargin;
   int gutter;
   int labelHeight;
   int transitionTime;
   int autoDelay;
   int preloadCount;
   int numberWidth;
   int captionWidth;
   int imageWidth;
   int imageHeight;
   int frameDelay;
   static final String EMPTY_STRING = "";
   boolean useHandCursor;
   boolean showNumbers;
   boolean scaleImages;
   /**
    * Scratch value recomputed by renderPair for each side before use.
    */
   double scale;
   long lastSwitchTime;
   /**
    * True once an image is registered with a MediaTracker; flushImage clears it so the image is
    * fetched again when its page comes back.
    */
   boolean[] loaded;
   boolean keepImages;
   int unusedValue;

   /**
    * Indices outside 0..imageCount-1 are ignored, so callers can pass the missing right image of a
    * half-empty last page; the flag is set before loading completes.
    */
   void loadImage(int index, MediaTracker tracker) {
      if (index > -1 && index < this.imageCount && !this.loaded[index]) {
         tracker.addImage(this.images[index], 0);
         this.loaded[index] = true;
      }
   }

   /**
    * Does nothing when keepImages is set or the image was never tracked.
    */
   void flushImage(int index) {
      if (!this.keepImages && index > -1 && index < this.imageCount && this.loaded[index]) {
         this.images[index].flush();
         this.loaded[index] = false;
      }
   }

   public void init() {
      String colorHex = getParameterOr(decodeString(""), decodeString(""));
      // Parsed as hexadecimal with no fallback, unlike getIntParameter, so a non-hex value throws
      // here.
      this.backgroundColor = new Color(Integer.parseInt(colorHex, 16));
      setBackground(this.backgroundColor);
      this.getParent().setBackground(this.backgroundColor);
      this.getParent().repaint();
      this.currentIndex = 0;
      this.pendingDirection = 0;
      this.width = size().width;
      this.height = size().height;
      // Defaults to the background colour string, so the gutter shading is flat unless a separate
      // colour is given.
      this.gradientColor = new Color(this.getIntParameter(decodeString(""), colorHex, 16));
      this.captionColor = new Color(this.getIntParameter(decodeString(""), decodeString(""), 16));
      // An empty default fails to parse and getIntParameter turns that into 0, so these sizes
      // default to 0.
      this.topMargin = this.getIntParameter(decodeString(""), "");
      this.bottomMargin = this.getIntParameter(decodeString(""), "");
      this.leftMargin = this.getIntParameter(decodeString(""), "");
      this.gutter = this.getIntParameter(decodeString(""), "");
      this.labelHeight = this.getIntParameter(decodeString(""), "");
      this.frameDelay = this.getIntParameter(decodeString(""), "");
      this.transitionTime = this.getIntParameter(decodeString(""), decodeString(""));
      this.autoDelay = this.getIntParameter(decodeString(""), decodeString(""));
      this.preloadCount = this.getIntParameter(decodeString(""), "");
      this.separator = this.getParameterOr(decodeString(""), "");
      this.useHandCursor = this.getParameterOr(decodeString(""), decodeString("")).equalsIgnoreCase(decodeString(""));
      this.showNumbers = this.getParameterOr(decodeString(""), decodeString("")).equalsIgnoreCase(decodeString(""));
      this.scaleImages = this.getParameterOr(decodeString(""), "").equalsIgnoreCase(decodeString(""));
      this.keepImages = this.getParameterOr(decodeString(""), "").equalsIgnoreCase(decodeString(""));
      this.defaultTarget = this.getParameterOr(decodeString(""), decodeString(""));
      // The font setting holds a name, a numeric style and a size, joined by the configured
      // separator.
      String fontDesc = this.getParameterOr(decodeString(""), decodeString("") + this.separator + "" + this.separator + "");
      StringTokenizer tokenizer = new StringTokenizer(fontDesc, this.separator);

      try {
         // A missing token or non-numeric style or size falls through to the plain 12-point
         // fallback.
         this.font = new Font(tokenizer.nextToken(), Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken()));
      } catch (Exception e) {
         this.font = new Font(decodeString(""), Font.PLAIN, 12);
      }

      // Each page gets half the width minus leftMargin and gutter; for example width 600,
      // leftMargin 10 and gutter 20 give imageWidth 270.
      this.imageWidth = this.width / 2 - (this.leftMargin + this.gutter);
      this.imageHeight = this.height - (this.topMargin + this.labelHeight + this.bottomMargin);
      this.fontMetrics = this.getFontMetrics(this.font);
      this.numberWidth = this.fontMetrics.stringWidth(decodeString(""));
      // The caption shares the strip under each image with the number column.
      this.captionWidth = this.imageWidth - this.numberWidth;
      // Probing starts at 2 and stops at the first index whose lookup yields the sentinel value.
      this.imageCount = 2;

      // count image parameters until the first missing one
      while (!this.getParameterOr(decodeString("") + this.imageCount, decodeString("")).equals(decodeString(""))) {
         ++this.imageCount;
      }

      // Stepping back leaves imageCount at the last index found, so at least one image is assumed
      // even when the loop never runs.
      --this.imageCount;
      // Rounds up: 5 images give 3 pages, and the last page has only image index 4 on its left.
      this.pageCount = (this.imageCount + 1) / 2;
      this.images = new Image[this.imageCount];
      this.captions = new String[this.imageCount];
      this.links = new URL[this.imageCount];
      this.targets = new String[this.imageCount];
      this.loaded = new boolean[this.imageCount];

      for (int imageIndex = 0; imageIndex < this.imageCount; ++imageIndex) {
         // Parameters are numbered from 1; each holds an image path, then an optional caption,
         // link and target, split by the separator.
         String imageSpec = this.getParameterOr(decodeString("") + (imageIndex + 1), this.separator);
         StringTokenizer imageTokens = new StringTokenizer(imageSpec, this.separator);
         this.loaded[imageIndex] = false;
         this.images[imageIndex] = this.getImage(this.getDocumentBase(), imageTokens.nextToken());
         if (imageTokens.hasMoreTokens()) {
            this.captions[imageIndex] = imageTokens.nextToken();
         }

         if (imageTokens.hasMoreTokens()) {
            try {
               // Links resolve against the document base; a malformed one leaves both link and
               // target null, so that image is not clickable.
               this.links[imageIndex] = new URL(this.getDocumentBase(), imageTokens.nextToken());
               if (imageTokens.hasMoreTokens()) {
                  this.targets[imageIndex] = imageTokens.nextToken();
               } else {
                  // With no explicit target the configured default is used.
                  this.targets[imageIndex] = this.defaultTarget;
               }
            } catch (MalformedURLException e) {
               this.links[imageIndex] = null;
               this.targets[imageIndex] = null;
            }
         }
      }

      // Holds the finished spread that paint and update copy to the screen.
      this.backBuffer = this.createImage(this.width, this.height);
   }

   void paintBackBuffer(Graphics graphics) {
      // Draws nothing until start has rendered the first spread and created the thread.
      if (this.thread != null && this.backBuffer != null) {
         graphics.drawImage(this.backBuffer, 0, 0, this);
      }
   }

   /**
    * Splits at width/2; over a linked image (above topMargin+imageHeight) it shows the URL,
    * elsewhere it shows navigation text chosen by whether a previous or next page exists.
    */
   public boolean mouseMove(Event event, int x, int y) {
      if (x < this.width / 2) {
         if (this.links[this.leftIndex] != null && y < this.topMargin + this.imageHeight) {
            // The cursor is changed only when the parent container is a Frame.
            if (this.useHandCursor && this.getParent() instanceof Frame) {
               ((Frame)this.getParent()).setCursor(Frame.HAND_CURSOR);
            }

            this.showStatus(this.links[this.leftIndex].toExternalForm());
         } else {
            if (this.useHandCursor && this.getParent() instanceof Frame) {
               ((Frame)this.getParent()).setCursor(Frame.DEFAULT_CURSOR);
            }

            if (this.currentIndex > 0) {
               this.showStatus(decodeString(""));
            } else {
               this.showStatus(decodeString(""));
            }
         }
      } else if (this.rightIndex < this.imageCount && this.links[this.rightIndex] != null && y < this.topMargin + this.imageHeight) {
         if (this.useHandCursor && this.getParent() instanceof Frame) {
            ((Frame)this.getParent()).setCursor(Frame.HAND_CURSOR);
         }

         this.showStatus(this.links[this.rightIndex].toExternalForm());
      } else {
         if (this.useHandCursor && this.getParent() instanceof Frame) {
            ((Frame)this.getParent()).setCursor(Frame.DEFAULT_CURSOR);
         }

         if (this.currentIndex < this.pageCount - 1) {
            this.showStatus(decodeString(""));
         } else {
            this.showStatus(decodeString(""));
         }
      }

      return true;
   }

   /**
    * Clicks on a linked image open it; any other click queues a turn, backward on the left half,
    * forward on the right. Turns past either end are refused later by run, not here.
    */
   public boolean mouseUp(Event event, int x, int y) {
      if (x < this.width / 2) {
         if (this.links[this.leftIndex] != null && y < this.topMargin + this.imageHeight) {
            this.getAppletContext().showDocument(this.links[this.leftIndex], this.targets[this.leftIndex]);
         } else {
            this.pendingDirection = -1;
         }
      } else if (this.rightIndex < this.imageCount && this.links[this.rightIndex] != null && y < this.topMargin + this.imageHeight) {
         this.getAppletContext().showDocument(this.links[this.rightIndex], this.targets[this.rightIndex]);
      } else {
         this.pendingDirection = 1;
      }

      return true;
   }

   public void paint(Graphics graphics) {
      this.paintBackBuffer(graphics);
   }

   /**
    * Paints a whole spread into target: background, gutter shading, both images, numbers and
    * captions. Callers wait on a MediaTracker first so the image sizes read here are normally
    * known.
    */
   void renderPair(Image target, int left, int right) {
      Graphics g = target.getGraphics();
      Graphics part;
      g.setFont(this.font);
      g.setColor(this.backgroundColor);
      g.fillRect(0, 0, this.width, this.height);
      int halfGutter = this.gutter / 2;

      // gradient from the middle towards both pages
      for (int step = 0; step < halfGutter; ++step) {
         // Linear blend from gradientColor at the centre to backgroundColor; with halfGutter 10,
         // gradient red 200 and background red 100, step 5 gives (200*5+5*100)/10 = 150. The loop
         // body never runs when gutter is below 2, so no division by zero occurs.
         int red = (this.gradientColor.getRed() * (halfGutter - step) + step * this.backgroundColor.getRed()) / halfGutter;
         int green = (this.gradientColor.getGreen() * (halfGutter - step) + step * this.backgroundColor.getGreen()) / halfGutter;
         int blue = (this.gradientColor.getBlue() * (halfGutter - step) + step * this.backgroundColor.getBlue()) / halfGutter;
         g.setColor(new Color(red, green, blue));
         // Each colour is drawn as two lines mirrored about the centre.
         g.drawLine(this.width / 2 - step, 0, this.width / 2 - step, this.height);
         g.drawLine(this.width / 2 + step, 0, this.width / 2 + step, this.height);
      }

      // Taking the larger ratio makes both dimensions fit; a 540x300 image in a 270x200 box gives
      // ratios 2.0 and 1.5, so scale 2.0 and a 270x150 result.
      this.scale = Math.max((double)this.images[left].getWidth(this) / this.imageWidth, (double)this.images[left].getHeight(this) / this.imageHeight);
      int scaledWidth;
      int scaledHeight;
      if (this.scaleImages && this.scale > 1.0) {
         scaledWidth = (int)(this.images[left].getWidth(this) / this.scale);
         scaledHeight = (int)(this.images[left].getHeight(this) / this.scale);
         g.drawImage(this.images[left], this.leftMargin + (this.imageWidth - scaledWidth) / 2, this.topMargin + (this.imageHeight - scaledHeight) / 2, scaledWidth, scaledHeight, this);
      } else {
         // Unscaled images are centred in a clipped sub-context, so oversized ones are cropped
         // instead of spilling into the gutter.
         part = g.create(this.leftMargin, this.topMargin, this.imageWidth, this.imageHeight);
         part.drawImage(this.images[left], (this.imageWidth - this.images[left].getWidth(this)) / 2, (this.imageHeight - this.images[left].getHeight(this)) / 2, this);
         part.dispose();
      }

      if (right < this.imageCount) {
         this.scale = Math.max((double)this.images[right].getWidth(this) / this.imageWidth, (double)this.images[right].getHeight(this) / this.imageHeight);
         if (this.scaleImages && this.scale > 1.0) {
            scaledWidth = (int)(this.images[right].getWidth(this) / this.scale);
            scaledHeight = (int)(this.images[right].getHeight(this) / this.scale);
            // The right page starts gutter pixels past the centre line.
            g.drawImage(this.images[right], this.width / 2 + this.gutter + (this.imageWidth - scaledWidth) / 2, this.topMargin + (this.imageHeight - scaledHeight) / 2, scaledWidth, scaledHeight, this);
         } else {
            part = g.create(this.width / 2 + this.gutter, this.topMargin, this.imageWidth, this.imageHeight);
            part.drawImage(this.images[right], (this.imageWidth - this.images[right].getWidth(this)) / 2, (this.imageHeight - this.images[right].getHeight(this)) / 2, this);
            part.dispose();
         }
      }

      g.setColor(this.captionColor);
      if (this.showNumbers) {
         part = g.create(this.leftMargin, this.topMargin + this.imageHeight, this.numberWidth, this.labelHeight);
         // Baseline at labelHeight minus descent keeps the text bottom-aligned in the label strip.
         part.drawString(Integer.toString(left + 1), 0, this.labelHeight - this.fontMetrics.getDescent());
         part.dispose();
         if (right < this.imageCount) {
            // The right page number is right-aligned against the right margin.
            Graphics numberGraphics = g.create(this.width - (this.leftMargin + this.numberWidth), this.topMargin + this.imageHeight, this.numberWidth, this.labelHeight);
            String number = Integer.toString(right + 1);
            numberGraphics.drawString(number, this.numberWidth - this.fontMetrics.stringWidth(number), this.labelHeight - this.fontMetrics.getDescent());
            numberGraphics.dispose();
         }
      }

      if (this.captions[left] != null) {
         part = g.create(this.leftMargin + this.numberWidth, this.topMargin + this.imageHeight, this.captionWidth, this.labelHeight);
         // The left caption is right-aligned towards the gutter, next to the number column.
         part.drawString(this.captions[left], this.captionWidth - this.fontMetrics.stringWidth(this.captions[left]), this.labelHeight - this.fontMetrics.getDescent());
         part.dispose();
      }

      if (right < this.imageCount && this.captions[right] != null) {
         part = g.create(this.width / 2 + this.gutter, this.topMargin + this.imageHeight, this.captionWidth, this.labelHeight);
         // The right caption is left-aligned from the gutter.
         part.drawString(this.captions[right], 0, this.labelHeight - this.fontMetrics.getDescent());
         part.dispose();
      }

      g.dispose();
   }

   /**
    * Any unparseable value, including an empty default, yields 0.
    */
   int getIntParameter(String name, String defaultValue, int radix) {
      String value = this.getParameterOr(name, defaultValue);

      try {
         return Integer.parseInt(value, radix);
      } catch (NumberFormatException e) {
         return 0;
      }
   }

   int getIntParameter(String name, String defaultValue) {
      return this.getIntParameter(name, defaultValue, 10);
   }

   /**
    * Missing parameters are logged to standard output with their name before the default is
    * returned.
    */
   String getParameterOr(String name, String defaultValue) {
      String value = this.getParameter(name);
      if (value == null) {
         System.out.println(decodeString("") + name);
         return defaultValue;
      } else {
         return value;
      }
   }

   public void run() {
      this.lastSwitchTime = System.currentTimeMillis();

      // The loop ends when stop clears the thread field.
      while(Thread.currentThread() == this.thread) {
         int direction;
         if (this.pendingDirection != 0) {
            // A turn past either end clears the request, so nothing is redrawn.
            if (this.currentIndex > 0 && this.pendingDirection == -1) {
               --this.currentIndex;
            } else if (this.currentIndex < this.pageCount - 1 && this.pendingDirection == 1) {
               ++this.currentIndex;
            } else {
               this.pendingDirection = 0;
            }

            if (this.pendingDirection != 0) {
               direction = this.pendingDirection;
               // Spread p maps to images 2p and 2p+1.
               this.leftIndex = this.currentIndex * 2;
               this.rightIndex = this.leftIndex + 1;
               MediaTracker tracker = new MediaTracker(this);
               this.loadImage(this.leftIndex, tracker);
               this.loadImage(this.rightIndex, tracker);

               try {
                  // An interrupted wait is ignored and rendering goes on with what has loaded.
                  tracker.waitForAll();
               } catch (InterruptedException e) {
               }

               // A fresh buffer keeps backBuffer holding the old spread for repaints during the
               // animation.
               this.nextBuffer = this.createImage(this.width, this.height);
               this.renderPair(this.nextBuffer, this.leftIndex, this.rightIndex);
               long transitionStart = System.currentTimeMillis();
               int elapsed;

               // page-turn animation
               while((elapsed = (int)(System.currentTimeMillis() - transitionStart)) < this.transitionTime) {
                  int outer;
                  int fold;
                  Graphics part;
                  if (direction == 1) {
                     // Forward turn: outer goes from width to 0 and fold from width to width/2;
                     // with width 600, transitionTime 1000 and elapsed 500, outer is 300 and fold
                     // 450, so screen 300-450 shows new columns 0-150 sliding in and 450-600 shows
                     // new columns 450-600 in place.
                     outer = this.width * (this.transitionTime - elapsed) / this.transitionTime;
                     fold = this.width * (2 * this.transitionTime - elapsed) / (2 * this.transitionTime);
                     part = this.screenGraphics.create(outer, 0, fold - outer, this.height);
                     part.drawImage(this.nextBuffer, 0, 0, this);
                     part.dispose();
                     part = this.screenGraphics.create(fold, 0, this.width - fold, this.height);
                     part.drawImage(this.nextBuffer, -fold, 0, this);
                     part.dispose();
                  } else {
                     // Backward turn: fold grows to width/2 and outer to width; at elapsed 500 of
                     // 1000 with width 600, fold is 150 and outer 300, so screen 0-150 shows new
                     // columns 0-150 and 150-300 shows new columns 450-600.
                     outer = this.width * elapsed / this.transitionTime;
                     fold = this.width * elapsed / (2 * this.transitionTime);
                     part = this.screenGraphics.create(0, 0, fold, this.height);
                     part.drawImage(this.nextBuffer, 0, 0, this);
                     part.dispose();
                     part = this.screenGraphics.create(fold, 0, outer - fold, this.height);
                     part.drawImage(this.nextBuffer, fold - this.width, 0, this);
                     part.dispose();
                  }

                  try {
                     Thread.sleep(this.frameDelay);
                  } catch (InterruptedException e) {
                  }
               }

               // The final frame repaints the whole new spread, covering any strip the last
               // animation frame missed.
               this.backBuffer = this.nextBuffer;
               this.paintBackBuffer(this.screenGraphics);
               // Restarts the auto-advance timer after every turn.
               this.lastSwitchTime = System.currentTimeMillis();

               // prefetch nearby pages, flush the rest
               for(int page = 0; page < this.pageCount; ++page) {
                  if (page != this.currentIndex) {
                     if (page >= this.currentIndex - this.preloadCount && page <= this.currentIndex + this.preloadCount) {
                        this.prefetchImage(page * 2);
                        this.prefetchImage(page * 2 + 1);
                     } else {
                        this.flushImage(page * 2);
                        this.flushImage(page * 2 + 1);
                     }
                  }
               }

               this.pendingDirection = 0;
            }
         } else if (this.autoDelay > 0 && System.currentTimeMillis() - this.lastSwitchTime > this.autoDelay) {
            // At the last page this sets currentIndex to 1 with a backward request, so the next
            // pass steps to page 0 and turns back to the first spread.
            if (this.currentIndex == this.pageCount - 1) {
               this.currentIndex = 1;
               this.pendingDirection = -1;
            } else {
               this.pendingDirection = 1;
            }

            this.lastSwitchTime = System.currentTimeMillis();
         }

         try {
            // Polls for requests about ten times a second.
            Thread.sleep(100L);
         } catch (InterruptedException e) {
         }
      }

   }

   public void start() {
      // Proceeds only when the document URL starts with a given prefix or a given parameter has a
      // given value; otherwise no thread starts and paint stays blank.
      if (this.getDocumentBase().toExternalForm().toLowerCase().startsWith(decodeString("")) || this.getParameterOr(decodeString(""), decodeString("")).equals(decodeString(""))) {
         MediaTracker tracker = new MediaTracker(this);
         this.leftIndex = 0;
         this.loadImage(0, tracker);
         this.rightIndex = 1;
         this.loadImage(1, tracker);

         try {
            tracker.waitForAll();
         } catch (InterruptedException e) {
         }

         // Starts fetching pages 1 to preloadCount, that is images 2 to 2*preloadCount+1.
         for(int page = 0; page < this.preloadCount; ++page) {
            this.prefetchImage(page * 2 + 2);
            this.prefetchImage(page * 2 + 3);
         }

         this.renderPair(this.backBuffer, this.leftIndex, this.rightIndex);
         this.screenGraphics = this.getGraphics();
         this.paintBackBuffer(this.screenGraphics);
         // A new thread is made only after stop has cleared the old one.
         if (this.thread == null) {
            this.thread = new Thread(this);
         }

         this.thread.start();
      }
   }

   /**
    * Starts an asynchronous load without waiting and without setting loaded, so a later loadImage
    * still registers it with a tracker.
    */
   void prefetchImage(int index) {
      if (index > -1 && index < this.imageCount && !this.loaded[index]) {
         this.prepareImage(this.images[index], this);
      }

   }

   /**
    * Clearing the field also ends the loop condition in run.
    */
   public void stop() {
      if (this.thread != null) {
         this.thread.stop();
         this.thread = null;
      }

   }

   /**
    * Copying the buffer directly skips the default clear before painting, so the screen does not
    * flicker.
    */
   public void update(Graphics graphics) {
      this.paintBackBuffer(graphics);
   }

   /**
    * Subtracts the key character at the same position modulo the key length from each character,
    * adding 127 to any result of zero or below.
    */
   private static String decodeString(String s)
    {
        char[] chars = s.toCharArray();
        char[] key = "".toCharArray();

        for (int i=0,length=chars.length,keyLength=key.length; i<length; i++)
        {
            int keyIndex = i % keyLength, c = chars[i] - key[keyIndex];
            if (c <= 0) c += 127;
            chars[i] = (char)c;
        }
        return new String(chars);
    }


}
