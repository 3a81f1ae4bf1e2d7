package app.robot;

// One sound channel: the queued tones and the playing position.
final class ExecutionState {
    public int length, sample, tone;
    
    public int[] frequencies;
    public int[] durations;
    
    public boolean playing = false;
    public boolean looping = false;
    
    public ExecutionState() {
        // Both arrays have 120 slots; length, sample and tone start at zero.
        frequencies = new int[120];
        durations = new int[120];
        
        length = sample = tone = 0;
    }
}
