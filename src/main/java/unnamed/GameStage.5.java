package unnamed;

/**
 * Stage logic for tile collision of movers and missiles, the player's wall clamp and the view
 * rectangles. Most of its state is static, so every instance shares the same camera, player,
 * effects and view.
 */
public final class GameStage {
    public static int state;
    private static int lastIndex = -1;
    public static GameScreen audio;
    public static GameStage instance;
    private static int frameCounter3;
    private int anchorX;
    private int anchorY;
    private int anchorWidth;
    private int anchorHeight;
    private static int targetX2;
    private static int targetY2;
    /**
     * Holds left, top, right, bottom of the 320x240 view, filled by computeViewBounds.
     */
    private static int[] viewRect;
    private static int[] wideViewRect;
    private static int[] outerViewRect;
    private static Mover focusEntity;
    private static int mode;
    private static int prevMode;
    public static Camera camera2;
    public Hud levelData;
    public static Player player;
    public static Engine actors2;
    private static Effect[] effects2;
    private int pendingIndex = -1;

    public static void moveEntity(Mover mover) {
        if (mover.getDeltaY() < 0) {
            // Moving up: stop under ceiling tiles (99).
            int firstCol;
            int lastCol;
            if (mover.isFacing(2)) {
                firstCol = (mover.getX() - mover.kThickness) / camera2.getTileWidth();
                lastCol = (mover.getX() - mover.kThickness + mover.kWidth) / camera2.getTileWidth();
            } else if (mover.isFacing(1)) {
                firstCol = (mover.getX() + mover.kThickness - mover.kWidth) / camera2.getTileWidth();
                lastCol = (mover.getX() + mover.kThickness) / camera2.getTileWidth();
            } else {
                firstCol = lastCol = mover.getX() / camera2.getTileWidth();
            }
            int topRow = (mover.getY() - mover.kHeight) / camera2.getTileHeight();
            int nextTopRow = (mover.getY() - mover.kHeight + mover.getDeltaY()) / camera2.getTileHeight();
            // Rows are scanned from the current head row up to the row the head reaches after
            // deltaY. The break leaves only the column loop, so higher rows are still checked.
            for (int row = topRow; row >= nextTopRow; row--) {
                for (int col = firstCol; col <= lastCol; col++) {
                    if (getBlocks(row, col) == 99) {
                        // Puts the head one pixel below the ceiling tile's bottom edge. With
                        // tileHeight 16, row 2 and kHeight 20, y becomes 32 + 20 + 1 = 53.
                        mover.setY((row + 1) * camera2.getTileHeight() + mover.kHeight + 1);
                        mover.setDeltaY(0);
                        mover.update();
                        break;
                    }
                }
            }
        } else {
            int col = mover.getX() / camera2.getTileWidth();
            int firstRow = mover.getY() / camera2.getTileHeight();
            int lastRow = (mover.getY() + mover.getDeltaY()) / camera2.getTileHeight();
            // Platforms are tested before tiles, and only for an active Player. A hit counts at
            // the current point or halfway along this frame's fall, so a fall that would end past
            // the platform is still caught at its midpoint.
            if (effects2 != null && !mover.isInactive() && mover instanceof Player) {
                for (int k = 0; k < effects2.length; k++) {
                    if (effects2[k] != null && (effects2[k].contains(mover.getX(), mover.getY())
                            || effects2[k].contains(mover.getX(), mover.getY() + mover.getDeltaY() / 2))) {
                        effects2[k].update();
                        // With flag 18 set the player passes through this platform and the loop
                        // goes on to the next one.
                        if (!((Player) mover).hasFlag(18)) {
                            // Sets y to half the box height below the platform top, less half the
                            // platform's own vertical move. For example, top 100, boxHeight 10 and
                            // platform deltaY 2 give 104.
                            mover.setY(effects2[k].top + (effects2[k].boxHeight - effects2[k].getDeltaY()) / 2);
                            mover.setDeltaY(0);
                            mover.update();
                            switch (effects2[k].getType()) {
                                case 5:
                                case 6:
                                    effects2[k].setState(3);
                                    break;
                                default:
                                    break;
                            }
                            ((Player) mover).attachPlatform(true, effects2[k]);
                            mover.setState(1);
                            switch (effects2[k].getType()) {
                                case 5:
                                case 6:
                                    instance.queueAction(7);
                                    break;
                                default:
                                    break;
                            }
                            mover.update();
                            // Returning here skips the tile scan and the sideways correction for
                            // this frame, so the platform alone decides where the player rests.
                            return;
                        }
                    }
                }
            }
            // Downward contact is tested only in the single column under the mover's x, across
            // every row swept by this frame's fall.
            for (int row = firstRow; row <= lastRow; row++) {
                int tile;
                // Only tiles accepted by isMainCommand can be landed on. isBattleCommand then
                // separates the shaped tiles from plain flat steps.
                if (isMainCommand(tile = getBlocks(row, col))) {
                    if (isBattleCommand(tile)) {
                        switch (tile) {
                            case 4:
                            case 5:
                                {
                                    // x is the mover's offset inside its tile column. The surface
                                    // rises one pixel for each pixel to the right: with tileHeight
                                    // 16, row 3 and offset 5 it lies at 64 - 5 = 59, and deltaY is
                                    // clipped so the mover ends exactly there.
                                    int x = mover.getX() - mover.getX() / camera2.getTileWidth() * camera2.getTileWidth();
                                    if (mover.getY() + mover.getDeltaY() >= (row + 1) * camera2.getTileHeight() - x) {
                                        mover.setDeltaY((row + 1) * camera2.getTileHeight() - x - mover.getY());
                                        // At offset 0 the slope surface is (row + 1) * tileHeight,
                                        // which is the first pixel of the next row. The extra -1
                                        // keeps the landing y inside this row: with tileHeight 16
                                        // and row 3 the mover lands at 63, not 64.
                                        if (mover.getX() % camera2.getTileWidth() == 0) {
                                            mover.setDeltaY(mover.getDeltaY() - 1);
                                        }
                                        resetGraphics(mover);
                                    }
                                    break;
                                }
                            case 6:
                            case 7:
                                {
                                    int x = mover.getX() - mover.getX() / camera2.getTileWidth() * camera2.getTileWidth();
                                    // This is the mirror slope. The surface is at the tile top on
                                    // the left edge and drops by the offset: row 3 with offset 5
                                    // gives 48 + 5 = 53.
                                    if (mover.getY() + mover.getDeltaY() >= row * camera2.getTileHeight() + x) {
                                        mover.setDeltaY(row * camera2.getTileHeight() + x - mover.getY());
                                        resetGraphics(mover);
                                    }
                                    break;
                                }
                            case 8:
                                {
                                    int tileLeft = mover.getX() / camera2.getTileWidth() * camera2.getTileWidth();
                                    int bias = camera2.getStepHeight();
                                    // The slope applies only past the first stepHeight pixels.
                                    // Nearer the left edge the tile acts as a flat step at (row +
                                    // 1) * tileHeight - stepHeight.
                                    if (mover.getX() - tileLeft > bias) {
                                        int x = mover.getX() - tileLeft;
                                        if (mover.getY() + mover.getDeltaY() >= (row + 1) * camera2.getTileHeight() - x) {
                                            mover.setDeltaY((row + 1) * camera2.getTileHeight() - x - mover.getY());
                                            if (mover.getX() % camera2.getTileWidth() == 0) {
                                                mover.setDeltaY(mover.getDeltaY() - 1);
                                            }
                                            resetGraphics(mover);
                                        }
                                        break;
                                    }
                                    // The second test catches only a mover that starts at or above
                                    // the step surface. One already below it falls through this
                                    // tile instead of being lifted onto it.
                                    if (mover.getY() + mover.getDeltaY() >= (row + 1) * camera2.getTileHeight() - camera2.getStepHeight()
                                            && mover.getY() <= (row + 1) * camera2.getTileHeight() - camera2.getStepHeight()) {
                                        mover.setDeltaY((row + 1) * camera2.getTileHeight() - camera2.getStepHeight() - mover.getY());
                                        resetGraphics(mover);
                                    }
                                    break;
                                }
                            case 9:
                                {
                                    int tileLeft = mover.getX() / camera2.getTileWidth() * camera2.getTileWidth();
                                    int bias = camera2.getTileWidth() - camera2.getStepHeight();
                                    // tileWidth - bias equals stepHeight, so the slope covers only
                                    // the first stepHeight pixels and the rest of the tile is a
                                    // flat step.
                                    if (mover.getX() - tileLeft < camera2.getTileWidth() - bias) {
                                        int x = mover.getX() - tileLeft;
                                        if (mover.getY() + mover.getDeltaY() >= (row + 1) * camera2.getTileHeight() - x) {
                                            mover.setDeltaY((row + 1) * camera2.getTileHeight() - x - mover.getY());
                                            if (mover.getX() % camera2.getTileWidth() == 0) {
                                                mover.setDeltaY(mover.getDeltaY() - 1);
                                            }
                                            resetGraphics(mover);
                                        }
                                        break;
                                    }
                                    if (mover.getY() + mover.getDeltaY() >= (row + 1) * camera2.getTileHeight() - camera2.getStepHeight()
                                            && mover.getY() <= (row + 1) * camera2.getTileHeight() - camera2.getStepHeight()) {
                                        mover.setDeltaY((row + 1) * camera2.getTileHeight() - camera2.getStepHeight() - mover.getY());
                                        resetGraphics(mover);
                                    }
                                    break;
                                }
                            case 10:
                                {
                                    int tileLeft = mover.getX() / camera2.getTileWidth() * camera2.getTileWidth();
                                    int bias = camera2.getTileWidth() - camera2.getStepHeight();
                                    // The descending slope covers only the last stepHeight pixels
                                    // (offset > tileWidth - stepHeight). The rest of the tile is a
                                    // flat step.
                                    if (mover.getX() - tileLeft > bias) {
                                        int x = mover.getX() - tileLeft;
                                        if (mover.getY() + mover.getDeltaY() >= row * camera2.getTileHeight() + x) {
                                            mover.setDeltaY(row * camera2.getTileHeight() + x - mover.getY());
                                            resetGraphics(mover);
                                        }
                                        break;
                                    }
                                    if (mover.getY() + mover.getDeltaY() >= (row + 1) * camera2.getTileHeight() - camera2.getStepHeight()
                                            && mover.getY() <= (row + 1) * camera2.getTileHeight() - camera2.getStepHeight()) {
                                        mover.setDeltaY((row + 1) * camera2.getTileHeight() - camera2.getStepHeight() - mover.getY());
                                        resetGraphics(mover);
                                    }
                                    break;
                                }
                            case 11:
                                {
                                    int tileLeft = mover.getX() / camera2.getTileWidth() * camera2.getTileWidth();
                                    int bias = camera2.getStepHeight();
                                    // The descending slope covers all but the last stepHeight
                                    // pixels, and those last pixels are a flat step.
                                    if (mover.getX() - tileLeft < camera2.getTileWidth() - bias) {
                                        int x = mover.getX() - tileLeft;
                                        if (mover.getY() + mover.getDeltaY() >= row * camera2.getTileHeight() + x) {
                                            mover.setDeltaY(row * camera2.getTileHeight() + x - mover.getY());
                                            resetGraphics(mover);
                                        }
                                        break;
                                    }
                                    if (mover.getY() + mover.getDeltaY() >= (row + 1) * camera2.getTileHeight() - camera2.getStepHeight()
                                            && mover.getY() <= (row + 1) * camera2.getTileHeight() - camera2.getStepHeight()) {
                                        mover.setDeltaY((row + 1) * camera2.getTileHeight() - camera2.getStepHeight() - mover.getY());
                                        resetGraphics(mover);
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                    } else if (mover.getY() + mover.getDeltaY() >= (row + 1) * camera2.getTileHeight() - camera2.getStepHeight()
                            && mover.getY() <= (row + 1) * camera2.getTileHeight() - camera2.getStepHeight()) {
                        mover.setDeltaY((row + 1) * camera2.getTileHeight() - camera2.getStepHeight() - mover.getY());
                        resetGraphics(mover);
                    }
                }
            }
        }
        // The sideways test below reads getX and getY after this update, so the vertical
        // correction must come first.
        mover.update();
        if (mover.isInactive()) {
            return;
        }
        // Push the mover out of a slope or corner tile it is about to enter sideways.
        int x11 = mover.getX() + mover.getDeltaX();
        int y = mover.getY() + mover.getDeltaY();
        int h = x11 / camera2.getTileWidth();
        int v = y / camera2.getTileHeight();
        int tileLeft = h * camera2.getTileWidth();
        int tileTop = v * camera2.getTileHeight();
        switch (getBlocks(v, h)) {
            case 4:
            case 5:
            case 8:
                {
                    int tileBottom = tileTop + camera2.getTileHeight();
                    // Tests the point the mover will reach next. With tileLeft 32, tileBottom 64
                    // and next point (42, 60), 10 across exceeds 4 up, so the point is under the
                    // slope and x is pulled back to 36, where the two distances are equal.
                    if (Math.abs(x11 - tileLeft) > Math.abs(y - tileBottom)) {
                        mover.setX(x11 - (Math.abs(x11 - tileLeft) - Math.abs(y - tileBottom)));
                        resetGraphics(mover);
                    }
                    break;
                }
            case 6:
            case 7:
            case 11:
                {
                    int tileRight = tileLeft + camera2.getTileWidth();
                    int tileBottom = tileTop + camera2.getTileHeight();
                    // This is the mirror case, measured from the tile's right edge, and it pushes
                    // x to the right.
                    if (Math.abs(x11 - tileRight) > Math.abs(y - tileBottom)) {
                        mover.setX(x11 + (Math.abs(x11 - tileRight) - Math.abs(y - tileBottom)));
                        resetGraphics(mover);
                    }
                    break;
                }
            case 9:
                {
                    int tileBottom = tileTop + camera2.getTileHeight();
                    // Only the lowest stepHeight pixels of this tile are sloped, so the push
                    // applies only to points within stepHeight of the tile bottom.
                    if (Math.abs(y - tileBottom) < camera2.getStepHeight() && Math.abs(x11 - tileLeft) > Math.abs(y - tileBottom)) {
                        mover.setX(x11 - (Math.abs(x11 - tileLeft) - Math.abs(y - tileBottom)));
                        resetGraphics(mover);
                    }
                    break;
                }
            case 10:
                {
                    int tileRight = tileLeft + camera2.getTileWidth();
                    int tileBottom = tileTop + camera2.getTileHeight();
                    if (Math.abs(y - tileBottom) < camera2.getStepHeight() && Math.abs(x11 - tileRight) > Math.abs(y - tileBottom)) {
                        mover.setX(x11 + (Math.abs(x11 - tileRight) - Math.abs(y - tileBottom)));
                        resetGraphics(mover);
                    }
                    break;
                }
            // Snaps just inside the left edge, one pixel above the row's top line, and stops
            // vertical motion. deltaX is left unchanged.
            case 12:
                mover.setX(h * camera2.getTileWidth() + 1);
                mover.setY(v * camera2.getTileHeight() - 1);
                mover.setDeltaY(0);
                resetGraphics(mover);
                break;
            // Snaps to the first pixel of the next column on the row's top line and stops vertical
            // motion.
            case 13:
                mover.setX((h + 1) * camera2.getTileWidth());
                mover.setY(v * camera2.getTileHeight());
                mover.setDeltaY(0);
                resetGraphics(mover);
                break;
            default:
                break;
        }
        // Applies the sideways correction made above.
        mover.update();
    }

    /**
     * Shared stop for a missile on any tile contact: horizontal speed becomes 0, the missile is
     * flagged stopped, and its state becomes 3.
     */
    private static void Solid(Missile missile) {
        missile.setSpeedX(0);
        missile.setStopped(true);
        missile.setState(3);
    }

    /**
     * Uses the same tile geometry as moveEntity, but any contact stops the missile through Solid
     * instead of landing it. Platforms are not checked here.
     */
    public static void moveCreature(Missile missile) {
        if (missile.getDeltaY() < 0) {
            int firstCol;
            int lastCol;
            if (missile.isFacing(2)) {
                firstCol = (missile.getX() - missile.kThickness) / camera2.getTileWidth();
                lastCol = (missile.getX() - missile.kThickness + missile.kWidth) / camera2.getTileWidth();
            } else if (missile.isFacing(1)) {
                firstCol = (missile.getX() + missile.kThickness - missile.kWidth) / camera2.getTileWidth();
                lastCol = (missile.getX() + missile.kThickness) / camera2.getTileWidth();
            } else {
                firstCol = lastCol = missile.getX() / camera2.getTileWidth();
            }
            int topRow = (missile.getY() - missile.hitHeight) / camera2.getTileHeight();
            int nextTopRow = (missile.getY() - missile.hitHeight + missile.getDeltaY()) / camera2.getTileHeight();
            // The scan does not stop at the first hit, and each ceiling hit resets y. The missile
            // is placed hitHeight below the tile's bottom edge, without the extra pixel used for
            // movers.
            for (int row = topRow; row >= nextTopRow; row--) {
                for (int col = firstCol; col <= lastCol; col++) {
                    if (getBlocks(row, col) == 99) {
                        missile.setY((row + 1) * camera2.getTileHeight() + missile.hitHeight);
                        missile.setDeltaY(0);
                        missile.setState(3);
                    }
                }
            }
        } else {
            int col = missile.getX() / camera2.getTileWidth();
            int firstRow = missile.getY() / camera2.getTileHeight();
            int lastRow = (missile.getY() + missile.getDeltaY()) / camera2.getTileHeight();
            for (int row = firstRow; row <= lastRow; row++) {
                int tile;
                if (isMainCommand(tile = getBlocks(row, col))) {
                    if (isBattleCommand(tile)) {
                        switch (tile) {
                            case 4:
                            case 5:
                                {
                                    int x = missile.getX() - missile.getX() / camera2.getTileWidth() * camera2.getTileWidth();
                                    if (missile.getY() + missile.getDeltaY() >= (row + 1) * camera2.getTileHeight() - x) {
                                        missile.setDeltaY((row + 1) * camera2.getTileHeight() - x - missile.getY());
                                        if (missile.getX() % camera2.getTileWidth() == 0) {
                                            missile.setDeltaY(missile.getDeltaY() - 1);
                                        }
                                        Solid(missile);
                                    }
                                    break;
                                }
                            case 6:
                            case 7:
                                {
                                    int x = missile.getX() - missile.getX() / camera2.getTileWidth() * camera2.getTileWidth();
                                    if (missile.getY() + missile.getDeltaY() >= row * camera2.getTileHeight() + x) {
                                        missile.setDeltaY(row * camera2.getTileHeight() + x - missile.getY());
                                        Solid(missile);
                                    }
                                    break;
                                }
                            case 8:
                                {
                                    int tileLeft = missile.getX() / camera2.getTileWidth() * camera2.getTileWidth();
                                    int bias = camera2.getStepHeight();
                                    if (missile.getX() - tileLeft > bias) {
                                        int x = missile.getX() - tileLeft;
                                        if (missile.getY() + missile.getDeltaY() >= (row + 1) * camera2.getTileHeight() - x) {
                                            missile.setDeltaY((row + 1) * camera2.getTileHeight() - x - missile.getY());
                                            if (missile.getX() % camera2.getTileWidth() == 0) {
                                                missile.setDeltaY(missile.getDeltaY() - 1);
                                            }
                                            Solid(missile);
                                        }
                                        break;
                                    }
                                    // This test uses a strict <, so a missile already resting
                                    // exactly on the step surface is not stopped again. moveEntity
                                    // uses <= at the same point.
                                    if (missile.getY() + missile.getDeltaY() >= (row + 1) * camera2.getTileHeight() - camera2.getStepHeight()
                                            && missile.getY() < (row + 1) * camera2.getTileHeight() - camera2.getStepHeight()) {
                                        missile.setDeltaY((row + 1) * camera2.getTileHeight() - camera2.getStepHeight() - missile.getY());
                                        Solid(missile);
                                    }
                                    break;
                                }
                            case 9:
                                {
                                    int tileLeft = missile.getX() / camera2.getTileWidth() * camera2.getTileWidth();
                                    int bias = camera2.getTileWidth() - camera2.getStepHeight();
                                    if (missile.getX() - tileLeft < camera2.getTileWidth() - bias) {
                                        int x = missile.getX() - tileLeft;
                                        if (missile.getY() + missile.getDeltaY() >= (row + 1) * camera2.getTileHeight() - x) {
                                            missile.setDeltaY((row + 1) * camera2.getTileHeight() - x - missile.getY());
                                            if (missile.getX() % camera2.getTileWidth() == 0) {
                                                missile.setDeltaY(missile.getDeltaY() - 1);
                                            }
                                            Solid(missile);
                                        }
                                        break;
                                    }
                                    if (missile.getY() + missile.getDeltaY() >= (row + 1) * camera2.getTileHeight() - camera2.getStepHeight()
                                            && missile.getY() < (row + 1) * camera2.getTileHeight() - camera2.getStepHeight()) {
                                        missile.setDeltaY((row + 1) * camera2.getTileHeight() - camera2.getStepHeight() - missile.getY());
                                        Solid(missile);
                                    }
                                    break;
                                }
                            case 10:
                                {
                                    int tileLeft = missile.getX() / camera2.getTileWidth() * camera2.getTileWidth();
                                    int bias = camera2.getTileWidth() - camera2.getStepHeight();
                                    if (missile.getX() - tileLeft > bias) {
                                        int x = missile.getX() - tileLeft;
                                        if (missile.getY() + missile.getDeltaY() >= row * camera2.getTileHeight() + x) {
                                            missile.setDeltaY(row * camera2.getTileHeight() + x - missile.getY());
                                            Solid(missile);
                                        }
                                        break;
                                    }
                                    if (missile.getY() + missile.getDeltaY() >= (row + 1) * camera2.getTileHeight() - camera2.getStepHeight()
                                            && missile.getY() < (row + 1) * camera2.getTileHeight() - camera2.getStepHeight()) {
                                        missile.setDeltaY((row + 1) * camera2.getTileHeight() - camera2.getStepHeight() - missile.getY());
                                        Solid(missile);
                                    }
                                    break;
                                }
                            case 11:
                                {
                                    int tileLeft = missile.getX() / camera2.getTileWidth() * camera2.getTileWidth();
                                    int bias = camera2.getStepHeight();
                                    if (missile.getX() - tileLeft < camera2.getTileWidth() - bias) {
                                        int x = missile.getX() - tileLeft;
                                        if (missile.getY() + missile.getDeltaY() >= row * camera2.getTileHeight() + x) {
                                            missile.setDeltaY(row * camera2.getTileHeight() + x - missile.getY());
                                            Solid(missile);
                                        }
                                        break;
                                    }
                                    if (missile.getY() + missile.getDeltaY() >= (row + 1) * camera2.getTileHeight() - camera2.getStepHeight()
                                            && missile.getY() < (row + 1) * camera2.getTileHeight() - camera2.getStepHeight()) {
                                        missile.setDeltaY((row + 1) * camera2.getTileHeight() - camera2.getStepHeight() - missile.getY());
                                        Solid(missile);
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                    } else if (missile.getY() + missile.getDeltaY() >= (row + 1) * camera2.getTileHeight() - camera2.getStepHeight()
                            && missile.getY() < (row + 1) * camera2.getTileHeight() - camera2.getStepHeight()) {
                        missile.setDeltaY((row + 1) * camera2.getTileHeight() - camera2.getStepHeight() - missile.getY());
                        Solid(missile);
                    }
                }
            }
        }
        // An inactive missile is updated and skips the sideways test. On the active path this
        // method never calls update.
        if (missile.isInactive()) {
            missile.update();
            return;
        }
        int x11 = missile.getX() + missile.getDeltaX();
        int y = missile.getY() + missile.getDeltaY();
        int h = x11 / camera2.getTileWidth();
        int v = y / camera2.getTileHeight();
        int tileLeft = h * camera2.getTileWidth();
        int tileTop = v * camera2.getTileHeight();
        switch (getBlocks(v, h)) {
            case 4:
            case 5:
            case 8:
                {
                    int tileBottom = tileTop + camera2.getTileHeight();
                    if (Math.abs(x11 - tileLeft) > Math.abs(y - tileBottom)) {
                        missile.setX(x11 - (Math.abs(x11 - tileLeft) - Math.abs(y - tileBottom)));
                        Solid(missile);
                        // Returns right after stopping, so no later check moves the missile again
                        // in this call.
                        return;
                    }
                    break;
                }
            case 6:
            case 7:
            case 11:
                {
                    int tileRight = tileLeft + camera2.getTileWidth();
                    int tileBottom = tileTop + camera2.getTileHeight();
                    if (Math.abs(x11 - tileRight) > Math.abs(y - tileBottom)) {
                        missile.setX(x11 + (Math.abs(x11 - tileRight) - Math.abs(y - tileBottom)));
                        Solid(missile);
                        return;
                    }
                    break;
                }
            case 9:
                {
                    int tileBottom = tileTop + camera2.getTileHeight();
                    if (Math.abs(y - tileBottom) < camera2.getStepHeight() && Math.abs(x11 - tileLeft) > Math.abs(y - tileBottom)) {
                        missile.setX(x11 - (Math.abs(x11 - tileLeft) - Math.abs(y - tileBottom)));
                        Solid(missile);
                        return;
                    }
                    break;
                }
            case 10:
                {
                    int tileRight = tileLeft + camera2.getTileWidth();
                    int tileBottom = tileTop + camera2.getTileHeight();
                    if (Math.abs(y - tileBottom) < camera2.getStepHeight() && Math.abs(x11 - tileRight) > Math.abs(y - tileBottom)) {
                        missile.setX(x11 + (Math.abs(x11 - tileRight) - Math.abs(y - tileBottom)));
                        Solid(missile);
                        return;
                    }
                    break;
                }
            case 12:
                missile.setX(h * camera2.getTileWidth() + 1);
                missile.setY(v * camera2.getTileHeight() - 1);
                missile.setDeltaY(0);
                Solid(missile);
                return;
            case 13:
                missile.setX((h + 1) * camera2.getTileWidth());
                missile.setY(v * camera2.getTileHeight());
                missile.setDeltaY(0);
                Solid(missile);
                break;
            default:
                break;
        }
    }

    /**
     * Moves only the player. x is clamped so the player's half-width stays inside the camera
     * limits and then inside the map. The map clamp runs last, so it wins when the two disagree.
     */
    private static void clampCamera(boolean lockCamera) {
        if (player.getX() - (player.kWidth >> 1) < Camera.getMinX()) {
            player.setX(Camera.getMinX() + (player.kWidth >> 1));
        }
        if (player.getX() + (player.kWidth >> 1) > Camera.getMaxX()) {
            player.setX(Camera.getMaxX() - (player.kWidth >> 1));
        }
        if (player.getX() - (player.kWidth >> 1) < 0) {
            player.setX(player.kWidth >> 1);
        }
        if (player.getX() + (player.kWidth >> 1) > camera2.getMapWidth()) {
            player.setX(camera2.getMapWidth() - (player.kWidth >> 1));
        }
        // j2 is the foot row and j3 the head row. Every row the body spans is checked against the
        // single column at the leading edge.
        int j2 = player.getY() / camera2.getTileHeight();
        int j3 = (player.getY() - player.hitHeight) / camera2.getTileHeight();
        switch (player.getFacing()) {
            case 1:
                {
                    int i2;
                    if (player.isFacing(1)) {
                        i2 = (player.getX() - player.kThickness) / camera2.getTileWidth();
                    } else {
                        i2 = (player.getX() + player.kThickness - player.kWidth) / camera2.getTileWidth();
                    }
                    for (int j4 = j2; j4 >= j3; j4--) {
                        // Tile 99 is a full wall. The player is pushed one pixel past the column's
                        // right edge, adjusted by facing, and the scan stops.
                        if (getBlocks(j4, i2) == 99) {
                            if (player.isFacing(2)) {
                                player.setX((i2 + 1) * camera2.getTileWidth() + player.kThickness + 1);
                                return;
                            }
                            player.setX((i2 + 1) * camera2.getTileWidth() + player.kWidth - player.kThickness + 1);
                            return;
                        }
                        // Tile 2 blocks only while the feet are below its step surface; a player
                        // at or above that surface stands on it. There is no return, so the rows
                        // above are still checked.
                        if (getBlocks(j4, i2) == 2 && player.getY() > (j4 + 1) * camera2.getTileHeight() - camera2.getStepHeight()) {
                            if (player.isFacing(2)) {
                                player.setX((i2 + 1) * camera2.getTileWidth() + player.kThickness + 1);
                            } else {
                                player.setX((i2 + 1) * camera2.getTileWidth() + player.kWidth - player.kThickness + 1);
                            }
                        }
                    }
                    break;
                }
            case 2:
                {
                    int i2;
                    if (player.isFacing(1)) {
                        i2 = (player.getX() - player.kThickness + player.kWidth) / camera2.getTileWidth();
                    } else {
                        i2 = (player.getX() + player.kThickness) / camera2.getTileWidth();
                    }
                    for (int j4 = j2; j4 >= j3; j4--) {
                        // This is the mirror of the case above: the player is pushed one pixel
                        // left of the column, and the scan stops.
                        if (getBlocks(j4, i2) == 99) {
                            if (player.isFacing(2)) {
                                player.setX(i2 * camera2.getTileWidth() - player.kWidth + player.kThickness - 1);
                                return;
                            }
                            player.setX(i2 * camera2.getTileWidth() - player.kThickness - 1);
                            return;
                        }
                        if (getBlocks(j4, i2) == 2 && player.getY() > (j4 + 1) * camera2.getTileHeight() - camera2.getStepHeight()) {
                            if (player.isFacing(2)) {
                                player.setX(i2 * camera2.getTileWidth() - player.kWidth + player.kThickness - 1);
                            } else {
                                player.setX(i2 * camera2.getTileWidth() - player.kThickness - 1);
                            }
                        }
                    }
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Does nothing while there is no focus entity.
     */
    private void centerOnFocus() {
        if (GameStage.focusEntity != null) {
            computeViewBounds(GameStage.focusEntity.getX(), GameStage.focusEntity.getY());
        }
    }

    /**
     * Keeps the old mode in prevMode before replacing it.
     */
    private static void setMode(int newMode) {
        prevMode = mode;
        mode = newMode;
    }

    /**
     * focusEntity is assigned even when focus is null, and then the mode stays unchanged.
     * deferReveal selects mode 3, otherwise mode 1.
     */
    private void setFocus(final Mover focus, final boolean deferReveal) {
        if ((GameStage.focusEntity = focus) != null) {
            setMode(deferReveal ? 3 : 1);
        }
    }

    /**
     * Clamps the center so a 320x240 view stays inside the map. For a 1000x600 map and focus (50,
     * 580), the center becomes (160, 480) and viewRect becomes [0, 360, 320, 600].
     */
    private static void computeViewBounds(int x, int y) {
        if (y < 120) {
            y = 120;
        } else if (y > camera2.getMapHeight() - 120) {
            y = camera2.getMapHeight() - 120;
        }
        if (x < 160) {
            x = 160;
        } else if (x > camera2.getMapWidth() - 160) {
            x = camera2.getMapWidth() - 160;
        }
        // A map at most 160 wide is centered on half its width, overriding the clamp above. The
        // height is also compared against 160.
        if (camera2.getMapWidth() <= 160) {
            x = camera2.getMapWidth() >> 1;
        }
        if (camera2.getMapHeight() <= 160) {
            y = camera2.getMapHeight() >> 1;
        }
        // targetX2 and targetY2 hold the top-left corner of the view.
        targetX2 = x - 160;
        targetY2 = y - 120;
        // Each rect is laid out as left, top, right, bottom. The wide rect is twice the view size,
        // and the outer rect adds two tiles on each side. All three arrays must be allocated
        // before this call.
        GameStage.viewRect[0] = x - 160;
        GameStage.viewRect[1] = y - 120;
        GameStage.viewRect[2] = x + 160;
        GameStage.viewRect[3] = y + 120;
        GameStage.wideViewRect[0] = x - 320;
        GameStage.wideViewRect[1] = y - 240;
        GameStage.wideViewRect[2] = x + 320;
        GameStage.wideViewRect[3] = y + 240;
        GameStage.outerViewRect[0] = GameStage.viewRect[0] - (camera2.getTileWidth() << 1);
        GameStage.outerViewRect[1] = GameStage.viewRect[1] - (camera2.getTileHeight() << 1);
        GameStage.outerViewRect[2] = GameStage.viewRect[2] + (camera2.getTileWidth() << 1);
        GameStage.outerViewRect[3] = GameStage.viewRect[3] + (camera2.getTileHeight() << 1);
    }
}
