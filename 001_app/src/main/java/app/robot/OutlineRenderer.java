/*
 * Runs on its own thread and paints a staggered grid and outline marks in the colour 0xFFAF4000
 * directly into one image. It recolours only pixels that DrawingCanvas.classifyPixel reports as
 * -32768. A single column-by-column scan may start a horizontal grid line, a vertical grid segment
 * and a cross-shaped mark at each pixel. The workspace is repainted only when the pass completes.
 */
package app.robot;

import java.awt.Color;
import java.awt.image.BufferedImage;

public final class OutlineRenderer extends Thread {  // marks grid lines and outlines in the given image

  private BufferedImage image;

  public OutlineRenderer(BufferedImage image) {
    super();
    this.image=image;
  }
  
  @Override
  public final void run() {
    for (int counterX=0;counterX<image.getWidth();counterX++) {
      for (int counterY=0;counterY<image.getHeight();counterY++) {
        // Checked before every pixel, so an interrupt stops the pass within one step and also
        // skips the final repaint.
        if (Thread.interrupted()) {
          return;
        }
        if (counterY%30==0) {  // three-pixel-thick horizontal grid line every 30 pixels
          if (DrawingCanvas.classifyPixel(image,counterX,counterY)==-32768) {
            image.setRGB(counterX,counterY,0xFFAF4000);
          }
          // Rows below the last one make the lookup or setRGB throw; the catch just drops the part
          // of the line that falls outside the image.
          try {
            if (DrawingCanvas.classifyPixel(image,counterX,counterY+1)==-32768) {
              image.setRGB(counterX,counterY+1,0xFFAF4000);
            }
            if (DrawingCanvas.classifyPixel(image,counterX,counterY+2)==-32768) {
              image.setRGB(counterX,counterY+2,0xFFAF4000);
            }
          }
          catch (ArrayIndexOutOfBoundsException exc) {  // image limit
          }
          // Segments hang 30 pixels down from grid rows and are staggered by row. Rows 0, 60 and
          // 120 get segments at x = 0, 60, 120, …, while rows 30, 90 and 150 get them at x = 30,
          // 90, 150, …, which forms a brick pattern.
          if (counterY%60==0) {  // vertical segments alternate with the row
            if (counterX%60==0) {
              // Each step draws one row of the three-pixel-wide segment; a throw at the right or
              // bottom edge skips only the rest of that step.
              for (int intCounter=0;intCounter<30;intCounter++) {  // three-pixel-thick vertical segment
                try {
                  if (DrawingCanvas.classifyPixel(image,counterX,counterY+intCounter)==-32768) {
                    image.setRGB(counterX,counterY+intCounter,0xFFAF4000);
                  }
                  if (DrawingCanvas.classifyPixel(image,counterX+1,counterY+intCounter)==-32768) {
                    image.setRGB(counterX+1,counterY+intCounter,0xFFAF4000);
                  }
                  if (DrawingCanvas.classifyPixel(image,counterX+2,counterY+intCounter)==-32768) {
                    image.setRGB(counterX+2,counterY+intCounter,0xFFAF4000);
                  }
                }
                catch (ArrayIndexOutOfBoundsException exc) {  // image limit
                }
              }
            }
          }
          else if (counterX%60==30) {
            // Same segment as above, for grid rows that lie 30 pixels below a multiple of 60.
            for (int intCounter=0;intCounter<30;intCounter++) {  // three-pixel-thick vertical segment
              try {
                if (DrawingCanvas.classifyPixel(image,counterX,counterY+intCounter)==-32768) {
                  image.setRGB(counterX,counterY+intCounter,0xFFAF4000);
                }
                if (DrawingCanvas.classifyPixel(image,counterX+1,counterY+intCounter)==-32768) {
                  image.setRGB(counterX+1,counterY+intCounter,0xFFAF4000);
                }
                if (DrawingCanvas.classifyPixel(image,counterX+2,counterY+intCounter)==-32768) {
                  image.setRGB(counterX+2,counterY+intCounter,0xFFAF4000);
                }
              }
              catch (ArrayIndexOutOfBoundsException exc) {  // image limit
              }
            }
          }
        }
        // Outline pass: a matching pixel whose 3x3 neighbourhood, itself included, holds
        // 0xFFFAFAFA or black gets a plus-shaped mark of five pixels, its own and its four edge
        // neighbours.
        if (DrawingCanvas.classifyPixel(image,counterX,counterY)==-32768) {
          try {
            // The first read is at (x-1, y-1), so on the first row or column it throws and the
            // pixel is skipped. At the other borders, a read or write past the edge ends the check
            // or the mark part way.
            if ((image.getRGB(counterX-1,counterY-1)==0xFFFAFAFA)
            ||(image.getRGB(counterX,counterY-1)==0xFFFAFAFA)
            ||(image.getRGB(counterX+1,counterY-1)==0xFFFAFAFA)
            ||(image.getRGB(counterX-1,counterY)==0xFFFAFAFA)
            ||(image.getRGB(counterX,counterY)==0xFFFAFAFA)
            ||(image.getRGB(counterX+1,counterY)==0xFFFAFAFA)
            ||(image.getRGB(counterX-1,counterY+1)==0xFFFAFAFA)
            ||(image.getRGB(counterX,counterY+1)==0xFFFAFAFA)
            ||(image.getRGB(counterX+1,counterY+1)==0xFFFAFAFA)
            ||(image.getRGB(counterX-1,counterY-1)==Color.BLACK.getRGB())
            ||(image.getRGB(counterX,counterY-1)==Color.BLACK.getRGB())
            ||(image.getRGB(counterX+1,counterY-1)==Color.BLACK.getRGB())
            ||(image.getRGB(counterX-1,counterY)==Color.BLACK.getRGB())
            ||(image.getRGB(counterX,counterY)==Color.BLACK.getRGB())
            ||(image.getRGB(counterX+1,counterY)==Color.BLACK.getRGB())
            ||(image.getRGB(counterX-1,counterY+1)==Color.BLACK.getRGB())
            ||(image.getRGB(counterX,counterY+1)==Color.BLACK.getRGB())
            ||(image.getRGB(counterX+1,counterY+1)==Color.BLACK.getRGB())) {  // a neighbour pixel is light grey or black
              for (int intCounter1=-1;intCounter1<=1;intCounter1++) {
                for (int intCounter2=-1;intCounter2<=1;intCounter2++) {
                  if ((intCounter1==-1 || intCounter1==1) &&
                      (intCounter2==-1 || intCounter2==1)) continue;  // corners are skipped
                  image.setRGB(counterX+intCounter1,counterY+intCounter2,0xFFAF4000);
                }
              }
            }
          }
          catch (ArrayIndexOutOfBoundsException exc) {  // image limit
          }
        }
      }
    }
    Game.instance.workspace.repaint();
  }
  
}
