/*
 * Holds one route instruction: its voice prompt actions, the ids of the links it covers, where
 * coverage starts, and distances to the destination and along the last link. Arrays are allocated
 * once, with 10 prompts and 20 link slots. clear only resets the counts and sets the markers back
 * to -1, so an instance can be reused. toString writes every field for debugging.
 */
package unnamed;

public class RouteInstruction {
    /**
     * Read as each instance is built to size actionIds, so a change affects only instances created
     * later.
     */
    public static int maxActions = 4;
    public VoicePrompt[] actions;
    public int actionCount;

    public int[] coveredLinks;
    public int coveredLinkCount;

    public int coverageStart;
    public int distanceToDestination;
    public int distanceOnLastLink;
    public boolean isDummy;

    public int[] actionIds;

    public RouteInstruction() {
        actions = new VoicePrompt[10];
        for(int i = 0; i < actions.length; i++) {
            actions[i] = new VoicePrompt();
        }

        actionCount = 0;
        coveredLinks = new int[20];
        coveredLinkCount = 0;

        coverageStart = -1;
        distanceToDestination = -1;
        isDummy = false;

        actionIds = new int[maxActions];
    }

    public void clear() {
        actionCount = 0;
        coveredLinkCount = 0;
        coverageStart = -1;
        distanceToDestination = -1;
        distanceOnLastLink = -1;
        isDummy = false;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("\n****Instruction****\n Distance to destination: ");
        sb.append(distanceToDestination);
        
        sb.append("\n Coverage start: ");
        sb.append(coverageStart);
        
        sb.append("\n Distance On Last Covered Link: ");
        sb.append(distanceOnLastLink);

        sb.append("\n Is Dummy Instruction: ");
        sb.append(isDummy);
        
        sb.append("\n Covered links: ");
        for(int i = 0; i < coveredLinkCount; i++) {
            sb.append(coveredLinks[i]);
            sb.append(" ");
        }

        sb.append("\n Actions:");
        sb.append("\n Num Actions: ");
        sb.append(actionCount);

        for(int i = 0; i < actionCount; i++) {
            sb.append(" \n");
            sb.append(i);
            sb.append(". ");
            sb.append(actions[i]);
        }

        return sb.toString();
    }
}
