package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes two ints, big-endian as DataOutputStream always does, 8 bytes in all.
 */
public class IntPairRecord extends Packet
{
	public int startValue;
	public int endValue;

	public IntPairRecord()
	{
		// MIN_VALUE marks a value not yet set and is written as is if never changed.
		this.startValue = Integer.MIN_VALUE;
		this.endValue = Integer.MIN_VALUE;
	}

	@Override
	public void writeTo(DataOutputStream out) throws IOException
	{
		out.writeInt(startValue);
		out.writeInt(endValue);
	}

	@Override
	public byte getType()
	{
		return 10;
	}

	@Override
	public byte getVersion()
	{
		return 0;
	}
}
