/*
 * Plain holder for one speed camera's data; reset returns every field to its unset value.
 */
package unnamed;

public class SpeedCamera {
    
    public int index;
    
    public int linkId;
    
    public int distance;
        
    public int type;
    
    public int speedLimit;

    public SpeedCamera(){
        // -1 marks the fields as unset; linkId starts at 0.
        reset();
    }
    
    /**
     * Lets one instance be reused for another camera.
     */
    public void reset(){
        index = -1;
        linkId = 0;
        distance = -1;
        type = -1;
        speedLimit = -1;
    }

}
