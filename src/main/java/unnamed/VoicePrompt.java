package unnamed;

/**
 * Represents a voice prompt to be played at a specified point
 * during route guidance.
 */
public class VoicePrompt {
	
	public int destDistance;

	public int offsetMs;

	public int offsetRef;

	public int segmentId;

	public int nodeId;
	
	/**
	 * Index of the turn the prompt belongs to; prompts of one turn form a group that overlap
	 * checks treat together.
	 */
	public int turnIndex;

	public int playStart;

	public int playEnd;
	
	public byte type;
	
	public byte subtype;
	
	public String text;
	
	public int[] soundIds;
	
	public int soundCount;

	/**
	 * Playing time of the sounds in milliseconds, -1 until it is worked out from the sound timings.
	 */
	public int duration;
	
	public int lanePos;
	
	public int priority;
	
	public boolean enabled;
	
	public boolean marked;
	
	public int iconId;
	
	public int shieldSegId;
	
	public int shieldNameType;
	
	public int roadClass;

	public MapActionData extra;
	
	public VoicePrompt() {
		this.extra = new MapActionData();
		this.soundIds = new int[20];
		reset();
	}

	/**
	 * playStart MAX and playEnd MIN make the play range empty until it is set; the soundIds array
	 * is kept and only soundCount is cleared.
	 */
	public void reset() {
		this.playStart = Integer.MAX_VALUE;
		this.playEnd = Integer.MIN_VALUE;
		this.destDistance = -1;
		this.offsetMs = -1;
		this.type = 0;
		this.subtype = 0;
		this.text = null;
		this.soundCount = 0;
		this.duration = -1;
		this.priority = -1;
		this.iconId = -1;
		this.shieldSegId = -1;
		this.shieldNameType = -1;
		this.segmentId = -1;
		this.nodeId = -1;
		this.lanePos = -1;
		this.turnIndex = -1;
		this.enabled = true;
		this.marked = false;
		this.extra.reset();
	}

	public String toString() {
		// Types are compared for equality, so a combined bit value such as 3 prints neither a text
		// nor a sound section.
		StringBuffer sb = new StringBuffer();
		if (type == 1) {
			sb.append(" Text <")
			.append(text)
			.append(">");
		}
		if (type == 2) {
			sb.append(" Sound <");
			if (soundIds != null) {
				for (int i = 0; i < soundCount; i++) {
					sb.append(soundIds[i]);
					sb.append(", ");
				}
			} else {
				sb.append("null");
			}
			sb.append(">");
		}
		if (type == 4) {
			sb.append(extra.toString());
		}
		if (type == 8) {
			sb.append(" Icon <")
			.append(iconId)
			.append(">");
		}
		if (type == 64) {
			sb.append(" Shield <")
			.append("m_shieldNameType = ").append(shieldNameType)
			.append(", m_shieldSegID = ").append(shieldSegId)
			.append(">");
		}
		if (type == 32) {
			sb.append(" Destination marking");
		}
		sb.append(" (")
		.append(destDistance)
		.append("m from destination");
		// The time offset appears only when it differs from the -1 reset value.
		if (offsetMs != -1) {
			sb.append(", or ")
			.append(offsetMs)
			.append("ms from ")
			.append(offsetRef);
		}
		sb.append(" ; play range = <")
		.append(playStart)
		.append('-')
		.append(playEnd)
		.append('>');
		sb.append(')');
		return sb.toString();
	}

}
