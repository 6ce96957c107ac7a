package unnamed;

public final class GameStage {
   public static int state;
   private static int lastMode = -1;
   private static int lastEventId = -1;
   public static GameScreen audio;
   public static GameStage instance;
   private static int frameCounter2 = 0;
   private static int frameCounter3 = 0;
   private static int[][] levelTable;
   private static int cameraCounter;
   private byte facing;
   private boolean flagW;
   private boolean dirty;
   private int panelImageIndex;
   private int anchorX;
   private int anchorY;
   private int anchorWidth;
   private int anchorHeight;
   private int boundsY;
   private static int dstEnt;
   public static boolean paused;
   private static int scroll_cnt;
   private static int scroll_x;
   private static int scroll_y;
   private static int scroll_sx;
   private static int scroll_sy;
   private static int targetX2;
   private static int targetY2;
   public static boolean flagE;
   public static boolean cutscene2;
   public static MenuPanel focusEntity2;
   public static Camera camera2;
   public Hud levelData;
   public static boolean paused2;
   public static int levelId;
   public static int difficulty;
   private static int[] levelSteps;
   public static Player player;
   public static EventQueue actors2;
   private static EventQueue effectLayer;
   private static Mover[] actors;
   private Control[] items2;
   private int[] drawOrder;
   private int busyFlag;
   private int scriptId;
   private TextBox camera;
   private TextBox dialog;
   private int lastEvent = -1;
   private int lineIndex;
   private int lineCount;
   private int rangeMode;
   private Transition cutscene;
   private int panelX;
   private int panelY;
   private int introPhase = 0;
   private boolean looping;
   private ScoreBoard choiceMenu;
   private static int cameraX;
   private static boolean cameraHold;

	/**
	 * lineOffset is 1-based. lineCount ends up as the 0-based index of the last line, e.g. offset
	 * 3 with count 4 covers lines 2 to 5. The first line plays before the script is paused at
	 * offset 1.
	 */
	public final void startPath(int lineOffset, int lineCount, int rangeMode) {
    lineIndex = lineOffset - 1;
    this.lineCount = lineIndex + lineCount - 1;
    this.rangeMode = rangeMode;
    playScript(camera.getLine(lineIndex));
     audio.pauseScript();
     audio.setScriptOffset(1);
 }
 
 /**
  * Only turning the flag on clears cutscene2 and focusEntity2. Turning it off leaves both as they
  * were.
  */
 public static void setPaused(boolean flag) {
	
    flagE = flag;
	
    if (!flagE)
       return;

    cutscene2 = false;
    focusEntity2 = null;
}

  public static void clearStage() {
      initDialog();
   }

/**
 * Only the first request is kept: any pending event above 0 blocks new ones, and -1 or 0 count as
 * none. Actions for which isFlagSet is true are ignored.
 */
public final void queueAction(int actionId) {
    if (lastEvent > 0) {
        return;
    }
 
    if (isFlagSet(actionId)) {
        return;
    }
 
    lastEvent = actionId;
 }
 
 /**
  * Uses the same range arithmetic as startPath and marks the run as looping. This call does not
  * pause the script.
  */
 public final void beginSequence(int lineOffset, int lineCount, int rangeMode) {
    lineIndex = lineOffset - 1;
    this.lineCount = lineIndex + lineCount - 1;
    looping = true;
    this.rangeMode = 1;
    playScript(camera.getLine(lineIndex));
}
 

 /**
  * Faces 2 when the target is to the right and 1 when it is to the left. At equal x, or when
  * already facing the right way, the facing is not set again.
  */
 public static void walkTo(int x, int speed) {
        cameraX = x;
        player.setDestination(x, speed);
		
        if (player.getX() < x
            && !player.isFacing(2)) {
            player.setFacing(2);
        } else if (player.getX() > x
                   && !player.isFacing(1)) {
            player.setFacing(1);
        }

        player.setAction(2);
    }

  public static void walkToAndHold(int x, int speed) {
        cameraX = x;
        player.setDestination(x, speed);
 
        // Unlike walkTo, this sets cameraHold and uses action 62 instead of 2.
        cameraHold = true;
		
        if (player.getX() < x
            && !player.isFacing(2)) {
            player.setFacing(2);
        } else if (player.getX() > x
                   && !player.isFacing(1)) {
            player.setFacing(1);
        }
        player.setAction(62);
    }

  /**
   * max is a width, not an end point: min 100, max 320 gives 100..420. A max of 0 or less opens
   * the whole map width.
   */
  public static void setClipRange(int min, int max) {
        if (max <= 0) {
            Camera.setLimits(0, camera2.getMapWidth());
            return;
        }
        Camera.setLimits(min, min + max);
    }
	
public final void startIntro() {
      introPhase = 1;
      panelX = 120;
      panelY = 0;
      cutscene = new Transition(false);
      // Range 0..69 (3 * 23) with step 1 over a duration of 63 (21 * 3).
      cutscene.setRange(0, 3 * 23);
      cutscene.setStep(1);
      cutscene.setDuration(21 * 3);
      audio.pauseScript();
      audio.setScriptOffset(10);
      GameScreen.startSound(1);
   }

public final void initOverlay(int overlayId) {
      choiceMenu = new ScoreBoard();
      choiceMenu.load(overlayId);
      choiceMenu.setPosition(160, 120);
      if (GameScreen.isEffectActive(8)) {
         GameScreen.addEffect(16, 10, false);
      }

      audio.pauseScript();
      audio.setScriptOffset(11);
      GameScreen.playSound(3);
   }

   public static void setPhase(int offset) {
      audio.setScriptOffset(offset);
   }
    /**
     * The script resumes at offset 0 whether or not the slot holds an actor. Only a MenuPanel gets
     * release().
     */
    public static void releaseEntity(int index) {
      if(actors[index] == null) {
         audio.resumeScript();
         audio.setScriptOffset(0);
      } else {
         if(actors[index] instanceof MenuPanel) {
            ((MenuPanel) actors[index]).release();
         }

         audio.resumeScript();
         audio.setScriptOffset(0);
      }
   }
      public static void setMainAnimation(int action) {
      player.setAction(action);
   }

   /**
    * A new Item is made on each call and added to the effect layer already visible with action 1.
    */
   public static void spawnEffect(int type, int x, int y) {
      Item effect;
      (effect = new Item()).setType(type);
      effect.setPosition(x, y);
      effect.setAction(1);
      effect.setVisible(true);
      effectLayer.add(effect);
   }

   public static void setMainFrame(int frame) {
      player.setFrame(frame);
   }
    /**
     * This command never touches the script. Setting priority 0 on a MenuPanel also plays effect
     * 24 before the value is stored.
     */
    public static void setEntityPriority(int index, int priority) {
      if(actors[index] == null) {
         ;
      } else {
         if(priority == 0 && actors[index] instanceof MenuPanel) {
            actors[index].playEffect(24);
         }

         actors[index].priority = priority;
      }
   }
      /**
       * The script always resumes at offset 0, so an empty slot is skipped without blocking it.
       */
      public static void setEntityLimit(int index, int value) {
      if(actors[index] == null) {
         audio.resumeScript();
         audio.setScriptOffset(0);
      } else {
         actors[index].setSpeed(value);
         audio.resumeScript();
         audio.setScriptOffset(0);
      }
   }

   public static void setEntityValue(int index, int value) {
      if(actors[index] == null) {
         audio.resumeScript();
         audio.setScriptOffset(0);
      } else {
         actors[index].setFrame(value);
         audio.resumeScript();
         audio.setScriptOffset(0);
      }
   }

   public static void setEntityFlag(int index, boolean visible) {
      if(actors[index] == null) {
         audio.resumeScript();
         audio.setScriptOffset(0);
      } else {
         actors[index].setVisible(visible);
         audio.resumeScript();
         audio.setScriptOffset(0);
      }
   }

   public static void setEntityDirection(int index, int direction) {
      if(actors[index] == null) {
         audio.resumeScript();
         audio.setScriptOffset(0);
      } else {
         // Directions 1 and 2 fall through into the default branch, so the script resumes for
         // every direction. Other values leave the facing unchanged.
         switch(direction) {
         case 1:
         case 2:
            actors[index].setFacing(direction);
         default:
            audio.resumeScript();
            audio.setScriptOffset(0);
         }
      }
   }

   /**
    * The script is paused up front. Each failed check resumes it straight away, so a missing or
    * inactive actor never stalls the script. On success it stays paused.
    */
   public static void chaseEntity(int index, int targetIndex, int offset, int duration) {
      audio.pauseScript();
      if(actors[index] == null) {
         audio.resumeScript();
         audio.setScriptOffset(0);
      } else if(actors[targetIndex] == null) {
         audio.resumeScript();
         audio.setScriptOffset(0);
      } else if(!actors[index].isActive()) {
         audio.resumeScript();
         audio.setScriptOffset(0);
      } else {
         actors[index].followOffset = offset;
         actors[index].followTime = duration;
         actors[index].followTarget = targetIndex;
         actors[index].following = true;
         // When the target faces 1, the offset is added to this actor's x. When it faces 2, the
         // offset is added to the target's x. With equal positions the facing is kept.
         switch(actors[targetIndex].getFacing()) {
         case 1:
            if(actors[index].getX() + offset < actors[targetIndex].getX()) {
               actors[index].setFacing(2);
            } else if(actors[index].getX() + offset > actors[targetIndex].getX()) {
               actors[index].setFacing(1);
            }
            break;
         case 2:
            if(actors[index].getX() > actors[targetIndex].getX() + offset) {
               actors[index].setFacing(1);
            } else if(actors[index].getX() < actors[targetIndex].getX() + offset) {
               actors[index].setFacing(2);
            }
         }

         actors[index].setAction(2);
         // Velocity follows the facing just chosen: 1 moves left at the actor's own speed and 2
         // moves right.
         switch(actors[index].getFacing()) {
         case 1:
            actors[index].setVelocityX(-actors[index].getSpeed());
            break;
         case 2:
            actors[index].setVelocityX(actors[index].getSpeed());
         }

      }
   }

   public static void moveEntityTo(int index, int x, int speed) {
      audio.pauseScript();
      if(actors[index] == null) {
         audio.resumeScript();
         audio.setScriptOffset(0);
      } else if(!actors[index].isActive()) {
         audio.resumeScript();
         audio.setScriptOffset(0);
      } else {
         actors[index].setDestination(x, speed);
         if(actors[index].getX() < x) {
            actors[index].setFacing(2);
         } else if(actors[index].getX() > x) {
            actors[index].setFacing(1);
         }

         actors[index].setAction(2);
         switch(actors[index].getFacing()) {
         case 1:
            actors[index].setVelocityX(-actors[index].getSpeed());
            break;
         case 2:
            actors[index].setVelocityX(actors[index].getSpeed());
         }

      }
   }

   public static void throwEntity(int index, int targetX, int speed) {
      audio.pauseScript();
      if(actors[index] == null) {
         audio.resumeScript();
         audio.setScriptOffset(0);
      } else if(!actors[index].isActive()) {
         audio.resumeScript();
         audio.setScriptOffset(0);
      } else {
         // Only slots 17 and 18 can throw. Any other slot resumes the script at once, and nothing
         // moves.
         switch(index) {
         case 17:
         case 18:
            actors[index].throwTargetX = targetX;
            actors[index].throwSpeed = speed;
            actors[index].throwing = true;
            if(actors[index].getX() < targetX) {
               actors[index].setFacing(2);
            } else if(actors[index].getX() > targetX) {
               actors[index].setFacing(1);
            }

            actors[index].setAction(14);
            switch(actors[index].getFacing()) {
            case 1:
               // The throw moves at the given speed, not the actor's own speed.
               actors[index].setVelocityX(-speed);
               break;
            case 2:
               actors[index].setVelocityX(speed);
            }
            break;
         default:
            audio.resumeScript();
            audio.setScriptOffset(0);
         }

      }
   }

   /**
    * paused2 is set before the state change, so stage updates stop before state 8 takes over.
    */
   public static void finishStage() {
      paused2 = true;
      audio.sceneManager.changeState(8);
   }

   public static void setMainSpeed(int speed) {
      player.setSpeed(speed);
   }

    // Picks an attack for an enemy from its AI type, its state and its distance to the player.
    public static void runEnemyAi(MenuPanel e) {
        // Only the last digit of each roll (dec % 10) is used, so every threshold reads as a count
        // of digits out of ten. The branches are tested in order, and an earlier branch claims its
        // digits before a later one is checked.
        switch (e.getAiType()) {
            default: {
                return;
            }
            case 1: {
                switch (e.getState()) {
                    default: {
                        return;
                    }
                    case 1: {
                        if (e.isBusy()) {
                            return;
                        }
                        // State 1 stands still while it waits to attack. State 2 below keeps
                        // walking toward its facing on every call, whether or not an attack is
                        // picked.
                        e.setVelocityX(0);

                        // Attacks are considered only when the enemy stands on ground or a ledge
                        // and the player is inside a band as wide as the whole camera view,
                        // running from rangeTop down for rangeHeight.
                        if ((e.isOnGround(0) || e.isOnLedge(0)) && MenuPanel.inRange(player.getX(), player.getY(), Camera.getLeft(), e.rangeTop, Camera.getRight() - Camera.getLeft(), e.rangeHeight)) {

                            int dec2 = Device.random(0, 999);

                            // Digits 0-1 give action 14 at any distance. Otherwise, within 80 px
                            // digits 2-5 give 11, and beyond 80 px digits 2-3 give 12.
                            if (dec2 % 10 < 2) {
                                e.setAction(14);
                                return;
                            } else if ((Math.abs(player.getX() - e.getX()) <= 80 && dec2 % 10 < 6)) {
                                e.setAction(11);
                                return;
                            } else if (Math.abs(player.getX() - e.getX()) > 80 && dec2 % 10 < 4) {
                                e.setAction(12);
                                return;
                            }
                        }
                        return;
                    }
                    case 2: {
                        // Facing 1 walks left (negative velocity) and facing 2 walks right. Any
                        // other facing leaves the velocity as it was.
                        switch (e.getFacing()) {
                            case 1: {
                                e.setVelocityX(-e.getSpeed());
                                break;
                            }
                            case 2: {
                                e.setVelocityX(e.getSpeed());
                            }
                        }

                        if (!e.hurt && (e.isOnGround(0) || e.isOnLedge(0)) && !e.isBusy() && MenuPanel.inRange(player.getX(), player.getY(), Camera.getLeft(), e.rangeTop, Camera.getRight() - Camera.getLeft(), e.rangeHeight)) {
                            int dec = Device.random(0, 999);

                            if ((Math.abs(player.getX() - e.getX()) <= 80 && dec % 10 < 6)) {
                                e.setAction(11);
                                return;
                            } else if (Math.abs(player.getX() - e.getX()) > 80 && dec % 10 < 4) {
                                e.setAction(12);
                                return;
                            } else if (dec % 10 < 2) {
                                e.setAction(14);
                                return;
                            }
                        }
                        return;
                    }
                }
            }
            case 2: {
                switch (e.getState()) {
                    default: {
                        return;
                    }
                    case 1: {
                        if (e.isBusy()) {
                            return;
                        }
                        e.setVelocityX(0);

                        if ((e.isOnGround(0) || e.isOnLedge(0)) && MenuPanel.inRange(player.getX(), player.getY(), Camera.getLeft(), e.rangeTop, Camera.getRight() - Camera.getLeft(), e.rangeHeight)) {

                            int dec2 = Device.random(0, 999);

                            // Beyond 80 px, digits 7-9 give 13 and digits 0-3 give 12. Within 80
                            // px, digits 0-5 give 11.
                            if ((Math.abs(player.getX() - e.getX()) > 80 && dec2 % 10 > 6)) {
                                e.setAction(13);
                                return;
                            } else if ((Math.abs(player.getX() - e.getX()) <= 80 && dec2 % 10 < 6)) {
                                e.setAction(11);
                                return;
                            } else if (Math.abs(player.getX() - e.getX()) > 80 && dec2 % 10 < 4) {
                                e.setAction(12);
                                return;
                            }
                        }
                        return;
                    }
                    case 2: {
                        switch (e.getFacing()) {
                            case 1: {
                                e.setVelocityX(-e.getSpeed());
                                break;
                            }
                            case 2: {
                                e.setVelocityX(e.getSpeed());
                            }
                        }

                        if (!e.hurt && (e.isOnGround(0) || e.isOnLedge(0)) && !e.isBusy() && MenuPanel.inRange(player.getX(), player.getY(), Camera.getLeft(), e.rangeTop, Camera.getRight() - Camera.getLeft(), e.rangeHeight)) {
                            int dec = Device.random(0, 999);

                            if ((Math.abs(player.getX() - e.getX()) > 80 && dec % 10 > 6)) {
                                e.setAction(13);
                                return;
                            } else if ((Math.abs(player.getX() - e.getX()) <= 80 && dec % 10 < 8)) {
                                e.setAction(11);
                                return;
                            } else if (Math.abs(player.getX() - e.getX()) > 80 && dec % 10 < 4) {
                                e.setAction(12);
                                return;
                            } else {
                                return;
                            }
                        }
                        return;
                    }
                }
            }
            case 3: {
                switch (e.getState()) {
                    default: {
                        return;
                    }
                    case 1: {
                        // Unlike types 1 and 2, state 1 here does not zero the velocity.
                        if (e.isBusy()) {
                            return;
                        }

                        if ((e.isOnGround(0) || e.isOnLedge(0)) && MenuPanel.inRange(player.getX(), player.getY(), Camera.getLeft(), e.rangeTop, Camera.getRight() - Camera.getLeft(), e.rangeHeight)) {

                            int dec2 = Device.random(0, 999);

                            if ((Math.abs(player.getX() - e.getX()) > 80 && dec2 % 10 > 6)) {
                                e.setAction(13);
                                return;
                            } else if ((Math.abs(player.getX() - e.getX()) <= 80 && dec2 % 10 < 6)) {
                                e.setAction(11);
                                return;
                            } else if (Math.abs(player.getX() - e.getX()) > 80 && dec2 % 10 < 7) {
                                e.setAction(12);
                                return;
                            }
                        }
                        return;
                    }
                    case 2: {
                        switch (e.getFacing()) {
                            case 1: {
                                e.setVelocityX(-e.getSpeed());
                                break;
                            }
                            case 2: {
                                e.setVelocityX(e.getSpeed());
                            }
                        }

                        if (!e.hurt && (e.isOnGround(0) || e.isOnLedge(0)) && !e.isBusy() && MenuPanel.inRange(player.getX(), player.getY(), Camera.getLeft(), e.rangeTop, Camera.getRight() - Camera.getLeft(), e.rangeHeight)) {
                            int dec = Device.random(0, 999);

                            if ((Math.abs(player.getX() - e.getX()) > 80 && dec % 10 > 6)) {
                                e.setAction(13);
                                return;
                            } else if ((Math.abs(player.getX() - e.getX()) <= 80 && dec % 10 < 6)) {
                                e.setAction(11);
                                return;
                            } else if (Math.abs(player.getX() - e.getX()) > 80 && dec % 10 < 7) {
                                e.setAction(12);
                                return;
                            }
                        }
                        return;
                    }
                }
            }
            case 4: {
                switch (e.getState()) {
                    default: {
                        return;
                    }
                    case 1: {
                        if (e.isBusy()) {
                            return;
                        }

                        if ((e.isOnGround(0) || e.isOnLedge(0)) && MenuPanel.inRange(player.getX(), player.getY(), Camera.getLeft(), e.rangeTop, Camera.getRight() - Camera.getLeft(), e.rangeHeight)) {

                            int dec2 = Device.random(0, 999);

                            if ((Math.abs(player.getX() - e.getX()) <= 80 && dec2 % 10 < 6)) {
                                // The close-range action is 11 plus a further Device.random(0, 2)
                                // roll, so it varies between calls.
                                e.setAction(11 + Device.random(0, 2));
                                return;
                            } else if (Math.abs(player.getX() - e.getX()) > 80 && dec2 % 10 < 6) {
                                e.setAction(14);
                                return;
                            }
                        }
                        return;
                    }
                    case 2: {
                        switch (e.getFacing()) {
                            case 1: {
                                e.setVelocityX(-e.getSpeed());
                                break;
                            }
                            case 2: {
                                e.setVelocityX(e.getSpeed());
                            }
                        }

                        if (!e.hurt && (e.isOnGround(0) || e.isOnLedge(0)) && !e.isBusy() && MenuPanel.inRange(player.getX(), player.getY(), Camera.getLeft(), e.rangeTop, Camera.getRight() - Camera.getLeft(), e.rangeHeight)) {
                            int dec = Device.random(0, 999);

                            if ((Math.abs(player.getX() - e.getX()) <= 80 && dec % 10 < 6)) {
                                e.setAction(11 + Device.random(0, 2));
                                return;
                            } else if (Math.abs(player.getX() - e.getX()) > 80 && dec % 10 < 6) {
                                e.setAction(14);
                                return;
                            }
                        }
                        return;
                    }
                }
            }
            case 5: {
                switch (e.getState()) {
                    default: {
                        return;
                    }
                    case 1: {
                        if (e.isBusy()) {
                            return;
                        }

                        if ((e.isOnGround(0) || e.isOnLedge(0)) && MenuPanel.inRange(player.getX(), player.getY(), Camera.getLeft(), e.rangeTop, Camera.getRight() - Camera.getLeft(), e.rangeHeight)) {

                            int dec2 = Device.random(0, 999);

                            // Type 5 never uses 12 or 13. Within 80 px digits 0-5 give 11, and
                            // beyond 80 px digits 0-3 give 14.
                            if ((Math.abs(player.getX() - e.getX()) <= 80 && dec2 % 10 < 6)) {
                                e.setAction(11);
                                return;
                            } else if (Math.abs(player.getX() - e.getX()) > 80 && dec2 % 10 < 4) {
                                e.setAction(14);
                                return;
                            }
                        }
                        return;
                    }
                    case 2: {
                        switch (e.getFacing()) {
                            case 1: {
                                e.setVelocityX(-e.getSpeed());
                                break;
                            }
                            case 2: {
                                e.setVelocityX(e.getSpeed());
                            }
                        }

                        if (!e.hurt && (e.isOnGround(0) || e.isOnLedge(0)) && !e.isBusy() && MenuPanel.inRange(player.getX(), player.getY(), Camera.getLeft(), e.rangeTop, Camera.getRight() - Camera.getLeft(), e.rangeHeight)) {
                            int dec = Device.random(0, 999);

                            if ((Math.abs(player.getX() - e.getX()) <= 80 && dec % 10 < 6)) {
                                e.setAction(11);
                                return;
                            } else if (Math.abs(player.getX() - e.getX()) > 80 && dec % 10 < 4) {
                                e.setAction(14);
                                return;
                            }
                        }
                        return;
                    }
                }
            }
            case 6: {
                switch (e.getState()) {
                    default: {
                        return;
                    }
                    case 1: {
                        if (e.isBusy()) {
                            return;
                        }

                        if ((e.isOnGround(0) || e.isOnLedge(0)) && MenuPanel.inRange(player.getX(), player.getY(), Camera.getLeft(), e.rangeTop, Camera.getRight() - Camera.getLeft(), e.rangeHeight)) {

                            int dec2 = Device.random(0, 999);

                            // The distance threshold for this type is 120 px, not 80. Health is an
                            // integer percentage, e.g. 3 of 8 gives 300 / 8 = 37, which is under
                            // 40. getMaxHealth must be non-zero, because this division runs
                            // whenever the range check passes.
                            if ((e.getHealth() * 100) / e.getMaxHealth() < 40 && Math.abs(player.getX() - e.getX()) > 120 && dec2 % 10 > 6) {
                                e.setAction(13);
                                return;
                            } else if (Math.abs(player.getX() - e.getX()) <= 120 && dec2 % 10 < 7) {
                                e.setAction(11);
                                return;
                            } else if (Math.abs(player.getX() - e.getX()) > 120 && dec2 % 10 < 6) {
                                e.setAction(12);
                                return;
                            }
                        }
                        return;
                    }
                    case 2: {
                        switch (e.getFacing()) {
                            case 1: {
                                e.setVelocityX(-e.getSpeed());
                                break;
                            }
                            case 2: {
                                e.setVelocityX(e.getSpeed());
                            }
                        }

                        if (!e.hurt && (e.isOnGround(0) || e.isOnLedge(0)) && !e.isBusy() && MenuPanel.inRange(player.getX(), player.getY(), Camera.getLeft(), e.rangeTop, Camera.getRight() - Camera.getLeft(), e.rangeHeight)) {
                            int dec = Device.random(0, 999);

                            // When walking, the close and far chances swap compared with standing:
                            // digits 0-5 near, and 0-6 far once 13 has had its chance.
                            if ((e.getHealth() * 100) / e.getMaxHealth() < 40 && Math.abs(player.getX() - e.getX()) > 120 && dec % 10 > 6) {
                                e.setAction(13);
                                return;
                            } else if (Math.abs(player.getX() - e.getX()) <= 120 && dec % 10 < 6) {
                                e.setAction(11);
                                return;
                            } else if (Math.abs(player.getX() - e.getX()) > 120 && dec % 10 < 7) {
                                e.setAction(12);
                                return;
                            }
                        }
                        return;
                    }
                }
            }
        }
    }

 
   // A coordinate of -1 keeps the current view centre on that axis.
   public final void setScrollTarget(int x, int y, int speed) {
      // Both the start and target points begin at the current view centre, i.e. the view origin
      // offset by 160 and 120. For example, targetX2 = 400 with x = -1 scrolls from 560 to 560.
      scroll_sx = scroll_x = targetX2 + 160;
      scroll_sy = scroll_y = targetY2 + 120;
      scroll_x = x;
      scroll_y = y;
      if(x == -1) {
         scroll_x = targetX2 + 160;
      }

      if(y == -1) {
         scroll_y = targetY2 + 120;
      }

      // The speed goes straight into scroll_cnt, and mode 2 then drives the scroll.
      scroll_cnt = speed;
      setMode(2);
   }
	
	/**
	 * wave is added to the level's base Y, so each wave enters one row further along. The -1 is
	 * passed as the entry direction argument.
	 */
	public final void setLevel(int levelID, int wave) {
        levelId = levelID;
        difficulty = wave;
        enterAt(Hud.getLevelX(levelId), Hud
                .getLevelY(levelId)
                + difficulty, -1);
    }
	
	 /**
	  * Wraps after levelSteps[levelId] steps. For example, with 3 steps, 0 to 1 to 2 then back to
	  * 0 with state 8. Otherwise it enters the next row with 1.
	  */
	 public final void advanceFrame() {
        if (++difficulty >= levelSteps[levelId]) {
            difficulty = 0;
            advanceState(8);
            return;
        }
        enterAt(Hud.getLevelX(levelId), Hud.getLevelY(levelId) + difficulty, 1);
    }
	 
public final void loadDialogText(int sheetIndex) {
		
   this.dialog = new TextBox();
		
	SpriteSheet sheet = Hud.openSheet(3);
		
	try {
       // The sheet entries are 1-based, hence the - 1. A failed read is only printed, and the
       // sheet is still closed below.
       this.dialog.setText(sheet.getEntry(sheetIndex + 0 - 1));
    } catch (Exception ex) {
       ex.printStackTrace();
    }

    sheet.close();

	// With a panel image shown, the text area is shortened by that icon's height plus 20 so the
	// two do not overlap.
	if(this.flagW) {
    	this.dialog.layout(256 + 24, 220 - poma.getShopIcon(this.panelImageIndex).getHeight() - 20, "\n", "$", false, true);
    } else {
    	this.dialog.layout(256 + 24, 220, "\n", "$", false, true);
    }

    this.dialog.firstLine = 0;
    // Shows six lines from the top, then pauses the script at offset 2 until the dialog ends.
    this.dialog.visibleLines = 6;

    audio.pauseScript();
    audio.setScriptOffset(2);

}

/**
 * centerImageIndex is 1-based, and 0 or less means no panel image. flagByte above 0 marks the
 * panel dirty.
 */
public final void initSprite(int centerImageIndex, int flagByte, int offsetY) {
      this.dirty = flagByte > 0;
      this.flagW = centerImageIndex > 0;
      this.panelImageIndex = centerImageIndex - 1;
      if(!this.flagW) {
       
      } else {
         this.anchorX = 0;
         this.anchorY = 0;
         this.anchorWidth = poma.getShopIcon(this.panelImageIndex).getHeight();

      }
   }
 public final void setOffset(int x, int y) {
      this.anchorX = x;
      this.anchorY = y;
   }

 public final void setHeight(int height) {
      this.anchorWidth = height;
   }

	public final void setBounds(int height, int y) {
      this.anchorHeight = height;
      this.boundsY = y;
   }

  /**
   * The item slots are fixed at 20 and indexed by item id. drawOrder holds count ids in load
   * order, and busyFlag is the next free drawOrder index.
   */
  public final void initItems(int count) {
      this.clearItems();
      this.items2 = new Control[20];
      this.drawOrder = null;
      this.drawOrder = new int[count];
      this.busyFlag = 0;
   }

	public final void clearItems() {
      if(this.items2 == null) {
       
      } else {
         for(int index = 0; index < this.items2.length; ++index) {
            if(this.items2[index] != null) {
               this.items2[index] = null;
            }
         }

         this.items2 = null;
        
      }
   }
  
// Reads the item row matching both keys from the item table and registers it.
public final void loadItem(int levelKey, int itemKey) {
      // Does nothing until initItems has created the slots. Each call uses one drawOrder entry, so
      // at most count items can be loaded per initItems.
      if(this.items2 == null) {
        
      } else {
         if(ItemTable.data == null) {
            // The item table is loaded once and kept in ItemTable.data for later calls.
            ItemTable.data = Hud.loadTable(24);
         }

         String row;
         Control item;
         String[] rows;
         // Rows must match column 0 with levelKey and column 1 with itemKey. Only the first match
         // is used.
         if((rows = Hud.findRows(ItemTable.data, new int[]{0, 1}, new String[]{String.valueOf(levelKey), String.valueOf(itemKey)})) != null && rows.length >= 1) {
            row = rows[0];
            item = new Control();
            item.id = Hud.getColumn(row, 2);
            // The image column is 1-based like the other sheet indexes.
            item.imageIndex = Hud.getColumn(row, 3) - 1;
            item.mirrored = Hud.getColumn(row, 6) > 0;
            item.offset = Hud.getColumn(row, 7);
            // The base x is shifted by the offset toward the mirrored side: added when mirrored
            // and subtracted otherwise.
            item.x = Hud.getColumn(row, 4) + (item.mirrored ? item.offset : -item.offset);
            item.y = Hud.getColumn(row, 5);
            // Rounds the offset to the nearest multiple of 15: 22 gives 29 / 15 = 1, while 23
            // gives 30 / 15 = 2.
            item.steps = (item.offset + 7) / 15;
         } else {
            item = null;
         }

         this.drawOrder[this.busyFlag] = item.id;
         ++this.busyFlag;
         this.items2[item.id] = item;
        
      }
   }


/**
 * Missing slot arrays or empty slots are ignored.
 */
public final void setItemFlag(int index, boolean active) {
      if(this.items2 == null) {
		  
      } else {
         if(this.items2[index] == null) {
           
         } else {
            (this.items2[index]).active = active;
         }
      }
   }
   
/**
 * scriptId is reset to -1 before the new text is read. The entries are 1-based, as in
 * loadDialogText.
 */
public final void loadScript(int sheetIndex) {
   this.scriptId = -1;
   SpriteSheet sheet = Hud.openSheet(1);

   try {
      this.camera.setText(sheet.getEntry(sheetIndex + 0 - 1));
      sheet.close();
   } catch (Exception ex) {
      ex.printStackTrace();
   }

}

public final void loadScriptTable(int sheetIndex, int slot) {
   SpriteSheet sheet = Hud.openSheet(2);

   try {

		// The sheet entry is handed to Notifier under the given slot. A failed read is only
		// printed.
		Notifier.load(sheet.getEntry(sheetIndex + 0 - 1), slot);
		sheet.close();
   } catch (Exception ex) {
      ex.printStackTrace();
   }

}

public final void setCameraLock(boolean lock) {
      setFocus(player, lock);
   }
}
