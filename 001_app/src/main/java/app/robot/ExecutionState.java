package app.robot;

// Structure to hold a run program's state.
final class ExecutionState {
    public int head, tail, count;
    
    public int[] values;
    public int[] flags;
    
    public boolean running = false;
    public boolean paused = false;
    
    public ExecutionState() {
        // Both arrays have 120 slots; head, tail and count start at zero.
        values = new int[120];
        flags = new int[120];
        
        head = tail = count = 0;
    }
}
