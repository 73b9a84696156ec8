/*
 * Holds a latitude and longitude pair and writes both as ints, identifying itself as packet type
 * 10, version 0.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public class ReverseGeocodeRequest extends Packet
{
	public int latitudeE6;
	public int longitudeE6;

	public ReverseGeocodeRequest()
	{
		// Both coordinates start at Integer.MIN_VALUE until the caller assigns them.
		this.latitudeE6 = Integer.MIN_VALUE;
		this.longitudeE6 = Integer.MIN_VALUE;
	}

	@Override
	public void writeTo(DataOutputStream out) throws IOException
	{
		// Latitude is written before longitude, eight bytes in all.
		out.writeInt(latitudeE6);
		out.writeInt(longitudeE6);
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
