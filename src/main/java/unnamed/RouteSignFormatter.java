package unnamed;

public class RouteSignFormatter
{
	//Reusable scratch objects
	private static NodeHeader reusedPos = new NodeHeader();
	private static LinkList reusedLink = new LinkList();

	/**
	 * Return the distance from the node behind the given one, unless the given
	 * node is one of the buffer's keys. If that fails, fall back to the path
	 * length of the node's back link. Returns -1 if neither is found.
	 */
	public static int findLinkDistance(RouteStore buffer, NodeHeader previous)
	{
		// Stays -1 unless one of the two lookups below succeeds with a positive gap.
		int	distance = -1;

		//If the current node is valid
		if(previous.isResolved)
		{
			//See if that's one of the feeders
			boolean isFeeder = false;
	 		int[] feeders = buffer.getDestinationLinks();

	 		//If we have feeders
	 		if(feeders != null)
	 		{
		 		// Only the first two keys are checked, and feeders must hold at least one element
		 		// or this throws.
		 		if(feeders[0] == previous.id || (feeders.length > 1 && feeders[1] == previous.id))
		 		{
		 			isFeeder = true;
		 		}
		 	}

	 		//If it's not a feeder
	 		if(!isFeeder)
	 		{
	 			int lookupResult = buffer.addEntry(previous.preferredLink, reusedPos);
	 			// A result of 1 from the buffer means reusedPos was filled; the gap must be
	 			// positive, so equal distances fall through to the back-link path.
	 			if(lookupResult == 1 && reusedPos.distance < previous.distance)
	 			{
	 				distance = (previous.distance - reusedPos.distance);
	 			}
	 		}
		}

		//If it DIDN'T work
		if(distance < 0)
		{
			//Attempt using reference
 			int lookupResult = buffer.addItem(previous.id, reusedLink);
 			if(lookupResult == 1)
 			{
 				distance = GeomUtils.getPathLength(reusedLink);
 			}
		}

		//Return what we got
		return distance;
	}

	/**
	 * Return a route name, substituting purely numeric names of certain types
	 * into a template string.
	 */
	public static String formatRouteName(String input, int type)
	{
		String result = input;

		//If this is a numeric route of the right type
		if(input != null && !input.equals(""))
		{
			//If it's one of the numbered route types
			if(type == 4 || type == 5 || type == 6 || type == 1 || type == 2 || type == 10 || type == 11 || type == 12)
			{
				//Assume it's numeric
				boolean numeric = true;

				//For each character
				char[] characters = input.toCharArray();
				// An empty input never reaches here, so the length test only guards the loop;
				// digits 0 to 9 only, so "-5" or "12A" are not numeric.
				for(int i = 0; characters.length > 0 && i < characters.length; i++)
				{
					//If it's not a digit
					if(characters[i] < '0' || characters[i] > '9')
					{
						numeric = false;
						break;
					}
				}

				//If it's numeric
				if(numeric)
				{
					//Substitute it into the template
					result = StringPool.substituteString(441, "<target>", input);
				}
			}
		}

		//If it's null
		if(result == null)
		{
			//Just use an empty string
			result = "";
		}

		//Return what we got
		return result;
	}

	/**
	 * Select the link's primary route sign: the first sign of the preferred
	 * kind, or else the last sign of the other kind. Minor links swap the
	 * preferred kind.
	 */
	public static RouteSign selectPrimarySign(LinkList link)
	{
		//Set defaults
		int typeMajor = 0;
		int typeMinor = 1;

		//If it's minor
		if(isMinorLink(link))
	    {
	        typeMajor = 1;
	        typeMinor = 0;
	    }

		//Remember the first major and last minor
		RouteSign keyMajor = null;
		RouteSign keyMinor = null;

		//For each sign
		for(int i = 0; i < link.signCount; i++)
		{
			//If it's a major sign
			RouteSign sign = link.signs[i];
			// The first major sign ends the scan, but a minor sign keeps being overwritten, so the
			// last minor before the first major wins.
			if(sign.kind == typeMajor)
			{
				keyMajor = sign;
				break;
			}

			//If it's a minor sign
			if(sign.kind == typeMinor)
			{
				keyMinor = sign;
			}
		}

		//If we have a major, use it
		return (keyMajor != null) ? keyMajor : keyMinor;
	}

	/**
	 * Retrieve the desired string for the given signs.
	 */
	public static String buildSignLabel(RouteSign majorSign, RouteSign secondSign, String exitIndex)
	{
		// Without a first sign the result starts with "/", for example "/12" when only secondSign
		// is usable.
		StringBuffer result = new StringBuffer();

		//If we have a major reference
		if(majorSign != null && majorSign.textId != -1)
		{
			appendSign(majorSign, result);
		}

		//If we also have a minor reference
		if(secondSign != null && secondSign.textId != -1)
		{
			result.append("/");
			appendSign(secondSign, result);
		}

		//If we have an exit index
		if(exitIndex != null && exitIndex.length() > 0)
		{
			result.append(" ");
			result.append(StringPool.getString(442));
			result.append(" ");
			result.append(exitIndex);
		}

		//Return the string
		return result.toString();
	}
	
	public static void encodeSign(int linkKind, int linkLane, int turnType, int direction, boolean speakExit, VoicePrompt voice, RouteSign signMajor, RouteSign secondarySign, RouteSign exitSign)
    {
        //Remember where the generated codes start
		int generatedStart;
		int leadCode;

		//If we're speaking an exit
        if(speakExit)
        {
        	//Look up the leading sound code
        	leadCode = NumberSpeller.getPhraseCode(2);
            if(leadCode >= 0)
		   {
                // Six slots are reserved beyond the current count, though only one is written
                // here.
                ensureCapacity(voice, voice.soundCount + 6, true);
                voice.soundIds[voice.soundCount] = leadCode;
                voice.soundCount++;
            }

            //Generated codes follow what's already there
            generatedStart = voice.soundCount;
        }
        else
        {
        	//Start over, and get rid of speech data
            voice.soundCount = 0;
            generatedStart = 0;
        }

        //If we have an exit string
        if(exitSign != null && !exitSign.getText().equals(""))
        {
            // Any non-empty exit text forces turn type 13, which buildFlags maps to its 0x10000
            // group.
            turnType = 13;
        }

        //Build a list of sound indices
        int[] generatedCodes = buildSignCode(linkKind, linkLane, turnType, direction, speakExit);

        //If we have any on their own
        if(generatedCodes != null)
        {
            //Make room after the codes already there, keeping them
        	ensureCapacity(voice, generatedStart + generatedCodes.length + 5, true);
        	System.arraycopy(generatedCodes, 0, voice.soundIds, generatedStart, generatedCodes.length);

        	//Increment the count
            voice.soundCount += generatedCodes.length;
        }

        //If we have an exit string
        if(exitSign != null && exitSign.textId != -1)
        {
        	//Spell it
			int[] codes = NumberSpeller.encodeText(exitSign.getText());
            if(codes != null)
			{
            	//Append the sound indices to our list
                ensureCapacity(voice, voice.soundCount + codes.length, true);
                for(int i = 0; i < codes.length; i++)
                {
                	voice.soundIds[voice.soundCount++] = codes[i];
                }
			}
        }

        //If this isn't a roundabout
        if(linkKind != 5 && signMajor != null && signMajor.textId != -1)
		{
        	//Get the sound code
			leadCode = NumberSpeller.getPhraseCode(0);

			//If it has no letters
			if(!containsLetter(signMajor.getText()))
			{
				int numberCode = NumberSpeller.getPhraseCode(1);

				//If the codes are good
				if(leadCode >= 0 && numberCode >= 0)
				{
					//Grow the list
					ensureCapacity(voice, voice.soundCount + 2, true);

					//Add the proper sound codes
					voice.soundIds[voice.soundCount++] = leadCode;
					voice.soundIds[voice.soundCount++] = numberCode;
				}
			}
			else
			{
				//If there's just one code
				if(leadCode >= 0)
				{
					//Grow the list
					ensureCapacity(voice, voice.soundCount + 1, true);

					//Add the code
					voice.soundIds[voice.soundCount++] = leadCode;
				}
			}

			//Write the road name etc
			writeSignTail(signMajor, secondarySign, voice);
		}
    }

	//Return the start distance plus a step limited by the remaining distance and the junction's profile
	public static int segmentOffset(Junction junction, boolean minorLinkKind)
	{
		// The remaining distance caps the step, for example distToDest 100, turnDistance 150 and
		// limit 200 give 100 + 50 = 150.
		int stepLimit = 0;

		//Remaining distance between the two marks
		int remainingDist = junction.turnDistance - junction.distToDest;

		//Type 5 uses a fixed step
		if(junction.type == 5)
		{
			stepLimit = RouteLayoutConfig.iconWidthLarge;
		}
		else
		{
			//Find the proper size
			switch(junction.mostSignificantLevel)
			{
				case 1:
				{
					stepLimit = RouteLayoutConfig.textWidthMax;
					break;
				}
				case 2:
				{
					stepLimit = RouteLayoutConfig.textWidthMid;
					break;
				}
				case 3:
				{
					stepLimit = RouteLayoutConfig.iconWidthMid;
					break;
				}
				case 4:
				{
					stepLimit = RouteLayoutConfig.iconWidthSmall;
					break;
				}
				case 5:
				{
					stepLimit = RouteLayoutConfig.iconWidthTiny;
					break;
				}
				default:
				{
					stepLimit = RouteLayoutConfig.iconWidthTiny;
					break;
				}
			}
		}

		//Add an extra 25% on the end
		if(minorLinkKind)
		{
			// A 25% increase in integer arithmetic, for example 75 becomes 93.
			stepLimit = (stepLimit * 5) / 4;
		}

		//Step forward, but not past the remaining distance
		int segmentStart = junction.distToDest;
		int segmentEnd;
		if(stepLimit < remainingDist)
		{
			segmentEnd = segmentStart + stepLimit;
		}
		else
		{
			segmentEnd = segmentStart + remainingDist;
		}

		//Return the end of this segment
		return segmentEnd;
	}

	//Return the distance limit for the junction's type and profile
	public static int segmentWidth(Junction jcn)
	{
		int jcnMax = 0;

		//Type 5 uses a fixed limit
		if(jcn.type == 5)
		{
			jcnMax = RouteLayoutConfig.distanceLimitMin;
		}
		else
		{
			//Find the proper size
			switch(jcn.mostSignificantLevel)
			{
				case 1:
				{
					jcnMax = RouteLayoutConfig.distanceLimitFar;
					break;
				}
				case 2:
				{
					jcnMax = RouteLayoutConfig.distanceLimitMid;
					break;
				}
				case 3:
				{
					jcnMax = RouteLayoutConfig.distanceLimitNear;
					break;
				}
				case 4:
				{
					jcnMax = RouteLayoutConfig.distanceLimitWide;
					break;
				}
				case 5:
				{
					jcnMax = RouteLayoutConfig.distanceLimitClose;
					break;
				}
				default:
				{
					jcnMax = RouteLayoutConfig.distanceLimitClose;
					break;
				}
			}
		}

		//Return the limit
		return jcnMax;
	}

	public static int measureSpeed(NodeHeader pos, SlotPool pool, RouteStore buffer)
	{
		//Start off with no speed
		int speed = -1;

		//Borrow a scratch node
		NodeHeader behind = pool.obtainHeader();
		// Scratch nodes come from the pool and must be released on every path, including when the
		// lookup fails.

		//If we can move back
		int lookupResult = buffer.addEntry(pos.preferredLink, behind);
		if(lookupResult == 1)
		{
			//Find the distance in between, and the amount of time
			int dist = pos.distance - behind.distance;
			int secs = pos.remainingSeconds - behind.remainingSeconds;

			//Scale the distance by the elapsed time, avoiding division by zero
			if(secs <= 0)
			{
				// A zero or backward time gap is treated as 1 s, for example 5 m over 0 s becomes
				// 5000.
				secs = 1;
			}
			// Metres per second times 1000, as remainingSeconds is in seconds; dist * 1000
			// overflows int past about 2.1 million metres.
			speed = (dist * 1000)/secs;  
		}

		//Release the scratch node and return the speed, if any
		pool.releaseHeader(behind);
		return speed;
	}

	public static int getLinkKind(int continueKey, RouteStore buffer)
	{
		//Start off with a clean slate
		byte kind = -1;

		//If we can get the next link
		int lookupResult = buffer.addItem(continueKey, reusedLink);
		if(lookupResult == 1)
		{
            kind = reusedLink.linkKind ;
		}

		//Return what we got
		return kind;
	}

	public static boolean isRestricted(int continueKey, RouteStore buffer)
	{
		//Start off with a clean slate
		boolean result = false;

		//If we can get the next link
		int lookupResult = buffer.addItem(continueKey, reusedLink);
		if(lookupResult == 1)
		{
			//If it's one of the minor kinds
			result = isMinorLink(reusedLink);
		}

		//Return what we got
		return result;
	}

	public static boolean isMinorLink(LinkList link)
    {
        // Kinds 0, 1 and 2 and any negative kind count as minor.
        return link.linkKind <= 2;
    }

	public static int getLinkLane(int continueKey, RouteStore buffer)
	{
		//Start off with a clean slate
		byte lane = -1;

		//If we can get the next link
		int lookupResult = buffer.addItem(continueKey, reusedLink);
		if(lookupResult == 1)
		{
            lane = reusedLink.formOfWay ;
		}

		//Return what we got
		return lane;
	}

	//Return the label width for the junction's profile and type
	public static int getTypeWidth(Junction jcn)
	{
		int typeWidth = RouteLayoutConfig.labelWidthDefault;

		//Find the proper size
		switch(jcn.mostSignificantLevel)
		{
			case 1:
			case 2:
			{
				typeWidth = RouteLayoutConfig.labelWidthWide;
				break;
			}
			case 3:
			case 4:
			{
				typeWidth = RouteLayoutConfig.labelWidthMid;
				break;
			}
			case 5:
			{
				typeWidth = RouteLayoutConfig.labelWidthDefault;
				break;
			}
		}

		//Type 2 takes two thirds
		if(jcn.type == 2)
		{
			// Integer thirds, for example 80 becomes 53.
			typeWidth = (typeWidth * 2) / 3;
		}

		//If it's a ramp, and the next one isn't searched
		if(isRamp(jcn) && (jcn.nextJunction == null || !jcn.nextJunction.searched))
		{
			//Set a hard limit
			typeWidth = RouteLayoutConfig.labelWidthNarrow;
		}

		//Return the width
		return typeWidth;
	}

	/**
	 * Return true for a type 4 junction whose found info is 2, 3 or 4.
	 */
	public static boolean isRamp(Junction jcn)
	{
		//Assume it isn't
		boolean rampFound = false;

		if(jcn.type == 4 && (jcn.roadType == 4 || jcn.roadType == 3 || jcn.roadType == 2))
		{
			//This is it
			rampFound = true;
		}

		//Return the result
		return rampFound;
	}

	/**
	 * Walk back from the given node to a link with a valid sign and return its
	 * id. Returns MIN_VALUE if none was found and the last key isn't one of
	 * the buffer's keys.
	 */
	public static int findSignedLinkId(NodeHeader fromNode, RouteStore buffer)
	{
		//Find the last node we traveled
		int linkId = 0;
		RouteSign foundSign = null;
		int nodeKey = -1;
		// The walk runs on the shared scratch node, starting from a copy of fromNode, so fromNode itself
		// is left unchanged.
		fromNode.copyTo(reusedPos);

		int linkResult = 0;
		do
		{
			//Remember this node key
			nodeKey = reusedPos.id;
			// The walk continues while a link resolves, the node stays valid and no sign with a
			// number has been found; sign kind 1 is tried before kind 0.
			linkResult = buffer.readLink(nodeKey, reusedLink);
			if(linkResult == 1)
			{
				//If we can find the desired sign
				foundSign = reusedLink.findSign(1);
				if(foundSign == null || foundSign.textId == -1)
				{
					//Try the next
					foundSign = reusedLink.findSign(0);
				}

				//If it's valid
				if(foundSign != null && foundSign.textId != -1)
				{
					linkId = reusedLink.id;
				}

				//If we still haven't hit it
				if(foundSign == null || foundSign.textId == -1)
				{
					//Try again
					nodeKey = reusedPos.preferredLink;
					linkResult = buffer.addEntry(nodeKey, reusedPos);
				}
			}
		}
		while(linkResult == 1 && reusedPos.isResolved && (foundSign == null || foundSign.textId == -1));

		//If no link was found, and this is necessary
		if(linkId == 0 && nodeKey != 0)
		{
			//See if the node's back there
			boolean okay = false;
     			// Reached only when no link was found and the last key is nonzero; keys must be
     			// non-null with at least one element here.
     			int[] keys = buffer.getDestinationLinks();
			 
			if(keys[0] == nodeKey || (keys.length > 1 && keys[1] == nodeKey))
			{
     				okay = true;
			}

			//If we didn't succeed
			if(!okay)
			{
				//No link found
				linkId = Integer.MIN_VALUE;
			}
		}

		//Return what we got
		return linkId;
	}

	public static void writeEnd(VoicePrompt voice)
	{
		//Get the sound code
	    int closingCode = NumberSpeller.getPhraseCode(3);
	
		//If it's valid
		if(closingCode >= 0)
		{
			//Append it to the voice prompt
			ensureCapacity(voice, voice.soundCount + 1, true);
			voice.soundIds[voice.soundCount] = closingCode;
			voice.soundCount++;
		}
	}

	//Grow the sound buffer to at least the given size, keeping its contents if asked
	private static void ensureCapacity(VoicePrompt voice, int size, boolean keep)
	{
		// Only grows, never shrinks; when keep is false the old codes are discarded, even ones
		// below soundCount.
		if(voice.soundIds.length < size)
		{
			if(keep)
			{
				int[] oldSound = voice.soundIds;
				voice.soundIds = new int[size];
				System.arraycopy(oldSound, 0, voice.soundIds, 0, oldSound.length);
			}
			else
			{
				voice.soundIds = new int[size];
			}
		}
	}

    //Figure out if a string contains alphabetical characters
    private static boolean containsLetter(String value)
    {
        //For each character
        boolean result = false;
        char[] chars = value.toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            //If it's a letter
            if((chars[i] >= 'a' && chars[i] <= 'z') || (chars[i] >= 'A' && chars[i] <= 'Z'))
            {
                //It has a letter
                result = true;
                break;
            }
        }

        //Return the result
        return result;
    }

    private static int[] buildSignCode(int type, int laneCode, int turnType, int direction, boolean speakExit)
	{
		//Direction flags
		int indexMain = 0;
		// Directions map to the top byte, 2 to 0x1000000 up to 10 to 0x7000000; other directions
		// add no flag.
		switch(direction)
		{
			case 2:
			{
				indexMain |= 0x1000000;
				break;
			}
			case 3:
			{
				indexMain |= 0x2000000;
				break;
			}
			case 4:
			{
				indexMain |= 0x3000000;
				break;
			}
			case 6:
			{
				indexMain |= 0x4000000;
				break;
			}
			case 7:
			{
				indexMain |= 0x5000000;
				break;
			}
			case 8:
			{
				indexMain |= 0x6000000;
				break;
			}
			case 10:
			{
				indexMain |= 0x7000000;
				break;
			}
		}

	    //Encode the kind, lane and turn flags
	    int combinedFlags = buildFlags(type, laneCode, turnType, speakExit);

	    //If it's a roundabout
	    if(type == 5)
	    {
	    		// Roundabouts get 0x10000000 only for direction 1 without a spoken exit, otherwise
	    		// 0x20000000.
	    		if(direction == 1 && !speakExit)
	    		{
		    		indexMain |= 0x10000000;
	    		}
	    		else
	    		{
		    		indexMain |= 0x20000000;
	    		}
	    }

		//Combine both groups of flags
		combinedFlags |= indexMain;

		//Build and return the final group of indices
		return NumberSpeller.findIndexList(combinedFlags);
	}

	private static int buildFlags(int type, int laneCode, int turnType, boolean speakExit)
    {
        //Flags for the link kind
        int signFlags = 0;
        switch(type)
        {
            case 1:
            {
            		signFlags |= 1;
                break;
            }
            case 2:
            {
            		// speakExit is a local copy, so these resets only change the turn flags chosen
            		// below, never the caller's value.
            		speakExit = false;
            		signFlags |= 2;
                break;
            }
            case 3:
            {
                speakExit = false;
                signFlags |= 4;
                break;
            }
            case 4:
            {
                signFlags |= 3;
                break;
            }
            case 5:
            {
                speakExit = false;
                signFlags |= 5;
                break;
            }
        }

        //Flags for the lane
        switch(laneCode)
        {
            case 1:
				{
					signFlags |= 0x10;
					break;
				}
            case 2:
            {
                signFlags |= 0x20;
                break;
            }
            case 3:
            {
                signFlags |= 0x30;
                break;
            }
            case 4:
				{
					speakExit = false;
					signFlags |= 0x40;
					break;
				}
            // Unknown lane codes are encoded as lane 1 (0x10).
            default:
            {
                signFlags |= 0x10;
                break;
            }
        }

        //Type 2 carries the turn type directly
        if(type == 2)
        {
        	// Type 2 packs the low four bits of turnType into bits 8 to 11, for example turnType
        	// 13 gives 0xD00.
        	signFlags |= (turnType & 0xF) << 8;
        }
        else
        {
         switch(turnType)
         {
             case 13:
             {
             		signFlags |= 0x10000;
        			break;
             }
             case 14:
           	 {
           		if(speakExit)
           		{
           			signFlags |= 0x50000;
           		}
           		else
           		{
           			signFlags |= 0x20000;
           		}
           		break;
           	 }
           	 case 15:
             {
             		if(speakExit)
             		{
             			signFlags |= 0x60000;
             		}
             		else
             		{
             			signFlags |= 0x30000;
             		}
        			break;
             }
             case 16:
             {
             		signFlags |= 0x40000;
             		break;
             }
         }
       }

        //Return the final indices
        return signFlags;
    }

    private static void writeSignTail(RouteSign majorSign, RouteSign secondSign, VoicePrompt voice)
    {
    	//Strip off a leading highway reference
        String signName = stripPrefix(majorSign.getText(), voice);

        //Speak the sign name
        int[] nameCodes = NumberSpeller.encodeText(signName);

		//If we have indices
		if(nameCodes != null)
		{
			//Append indices to the stream, leaving room for one more
			ensureCapacity(voice, voice.soundCount + nameCodes.length + 1, true);
			for(int i = 0; i < nameCodes.length; i++)
			{
				voice.soundIds[voice.soundCount++] = nameCodes[i];
			}

			//If both have different nonzero turn types and the same name, drop the first one's
			if(majorSign.turnType != 0 && secondSign != null  && secondSign.turnType != 0 && majorSign.turnType != secondSign.turnType && signName.equals(secondSign.getText()))
			{
				// This writes to the caller's sign, so later uses of the same sign see turn type
				// 0.
				majorSign.turnType = 0;
			}

			//Encode the turn type
			int turnCode;
			switch(majorSign.turnType)
			{
				case 1:
				{
					turnCode = NumberSpeller.getPhraseCode(9);
					voice.soundIds[voice.soundCount++] = turnCode;
					break;
				}
				case 2:
				{
					turnCode = NumberSpeller.getPhraseCode(8);
					voice.soundIds[voice.soundCount++] = turnCode;
					break;
				}
				case 3:
				{
					turnCode = NumberSpeller.getPhraseCode(7);
					voice.soundIds[voice.soundCount++] = turnCode;
					break;
				}
				case 4:
				{
					turnCode = NumberSpeller.getPhraseCode(6);
					voice.soundIds[voice.soundCount++] = turnCode;
					break;
				}
				default:
				{
					//Do nothing
					break;
				}
			}
		}
	}

	private static String stripPrefix(String input, VoicePrompt voice)
	{
		//If what we got is good
		String result = input;
		if(input != null)
		{
			//Remove the leading highway reference
			char[] chars = input.toCharArray();

			//This would be Rt##
			if(chars.length > 2 && (chars[0] == 'R' || chars[0] == 'r') && (chars[1] == 'T' || chars[1] == 't') && (chars[2] < 'a' || chars[2] > 'z') && (chars[2] < 'A' || chars[2] > 'Z'))
			{
				//Look up the correct code
				int locCode = NumberSpeller.getPhraseCode(5);
				if(locCode >= 0)
				{
					//Append that to the voice prompt
					ensureCapacity(voice, voice.soundCount + 1, true);
					voice.soundIds[voice.soundCount++] = locCode;
				}

				//If they are digits
				if(chars[2] >= '0' && chars[2] <= '9')
				{
					//Strip only two characters
					result = new String(chars, 2, chars.length - 2);
				}
				else
				{
					//Strip three
					result = new String(chars, 3, chars.length - 3);
				}
			}

			//This would be HWY###
			else if(chars.length > 3 && (chars[0] == 'H' || chars[0] == 'h') && (chars[1] == 'W' || chars[1] == 'w') && (chars[2] == 'Y' || chars[2] == 'y') && (chars[3] < 'a' || chars[3] > 'z') && (chars[3] < 'A' || chars[3] > 'Z'))
			{
				//Look up the correct code
				int locCode = NumberSpeller.getPhraseCode(4);
				if(locCode >= 0)
				{
					//Append that to the voice prompt
					ensureCapacity(voice, voice.soundCount + 1, true);
					voice.soundIds[voice.soundCount++] = locCode;
				}
		
				//If they are digits
				if(chars[3] >= '0' && chars[3] <= '9')
				{
					//Strip only three characters
			      	result = new String(chars, 3, chars.length - 3);
				}
				else
				{
					//Strip four
			      	result = new String(chars, 4, chars.length - 4);
				}
			}
		}

		//Return what we got
		return result;
	}

	private static void appendSign(RouteSign key, StringBuffer buffer)
    {
        //If it's valid
        if(key != null && key.kind != -1)
        {
            //Add the number
            buffer.append(formatRouteName(key.getText(), key.kind));

            //If there's also a direction
            String directionSuffix = directionName(key);
            if(directionSuffix != null)
            {
                //Place it after
                buffer.append("-");
                buffer.append(directionSuffix);
            }

            //If there's a turn type specifier
            String turnText = null;
            switch(key.turnType)
            {
                case 1:
                {
                    //Look up the text for it
                    turnText = StringPool.getString(401);
                    if(turnText != null && turnText.length() > 0)
                    {
                        buffer.append(" ");
                        buffer.append(turnText);
                    }
                    break;
                }
                case 2:
                {
                    //Look up the text for it
                    turnText = StringPool.getString(405);
                    if(turnText != null && turnText.length() > 0)
                    {
                        buffer.append(" ");
                        buffer.append(turnText);
                    }
                    break;
                }
                case 3:
                {
                    //Look up the text for it
                    turnText = StringPool.getString(407);
                    if(turnText != null && turnText.length() > 0)
                    {
                        buffer.append(" ");
                        buffer.append(turnText);
                    }
                    break;
                }
                case 4:
                {
                    //Look up the text for it
                    turnText = StringPool.getString(403);
                    if(turnText != null && turnText.length() > 0)
                    {
                        buffer.append(" ");
                        buffer.append(turnText);
                    }
                    break;
                }
                default:
                {
                    //Do nothing
                    break;
                }
            }
        }
    }

	private static String directionName(RouteSign sign)
    {
        //Look up the suffix for this direction
        String directionSuffix = null;
        // Directions outside 0 to 53 return null, so no suffix is written.
        switch(sign.direction)
        {
		case 0:
		{
			directionSuffix = "Toll";
			break;
		}
		case 1:
		{
			directionSuffix = "Alt";
			break;
		}
		case 2:
		{
			directionSuffix = "N";
			break;
		}
		case 3:
		{
			directionSuffix = "S";
			break;
		}
		case 4:
		{
			directionSuffix = "E";
			break;
		}
		case 5:
		{
			directionSuffix = "W";
			break;
		}
		case 6:
		{
			directionSuffix = "WE";
			break;
		}
		case 7:
		{
			directionSuffix = "WS";
			break;
		}
		case 8:
		{
			directionSuffix = "WN";
			break;
		}
		case 9:
		{
			directionSuffix = "EW";
			break;
		}
		case 10:
		{
			directionSuffix = "ES";
			break;
		}
		case 11:
		{
			directionSuffix = "EN";
			break;
		}
		case 12:
		{
			directionSuffix = "NE";
			break;
		}
		case 13:
		{
			directionSuffix = "NW";
			break;
		}
		case 14:
		{
			directionSuffix = "NS";
			break;
		}
		case 15:
		{
			directionSuffix = "SE";
			break;
		}
		case 16:
		{
			directionSuffix = "SW";
			break;
		}
		case 17:
		{
			directionSuffix = "SN";
			break;
		}
		case 18:
		{
			directionSuffix = "Spur";
			break;
		}
		case 19:
		{
			directionSuffix = "BR";
			break;
		}
		case 20:
		{
			directionSuffix = "BL";
			break;
		}
		case 21:
		{
			directionSuffix = "Loop";
			break;
		}
		case 22:
		{
			directionSuffix = "BYP";
			break;
		}
		case 23:
		{
			directionSuffix = "Truck";
			break;
		}
		case 24:
		{
			directionSuffix = "EXP";
			break;
		}
		case 25:
		{
			directionSuffix = "CONN";
			break;
		}
		case 26:
		{
			directionSuffix = "Local";
			break;
		}
		case 27:
		{
			directionSuffix = "HOV";
			break;
		}
		case 28:
		{
			directionSuffix = "Scenic";
			break;
		}
		case 29:
		{
			directionSuffix = "Bus";
			break;
		}
		case 30:
		{
			directionSuffix = "TPKE";
			break;
		}
		case 31:
		{
			directionSuffix = "Link";
			break;
		}
		case 32:
		{
			directionSuffix = "JCT";
			break;
		}
		case 33:
		{
			directionSuffix = "EXT";
			break;
		}
		case 34:
		{
			directionSuffix = "Cutoff";
			break;
		}
		case 35:
		{
			directionSuffix = "Collectors";
			break;
		}
		case 36:
		{
			directionSuffix = "Access RD";
			break;
		}
		case 37:
		{
			directionSuffix = "Railroad";
			break;
		}
		case 38:
		{
			directionSuffix = "DIR";
			break;
		}
		case 39:
		{
			directionSuffix = "VAR";
			break;
		}
		case 40:
		{
			directionSuffix = "BIS";
			break;
		}
		case 41:
		{
			directionSuffix = "QUARTER";
			break;
		}
		case 42:
		{
			directionSuffix = "TER";
			break;
		}
		case 43:
		{
			directionSuffix = "RAC";
			break;
		}
		case 44:
		{
			directionSuffix = "RACCORDO";
			break;
		}
		case 45:
		{
			directionSuffix = "VAR";
			break;
		}
		case 46:
		{
			directionSuffix = "APPIA";
			break;
		}
		case 47:
		{
			directionSuffix = "II TRONCO";
			break;
		}
		case 48:
		{
			directionSuffix = "II TRATTO";
			break;
		}
		case 49:
		{
			directionSuffix = "MOTORWAY";
			break;
		}
		case 50:
		{
			directionSuffix = "CIRCULAR";
			break;
		}
		case 51:
		{
			directionSuffix = "RING";
			break;
		}
		case 52:
		{
			directionSuffix = "COSTA";
			break;
		}
		case 53:
		{
			directionSuffix = "NEU";
			break;
		}
	   }

	   //Return the result
	   return directionSuffix;
	}
}
