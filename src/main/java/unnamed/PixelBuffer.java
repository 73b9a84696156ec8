/*
 * Holds one int per pixel in a width*height buffer and draws into it. fill sets every pixel.
 * drawCappedLine writes a horizontal run with blended end pixels. drawShadowedSegment blends a
 * span together with the row above or below it. The palette setters and setShadowEnabled set the
 * colour and mask fields that both drawing methods read, and allocate must run before any fill or
 * drawing. Each blend mixes two RGB values channel by channel using a 0..255 weight, then shifts
 * right by 8.
 */
package unnamed;

/**
 * Off-screen pixel buffer with antialiased span drawing.
 */
public final class PixelBuffer {

  /**
   * The clip bounds are inclusive pixel coordinates; allocate resets them to cover the whole
   * buffer.
   */
  public int clipLeft;
  public int clipRight;
  public int clipTop;
  public int clipBottom;
  public int width;
  public int height;
  public int fillColor;

  private int[] pixels;
  private int color;
  private int outlineColor;
  private int alphaMask;
  private int shadowMask;
  private int shadowAlpha;
  private int shadowColor;
  /**
   * Holds 64 copies of the current colour. The palette setters refill it, and drawCappedLine
   * copies it into long runs in blocks.
   */
  private final int[] rowCache = new int[64];
  /**
   * Used as the blend weight that the existing neighbour pixel keeps. For example, entry 64 is (64
   * * 192 + 64) / 128 = 96.
   */
  private final short[] alphaTable = new short[257];


  public PixelBuffer() {
    int i;

    // Brightening curve over [0..255]: 128 maps to 192, 255 stays 255.
    for(i = 0; i < 256; ++i) {
      alphaTable[i] = (short)(i <= 128? ((i * 192) + 64) / 128: 192 + ((i - 128) * 63 + 63) / 127);
    }
  }


  public final void allocate(int width, int height) {
    // Replaces the buffer, so any earlier contents are lost.
    pixels = new int[width * height];
    this.height = height;
    this.width = width;
    clipLeft = 0;
    clipRight = width - 1;
    clipTop = 0;
    clipBottom = height - 1;
  }


  public final void release() {
    pixels = null;
    clipRight = width = clipBottom = height = 0;
  }


  public final int[] getPixels() {
    return pixels;
  }


  public final void fill(int fillColor) {
    this.fillColor = fillColor;
    // Fills by doubling. It writes a quarter of the first row, copies it forward twice, finishes
    // the row, then copies rows. For width 10 and height 8: 2 pixels are set, the copies grow that
    // to 4 and then 8, the loop finishes the row at 10, one row copy reaches 20, two doublings
    // reach 80, and nothing is left over.
    int w = width >> 2;
    for(int i = 0; i < w; ++i) {
      pixels[i] = fillColor;
    }
    System.arraycopy(pixels, 0, pixels, w, w);
    int p = w << 1;
    System.arraycopy(pixels, 0, pixels, p, p);
    p <<= 1;
    while(p < width) {
      pixels[p++] = fillColor;
    }
    for(int h = height >> 2; h > 1; --h) {
      System.arraycopy(pixels, 0, pixels, p, width);
      p += width;
    }

    System.arraycopy(pixels, 0, pixels, p, p);
    p <<= 1;
    System.arraycopy(pixels, 0, pixels, p, p);
    p <<= 1;
    // Covers the pixels the doublings did not reach when height is not a multiple of 4.
    w = (width * height) - p;
    if(w > 0) {
      System.arraycopy(pixels, 0, pixels, (width * height) - w, w);
    }
  }


  /**
   * line is the blend weight at x0 and rises by lineInc for each pixel; it is also an alphaTable
   * index, so it must stay within 0..255. Flag 256 in edge, with a nonzero shadowMask, leaves
   * alone any pixels whose top byte is already set.
   */
  public final void drawShadowedSegment(int y, int x0, int x1, int line, int lineInc, int edge) {
    int overlayOutline;
    int overlayFill;

    if(outlineColor == 0) {
      // When there is no outline colour, the foreground colour is used for both the outline role
      // and the fill role.
      overlayOutline = overlayFill = (color & 16777215);
    }
    else {
      overlayOutline = (outlineColor & 16777215);
      overlayFill = (color & 16777215);
    }

    boolean hasEdge = true;
    boolean isBlurred = (edge & 256) != 0 && shadowMask != 0;
    int i = (y * width) + x0;
    int edgeOffset;

    // The row above or below the span is blended too, unless it lies on or outside the clip.
    switch (edge & 240) {
      case 16:
        edgeOffset = i - width;
        if(y - 1 <= clipTop) {
          hasEdge = false;
        }
        break;

      case 32:
        edgeOffset = i + width;
        if(y + 1 >= clipBottom) {
          hasEdge = false;
        }
        break;

      default:
        edgeOffset = i;
        hasEdge = false;
        break;
    }

    for(int x = x1 - x0; x >= 0; --x) {
      int a;
      int m;

      if(isBlurred) {
        a = 0;
        m = -16777216;
      }
      else {
        a = shadowAlpha;
        m = 0;
      }

      if(hasEdge == false) {
        // With no edge row to blend, the span is written flat in the fill colour.
        pixels[i] = overlayFill | a;
      }
      else {
        int pixel = pixels[i];
        // If a pixel has no alphaMask bits set, the outline colour is blended in place of the
        // pixel's own colour.
        int overlay = (pixel & alphaMask) == 0? overlayOutline: pixel;
        int overlayR = overlay >> 16 & 255;
        int overlayG = overlay >> 8 & 255;
        int overlayB = overlay & 255;

        if((pixel & m) == 0) {
          int r = line;
          int g = 255 - r;
          pixels[i] = a | (r * overlayR + g * (overlayFill >> 16 & 255)) >> 8 << 16 | (r * overlayG + g * (overlayFill >> 8 & 255)) >> 8 << 8 | (r * overlayB + g * (overlayFill & 255)) >> 8;
        }

        int c;
        int k;
        if(isBlurred) {
          k = 0;
          c = -16777216;
        }
        else {
          k = shadowColor;
          c = shadowMask;
        }

        pixel = pixels[edgeOffset];
        if((pixel & c) == 0) {
          int s = alphaTable[line];
          int t = 255 - s;
          pixels[edgeOffset] = k | (t * overlayR + s * (pixel >> 16 & 255)) >> 8 << 16 | (t * overlayG + s * (pixel >> 8 & 255)) >> 8 << 8 | (t * overlayB + s * (pixel & 255)) >> 8;
        }
      }

      ++i;
      ++edgeOffset;
      line += lineInc;
    }
  }


  /**
   * Each cap packs a blend weight in bits 16..23 and flags in its low 16 bits. Side flag 64 also
   * blends the pixel to the left, and flag 128 blends the pixel to the right. A cap of 0 means
   * that end is drawn solid.
   */
  public final void drawCappedLine(int y, int x0, int startCap, int x1, int endCap) {
    int leftX = clipLeft + 1;
    int rightX = clipRight - 1;
    // An end that reaches the clip edge is clamped one pixel inside the edge, and its cap is
    // dropped.
    if(x0 <= leftX) {
      x0 = leftX;
      startCap = 0;
    }
    if(x1 >= rightX) {
      x1 = rightX;
      endCap = 0;
    }

    // Nothing is drawn when clamping leaves an empty run.
    if(x1 < x0) {
      return;
    }

    int overlayOutline;
    int overlayFill;
    if(outlineColor == 0) {
      overlayOutline = overlayFill = (color & 16777215);
    }
    else {
      overlayOutline = (outlineColor & 16777215);
      overlayFill = (color & 16777215);
    }

    // Blend the antialiased caps: the start first, then the end.
    for(int pass = 1; pass >= 0; --pass) {
      int capX;
      int cap;
      if(pass == 0) {
        capX = x1;
        cap = endCap;
      }
      else {
        capX = x0;
        cap = startCap;
      }

      int capFlags = cap & 65535;
      if(capFlags != 0) {
        boolean keepOverlay = (capFlags & 256) != 0 && shadowMask != 0;
        int neighbour = 0;
        int capOffset = y * width + capX;
        int alpha = cap >> 16 & 255;
        int side = capFlags & 240;
        int solidAlpha;
        int mask;

        if(keepOverlay) {
          solidAlpha = 0;
          mask = -16777216;
        }
        else {
          solidAlpha = shadowAlpha;
          mask = 0;
        }

        int pixel = pixels[capOffset];
        int overlay = (pixel & alphaMask) == 0? overlayOutline: pixel;
        int overlayR = overlay >> 16 & 255;
        int overlayG = overlay >> 8 & 255;
        int overlayB = overlay & 255;

        if((pixel & mask) == 0) {
          int r = alpha;
          int g = 255 - r;
          pixels[capOffset] = solidAlpha | (r * overlayR + g * (overlayFill >> 16 & 255)) >> 8 << 16 | (r * overlayG + g * (overlayFill >> 8 & 255)) >> 8 << 8 | (r * overlayB + g * (overlayFill & 255)) >> 8;
        }

        int shadow;
        int shadowTest;
        if(keepOverlay) {
          shadow = 0;
          shadowTest = -16777216;
        }
        else {
          shadow = shadowColor;
          shadowTest = shadowMask;
        }

        boolean hasNeighbour = false;
        switch (side) {
          case 64:
            // The left neighbour is blended only while it stays inside the clip margin; 728 does
            // the same for the right neighbour.
            if(capX > leftX) {
              neighbour = capOffset - 1;
              hasNeighbour = true;
            }
            break;

          case 128:
            if(capX < rightX) {
              neighbour = capOffset + 1;
              hasNeighbour = true;
            }
            break;

          default:
            break;
        }

        if(hasNeighbour) {
          int neighbourPixel = pixels[neighbour];
          if((neighbourPixel & shadowTest) == 0) {
            int s = alphaTable[alpha];
            int t = 255 - s;
            pixels[neighbour] = shadow | (t * overlayR + s * (neighbourPixel >> 16 & 255)) >> 8 << 16 | (t * overlayG + s * (neighbourPixel >> 8 & 255)) >> 8 << 8 | (t * overlayB + s * (neighbourPixel & 255)) >> 8;
          }
        }
      }
    }

    // Cap pixels are excluded from the solid run.
    if(startCap != 0) {
      ++x0;
    }
    if(endCap != 0) {
      --x1;
    }

    int p = y * width + x0;
    int count = x1 - x0 + 1;
    // Runs of fewer than 4 pixels are written one by one rather than copied from rowCache.
    if(count < 4) {
      while(count-- > 0) {
        pixels[p++] = color;
      }
      return;
    }

    int n;
    for(; count > 0; count -= n) {
      // Copies in chunks of at most 64. For example, a count of 150 is written as 64, 64 and 22.
      n = count > rowCache.length? rowCache.length: count;
      System.arraycopy(rowCache, 0, pixels, p, n);
      p += n;
    }
  }


  /**
   * A backColor of -16777216 means no outline, so the drawing methods use the foreground colour in
   * its place.
   */
  public final void setPalette(int foreColor, int backColor, String name) {
    color = (foreColor & 16777215) + 33554432;
    if(backColor == -16777216) {
      outlineColor = 0;
    }
    else {
      outlineColor = (backColor & 16777215) + 16777216;
    }
    // Resets all three masks and the shadow colour to the defaults, replacing whatever
    // setShadowEnabled set before.
    shadowAlpha = alphaMask = shadowMask = 33554432;
    shadowColor = 16777216;

    for(int i = 0; i < 64; ++i) {
      rowCache[i] = color;
    }
  }


  public final void setPaletteWithShadow(int foreColor, int backColor, int shadowStyle, String name) {
    color = (foreColor & 16777215) | shadowStyle;
    if(backColor == -16777216) {
      outlineColor = 0;
    }
    else {
      outlineColor = (backColor & 16777215) + 16777216;
    }
    shadowAlpha = alphaMask = shadowMask = 33554432;
    // Replaces the default shadowAlpha that was just assigned, so blended pixels carry
    // shadowStyle.
    this.shadowAlpha = shadowStyle;
    shadowColor = 16777216;

    for(int i = 0; i < 64; ++i) {
      rowCache[i] = color;
    }
  }


  /**
   * Turning this off sets alphaMask and shadowMask to zero. Every pixel then counts as having no
   * alpha bits, so the outline colour is always blended and neighbours are always changed.
   */
  public final void setShadowEnabled(boolean enabled) {
    if(enabled && outlineColor != 0) {
      outlineColor = (outlineColor & 16777215) + 16777216;
    }

    if(enabled) {
      shadowAlpha = alphaMask = shadowMask = 33554432;
      shadowColor = 16777216;
    }
    else {
      alphaMask = shadowMask = 0;
      shadowAlpha = 33554432;
      shadowColor = 16777216;
    }
  }

}
