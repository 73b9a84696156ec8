/*
 * Maps scaled input points to device pixels with Y flipped, then trims line segments to a
 * rectangle using integer Cohen–Sutherland outcode clipping. setBounds and setScaleThickness must
 * run first, because setLine reads scale and width and clipLine reads the bounds and thickness.
 * setLine with connect true shifts the current point into prev and loads a segment ordered so
 * startY <= endY, noting whether it swapped the ends. clipLine trims that segment in place and
 * restores the original direction, while moveEndpoint places one endpoint at a distance along
 * prev→cur. Callers read the result from the public start and end fields.
 */
package unnamed;

public final class LineClipper
{

	// instance variables
	private int prevX;
	private int prevY;
	private int curX;
	private int curY;
	private int left;
	private int right;
	private int top;
	private int bottom;
	private int scale;
	private int thickness;
	private int width;
	/**
	 * Public output segment, written by setLine, clipLine and moveEndpoint.
	 */
	public int startX;
	public int startY;
	public int endX;
	public int endY;
	/**
	 * True when setLine stored cur in the start fields and prev in the end fields.
	 */
	private boolean swapped;
	private boolean startClipped;
	private boolean endClipped;


	public final void setLine(int x, int y, boolean connect)
	{
		long scaleLong = scale;
		long rounding = 511;

		if (connect)
		{
			this.prevX = this.curX;
			this.prevY = this.curY;
		}

		// Multiplies by scale, then drops two rounded factors of 1024; for example scale 1024 and
		// x 1024 give (1048576+511)>>10 = 1024, then (1024+511)>>10 = 1.
		this.curX = (int) ((x * scaleLong + rounding >> 10) + 511L >> 10);
		// Subtracts from width<<10 so that larger y moves up the screen; with width 100 and y 0
		// the result is (102400-511)>>10 = 99.
		this.curY = (int) ((this.width << 10) - ((y * scaleLong + 511L >> 10) + 511L) >> 10);

		this.swapped = false;

		if (connect)
		{
			this.startX = this.prevX;
			this.endX = this.curX;
			this.startY = this.prevY;
			this.endY = this.curY;

			// Ordering by Y lets the vertical case in clipLine clip the start only at the top and
			// the end only at the bottom.
			if (this.startY > this.endY)
			{
				int temp = this.startY;
				this.startY = this.endY;
				this.endY = temp;
				temp = this.startX;
				this.startX = this.endX;
				this.endX = temp;
				this.swapped = true;
			}
		}
	}

	// Clips the current line against the bounds widened by half the thickness; returns true if nothing remains
	public final boolean clipLine()
	{
		this.endClipped = false;
		this.startClipped = false;
		boolean empty = false;
		int dx = this.endX - this.startX;
		int dy = this.endY - this.startY;
		// Widens the box by half the thickness plus 2, so a thick line whose centre is just
		// outside still reaches the edge.
		int margin = (this.thickness >> 1) + 2;
		int minX = this.left - margin;
		int maxX = this.right + margin;
		int minY = this.top - margin;
		int maxY = this.bottom + margin;
		// Intersections are computed from the unclipped start rather than the moved point, so
		// rounding does not build up over passes.
		int originX = this.startX;
		int originY = this.startY;
		int startCode;
		int endCode;
		int outCode;
		int clipX;
		int clipY;

		if (dx == 0)
		{
			if (this.startX >= minX && this.startX <= maxX)
			{
				if (this.startY < minY)
				{
					this.startY = minY;
					this.startClipped = true;
				}

				if (this.endY > maxY)
				{
					this.endY = maxY;
					this.endClipped = true;
				}

				// A negative length means the segment lay wholly above or below the box, so it
				// collapses to empty.
				if ((dy = this.endY - this.startY) < 0)
				{
					dy = 0;
				}
			}
			else
			{
				dy = 0;
			}
		}
		else if (dy == 0)
		{
			if (this.startY >= minY && this.startY <= maxY)
			{
				if (dx > 0)
				{
					if (this.startX < minX)
					{
						this.startX = minX;
						this.startClipped = true;
					}

					if (this.endX > maxX)
					{
						this.endX = maxX;
						this.endClipped = true;
					}

					if ((dx = this.endX - this.startX) < 0)
					{
						dx = 0;
					}
				}
				else if (dx < 0)
				{
					// When dx < 0 the start lies to the right of the end.
					if (this.endX < minX)
					{
						this.endX = minX;
						this.endClipped = true;
					}

					if (this.startX > maxX)
					{
						this.startX = maxX;
						this.startClipped = true;
					}

					if ((dx = this.endX - this.startX) > 0)
					{
						dx = 0;
					}
				}
			}
			else
			{
				dx = 0;
			}
		}
		else
		{
			// Each pass moves one outside endpoint onto a boundary, until both ends are inside
			// (accept) or both share an outside side (reject).
			while (true)
			{
				startCode = 0;
				endCode = 0;

				if (this.startX < minX)
				{
					// Outcode bits are 2 left of minX, 1 right of maxX, 8 above minY and 4 below
					// maxY.
					startCode |= 2;
				}
				else if (this.startX > maxX)
				{
					startCode |= 1;
				}

				if (this.startY < minY)
				{
					startCode |= 8;
				}
				else if (this.startY > maxY)
				{
					startCode |= 4;
				}

				if (this.endX < minX)
				{
					endCode |= 2;
				}
				else if (this.endX > maxX)
				{
					endCode |= 1;
				}

				if (this.endY < minY)
				{
					endCode |= 8;
				}
				else if (this.endY > maxY)
				{
					endCode |= 4;
				}

				if ((startCode | endCode) == 0)
				{
					dx = this.endX - this.startX;
					dy = this.endY - this.startY;
					break;
				}
				else if ((startCode & endCode) != 0)
				{
					dy = 0;
					dx = 0;
					break;
				}

				if (startCode != 0)
				{
					outCode = startCode;
					clipX = this.startX;
					clipY = this.startY;
					this.startClipped = true;
				}
				else
				{
					outCode = endCode;
					clipX = this.endX;
					clipY = this.endY;
					this.endClipped = true;
				}

				if ((outCode & 8) != 0)
				{
					// Gives x at minY as originX + dx*(minY-originY)/dy, with both terms doubled
					// so the bias can round by half a unit; for origin (0,-10), end (30,20) and
					// minY 0, this gives (600+30)/60 = 10.
					int product = dx * (minY - originY);
					int bias = 0;

					if (dy < dx || dy < -dx)
					{
						bias = -dx;
					}

					if (dx < 0)
					{
						int candidate = originX + (product * 2 + bias) / (dy * 2);

						// The new x is kept only if it lies further along dx than the current
						// point.
						if (candidate < clipX)
						{
							clipX = candidate;
						}
					}
					else
					{
						int candidate = originX + (product * 2 + bias + dy) / (dy * 2);

						if (candidate > clipX)
						{
							clipX = candidate;
						}
					}

					clipY = minY;
				}
				else if ((outCode & 4) != 0)
				{
					int product = dx * (maxY - originY);
					int bias = 0;

					if (dy < dx || dy < -dx)
					{
						bias = dx;
					}

					if (dx > 0)
					{
						int candidate = originX + (product * 2 + bias) / (dy * 2);

						if (candidate < clipX)
						{
							clipX = candidate;
						}
					}
					else
					{
						int candidate = originX + (product * 2 + bias + dy) / (dy * 2);

						if (candidate > clipX)
						{
							clipX = candidate;
						}
					}

					clipY = maxY;
				}
				else if ((outCode & 2) != 0)
				{
					// Mirrors the top case with x and y swapped, solving y at minX and biasing
					// steep lines.
					int product = dy * (minX - originX);
					int bias = 0;

					if (dy > dx && dy > -dx)
					{
						bias = -dy;
					}

					if (dx < 0)
					{
						int candidate = originY + (product * 2 + bias) / (dx * 2);

						if (candidate < clipY)
						{
							clipY = candidate;
						}
					}
					else
					{
						int candidate = originY + (product * 2 + bias + dx) / (dx * 2);

						if (candidate > clipY)
						{
							clipY = candidate;
						}
					}

					clipX = minX;
				}
				else if ((outCode & 1) != 0)
				{
					int product = dy * (maxX - originX);
					int bias = 0;

					if (dy > dx && dy > -dx)
					{
						bias = dy;
					}

					if (dx > 0)
					{
						int candidate = originY + (product * 2 + bias) / (dx * 2);

						if (candidate < clipY)
						{
							clipY = candidate;
						}
					}
					else
					{
						int candidate = originY + (product * 2 + bias + dx) / (dx * 2);

						if (candidate > clipY)
						{
							clipY = candidate;
						}
					}

					clipX = maxX;
				}

				// Writes back to whichever end was outside; the next pass recomputes both
				// outcodes.
				if (startCode != 0)
				{
					this.startX = clipX;
					this.startY = clipY;
				}
				else
				{
					this.endX = clipX;
					this.endY = clipY;
				}
			}
		}

		// A zero-length segment is also reported as empty, even a single point inside the box.
		if (dx == 0 && dy == 0)
		{
			this.endClipped = true;
			this.startClipped = true;
			empty = true;
		}
		else if (this.swapped)
		{
			// Restores prev→cur order and swaps the clipped flags with it; outCode is reused as a
			// temporary.
			outCode = this.startX;
			this.startX = this.endX;
			this.endX = outCode;
			outCode = this.startY;
			this.startY = this.endY;
			this.endY = outCode;
			boolean wasStartClipped = this.startClipped;
			this.startClipped = this.endClipped;
			this.endClipped = wasStartClipped;
		}

		return empty;
	}

	public final boolean moveEndpoint(int distance, int offset, boolean atStart)
	{
		int dx = this.curX - this.prevX;
		int dy = this.curY - this.prevY;
		int x;
		int y;

		if (atStart)
		{
			x = this.prevX;
			y = this.prevY;
		}
		else
		{
			x = this.curX;
			y = this.curY;
		}

		// Distance is scaled like setLine coordinates but kept in 1/1024 units; offset adds whole
		// device units.
		distance *= this.scale;
		int scaled = distance + 511;
		int length = FixedMath.intSqrt(dx * dx + dy * dy);
		distance = scaled + (offset << 10);

		// Beyond the segment's length the point becomes cur, and at or below zero it becomes prev,
		// whichever end is asked for.
		if (distance >> 10 >= length)
		{
			if (atStart)
			{
				x = this.curX;
				y = this.curY;
			}
		}
		else if (distance <= 0)
		{
			if (!atStart)
			{
				x = this.prevX;
				y = this.prevY;
			}
		}
		else
		{
			if (dx != 0)
			{
				// With prev (0,0), cur (30,40), length 50 and distance 25600, dx = (15360+511)>>10
				// = 15 and dy = 20.
				dx = distance * dx / length + 511 >> 10;
			}

			if (dy != 0)
			{
				dy = distance * dy / length + 511 >> 10;
			}

			x = this.prevX + dx;
			y = this.prevY + dy;
		}

		// After setLine swaps, the start fields hold cur, so the field chosen here is flipped to
		// match.
		if (this.swapped)
		{
			atStart = !atStart;
		}

		boolean outside = true;

		// Tests against the unwidened bounds, with no thickness margin.
		if (x >= this.left && x <= this.right && y >= this.top && y <= this.bottom)
		{
			outside = false;
		}

		if (atStart)
		{
			this.startX = x;
			this.startY = y;
		}
		else
		{
			this.endX = x;
			this.endY = y;
		}

		return outside;
	}

	public final void setBounds(int width, int left, int right, int top, int bottom)
	{
		// width is not a bound; setLine uses it to flip Y.
		this.left = left;
		this.right = right;
		this.top = top;
		this.bottom = bottom;
		this.width = width;
	}

	public final void setScaleThickness(int scale, int thickness)
	{
		// thickness sets clipLine's margin, and scale feeds setLine and moveEndpoint.
		this.thickness = thickness;
		this.scale = scale;
	}
}
