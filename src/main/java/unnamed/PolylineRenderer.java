package unnamed;

// route points that can be rotated and drawn as clipped lines
public final class PolylineRenderer extends LinkList {
    /**
     * The offset is reset to 0 whenever the direction changes.
     */
    public int direction = 0;  // negative to walk the points backwards

    public int offset = 0;

    // set direction and reset offset
    public void setDirection(int direction) {
        this.direction = direction;
        this.offset = 0;
    }

    // rotate the points around (viewX, viewY) by the two factors and move them
    // by (viewX - originX, viewY - originY), in 10-bit fixed point
    public void transform(int viewX, int viewY, int cosFactor, int sinFactor, int originX, int originY) {
        // do nothing for empty path
        if (this.count <= 0) {
            return;
        }

        // Shifted left 10 bits so the factors are read as fixed point with 1024 as 1.0; a factor
        // pair of (1024, 0) only translates.
        int startX = (viewX - originX) << 10;
        int startY = (viewY - originY) << 10;

        for (int i = 0; i < this.count; i++) {
            int offsetX = this.xs[i] - viewX;
            int offsetY = ys[i] - viewY;
            // Large offsets times factors near 1024 can overflow int.
            this.xs[i] = startX + offsetX * cosFactor - offsetY * sinFactor;
            ys[i] = startY + offsetX * sinFactor + offsetY * cosFactor;
        }
    }

    // draw the path to the rasterizer, drawing only the clipped parts of lines
    public void drawPath(LineClipper segment, Rasterizer renderer) {
        // do nothing if path contains no lines
        if (this.count <= 1) {
            return;
        }

        int start;
        int end;
        int step;
        // Needs at least two points, which the check above ensures.
        int last = this.count - 1;

        if (this.direction < 0) {
            start = last;
            end = 0;
            step = -1;
        } else {
            start = 0;
            end = last;
            step = 1;
        }

        // first point starts the line
        segment.setLine(this.xs[start], this.ys[start], false);

        // Do-while, because at least one segment always exists here.
        do {
            // next point: set end of line
            start += step;
            segment.setLine(xs[start], ys[start], true);

            // draw the visible part, starting a new stroke if it does not
            // continue from the last point
            if (!segment.clipLine()) {
                // A new stroke starts only when the clipped start does not meet the previous end,
                // so joined segments stay one stroke.
                if (renderer.differsFromLast(segment.startX, segment.startY)) {
                    renderer.finish();
                    renderer.lineTo(segment.startX, segment.startY, false);
                }

                // The last argument is true only on the final segment.
                renderer.lineTo(segment.endX, segment.endY, (start == end));
            }
        } while (start != end);
    }

    // draw the path like drawPath, but starting at the start marker's step and
    // stopping at the end marker's step; each marker's active field gets the
    // result of moving the matching endpoint of its segment
    public void drawPathWithMarkers(LineClipper segment, Rasterizer renderer, PathWalker startMarker, PathWalker endMarker) {
        // do nothing if path contains no lines
        if (this.count <= 1) {
            return;
        }

        int start;
        int end;
        int step;
        int last = this.count - 1;

        if (this.direction < 0) {
            start = last;
            end = 0;
            step = -1;
        } else {
            start = 0;
            end = last;
            step = 1;
        }

        int drawn = 0;

        if (startMarker != null) {
            // Skips the walker's whole steps; for example steps 3 on a forward path starts at
            // point 3.
            start = start + step * startMarker.steps;
            drawn += startMarker.steps;
        }

        // first point starts the line
        segment.setLine(this.xs[start], this.ys[start], false);

        do {
            // next point: set end of line
            start += step;
            segment.setLine(xs[start], ys[start], true);

            // move the segment ends to the marker positions
            if (startMarker != null) {
                startMarker.active = segment.moveEndpoint(startMarker.remainder, startMarker.offsetY, true);
            }

            // Reaching the end marker's step forces start to end, so this is the last segment
            // drawn.
            if (endMarker != null && drawn == endMarker.steps) {
                endMarker.active = segment.moveEndpoint(endMarker.remainder, endMarker.offsetY, false);
                start = end;
            }

            // the start marker applies to the first segment only
            startMarker = null;
            drawn++;

            // draw the visible part, starting a new stroke if it does not
            // continue from the last point
            if (!segment.clipLine()) {
                if (renderer.differsFromLast(segment.startX, segment.startY)) {
                    renderer.finish();
                    renderer.lineTo(segment.startX, segment.startY, false);
                }

                renderer.lineTo(segment.endX, segment.endY, (start == end));
            }
        } while (start != end);
    }
}
