package unnamed;

/**
 * A portrait slot of the story scenes. Table 24 places it (GameStage.loadItem); script lines
 * pick its frame and show it; it slides in by 15 px a frame for slideSteps frames. The
 * picture is GameMenuPanel.getPortrait(frame) (group 89).
 */
public final class Control {
    /** Slot number (0..19) and the table's 0-based image. */
    public int id;
    public int imageIndex;
    /** Faces left and slides in from the right. */
    public boolean flipped;
    /** Slide distance in px, and the frames the slide still takes. */
    public int offset;
    public int slideSteps;
    /** Bottom corner of the portrait on screen. */
    public int x;
    public int y;
    /** Portrait shown (0-based) and whether it is drawn. */
    public int frame;
    public boolean visible;
    /** Set by the setItemFlag script command. */
    public boolean active;
}
