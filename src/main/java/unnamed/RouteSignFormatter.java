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
		int	chained = -1;

		//If the current node is valid
		if(previous.isResolved)
		{
			//See if that's one of the feeders
			boolean passed = false;
	 		int[] feeders = buffer.getDestinationLinks();

	 		//If we have feeders
	 		if(feeders != null)
	 		{
		 		// Only the first two keys are checked, and feeders must hold at least one element
		 		// or this throws.
		 		if(feeders[0] == previous.id || (feeders.length > 1 && feeders[1] == previous.id))
		 		{
		 			passed = true;
		 		}
		 	}

	 		//If it's not a feeder
	 		if(!passed)
	 		{
	 			int iRes = buffer.addEntry(previous.preferredLink, reusedPos);
	 			// A result of 1 from the buffer means reusedPos was filled; the gap must be
	 			// positive, so equal distances fall through to the back-link path.
	 			if(iRes == 1 && reusedPos.distance < previous.distance)
	 			{
	 				chained = (previous.distance - reusedPos.distance);
	 			}
	 		}
		}

		//If it DIDN'T work
		if(chained < 0)
		{
			//Attempt using reference
 			int iRes = buffer.addItem(previous.id, reusedLink);
 			if(iRes == 1)
 			{
 				chained = GeomUtils.getPathLength(reusedLink);
 			}
		}

		//Return what we got
		return chained;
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
	public static String buildSignLabel(RouteSign keyFirst, RouteSign keyPrimary, String exitIndex)
	{
		// Without a first sign the result starts with "/", for example "/12" when only keyPrimary
		// is usable.
		StringBuffer result = new StringBuffer();

		//If we have a major reference
		if(keyFirst != null && keyFirst.textId != -1)
		{
			appendSign(keyFirst, result);
		}

		//If we also have a minor reference
		if(keyPrimary != null && keyPrimary.textId != -1)
		{
			result.append("/");
			appendSign(keyPrimary, result);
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
	
	public static void encodeSign(int linkKind, int linkLane, int turnType, int direction, boolean speakExit, VoicePrompt voice, RouteSign signMajor, RouteSign secondarySign, RouteSign signMinor)
    {
        //Remember where the generated codes start
		int codeTurnLanes;
		int codeStat;

		//If we're speaking an exit
        if(speakExit)
        {
        	//Look up the leading sound code
        	codeStat = NumberSpeller.getTable1Value(2);
            if(codeStat >= 0)
		   {
                // Six slots are reserved beyond the current count, though only one is written
                // here.
                ensureCapacity(voice, voice.soundCount + 6, true);
                voice.soundIds[voice.soundCount] = codeStat;
                voice.soundCount++;
            }

            //Generated codes follow what's already there
            codeTurnLanes = voice.soundCount;
        }
        else
        {
        	//Start over, and get rid of speech data
            voice.soundCount = 0;
            codeTurnLanes = 0;
        }

        //If we have a minor string
        if(signMinor != null && !signMinor.getText().equals(""))
        {
            // Any non-empty minor text forces turn type 13, which buildFlags maps to its 0x10000
            // group.
            turnType = 13;
        }

        //Build a list of sound indices
        int[] indicesGen = buildSignCode(linkKind, linkLane, turnType, direction, speakExit);

        //If we have any on their own
        if(indicesGen != null)
        {
            //Make room after the codes already there, keeping them
        	ensureCapacity(voice, codeTurnLanes + indicesGen.length + 5, true);
        	System.arraycopy(indicesGen, 0, voice.soundIds, codeTurnLanes, indicesGen.length);

        	//Increment the count
            voice.soundCount += indicesGen.length;
        }

        //If we have a minor string
        if(signMinor != null && signMinor.textId != -1)
        {
        	//Spell it
			int[] codes = NumberSpeller.encodeText(signMinor.getText());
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
			codeStat = NumberSpeller.getTable1Value(0);

			//If it has no letters
			if(!containsLetter(signMajor.getText()))
			{
				int codeWarn = NumberSpeller.getTable1Value(1);

				//If the codes are good
				if(codeStat >= 0 && codeWarn >= 0)
				{
					//Grow the list
					ensureCapacity(voice, voice.soundCount + 2, true);

					//Add the proper sound codes
					voice.soundIds[voice.soundCount++] = codeStat;
					voice.soundIds[voice.soundCount++] = codeWarn;
				}
			}
			else
			{
				//If there's just one code
				if(codeStat >= 0)
				{
					//Grow the list
					ensureCapacity(voice, voice.soundCount + 1, true);

					//Add the code
					voice.soundIds[voice.soundCount++] = codeStat;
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
		int labelLimit = 0;

		//Remaining distance between the two marks
		int labelStart = junction.turnDistance - junction.distToDest;

		//Type 5 uses a fixed step
		if(junction.type == 5)
		{
			labelLimit = RouteLayoutConfig.iconWidthLarge;
		}
		else
		{
			//Find the proper size
			switch(junction.mostSignificantLevel)
			{
				case 1:
				{
					labelLimit = RouteLayoutConfig.textWidthMax;
					break;
				}
				case 2:
				{
					labelLimit = RouteLayoutConfig.textWidthMid;
					break;
				}
				case 3:
				{
					labelLimit = RouteLayoutConfig.iconWidthMid;
					break;
				}
				case 4:
				{
					labelLimit = RouteLayoutConfig.iconWidthSmall;
					break;
				}
				case 5:
				{
					labelLimit = RouteLayoutConfig.iconWidthTiny;
					break;
				}
				default:
				{
					labelLimit = RouteLayoutConfig.iconWidthTiny;
					break;
				}
			}
		}

		//Add an extra 25% on the end
		if(minorLinkKind)
		{
			// A 25% increase in integer arithmetic, for example 75 becomes 93.
			labelLimit = (labelLimit * 5) / 4;
		}

		//Step forward, but not past the remaining distance
		int screenTrainStart = junction.distToDest;
		int chained;
		if(labelLimit < labelStart)
		{
			chained = screenTrainStart + labelLimit;
		}
		else
		{
			chained = screenTrainStart + labelStart;
		}

		//Return the end of this segment
		return chained;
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
		int mark1, mark2;
		mark1 = mark2 = 0;

		//If we can move back
		int iRes = buffer.addEntry(pos.preferredLink, behind);
		if(iRes == 1)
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
		int iRes = buffer.addItem(continueKey, reusedLink);
		if(iRes == 1)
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
		int iRes = buffer.addItem(continueKey, reusedLink);
		if(iRes == 1)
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
		int iRes = buffer.addItem(continueKey, reusedLink);
		if(iRes == 1)
		{
            lane = reusedLink.formOfWay ;
		}

		//Return what we got
		return lane;
	}

	//Return the label width for the junction's profile and type
	public static int getTypeWidth(Junction jcn)
	{
		int jcnFeature = RouteLayoutConfig.labelWidthDefault;

		//Find the proper size
		switch(jcn.mostSignificantLevel)
		{
			case 1:
			case 2:
			{
				jcnFeature = RouteLayoutConfig.labelWidthWide;
				break;
			}
			case 3:
			case 4:
			{
				jcnFeature = RouteLayoutConfig.labelWidthMid;
				break;
			}
			case 5:
			{
				jcnFeature = RouteLayoutConfig.labelWidthDefault;
				break;
			}
		}

		//Type 2 takes two thirds
		if(jcn.type == 2)
		{
			// Integer thirds, for example 80 becomes 53.
			jcnFeature = (jcnFeature * 2) / 3;
		}

		//If it's a ramp, and the next one isn't searched
		if(isRamp(jcn) && (jcn.nextJunction == null || !jcn.nextJunction.searched))
		{
			//Set a hard limit
			jcnFeature = RouteLayoutConfig.labelWidthNarrow;
		}

		//Return the width
		return jcnFeature;
	}

	/**
	 * Return true for a type 4 junction whose found info is 2, 3 or 4.
	 */
	public static boolean isRamp(Junction jcn)
	{
		//Assume it isn't
		boolean jcnAlt = false;

		if(jcn.type == 4 && (jcn.roadType == 4 || jcn.roadType == 3 || jcn.roadType == 2))
		{
			//This is it
			jcnAlt = true;
		}

		//Return the result
		return jcnAlt;
	}

	/**
	 * Walk back from the given node to a link with a valid sign and return its
	 * angle. Returns MIN_VALUE if none was found and the last key isn't one of
	 * the buffer's keys.
	 */
	public static int findTurnAngle(NodeHeader scout, RouteStore alpha)
	{
		//Find the last node we traveled
		int turnAngle = 0;
		RouteSign turnProperties = null;
		int myKey = -1;
		// The walk runs on the shared scratch node, starting from a copy of scout, so scout itself
		// is left unchanged.
		scout.copyTo(reusedPos);

		int follower = 0;
		do
		{
			//Remember this node key
			myKey = reusedPos.id;
			// The walk continues while a link resolves, the node stays valid and no sign with a
			// number has been found; sign kind 1 is tried before kind 0.
			follower = alpha.readLink(myKey, reusedLink);
			if(follower == 1)
			{
				//If we can find the desired sign
				turnProperties = reusedLink.findSign(1);
				if(turnProperties == null || turnProperties.textId == -1)
				{
					//Try the next
					turnProperties = reusedLink.findSign(0);
				}

				//If it's valid
				if(turnProperties != null && turnProperties.textId != -1)
				{
					turnAngle = reusedLink.id;
				}

				//If we still haven't hit it
				if(turnProperties == null || turnProperties.textId == -1)
				{
					//Try again
					myKey = reusedPos.preferredLink;
					follower = alpha.addEntry(myKey, reusedPos);
				}
			}
		}
		while(follower == 1 && reusedPos.isResolved && (turnProperties == null || turnProperties.textId == -1));

		//If no angle was found, and this is necessary
		if(turnAngle == 0 && myKey != 0)
		{
			//See if the node's back there
			boolean okay = false;
     			// Reached only when no angle was found and the last key is nonzero; keys must be
     			// non-null with at least one element here.
     			int[] keys = alpha.getDestinationLinks();
			 
			if(keys[0] == myKey || (keys.length > 1 && keys[1] == myKey))
			{
     				okay = true;
			}

			//If we didn't succeed
			if(!okay)
			{
				//No angle found
				turnAngle = Integer.MIN_VALUE;
			}
		}

		//Return what we got
		return turnAngle;
	}

	public static void writeEnd(VoicePrompt voice)
	{
		//Get the sound code
	    int codeErr = NumberSpeller.getTable1Value(3);
	
		//If it's valid
		if(codeErr >= 0)
		{
			//Append it to the voice prompt
			ensureCapacity(voice, voice.soundCount + 1, true);
			voice.soundIds[voice.soundCount] = codeErr;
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
        char[] code = value.toCharArray();
        for(int i = 0; i < code.length; i++)
        {
            //If it's a letter
            if((code[i] >= 'a' && code[i] <= 'z') || (code[i] >= 'A' && code[i] <= 'Z'))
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
	    int indexErr = buildFlags(type, laneCode, turnType, speakExit);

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
		indexErr |= indexMain;

		//Build and return the final group of indices
		return NumberSpeller.findIndexList(indexErr);
	}

	private static int buildFlags(int type, int laneCode, int turnType, boolean speakExit)
    {
        //Flags for the link kind
        int groupStep = 0;
        switch(type)
        {
            case 1:
            {
            		groupStep |= 1;
                break;
            }
            case 2:
            {
            		// speakExit is a local copy, so these resets only change the turn flags chosen
            		// below, never the caller's value.
            		speakExit = false;
            		groupStep |= 2;
                break;
            }
            case 3:
            {
                speakExit = false;
                groupStep |= 4;
                break;
            }
            case 4:
            {
                groupStep |= 3;
                break;
            }
            case 5:
            {
                speakExit = false;
                groupStep |= 5;
                break;
            }
        }

        //Flags for the lane
        switch(laneCode)
        {
            case 1:
				{
					groupStep |= 0x10;
					break;
				}
            case 2:
            {
                groupStep |= 0x20;
                break;
            }
            case 3:
            {
                groupStep |= 0x30;
                break;
            }
            case 4:
				{
					speakExit = false;
					groupStep |= 0x40;
					break;
				}
            // Unknown lane codes are encoded as lane 1 (0x10).
            default:
            {
                groupStep |= 0x10;
                break;
            }
        }

        //Type 2 carries the turn type directly
        if(type == 2)
        {
        	// Type 2 packs the low four bits of turnType into bits 8 to 11, for example turnType
        	// 13 gives 0xD00.
        	groupStep |= (turnType & 0xF) << 8;
        }
        else
        {
         switch(turnType)
         {
             case 13:
             {
             		groupStep |= 0x10000;
        			break;
             }
             case 14:
           	 {
           		if(speakExit)
           		{
           			groupStep |= 0x50000;
           		}
           		else
           		{
           			groupStep |= 0x20000;
           		}
           		break;
           	 }
           	 case 15:
             {
             		if(speakExit)
             		{
             			groupStep |= 0x60000;
             		}
             		else
             		{
             			groupStep |= 0x30000;
             		}
        			break;
             }
             case 16:
             {
             		groupStep |= 0x40000;
             		break;
             }
         }
       }

        //Return the final indices
        return groupStep;
    }

    private static void writeSignTail(RouteSign voiceKey, RouteSign secondaryKey, VoicePrompt voice)
    {
    	//Strip off a leading highway reference
        String numStamp = stripPrefix(voiceKey.getText(), voice);

        //Speak the sign name
        int[] strNumber = NumberSpeller.encodeText(numStamp);

		//If we have indices
		if(strNumber != null)
		{
			//Append indices to the stream, leaving room for one more
			ensureCapacity(voice, voice.soundCount + strNumber.length + 1, true);
			for(int i = 0; i < strNumber.length; i++)
			{
				voice.soundIds[voice.soundCount++] = strNumber[i];
			}

			//If both have different nonzero turn types and the same name, drop the first one's
			if(voiceKey.turnType != 0 && secondaryKey != null  && secondaryKey.turnType != 0 && voiceKey.turnType != secondaryKey.turnType && numStamp.equals(secondaryKey.getText()))
			{
				// This writes to the caller's sign, so later uses of the same sign see turn type
				// 0.
				voiceKey.turnType = 0;
			}

			//Encode the turn type
			int indexGroup;
			switch(voiceKey.turnType)
			{
				case 1:
				{
					indexGroup = NumberSpeller.getTable1Value(9);
					voice.soundIds[voice.soundCount++] = indexGroup;
					break;
				}
				case 2:
				{
					indexGroup = NumberSpeller.getTable1Value(8);
					voice.soundIds[voice.soundCount++] = indexGroup;
					break;
				}
				case 3:
				{
					indexGroup = NumberSpeller.getTable1Value(7);
					voice.soundIds[voice.soundCount++] = indexGroup;
					break;
				}
				case 4:
				{
					indexGroup = NumberSpeller.getTable1Value(6);
					voice.soundIds[voice.soundCount++] = indexGroup;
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
				int locCode = NumberSpeller.getTable1Value(5);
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
				int locCode = NumberSpeller.getTable1Value(4);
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
            String win = directionName(key);
            if(win != null)
            {
                //Place it after
                buffer.append("-");
                buffer.append(win);
            }

            //If there's a turn type specifier
            String lp = null;
            switch(key.turnType)
            {
                case 1:
                {
                    //Look up the text for it
                    lp = StringPool.getString(401);
                    if(lp != null && lp.length() > 0)
                    {
                        buffer.append(" ");
                        buffer.append(lp);
                    }
                    break;
                }
                case 2:
                {
                    //Look up the text for it
                    lp = StringPool.getString(405);
                    if(lp != null && lp.length() > 0)
                    {
                        buffer.append(" ");
                        buffer.append(lp);
                    }
                    break;
                }
                case 3:
                {
                    //Look up the text for it
                    lp = StringPool.getString(407);
                    if(lp != null && lp.length() > 0)
                    {
                        buffer.append(" ");
                        buffer.append(lp);
                    }
                    break;
                }
                case 4:
                {
                    //Look up the text for it
                    lp = StringPool.getString(403);
                    if(lp != null && lp.length() > 0)
                    {
                        buffer.append(" ");
                        buffer.append(lp);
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

	private static String directionName(RouteSign series)
    {
        //Look up the suffix for this direction
        String winter = null;
        // Directions outside 0 to 53 return null, so no suffix is written.
        switch(series.direction)
        {
		case 0:
		{
			winter = "Toll";
			break;
		}
		case 1:
		{
			winter = "Alt";
			break;
		}
		case 2:
		{
			winter = "N";
			break;
		}
		case 3:
		{
			winter = "S";
			break;
		}
		case 4:
		{
			winter = "E";
			break;
		}
		case 5:
		{
			winter = "W";
			break;
		}
		case 6:
		{
			winter = "WE";
			break;
		}
		case 7:
		{
			winter = "WS";
			break;
		}
		case 8:
		{
			winter = "WN";
			break;
		}
		case 9:
		{
			winter = "EW";
			break;
		}
		case 10:
		{
			winter = "ES";
			break;
		}
		case 11:
		{
			winter = "EN";
			break;
		}
		case 12:
		{
			winter = "NE";
			break;
		}
		case 13:
		{
			winter = "NW";
			break;
		}
		case 14:
		{
			winter = "NS";
			break;
		}
		case 15:
		{
			winter = "SE";
			break;
		}
		case 16:
		{
			winter = "SW";
			break;
		}
		case 17:
		{
			winter = "SN";
			break;
		}
		case 18:
		{
			winter = "Spur";
			break;
		}
		case 19:
		{
			winter = "BR";
			break;
		}
		case 20:
		{
			winter = "BL";
			break;
		}
		case 21:
		{
			winter = "Loop";
			break;
		}
		case 22:
		{
			winter = "BYP";
			break;
		}
		case 23:
		{
			winter = "Truck";
			break;
		}
		case 24:
		{
			winter = "EXP";
			break;
		}
		case 25:
		{
			winter = "CONN";
			break;
		}
		case 26:
		{
			winter = "Local";
			break;
		}
		case 27:
		{
			winter = "HOV";
			break;
		}
		case 28:
		{
			winter = "Scenic";
			break;
		}
		case 29:
		{
			winter = "Bus";
			break;
		}
		case 30:
		{
			winter = "TPKE";
			break;
		}
		case 31:
		{
			winter = "Link";
			break;
		}
		case 32:
		{
			winter = "JCT";
			break;
		}
		case 33:
		{
			winter = "EXT";
			break;
		}
		case 34:
		{
			winter = "Cutoff";
			break;
		}
		case 35:
		{
			winter = "Collectors";
			break;
		}
		case 36:
		{
			winter = "Access RD";
			break;
		}
		case 37:
		{
			winter = "Railroad";
			break;
		}
		case 38:
		{
			winter = "DIR";
			break;
		}
		case 39:
		{
			winter = "VAR";
			break;
		}
		case 40:
		{
			winter = "BIS";
			break;
		}
		case 41:
		{
			winter = "QUARTER";
			break;
		}
		case 42:
		{
			winter = "TER";
			break;
		}
		case 43:
		{
			winter = "RAC";
			break;
		}
		case 44:
		{
			winter = "RACCORDO";
			break;
		}
		case 45:
		{
			winter = "VAR";
			break;
		}
		case 46:
		{
			winter = "APPIA";
			break;
		}
		case 47:
		{
			winter = "II TRONCO";
			break;
		}
		case 48:
		{
			winter = "II TRATTO";
			break;
		}
		case 49:
		{
			winter = "MOTORWAY";
			break;
		}
		case 50:
		{
			winter = "CIRCULAR";
			break;
		}
		case 51:
		{
			winter = "RING";
			break;
		}
		case 52:
		{
			winter = "COSTA";
			break;
		}
		case 53:
		{
			winter = "NEU";
			break;
		}
	   }

	   //Return the result
	   return winter;
	}
}
