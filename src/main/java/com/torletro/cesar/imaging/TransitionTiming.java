/*
 * Maps time to position for a move from start to end that can speed up at its beginning and slow
 * down at its end. Each ease phase changes speed linearly, from startSpeed to baseSpeed going in
 * and from baseSpeed to endSpeed going out, with a constant baseSpeed phase between. recalculate
 * turns the public speeds and lengths into a distance per phase, and positionAt and timeAt convert
 * in opposite directions using those results, so recalculate must run after any field is changed.
 */
package com.torletro.cesar.imaging;

public final class TransitionTiming {
	private final long timeScale = 1000000;

	public long start;
	public long end;
	public boolean fadeIn;
	public boolean fadeOut;

	/**
	 * A Length is a duration and a Span is the distance covered in it; an enabled ease phase
	 * starts out lasting timeScale units.
	 */
	public long easeInLength = 0;
	public long easeInSpan = 0;
	public long easeOutLength = 0;
	private long easeOutSpan = 0;
	public long linearLength = 0;
	public long linearSpan = 0;

	public double baseSpeed = 1.0;
	public double startSpeed = 1.0;
	public double endSpeed = 1.0;

	public TransitionTiming (long start, long end, boolean fadeIn, boolean fadeOut)
	{
		this.start = start;
		this.end = end;
		this.fadeIn = fadeIn;
		this.easeInLength = (this.fadeIn) ? timeScale : 0;
		this.fadeOut = fadeOut;
		this.easeOutLength = (this.fadeOut) ? timeScale : 0;
		recalculate ();
	}

	public final long getTotalDuration ()
	{
		return easeInLength + linearLength + easeOutLength;
	}

	/**
	 * Each ease span is its length times the mean of its two end speeds, e.g. length 1,000,000
	 * going from speed 0 to 1 covers 500,000.
	 */
	public final void recalculate ()
	{
		long span = end - start;
		if (fadeIn)
		{
			easeInSpan = (long)(easeInLength * (startSpeed + baseSpeed) / 2.0);
		}
		else
		{
			easeInSpan = 0;
			easeInLength = 0;
		}
		if (fadeOut)
		{
			easeOutSpan = (long)(easeOutLength * (endSpeed + baseSpeed) / 2.0);
		}
		else
		{
			easeOutSpan = 0;
			easeOutLength = 0;
		}
		linearSpan = span - easeInSpan - easeOutSpan;
		if (linearSpan < 0 || easeInSpan * 2 > span || easeOutSpan * 2 > span)
		{
			// the ease phases do not fit: each takes half of the span
			if (fadeIn)
			{
				// Example: span 600,000 with speeds 0 and 1 gives an ease-in span of 300,000 and a
				// length of 600,000.
				easeInSpan = span / 2;
				easeInLength = (long)(easeInSpan * 2.0 / (startSpeed + baseSpeed));
			}
			if (fadeOut)
			{
				easeOutSpan = span / 2;
				easeOutLength = (long)(easeOutSpan * 2.0 / (endSpeed + baseSpeed));
			}
			linearSpan = span - easeInSpan - easeOutSpan;
			if (linearSpan > 0)
			{
				linearLength = (long)(linearSpan / baseSpeed);
			}
			else
			{
				linearLength = 0;
			}
		}
		else
		{
			linearLength = (long)(linearSpan / baseSpeed);
		}
	}

	//get span the absolute point moved from start
	public final long positionAt (long time)
	{
		// time counts from the beginning of the move, while the result is an absolute position;
		// 500,000 into a 1,000,000-long ease from speed 0 to 1 gives start plus 125,000.
		long result = start;
		if (fadeIn || fadeOut)
		{
			if (time > easeInLength)
			{
				result += easeInSpan;
				if (time > easeInLength + linearLength)
				{
					result += linearSpan;
					long t = (time - easeInLength - linearLength);
					double speed = (baseSpeed + ((endSpeed - baseSpeed) * t / (double)(easeOutLength)) + baseSpeed) / 2.0;
					result += (long)(t * speed);
				}
				else
				{
					result += (long)((time - easeInLength) * baseSpeed);
				}
			}
			else
			{
				double speed = (startSpeed + ((baseSpeed - startSpeed) * time / (double)(easeInLength)) + startSpeed) / 2.0;
				result += (long)(time * speed);
			}
		}
		else
		{
			result += (long)(baseSpeed * time);
		}
		return result;
	}

	//get time the absolute point reached from start
	public final long timeAt (long position)
	{
		long result = 0;
		position = position - start;
		if (fadeIn || fadeOut)
		{
			if (position > easeInSpan)
			{
				result += easeInLength;
				if (position > easeInSpan + linearSpan)
				{
					result += linearLength;
					position -= (easeInSpan + linearSpan);
					// solve the quadratic of the ease-out phase for the elapsed time
					double m = (endSpeed - baseSpeed) / easeOutLength;
					double q = baseSpeed * 2;
					// Ease-out distance d solves m·t² + 2·baseSpeed·t − 2d = 0, so this is its
					// discriminant and the nonnegative root is preferred; a non-positive
					// discriminant yields the whole ease-out length.
					double delta = q * q - (-2) * position * (4 * m);
					if (m == 0)
					{
						result += (long)(position / baseSpeed);
					}
					else if (delta > 0)
					{
						double sqRootT1 = Math.sqrt (delta);
						double result1 = (-q + sqRootT1) / (2 * m);
						if (result1 >= 0)
						{
							result += (long)result1;
						}
						else
						{
							result += (long)(((-q - sqRootT1) / (2 * m)));
						}
					}
					else
					{
						result += easeOutLength;
					}
				}
				else
				{
					result += (long)((position - easeInSpan) / baseSpeed);
				}

			}
			else
			{
				// solve the quadratic of the ease-in phase for the elapsed time
				double m = (baseSpeed - startSpeed) / easeInLength;
				double q = startSpeed * 2;
				// Reverse of the ease-in example: position 125,000 gives a discriminant of 1 and a
				// time of 500,000.
				double delta = q * q - (-2) * position * (4 * m);
				if (m == 0)
				{
					result = (long)(position / startSpeed);
				}
				else if (delta > 0)
				{
					double sqRootT1 = Math.sqrt (delta);
					double result1 = (-q + sqRootT1) / (2 * m);
					if (result1 >= 0)
					{
						result = (long)result1;
					}
					else
					{
						result = (long)((-q - sqRootT1) / (2 * m));
					}
				}
				else
				{
					result = 0;
				}
			}
		}
		else
		{
			result += (long)(position / baseSpeed);
		}
		return result;
	}
}
