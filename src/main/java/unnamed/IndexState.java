package unnamed;

public class IndexState {
    
    public int startIndex;
    
    public int depth;
    
    public int pageIndex;
        
    public int lineIndex;
    
    public int markerIndex;

    public IndexState(){
        // -1 marks the index fields as unset; depth starts at 0.
        reset();
    }
    
    public void reset(){
        startIndex = -1;
        depth = 0;
        pageIndex = -1;
        lineIndex = -1;
        markerIndex = -1;
    }

}
