package unnamed;

import java.util.Calendar;

/**
 * Holds stage state, mostly in static fields shared through instance. Save slots go through Device
 * records keyed by field, with one record per mode or slot.
 */
public final class GameStage {
    public static int lastEventId;
    private static int pendingEvent = -1;
    private static int pendingTarget = -1;
    public static GameScreen audio;
    public static GameStage instance;
    private static int frameCount = 0;
    private static int frameCounter2 = 0;
    private static int[][] levelTable;
    private static int frameCounter3;
    private byte currentState;
    private boolean enabled;
    private int anchorX;
    private int anchorY;
    private int boundLeft;
    private int boundTop;
    private int boundExtent;
    private static int cameraCounter;
    public static boolean ready;
    private static int moveStep;
    private static int targetX;
    private static int targetY;
    private static int heroX;
    private static int heroY;
    private static int scrollX;
    private static int scrollY;
    private static int moveMode;
    private static int prevMode;
    private static int[] itemFlags;
    public static boolean flagE;
    public static boolean cutscene2;
    public static MenuPanel focusEntity2;
    public static Camera camera2;
    public Hud hud;
    public static boolean paused2;
    public static int levelId;
    public static int difficulty;
    public static Player player;
    private static MapObject[] mapObjects;
    public static EventQueue actors2;
    private static Effect[] effects2;
    private int[] drawOrder;
    private byte[] flagBits;
    private int lastEvent = -1;
    private byte[] saveSlots;
    private int[] recentKeys = new int[10];
    private int idleTicks;
    private static int gateCount;
    private static int highScore;
    private static int hoverY;
    private static int battleMode;
    private static int battleRound;
    private static int battleTurns;
    private static Transition fadeEffect2;
    private static int dialogHeight;
    private static int battleTicks;

    private void updateMovement(Mover mover) {
        switch (moveMode) {
            case 1:
                centerOnFocus();
                camera2.focusOn(mover.getX(), mover.getY(), true, true, mover.hasFlag(2));
                return;
            case 2:
                {
                    int[] iArr = new int[8];
                    // step the hero five times towards the target, picking the closest of the eight neighbours
                    for (int repeatStep = 4; repeatStep > -1; repeatStep--) {
                        iArr[0] = Math.abs(targetX - (heroX - moveStep)) + Math.abs(targetY - heroY);
                        iArr[1] = Math.abs(targetX - (heroX + moveStep)) + Math.abs(targetY - heroY);
                        iArr[2] = Math.abs(targetX - heroX) + Math.abs(targetY - (heroY - moveStep));
                        iArr[3] = Math.abs(targetX - heroX) + Math.abs(targetY - (heroY + moveStep));
                        iArr[4] = Math.abs(targetX - (heroX - moveStep)) + Math.abs(targetY - (heroY - moveStep));
                        iArr[5] = Math.abs(targetX - (heroX - moveStep)) + Math.abs(targetY - (heroY + moveStep));
                        iArr[6] = Math.abs(targetX - (heroX + moveStep)) + Math.abs(targetY - (heroY + moveStep));
                        iArr[7] = Math.abs(targetX - (heroX + moveStep)) + Math.abs(targetY - (heroY - moveStep));
                        int i = 0;
                        // The scan runs from index 7 down and replaces only on a strictly smaller
                        // distance. On a tie, index 0 wins if it is among the minima; otherwise
                        // the highest tied index wins, so diagonals beat straight moves.
                        for (int length = iArr.length - 1; length >= 0; length--) {
                            if (iArr[length] < iArr[i]) {
                                i = length;
                            }
                        }
                        switch (i) {
                            case 0:
                                heroX -= moveStep;
                                break;
                            case 1:
                                heroX += moveStep;
                                break;
                            case 2:
                                heroY -= moveStep;
                                break;
                            case 3:
                                heroY += moveStep;
                                break;
                            case 4:
                                heroX -= moveStep;
                                heroY -= moveStep;
                                break;
                            case 5:
                                heroX -= moveStep;
                                heroY += moveStep;
                                break;
                            case 6:
                                heroX += moveStep;
                                heroY += moveStep;
                                break;
                            case 7:
                                heroX += moveStep;
                                heroY -= moveStep;
                                break;
                            default:
                                break;
                        }
                    }
                    computeViewBounds(heroX, heroY);
                    int x = scrollX;
                    int y = scrollY;
                    camera2.scrollTo(x - Camera.getHalfWidth(), y - Camera.getHalfHeight());
                    // Arrival means both axes are closer than one step. Only then does the
                    // previous mode come back and the scroll and input state end. Until then this
                    // mode keeps running on every call.
                    if (Math.abs(heroX - targetX) < moveStep && Math.abs(heroY - targetY) < moveStep) {
                        setMode(prevMode);
                        audio.endScroll();
                        audio.setInputState(0);
                    }
                    break;
                }
            case 3:
                centerOnFocus();
                break;
            default:
                return;
        }
        // Only modes 2 and 3 reach this scroll. Mode 1 and unknown modes return earlier, and mode
        // 2 has already scrolled to the same point above.
        camera2.scrollTo(scrollX - Camera.getHalfWidth(), scrollY - Camera.getHalfHeight());
    }

    private static void resetGraphics(Mover mover) {
        mover.setAction(0);
        mover.setVisible(true);
        mover.update();
    }

    private static void clearGraphicsFlags(Mover mover) {
        mover.setMoving(false);
        mover.update();
    }

    private static boolean isMainCommand(int cmd) {
        switch (cmd) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 31:
            case 32:
                return true;
            default:
                return false;
        }
    }

    private static boolean isBattleCommand(int cmd) {
        switch (cmd) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                return true;
            default:
                return false;
        }
    }

    private static boolean isShopCommand(int cmd) {
        switch (cmd) {
            case 31:
            case 32:
            case 33:
                return true;
            default:
                return false;
        }
    }

    /**
     * The pixel position plus the offset is turned into a tile and clamped into the grid.
     * Positions off the map therefore read the nearest edge tile. With 16-pixel tiles, x = 40
     * gives column 2. Note that getTile takes row first.
     */
    public static int tileAt(Mover mover, int offsetX, int offsetY) {
        int col = (mover.getX() + offsetX) / camera2.getTileWidth();
        int row = (mover.getY() + offsetY) / camera2.getTileHeight();
        int col2 = col < 0 ? 0 : col;
        if (col2 >= camera2.getColumns()) {
            col2 = camera2.getColumns() - 1;
        }
        int row2 = row < 0 ? 0 : row;
        if (row2 >= camera2.getRows()) {
            row2 = camera2.getRows() - 1;
        }
        return camera2.getTile(row2, col2);
    }

    private static int tileValue(int checkX, int checkY) {
        return camera2.getTile(checkX, checkY);
    }

    public final void incrementIdle() {
        this.idleTicks++;
    }

    /**
     * The ten most recent keys are kept with the newest at the last index. After more than five
     * idle ticks the whole history is replaced by a filler value, so old keys cannot combine with
     * new ones.
     */
    public final void pushRecentKey(int key) {
        boolean reset = this.idleTicks > 5;
        if (reset) {
            // after a pause in input the history is cleared
            for (int i = 0; i < this.recentKeys.length; i++) {
                this.recentKeys[i] = 268435455;
            }
        } else {
            // The history shifts one place toward index 0, dropping the oldest key.
            for (int i2 = 0; i2 < this.recentKeys.length - 1; i2++) {
                this.recentKeys[i2] = this.recentKeys[i2 + 1];
            }
        }
        this.recentKeys[this.recentKeys.length - 1] = key;
        this.idleTicks = 0;
    }

    public static boolean handleKeyAction(int key, int id) {
        switch (key) {
            case 14:
                switch (id) {
                    case 2:
                        audio.showMessage(17, true);
                        return true;
                    case 3:
                        audio.showMessage(18, true);
                        return true;
                    case 4:
                        instance.advanceFrame();
                        return true;
                    default:
                        return false;
                }
            case 15:
                switch (id) {
                    case 2:
                        audio.showMessage(9, true);
                        return true;
                    case 3:
                        audio.showMessage(10, true);
                        return true;
                    case 4:
                        instance.advanceFrame();
                        return true;
                    default:
                        return false;
                }
            case 16:
                // Only level 9 handles this key. An id other than 2 to 4 falls through to the
                // default and reports the key as unhandled.
                switch (levelId) {
                    case 9:
                        switch (id) {
                            case 2:
                                audio.showMessage(24, true);
                                return true;
                            case 3:
                                audio.showMessage(25, true);
                                return true;
                            case 4:
                                instance.advanceFrame();
                                return true;
                        }
                    default:
                        return false;
                }
            case 17:
                switch (id) {
                    case 0:
                        switch (levelId) {
                            case 2:
                                audio.showMessage(6, true);
                                return true;
                            case 5:
                                audio.showMessage(13, true);
                                return true;
                            case 10:
                                audio.showMessage(28, true);
                                return true;
                            default:
                                return false;
                        }
                    case 1:
                        switch (levelId) {
                            case 2:
                                audio.showMessage(7, true);
                                // The cutscene flag is cleared only on the message that ends the
                                // level 2 sequence.
                                cutscene2 = false;
                                return true;
                            case 5:
                                audio.showMessage(14, true);
                                return true;
                            case 10:
                                audio.showMessage(29, true);
                                return true;
                            default:
                                return false;
                        }
                    case 3:
                        switch (levelId) {
                            case 5:
                                audio.showMessage(15, true);
                                cutscene2 = false;
                                return true;
                            case 10:
                                Camera.changeMap(0, camera2.getMapId());
                                cutscene2 = false;
                                GameScreen.playMusic(8);
                                setPaused(true);
                                instance.autoSave();
                                initDialog();
                                return true;
                            default:
                                return false;
                        }
                    case 4:
                        switch (levelId) {
                            case 5:
                                Camera.changeMap(0, camera2.getMapId());
                                cutscene2 = false;
                                GameScreen.playMusic(6);
                                initDialog();
                                setPaused(true);
                                instance.autoSave();
                                return true;
                            default:
                                return false;
                        }
                    default:
                        return false;
                }
            case 18:
                switch (levelId) {
                    case 8:
                        switch (id) {
                            case 1:
                                cutscene2 = false;
                                setPaused(true);
                                // groupId is taken from key, which is always 18 in this branch.
                                int groupId = key;
                                if (mapObjects != null) {
                                    for (int i = 0; i < mapObjects.length; i++) {
                                        // objects of this group carry an event code of -(group * 1000 + n)
                                        if (mapObjects[i] != null && mapObjects[i].isInState(1) && mapObjects[i].eventCode <= -1000 && Math.abs(mapObjects[i].eventCode) / 1000 == groupId) {
                                            initDialog();
                                            mapObjects[i].setTriggered(true);
                                        }
                                    }
                                }
                                GameScreen.playMusic(7);
                                return true;
                            case 2:
                                audio.showMessage(21, true);
                                return true;
                            case 3:
                                audio.showMessage(22, true);
                                return true;
                            default:
                                return false;
                        }
                    case 12:
                        switch (id) {
                            case 2:
                                audio.showMessage(32, true);
                                return true;
                            case 3:
                                audio.showMessage(33, true);
                                return true;
                            case 4:
                                cutscene2 = false;
                                spawnEffect(21, 1880, 320);
                                initDialog();
                                setPaused(true);
                                GameScreen.playMusic(4);
                                return true;
                        }
                    // Level 12 ids other than 2 to 4 fall through to here and report unhandled.
                    default:
                        return false;
                }
            case 19:
                switch (levelId) {
                    case 12:
                        switch (id) {
                            case 2:
                                audio.showMessage(35, true);
                                return true;
                            case 3:
                                audio.showMessage(36, true);
                                return true;
                            case 4:
                                cutscene2 = false;
                                paused2 = true;
                                audio.menu.open(8);
                                return true;
                            // On level 12 every other id counts as handled, unlike the other keys.
                            default:
                                return true;
                        }
                    default:
                        return false;
                }
            default:
                return false;
        }
    }

    public final void noop() {
    }

    public static void setBattleState(int score) {
        battleMode = 1;
        battleTurns = 4;
        battleRound = 1;
    }

    public static Player getPlayerData() {
        return player;
    }

    /**
     * The seven values come back in the same order saveState wrote them: year, month (1-based),
     * day, hour, minute, second, weekday. The keys step by 256, from 7220 to 8756.
     */
    public static int[] loadTimestamp(int idx) {
        int[] stamp = new int[7];
        stamp[0] = Device.readInt(7220, idx);
        stamp[1] = Device.readInt(7476, idx);
        stamp[2] = Device.readInt(7732, idx);
        stamp[3] = Device.readInt(7988, idx);
        stamp[4] = Device.readInt(8244, idx);
        stamp[5] = Device.readInt(8500, idx);
        stamp[6] = Device.readInt(8756, idx);
        return stamp;
    }

    public static int loadStage(int idx) {
        return Device.readInt(6708, idx);
    }

    public final void loadSaveSlots() {
        for (int idx = 0; idx < 3; idx++) {
            this.saveSlots[idx] = (byte) Device.readInt(113, idx);
        }
    }

    public static void storeSaveSlot(int idx) {
        // The value here is idx, stored at index 3 of key 113. loadSaveSlots reads only indices 0
        // to 2 of that key.
        Device.writeInt(idx, 113, 3);
    }

    /**
     * Only indices 1 to 20 are looked up. Any other index, or a missing flag array, counts as set.
     */
    private boolean isFlagSet(int index) {
        if (this.flagBits == null) {
            return true;
        }
        if (index >= 1 && index <= 20) {
            return this.flagBits[index] > 0;
        }
        return true;
    }

    /**
     * Writes are dropped silently when there is no flag array or the index is outside 1 to 20.
     */
    private void setFlag(int index, int value) {
        if (this.flagBits == null) {
            return;
        }
        if (index >= 1 && index <= 20) {
            this.flagBits[index] = (byte) value;
        }
    }

    public final byte[] getSaveSlots() {
        return this.saveSlots;
    }

    /**
     * Slots are empty when none of the three holds a value above zero.
     */
    public final boolean isSaveSlotsEmpty() {
        for (int i = 0; i < 3; i++) {
            if (this.saveSlots[i] > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Flags get a fresh 20-byte array and the player a fresh object. This reset is what makes the
     * flag array non-null, which isFlagSet and setFlag depend on.
     */
    public final void resetGame() {
        GameScreen.resetAudio();
        GameScreen.stopAll();
        this.lastEvent = -1;
        flagE = false;
        dialogHeight = 0;
        levelId = 0;
        this.flagBits = null;
        this.flagBits = new byte[20];
        player = null;
        player = new Player();
        focusEntity2 = null;
    }

    public final void saveState(int currentMode) {
        // A slot is marked used only when it is still 0, so a used marker is never overwritten by
        // this method. Only modes 0 to 2 have a slot byte; higher modes still write every other
        // field.
        if (currentMode < 3 && this.saveSlots[currentMode] == 0) {
            this.saveSlots[currentMode] = 1;
        }
        for (int i = 0; i < 1 && currentMode <= 2; i++) {
            Device.writeInt(this.saveSlots[currentMode], 113, currentMode + 0);
        }
        for (int i2 = 0; i2 < 1; i2++) {
            Device.writeInt(flagE ? 1 : 0, 1201, currentMode + 0);
        }
        for (int i3 = 0; i3 < 1; i3++) {
            Device.writeInt(cameraCounter, 3828, currentMode + 0);
        }
        for (int i4 = 0; i4 < 1; i4++) {
            Device.writeInt(player.getX(), 4084, currentMode + 0);
        }
        for (int i5 = 0; i5 < 1; i5++) {
            Device.writeInt(player.getY(), 4340, currentMode + 0);
        }
        for (int i6 = 0; i6 < 1; i6++) {
            Device.writeInt(highScore, 4596, currentMode + 0);
        }
        for (int i7 = 0; i7 < 1; i7++) {
            Device.writeInt(hoverY, 4852, currentMode + 0);
        }
        for (int i8 = 0; i8 < 1; i8++) {
            Device.writeInt(player.getLives(), 5108, currentMode + 0);
        }
        for (int i9 = 0; i9 < 1; i9++) {
            Device.writeInt(player.experience, 5364, currentMode + 0);
        }
        for (int i10 = 0; i10 < 1; i10++) {
            Device.writeInt(player.getMaxLife(), 5620, currentMode + 0);
        }
        for (int i11 = 0; i11 < 1; i11++) {
            Device.writeInt(player.getLife(), 5876, currentMode + 0);
        }
        for (int i12 = 0; i12 < 1; i12++) {
            Device.writeInt(player.level, 6132, currentMode + 0);
        }
        for (int i13 = 0; i13 < 1; i13++) {
            Device.writeInt(player.gold, 6388, currentMode + 0);
        }
        for (int i14 = 0; i14 < 1; i14++) {
            Device.writeInt(player.extraMode ? 1 : 0, 6641, currentMode + 0);
        }
        for (int i15 = 0; i15 < 1; i15++) {
            Device.writeInt(levelId, 6708, currentMode + 0);
        }
        for (int i16 = 0; i16 < 1; i16++) {
            Device.writeInt(difficulty, 6964, currentMode + 0);
        }
        for (int i17 = 0; i17 < 20; i17++) {
            // Flag and item entries are interleaved with a stride of 4, so mode m uses records m,
            // m+4, m+8 and so on. Modes 0 to 3 never overlap: mode 1, flag 3 lands at 1 + 12 = 13.
            // Flag 0 is always written as -1 because only indices from 1 are kept.
            Device.writeInt(this.flagBits == null ? -1 : (i17 < 1 || i17 > 20) ? -1 : this.flagBits[i17], 9009, currentMode + (i17 << 2));
        }
        for (int i18 = 0; i18 < 40; i18++) {
            Device.writeInt(itemFlags[i18], 1265, currentMode + (i18 << 2));
        }
        Calendar calendar = Calendar.getInstance();
        // The Calendar fields are year, month, day of month, hour of day, minute, second and day
        // of week. Month is 0-based in Calendar, hence +1, so March is stored as 3. loadTimestamp
        // reads them back in the same order.
        int[] stamp = {calendar.get(1), calendar.get(2) + 1, calendar.get(5), calendar.get(11), calendar.get(12), calendar.get(13), calendar.get(7)};
        for (int i19 = 0; i19 < 1; i19++) {
            Device.writeInt(stamp[0], 7220, currentMode + 0);
        }
        for (int i20 = 0; i20 < 1; i20++) {
            Device.writeInt(stamp[1], 7476, currentMode + 0);
        }
        for (int i21 = 0; i21 < 1; i21++) {
            Device.writeInt(stamp[2], 7732, currentMode + 0);
        }
        for (int i22 = 0; i22 < 1; i22++) {
            Device.writeInt(stamp[3], 7988, currentMode + 0);
        }
        for (int i23 = 0; i23 < 1; i23++) {
            Device.writeInt(stamp[4], 8244, currentMode + 0);
        }
        for (int i24 = 0; i24 < 1; i24++) {
            Device.writeInt(stamp[5], 8500, currentMode + 0);
        }
        for (int i25 = 0; i25 < 1; i25++) {
            Device.writeInt(stamp[6], 8756, currentMode + 0);
        }
        // Playback resumes before the data is committed. loadState stops playback but never
        // resumes it.
        GameScreen.resumeAll();
        Device.commit();
    }

    /**
     * The player must already exist (resetGame creates it) and itemFlags must hold at least 40
     * entries. The slot byte at key 113 is not read here; loadSaveSlots handles it.
     */
    public final void loadState(int slotBase) {
        GameScreen.stopAll();
        for (int i = 0; i < 1; i++) {
            flagE = Device.readInt(1201, slotBase + 0) == 1;
        }
        for (int i2 = 0; i2 < 1; i2++) {
            cameraCounter = Device.readInt(3828, slotBase + 0);
        }
        for (int i3 = 0; i3 < 1; i3++) {
            player.setX(Device.readInt(4084, slotBase + 0));
        }
        for (int i4 = 0; i4 < 1; i4++) {
            player.setY(Device.readInt(4340, slotBase + 0));
        }
        for (int i5 = 0; i5 < 1; i5++) {
            highScore = Device.readInt(4596, slotBase + 0);
        }
        for (int i6 = 0; i6 < 1; i6++) {
            hoverY = Device.readInt(4852, slotBase + 0);
        }
        for (int i7 = 0; i7 < 1; i7++) {
            player.setLives(Device.readInt(5108, slotBase + 0));
        }
        for (int i8 = 0; i8 < 1; i8++) {
            player.experience = Device.readInt(5364, slotBase + 0);
        }
        for (int i9 = 0; i9 < 1; i9++) {
            player.setMaxLife(Device.readInt(5620, slotBase + 0));
        }
        for (int i10 = 0; i10 < 1; i10++) {
            player.setLife(Device.readInt(5876, slotBase + 0));
        }
        for (int i11 = 0; i11 < 1; i11++) {
            player.level = Device.readInt(6132, slotBase + 0);
        }
        for (int i12 = 0; i12 < 1; i12++) {
            player.gold = Device.readInt(6388, slotBase + 0);
        }
        for (int i13 = 0; i13 < 1; i13++) {
            // unlockAll forces extra mode on whatever the slot holds.
            player.setExtraMode(GameScreen.unlockAll || Device.readInt(6641, slotBase + 0) == 1);
        }
        for (int i14 = 0; i14 < 1; i14++) {
            levelId = Device.readInt(6708, slotBase + 0);
        }
        for (int i15 = 0; i15 < 1; i15++) {
            difficulty = Device.readInt(6964, slotBase + 0);
        }
        for (int i16 = 0; i16 < 1; i16++) {
            levelId = Device.readInt(6708, slotBase + 0);
        }
        for (int i17 = 0; i17 < 20; i17++) {
            // The read uses the same stride-4 layout as saveState. setFlag ignores index 0 and any
            // call made while flagBits is null.
            setFlag(i17, Device.readInt(9009, slotBase + (i17 << 2)));
        }
        for (int i18 = 0; i18 < 40; i18++) {
            itemFlags[i18] = Device.readInt(1265, slotBase + (i18 << 2));
        }
    }

    /**
     * The dialog band is 36 high and fades in over a 60-length transition.
     */
    private static void initDialog() {
        dialogHeight = 36;
        fadeEffect2 = new Transition(true);
        fadeEffect2.setDuration(60);
        fadeEffect2.configure(69, 5);
    }

    /**
     * Battle mode alone is not enough; battleTicks must also be above zero.
     */
    public static boolean isBattleRunning() {
        return isBattleMode() && battleTicks > 0;
    }

    public final void startNewGame() {
        GameScreen.changeState(6);
        frameCounter3 = 1;
        frameCounter2 = 0;
        frameCount = 0;
        // The first level-table row gives a packed start point. Its second entry is added to the
        // unpacked y.
        int[] pos = levelTable[0];
        enterLevel(Hud.unpackX(levelTable[0][0]), Hud.unpackY(levelTable[0][0]) + pos[1], -1);
    }

    /**
     * effects2 is sized by gateCount, so gateCount must be at least the number of objects of type
     * 13 or 18 in the camera's object table. When it is zero or less, the previous effects are
     * kept.
     */
    private static void buildSprites() {
        if (gateCount <= 0) {
            return;
        }
        effects2 = new Effect[gateCount];
        int[][] gates = camera2.getObjects();
        int spriteIndex = 0;
        for (int gateIndex = 0; gateIndex < camera2.getObjectCount(); gateIndex++) {
            if (gates[gateIndex][2] == 13 || gates[gateIndex][2] == 18) {
                int effectType = 0;
                int effectData = 0;
                switch (gates[gateIndex][2]) {
                    case 13:
                        // Type 13 packs the effect kind in the thousands and its data below them:
                        // 2005 gives kind 2 with data 5. Type 18 is always kind 1 with data 0.
                        effectType = gates[gateIndex][3] / 1000;
                        effectData = gates[gateIndex][3] % 1000;
                        break;
                    case 18:
                        effectType = 1;
                        effectData = 0;
                        break;
                    default:
                        break;
                }
                effects2[spriteIndex] = new Effect();
                effects2[spriteIndex].setKind(effectType);
                effects2[spriteIndex].setDirection(gates[gateIndex][4] + 1);
                switch (effectType) {
                    case 1:
                        effects2[spriteIndex].setPrimary(effectData);
                        break;
                    case 2:
                        effects2[spriteIndex].setSecondary(effectData);
                        break;
                    default:
                        break;
                }
                // The kind is set before the offsets are read, since the offsets come from the
                // effect itself.
                effects2[spriteIndex].setPosition(gates[gateIndex][0] + effects2[spriteIndex].getOffsetX(), gates[gateIndex][1] + effects2[spriteIndex].getOffsetY());
                effects2[spriteIndex].setState(2);
                spriteIndex += 1;
            }
        }
    }

    /**
     * The queue is created on first use. Removing from a queue that was never created does
     * nothing.
     */
    public static void addEventHandler(Bullet handler) {
        if (actors2 == null) {
            actors2 = new EventQueue();
        }
        actors2.add(handler);
    }

    public static void removeEventHandler(Bullet handler) {
        if (actors2 == null) {
            return;
        }
        actors2.remove(handler);
    }

    /**
     * This returns true when at least one visible, collectable item is left, whether or not the
     * player touched it. Null returns false. Status 18 returns true without collecting anything.
     */
    private static boolean applyItemEffects(Item[] items) {
        if (items == null) {
            return false;
        }
        if (player.hasStatus(18)) {
            return true;
        }
        boolean success = false;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && !items[i].hasState(4) && items[i].isVisible()) {
                success = true;
                if (player.touches(items[i])) {
                    switch (items[i].getKind()) {
                        case 1:
                            instance.queueAction(10);
                            player.recover(1);
                            player.showEffect(player, 10, 0, 0);
                            GameScreen.playSound(6);
                            // Only kinds 1 to 4 record their slot in itemFlags, so only these stay
                            // collected across saves. Coins and kind 5 do not.
                            if (items[i].slot >= 0) {
                                itemFlags[items[i].slot] = 1;
                                break;
                            } else {
                                break;
                            }
                        case 2:
                            instance.queueAction(11);
                            // The maximum life rises by one and life is refilled to the new
                            // maximum.
                            player.setMaxLife(player.getMaxLife() + 1);
                            player.setLife(player.getMaxLife());
                            player.showEffect(player, 10, 0, 0);
                            GameScreen.playSound(5);
                            if (items[i].slot >= 0) {
                                itemFlags[items[i].slot] = 1;
                                break;
                            } else {
                                break;
                            }
                        case 3:
                            instance.queueAction(12);
                            player.addPower(1);
                            player.showEffect(player, 10, 0, 0);
                            player.showPopup(player, 12, 0, -player.height / 2, 64, 40, new int[]{items[i].getKind()});
                            GameScreen.playSound(5);
                            if (items[i].slot >= 0) {
                                itemFlags[items[i].slot] = 1;
                                break;
                            } else {
                                break;
                            }
                        case 4:
                            instance.queueAction(1);
                            player.addCharge(1);
                            player.showEffect(player, 11, 0, -player.height / 2);
                            player.showPopup(player, 12, 0, -player.height / 2, 170, 7, new int[]{4, 1});
                            GameScreen.playSound(4);
                            if (items[i].slot >= 0) {
                                itemFlags[items[i].slot] = 1;
                                break;
                            } else {
                                break;
                            }
                        case 5:
                            instance.queueAction(4);
                            player.addCharge(1);
                            player.showEffect(player, 11, 0, -player.height / 2);
                            player.showPopup(player, 12, 0, -player.height / 2, 220, 16, new int[]{5});
                            player.setBoosted(true);
                            GameScreen.playSound(7);
                            break;
                        case 6:
                            instance.queueAction(13);
                            player.showEffect(player, 11, 0, -player.height / 2);
                            player.addGold(5);
                            GameScreen.playSound(4);
                            break;
                        case 7:
                            instance.queueAction(13);
                            player.showEffect(player, 11, 0, -player.height / 2);
                            player.addGold(10);
                            GameScreen.playSound(4);
                            break;
                        case 8:
                            instance.queueAction(13);
                            player.showEffect(player, 11, 0, -player.height / 2);
                            player.addGold(50);
                            GameScreen.playSound(4);
                            break;
                        case 21:
                            player.showEffect(player, 11, 0, -player.height / 2);
                            break;
                        default:
                            break;
                    }
                    // Every touched item is deactivated, including kinds with no effect of their
                    // own.
                    items[i].setActive(false);
                }
            }
        }
        return success;
    }
}
