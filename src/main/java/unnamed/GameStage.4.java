package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameStage {

    public static int         state;
    private static int        lastMode             = -1;
    private static int        lastEventId          = -1;
    public static GameScreen  engine;
    public static GameStage   instance;
    private static int        frameCounter2        = 0;
    private byte              facing;
    private boolean           flagW;
    private boolean           dirty;
    private int               panelImageIndex;
    private int               anchorX;
    private int               anchorWidth;
    private int               boundsY;
    private static int        cameraCounter;
    public static boolean     paused;
    public static boolean     flagE;
    public static boolean     cutscene2;
    public static MenuPanel   focusEntity2;
    public static Camera      camera2;
    public Hud                levelData;
    public static boolean     paused2;

    // The current level.
    public static int         levelId;
    public static int         difficulty;
    private int               startX;
    private int               startY;
    private int               startDir;
    public static Player      player;
    private static Enemy[]    effects;
    public static EventQueue  actors2;
    private static EventQueue effectLayer;
    private static Effect[]   effects2;
    private Hazard[]          hazards;
    private static EventQueue monsters;
    private Particle[]        items;
    private static Mover[]    actors;
    private Control[]         items2;
    private int[]             drawOrder;
    private int               busyFlag;
    private int               scriptId;
    private TextBox           camera;
    private TextBox           dialog;
    private int               lastEvent            = -1;
    private int               lineIndex;
    private int               lineCount;
    private int               blinkTimer;
    private int               rangeMode;
    private Transition        cutscene;
    private int               itemTimer            = 0;
    private int               panelX;
    private int               panelY;
    private int               introPhase           = 0;
    private boolean           looping;
    private ScoreBoard        choiceMenu;
    private int               choiceResult;
    /**
     * Random value from 240 to 480. Reset and enterAt re-roll it the same way.
     */
    private int               centerY              = Device.randomInt(240, 480);
    private static int        highScore;
    private static int        hoverY;
    private static int        battleMode;
    private static int        battleRound;
    private static int        shakeX;
    private static int        shakeY;
    private static int        battleTurns;
    private static int        dialogHeight;

    private void paintScene(Graphics graphics) {

        // Clear the background.
        Device.fillScreen(0xffffff);

        // Shake the screen if necessary.
        if (battleRound != 0) {
            switch (battleMode) {
            case 0:

                // Shake the screen horizontally.
                if (battleRound % 2 == 0) {
                    shakeX = battleTurns;
                }
                if (battleRound % 2 == 1) {
                    shakeX = -battleTurns;
                }
                shakeY = 0;
                break;
            case 1:

                // Shake the screen vertically.
                if (battleRound % 2 == 0) {
                    shakeY = -battleTurns;
                }
                if (battleRound % 2 == 1) {
                    shakeY = battleTurns;
                }
                shakeX = 0;
                break;
            case 2:

                // Shake the screen both ways.
                if (battleRound % 4 == 0) {
                    shakeX = battleTurns;
                }
                if (battleRound % 4 == 1) {
                    shakeX = -battleTurns;
                }
                if (battleRound % 4 == 2) {
                    shakeY = -battleTurns;
                }
                if (battleRound % 4 == 3) {
                    shakeY = battleTurns;
                }
                break;
            }

            // Are we done shaking yet?
            if (++battleRound >= 8) {
                shakeX = 0;
                shakeY = 0;
                battleRound = 0;
            }
        }
        // The world layers are shifted by the shake offset. The same offset is undone before the
        // HUD is drawn, so the HUD never shakes.
        graphics.translate(shakeX, shakeY);

        // Set up the camera.
        if (camera2 != null) {
            camera2.beginDraw();
        }

        // Layers are painted in this order, so later layers cover earlier ones, and the player is
        // drawn over all of them.
        if (effects != null) {
            for (int index = 0; index < effects.length; index++) {
                if (effects[index] != null) {
                    switch (effects[index].type) {
                    case 25:
                    case 26:
                        if (!GameScreen.scriptActive) {
                            // Effects of type 25 and 26 are hidden while a script runs.
                            effects[index].draw(Camera.getViewX() - Camera.getScrollX(),
                                    Camera.getViewY() - Camera.getScrollY());
                        }
                        break;
                    default:
                        effects[index].draw(Camera.getViewX() - Camera.getScrollX(), Camera.getViewY()
                                - Camera.getScrollY());
                        break;
                    }
                }
            }
        }

        if (effects2 != null) {
            for (int index = 0; index < effects2.length; index++) {
                if (effects2[index] != null) {
                    effects2[index].draw(Camera.getViewX() - Camera.getScrollX(), Camera.getViewY()
                            - Camera.getScrollY());
                }
            }
        }

        if (hazards != null) {
            for (int i = 0; i < hazards.length; i++) {
                if (hazards[i] != null) {
                    hazards[i].draw(Camera.getViewX() - Camera.getScrollX(), Camera.getViewY()
                            - Camera.getScrollY());
                }
            }
        }

        if (monsters != null) {
            for (int index = 0; index < monsters.size; index++) {
                if (monsters.get(index) != null) {
                    monsters.get(index).draw(Camera.getViewX() - Camera.getScrollX(),
                            Camera.getViewY() - Camera.getScrollY());
                }
            }
        }

        if (actors != null) {
            for (int index = 0; index < actors.length; index++) {
                if (actors[index] != null) {
                    // Only actors of kind 1 to 3 are drawn here.
                    switch (actors[index].kind) {
                    case 1:
                    case 2:
                    case 3:
                        actors[index].draw(Camera.getViewX() - Camera.getScrollX(), Camera.getViewY()
                                - Camera.getScrollY());
                        break;
                    }
                }
            }
        }

        if (actors2 != null) {
            for (int index = 0; index < actors2.size; index++) {
                if (actors2.get(index) != null) {
                    actors2.get(index).draw(Camera.getViewX() - Camera.getScrollX(),
                            Camera.getViewY() - Camera.getScrollY());
                }
            }
        }

        if (items != null) {
            for (int index = 0; index < items.length; index++) {
                if (items[index] != null) {
                    items[index].draw(Camera.getViewX() - Camera.getScrollX(), Camera.getViewY()
                            - Camera.getScrollY());
                }
            }
        }

        if (effectLayer != null) {
            for (int index = 0; index < effectLayer.size; index++) {
                if (effectLayer.get(index) != null) {
                    effectLayer.get(index).draw(Camera.getViewX() - Camera.getScrollX(),
                            Camera.getViewY() - Camera.getScrollY());
                }
            }
        }

        // Render the player.
        player.draw(Camera.getViewX() - Camera.getScrollX(), Camera.getViewY() - Camera.getScrollY());
        player.drawOverlay(Camera.getViewX() - Camera.getScrollX(), Camera.getViewY() - Camera.getScrollY());

        // Reset the camera.
        if (camera2 != null) {
            camera2.endDraw();
        }
        // Must mirror the translate above. Otherwise everything drawn after it, including the HUD,
        // stays offset.
        graphics.translate(-shakeX, -shakeY);
        if (!GameScreen.scriptActive) {

            // Render the in-game HUD.
            engine.menu.drawHud(graphics, 5, 2, player.getHp(), player.getMaxHp(),
                    player.getScore(), cameraCounter / 12 / 60,
                    cameraCounter / 12 % 60, player.energy, player.maxEnergy);
            if (cutscene2 && focusEntity2 != null) {
                if (itemTimer > 0) {
                    itemTimer--;
                    // Blinks the name and bar two frames on, two frames off. Counting down from
                    // 12, they show at 11, 10, 7, 6, 3 and 2, and the focus is dropped at 0.
                    if (itemTimer % 4 > 1) {
                        GameScreen.drawOutlinedText(graphics,
                                Strings.names[focusEntity2.getNameIndex() - 1], 160, 226, 33,
                                0xffff00, 0);
                        GameMenuPanel.drawBar(graphics, 86, 227,
                                focusEntity2.getHp(), focusEntity2.getMaxHp());
                    }
                    if (itemTimer <= 0) {
                        focusEntity2 = null;
                    }
                } else {
                    GameScreen.drawOutlinedText(graphics,
                            Strings.names[focusEntity2.getNameIndex() - 1], 160, 226, 33,
                            0xffff00, 0);
                    GameMenuPanel.drawBar(graphics, 86, 227,
                            focusEntity2.getHp(), focusEntity2.getMaxHp());
                    if (focusEntity2.getHp() <= 0) {
                        // A defeated target starts the 12-frame blink-out instead of disappearing
                        // at once.
                        itemTimer = 12;
                    }
                }
            }
        }

        camera2.flush();
    }

    public final void tickDialog(Graphics graphics) {
        switch (rangeMode) {
        case 0:
            if (items2 == null || items2[scriptId] == null) {
                break;
            }
            int x = items2[scriptId].x;
            int y = items2[scriptId].y + engine.menu.getTopOffset();

            // Render the dialog bubble in a specific location.
            if (items2[scriptId].flipped) {
                if (x > 286) {
                    x = 286;
                }
                dialog.draw(x + 34 - 11 - 94, y - 81 + 9, 0x14, false,
                        (int) 1, true, true, false, 0x1);
            } else {
                if (x < 34) {
                    x = 34;
                }
                dialog.draw(x - 34 + 11, y - 81 + 9, 0x14, false, (int) 1,
                        true, false, false, 0x1);
            }
            // Cycles 0 to 9.
            blinkTimer = (blinkTimer + 1) % 10;

            // Handle key activity here.
            switch (Device.keyCode) {
            case -7:
                break;
            case -5:
            case 53:
                if (dialog.isFinished()) {
                    lineIndex++;
                    resetSelectedSlot();
                    if (lineIndex <= lineCount) {
                        loadScript(camera.getLine(lineIndex));
                        return;
                    }
                    break;
                } else {
                    dialog.advance(false, 0x1);
                }
                return;
            default:
                return;
            }
            flagW = false;
            engine.resumeScript();
            engine.setScriptOffset(0);
            break;
        case 1:
            graphics.setClip(0, 0, 320, 240);
            ScreenFx.fillTranslucent(0, 0, 320, 240, 0x0, 60);

            // Render the dialog panel.
            switch (engine.menu.drawPanel(graphics, 0, 240 - (GameMenuPanel.panelHeight + (GameMenuPanel.border << 1)), true)) {
            case 2:
                break;
            case 3:
                flagW = false;
                engine.resumeScript();
                engine.setScriptOffset(0);
                break;
            case 0:
                animateSlots();
                paintSlotLabels(graphics);
                break;
            default:
                animateSlots();
                paintSlotLabels(graphics);
                dialog.draw(
                        60,
                        240 - (GameMenuPanel.panelHeight + (GameMenuPanel.border << 1))
                                + (GameMenuPanel.panelHeight + (GameMenuPanel.border << 1)
                                        - (TextBox.lineHeight(false,
                                                0x1) << 1) - 4) / 2,
                        0x14, false, (int) 1, true, true, false,
                        0x1);
                break;
            }

            // Wait for the panel to finish animating.
            if (!DialogBox.isOpening() && !DialogBox.isClosing() && !DialogBox.isShowing() && !GameMenuPanel.active) {

                // Handle key activity here.
                switch (Device.keyCode) {
                case -7:
                    engine.menu.setPanelState(2);
                    break;
                case -5:
                case 53:
                    if (dialog.isFinished()) {
                        lineIndex++;
                        resetSelectedSlot();
                        if (lineIndex > lineCount) {
                            engine.menu.setPanelState(2);
                        } else {
                            loadScript(camera.getLine(lineIndex));
                        }
                    } else {
                        dialog.advance(false, 0x1);
                    }
                    // Overwrites the key so that no later check in this frame matches the keys
                    // handled here.
                    Device.keyCode = 0xfffffff;
                    break;
                default:
                    break;
                }
                return;
            } else {
                return;
            }
        }
    }

    public final void paintOptions(Graphics graphics) {

        // Render the text box.
        if (flagW) {
            GameScreen.drawRoundBox(Device.graphics, 0xc,
                    0xa + GameMenuPanel.getShopIcon(panelImageIndex).getHeight() + 20 - 8, 296,
                    dialog.rows * TextBox.lineHeight(false, 0x1) + 16, 16, 16,
                    0xf8ffaa);
            dialog.draw(20, 0xa + GameMenuPanel.getShopIcon(panelImageIndex).getHeight() + 20, 20, false, (int) 1, true, false,
                    true, 0x1);
        } else {
            GameScreen.drawRoundBox(Device.graphics, 0xc,
                    (240 - (dialog.rows + 1) * TextBox.lineHeight(false, 0x1)) / 2 - 8, 296,
                    dialog.rows * TextBox.lineHeight(false, 0x1) + 16, 16, 16,
                    0xf8ffaa);
            // A single line is drawn from x 160 with a different anchor value. Longer text starts
            // at x 20.
            dialog.draw(dialog.lineTotal <= 1 ? 160 : 20,
                    (240 - (dialog.rows + 1) * TextBox.lineHeight(false, 0x1)) / 2, dialog.lineTotal <= 1 ? 17
                            : 20,
                    false, (int) 1, true, false, true, 0x1);
        }

        // Skip input while an effect is running.
        if (GameScreen.isEffectActive(16) || GameScreen.isEffectActive(8)) {
            return;
        }
        GameMenuPanel.drawCursor(graphics, 160, 239);

        // Handle key activity here.
        switch (Device.keyCode) {
        // This key resumes the script only while text is still being revealed.
        case -7:
            if (!dialog.isFinished()) {
                engine.resumeScript();
                engine.setScriptOffset(0);
            }
            break;
        case -5:
        case 53:
            if (dialog.isFinished()) {
                engine.resumeScript();
                engine.setScriptOffset(0);
                // Restores the default two rows after this box may have used more.
                dialog.rows = 0x2;
                break;
            } else {
                dialog.advance(true, 0x1);
            }
            break;
        default:
            break;
        }

        // Show the skip button until the text is done.
        if (!dialog.isFinished()) {
            GameScreen.drawRightButton(null, "\u8df3\u8fc7",
                    (int) 0, 0xffffff);
        }
    }

    public final void paintCutscene(Graphics graphics) {
        // With no cutscene loaded, the script continues at once.
        if (cutscene == null) {
            engine.resumeScript();
            engine.setScriptOffset(0);
            return;
        }
        Device.fillScreen(0x0);
        cutscene.draw(160, 120);
        // panelY is half the height of the visible strip around y 120. The bars cover the rest,
        // and at 0 the whole screen is black.
        if (panelY > 0) {
            graphics.setClip(0, 0, 320, 240);
            graphics.setColor(0x0);
            graphics.fillRect(0, 0, 320, 120 - panelY);
            graphics.fillRect(0, 120 + panelY, 320, 240);
        } else {
            Device.fillScreen(0x0);
        }

        // Open or close the bars on certain frames.
        switch (cutscene.getFrame()) {
        case 28:
            introPhase = 2;
            break;
        case 32:
            introPhase = 1;
            break;
        case 42:
            introPhase = 2;
            break;
        case 48:
            introPhase = 1;
            break;
        case 64:
            introPhase = 2;
            break;
        }

        // Hide/show the black bars on the top and bottom of the screen.
        switch (introPhase) {
        // Opens by 18 per frame up to 90, which takes 5 frames from 0. panelX moves the opposite
        // way.
        case 1:
            if (panelY < 90) {
                panelY += 18;
                panelX -= 18;
            } else {
                introPhase = 0;
            }
            break;
        case 2:
            if (panelY > 0) {
                panelY -= 18;
                panelX += 18;
            } else {
                introPhase = 0;
            }
            break;
        }

        // Are we done with the cutscene yet?
        if (cutscene.isFinished()) {
            cutscene = null;
            engine.resumeScript();
            engine.setScriptOffset(0);
        }

        // Render the skip button.
        GameScreen.drawRightButton(null, "\u8df3\u8fc7",
                (int) 0, 0xffffff);

        // Handle key activity here.
        switch (Device.keyCode) {
        case -7:
            cutscene = null;
            engine.resumeScript();
            engine.setScriptOffset(0);
            break;
        default:
            break;
        }
    }

    public final void paintChoiceMenu(Graphics graphics) {
        if (choiceMenu != null) {
            choiceMenu.draw(0, 0);
            // During the fades, the list selection is held at 0 at the end of the list, or at the
            // stored result otherwise, and input is skipped.
            if (GameScreen.isEffectActive(16) || GameScreen.isEffectActive(8)) {
                if (choiceMenu.getList().isAtEnd()) {
                    choiceMenu.getList().select(0);
                } else {
                    choiceMenu.getList().select(choiceResult);
                }
                return;
            }
            if (choiceMenu.getList().isDone() && !choiceMenu.getList().isAtEnd()) {
                choiceMenu.setPage(choiceMenu.page + 1);
                if (!looping) {

                    // Handle key activity here.
                    switch (Device.keyCode) {
                    case -5:
                    case 53:
                        engine.resumeScript();
                        engine.setScriptOffset(0);
                        GameScreen.startFade(0x8, 10, true);
                        break;
                    default:
                        break;
                    }
                }
            }
        }
        switch (engine.menu.drawPanel(graphics, 0, 240 - (GameMenuPanel.panelHeight + (GameMenuPanel.border << 1)), true)) {
        case 0:
            animateSlots();
            paintSlotLabels(graphics);
            break;
        case 2:
            break;
        case 3:
            // Panel state 3 ends the looping mode, so the list's confirm key resumes the script
            // again.
            looping = false;
            break;
        default:
            animateSlots();
            paintSlotLabels(graphics);
            dialog.draw(60, 0xb7, 0x14, false, (int) 1, true, true, false,
                    0x1);

            // Handle key activity here.
            switch (Device.keyCode) {
            case -7:
                break;
            case -5:
            case 53:
                if (dialog.isFinished()) {
                    lineIndex++;
                    resetSelectedSlot();
                    if (lineIndex <= lineCount) {
                        loadScript(camera.getLine(lineIndex));
                        return;
                    }
                    break;
                } else {
                    dialog.advance(false, 0x1);
                }
                return;
            default:
                return;
            }
            // Store the choice before the panel closes and the fade starts.
            choiceResult = choiceMenu.getList().getSelection();
            engine.menu.setPanelState(2);
            GameScreen.startFade(0x8, 10, true);
            return;
        }
    }

    private void paintSlotLabels(Graphics graphics) {
        if (items2 == null) {
            return;
        }
        if (drawOrder == null) {
            return;
        }

        // Clip to the panel area.
        if (flagW) {
            graphics.setClip(0, 10, 320, anchorWidth);
        }

        // Draw every visible slot in draw order.
        for (int index = 0; index < busyFlag; index++) {
            if (items2[drawOrder[index]] != null && items2[drawOrder[index]].visible) {
                Device.drawImage(GameMenuPanel.getBallIcon(items2[drawOrder[index]].frame),
                        items2[drawOrder[index]].x,
                        items2[drawOrder[index]].y,
                        items2[drawOrder[index]].flipped ? 0x28 : 0x24,
                        items2[drawOrder[index]].flipped ? 0x2 : 0x0);
            }
        }
        // Restore the full-screen clip that the flagW branch narrowed.
        graphics.setClip(0, 0, 320, 240);
    }

    public final void reset(byte mode) {
        int startX = Hud.getStartX(levelId);
        // The start row is offset by difficulty.
        int startY = Hud.getStartY(levelId) + difficulty;
        byte nextMode = 4;

        // Configure the level.
        lastEvent = -1;
        this.startX = startX;
        this.startY = startY;
        startDir = -1;
        highScore = -1;
        hoverY = -1;
        dialogHeight = 0;
        // Same 240 to 480 range as the field's initial value.
        centerY = Device.randomInt(0xf0, 0x1e0);
        // The counter shown in the HUD restarts only when difficulty is 0.
        if (difficulty == 0) {
            cameraCounter = 0;
        }
        if (difficulty == 0 && player != null && nextMode != 4) {
            player.setHp(player.getMaxHp());
        }
        setMode(nextMode);
    }

    public final void enterAt(int x, int y, int dir) {
        lastEvent = -1;
        startX = x;
        startY = y;
        startDir = dir;
        highScore = -1;
        hoverY = -1;
        dialogHeight = 0;
        centerY = Device.randomInt(0xf0, 0x1e0);
        if (difficulty == 0) {
            cameraCounter = 0;
        }
        // A refill happens only when difficulty is 0, a player exists and facing is not 4.
        if (difficulty == 0 && player != null && facing != 4) {
            player.setHp(player.getMaxHp());
        }
        // Entering at an explicit position always uses mode 2.
        setMode((byte) 2);
    }

    /**
     * Returns the position of the last effect with flag 0 and the given id. The result is {0, 0}
     * when there is no match or no effects array.
     */
    private static int[] findPosition(int id) {
        int[] position = new int[0x2];
        if (effects == null) {
            return position;
        }
        for (int index = 0; index < effects.length; index++) {
            if (effects[index] == null) {
                return null;
            }
            if (!effects[index].hasFlag(0x0)) {
                continue;
            }
            if (effects[index].id == id) {
                position[0] = effects[index].getX();
                position[1] = effects[index].getY();
            }
        }
        return position;
    }

    /**
     * Activates only entries with flag 5, and only while the player is alive.
     */
    public static void wakeProjectiles() {
        if (effectLayer == null) {
            return;
        }
        for (int index = 0; index < effectLayer.size; index++) {
            if (effectLayer.get(index) != null) {
                if (!effectLayer.get(index).hasFlag(0x5)) {
                    continue;
                }
                if (!player.dead) {
                    effectLayer.get(index).setActive(true);
                }
            }
        }
    }

    private void animateSlots() {
        if (items2 == null) {
            return;
        }

        // Slide each slot that still has steps left.
        for (int index = 0; index < items2.length; index++) {
            if (items2[index] != null && items2[index].slideSteps > 0) {
                if (items2[index].flipped) {
                    items2[index].x -= 15;
                } else {
                    items2[index].x += 15;
                }
                items2[index].slideSteps--;
            }
        }
    }

    private void resetSelectedSlot() {
        if (items2 == null) {
            return;
        }
        // Guards against a negative scriptId before indexing.
        if (scriptId < 0) {
            return;
        }
        if (items2[scriptId] == null) {
            return;
        }
        items2[scriptId].frame = 0;
    }

    /**
     * Script lines start with two digits for the slot index and two digits for a 1-based frame.
     * For example, "0302" selects slot 3 with frame 1. This writes into the shared instance's
     * slots, not necessarily this object's.
     */
    private void loadScript(String id) {

        // Hide every slot.
        if (items2 != null) {
            for (int index = 0; index < items2.length; index++) {
                if (items2[index] != null) {
                    items2[index].visible = false;
                }
            }
        }

        // The first four characters give the slot and its frame.
        int type = Integer.parseInt(id.substring(0, 4).substring(0, 2));
        int frameIndex = Integer.parseInt(id.substring(0, 4).substring(2));
        if (instance.items2 != null && instance.items2[type] != null) {
            instance.items2[type].frame = frameIndex - 1;
            instance.items2[type].visible = true;
            instance.scriptId = type;
        }
        id = id.substring(5);

        // Set up the script dialog.
        dialog = new TextBox();
        dialog.rows = 0x2;
        dialog.scroll = 0;
        dialog.setText(id);

        // Position the dialog correctly.
        switch (rangeMode) {
        case 0:
            dialog.layout(94, 45, "\n", "$", false, true);
            break;
        case 1:
            dialog.layout(200, 60, "\n", "$", false, true);
            break;
        }

        engine.menu.openPanel();
    }
}
