package unnamed;

public final class MazeScroller
{
  private byte face;

  private boolean vflag;

  private int storedValue;

  // View target computed by computeViewBounds
  private static int viewTargetX;
  private static int viewTargetY;

  public static Camera camera;

  public static boolean active;

  public static Engine actors;

  // Move the camera so the view lands on the given map point
  public final void scrollTo(int x, int y)
  {
    // Must run first, since it sets the static view targets read on the next line.
    computeViewBounds(x, y);
    // moveBy takes an offset, so target minus current position lands the camera exactly on target.
    camera.moveBy(viewTargetX - Camera.getX(), viewTargetY - Camera.getY());
  }

  public final void resetState()
  {
    setMode(0);
  }

  // Save to slot zero and tell the player
  public final void autoSave()
  {
    int i = 0;
    Device.signal(0, 0x71, 3);
    saveState(0);
    Notifier.show("\u5df2\u81ea\u52a8\u5b58\u6863\uff01", -1);
  }

}
