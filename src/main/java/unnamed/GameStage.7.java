package unnamed;

public final class GameStage {

    public static int _gameState;

    /**
     * Pixel distance compared with sprite x minus player x. A sprite behind the player gives a
     * negative difference and also passes.
     */
    private static final int AUTO_RUN_THRESHOLD = 110;
    private static int _levelState = -1;

    private static int _lastAreaId = -1;
    public static GameScreen _gs;
    public static GameStage instance;
    private static int _inputState2 = 0;
    private static int _stateModeB = 0;
    private static int[][] _grid;
    private static int _modeFlags;
    private byte _stateModeA;
    private boolean _flipMode;
    private boolean _simpleMode;
    private int _activationDelay;
    private int _cameraExtra;
    private int _gameMode;
    private int _gameModeFlag;
    private static int _difficulty;
    public static boolean isActive;
    private static int _viewX;
    private static int _viewY;
    public static boolean _reverseColors;
    public static Camera _camera;
    public MessageUI _messageUI;
    public static boolean _playerActive;
    public static int _levelId;
    public static int _debugFlag;
    public static Player _player;
    public static Engine _sprites;
    private int _stageCounter;
    private int _savedPlayerX;
    private int _savedPlayerY;

    public final void checkEntityCollisions(Engine group, boolean isBullet) {
        Sprite sprite;

        if (_player.isState(18)) {
            return;
        }
        if (group == null) {
            return;
        }
        for (int i = 0; i < group.size; i++) {
            sprite = (Sprite) group.get(i);
            if (sprite != null && (sprite.isOnScreen(0) || sprite.isNearScreen(0))) {
                // applyItemEffects runs whenever the sprite has items, before the state and
                // animation tests. Reordering these conditions changes when it is called. Removal
                // happens only for a state 4 sprite whose animation has finished.
                if (sprite.getItems() != null && !applyItemEffects(sprite.getItems())
                        && sprite.isState(4) && sprite.getAnimation().isFinished()) {
                    group.remove(i);
                }
                if (!sprite.isState(4)) {
                    // On level 0 this fires only once the player has reached x 1220 as well.
                    if (_levelId == 0 && sprite.getX() - _player.getX() <= AUTO_RUN_THRESHOLD && _player.getX() >= 1220) {
                        instance.queueAction(2);
                    }
                    if (_levelId == 1 && sprite.hasFlag(6) && sprite.getX() - _player.getX() <= AUTO_RUN_THRESHOLD) {
                        if (_player.isOnGround() || _player.forcedMove) {
                            if (!_player.isState(18)) {
                                instance.queueAction(14);
                            }
                        }
                    }
                    if (_player.collidesWith(sprite)) {
                        // Landing on the sprite from above bounces the player off it
                        if (_player.getVelocityY() > 0 && _player.getY() < sprite.getY() && (_player.isState(3) || _player.isState(4))) {
                            _player.setY(sprite.getY() - sprite.height - 4);
                            _player.setVelocityY(-24);
                            _player.setState(7);
                            sprite.setState(6);
                        } else if (_player.getInvincibleTime() <= 0 && !sprite.isState(6)) {
                            // Turns the player toward the sprite, with 2 meaning +x and 1 meaning
                            // -x, as in the velocity switches.
                            _player.setDirection(_player.getX() < sprite.getX() ? 2 : 1);
                            _player.changeHealth(-sprite.getAttack());
                        }
                    } else if (_player.touches(sprite) && !sprite.isState(6) && _player.getInvincibleTime() <= 0) {
                        _player.setDirection(_player.getX() < sprite.getX() ? 2 : 1);
                        _player.changeHealth(-sprite.getAttack());
                    }
                    if (_player.isAttacking(sprite)) {
                        // Turns the sprite toward the player before it takes the player's attack.
                        sprite.setDirection(_player.getX() > sprite.getX() ? 2 : 1);
                        sprite.changeHp(-_player.getAttack());
                    }
                }
                // This check is outside the state 4 test, so a sprite in state 4 can still hurt
                // the player through attacks().
                if (sprite.attacks(_player) && _player.getInvincibleTime() <= 0) {
                    _player.setDirection(_player.getX() < sprite.getX() ? 2 : 1);
                    _player.changeHealth(-sprite.getAttack());
                }
                sprite.updateHitState();
            }
        }
    }


    private static void turnMover(Mover p) {
        int tempF;
        int tempK;
        // Vertical speed is read before tempK is reused for horizontal speed. Direction 3 moves -y
        // and 4 moves +y.
        tempF = p.getVerticalSpeed();
        tempK = p.getDirection();
        // For state 1, a horizontal direction becomes state 2. Any state other than 1 or 2 returns
        // below without touching velocity.
        if (p.isState(1)) {
            switch (tempK) {
                case 1:
                case 2:
                    p.setState(2);
                    break;
            }
        }
        switch (p.getState()) {
            case 1:
                p.setState(2);
                break;
            case 2:
                break;
            default:
                return;
        }
        tempK = p.getHorizontalSpeed();
        switch (p.getDirection()) {
            case 1:
                p.setVelocityX((-tempK));
                break;
            case 2:
                p.setVelocityX(tempK);
                break;
            case 3:
                p.setVelocityY((-tempF));
                break;
            case 4:
                p.setVelocityY(tempF);
                break;
            default:
                break;
        }
    }


    private void steerPlayer(int direction) {
        int travel = 0;

        // A turn while grounded only changes facing for this call. In states 3 and 4 the player
        // turns and keeps moving.
        if (!_player.isFacing(direction) && !_player.isState(3) && !_player.isState(4)) {
            _player.setDirection(direction);
            return;
        }
        if (_player.isState(1)) {
            switch (direction) {
                case 1:
                case 2:
                    _player.setState(2);
                    break;
                // Starting a climb needs a climbable tile. Upward starts are refused on tile 32
                // and downward starts on tile 31.
                case 3:
                    if (!isClimbableTile(tileAt(_player, 0, 0))) {
                        return;
                    }
                    if (tileAt(_player, 0, 0) == 32) {
                        return;
                    }
                    _player.setState(12);
                    break;
                case 4:
                    if (!isClimbableTile(tileAt(_player, 0, 0))) {
                        return;
                    }
                    if (tileAt(_player, 0, 0) == 31) {
                        return;
                    }
                    _player.setState(12);
                    break;
                default:
                    break;
            }
        }
        // In state 100 the facing is changed only by the deceleration branch, once speed reaches
        // zero.
        if (!_player.isState(100)) {
            _player.setDirection(direction);
        }
        // Picks the horizontal travel for the current state and tile; slope tiles move along the grid instead
        movement: {
            if (_player.forcedMove) {
                travel = 7;
            } else {
                switch (_player.getState()) {
                    case 2:
                    case 6:
                        switch (tileAt(_player, 0, 0)) {
                            case -1:
                                _player.getX();
                                _player.setX(_player.getX() + (direction == 2 ? 7 : -7));
                                _player.updatePosition();
                                _player.setState(3);
                                _player.setVelocityY(0);
                                travel = 7;
                                break;
                            case 1:
                            case 2:
                                travel = 7;
                                // If the ground 7 pixels ahead is -1, the player enters state 3
                                // and is nudged 3 pixels forward and 1 down, with travel cut to 5.
                                if (tileAt(_player, direction == 2 ? 7 : -7, 0) == -1) {
                                    _player.setState(3);
                                    _player.setVelocityY(0);
                                    _player.setX(_player.getX() + (direction == 2 ? 3 : -3));
                                    _player.setY(_player.getY() + 1);
                                    travel = 5;
                                }
                                break;
                            case 4:
                            case 6:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                                // Integer arithmetic. A config value of 700 gives a step of 10 *
                                // 700 / 1000 = 7, and values under 100 give 0.
                                moveAlongGrid(_player, 10 * GameConfig.getValue(45) / 1000);
                                return;
                            case 31:
                            case 32:
                                travel = 7;
                                break;
                            default:
                                break;
                        }
                        break movement;
                    case 3:
                    case 4:
                    case 7:
                        travel = 7;
                        break movement;
                    // State 8 becomes 9, and both leave only the inner switch with a plain break.
                    // They fall through to the shared tile switch below instead of leaving the
                    // movement block.
                    case 8:
                        _player.setState(9);
                        break;
                    case 9:
                        break;
                    case 10:
                        travel = 3;
                        break movement;
                    case 12: {
                        // Vertical movement on tiles 31 to 33, snapping to the tile edge
                        int out = -1;
                        switch (tileAt(_player, 0, 0)) {
                            case 31:
                                out = _player.isFacing(3) ? 1 : 4;
                                break;
                            case 32:
                                out = _player.isFacing(4) ? 2 : 3;
                                break;
                            case 33:
                                out = _player.isFacing(3) ? 1 : 2;
                                break;
                            default:
                                break;
                        }
                        int cev = -1;
                        int holdOver = -1;

                        switch (out) {
                            case 1:
                                _player.setVelocityY((cev = -5));
                                break;
                            case 2:
                                _player.setVelocityY((cev = 5));
                                break;
                            case 3:
                                int tile = _player.getY() / _camera.getTileHeight();

                                holdOver = 1;
                                // Snaps to the line getTileOffset above the bottom of the current
                                // tile row once it is within 5 pixels. For example, with tile
                                // height 16 and offset 4, y 30 gives row 1 and target 28, so
                                // velocityY is -2 instead of -5.
                                if (_player.getY() - 5 <= (tile + 1) * _camera.getTileHeight()
                                        - _camera.getTileOffset()) {
                                    _player.setVelocityY(((tile + 1) * _camera.getTileHeight())
                                            - _camera.getTileOffset() - _player.getY());

                                    clearGraphicsFlags(_player);
                                    holdOver = 0;
                                }
                                if (holdOver == 1) {
                                    cev = (-5);
                                    _player.setVelocityY(cev);
                                }
                                break;
                            case 4:
                                int tile2 = (_player.getY() / _camera.getTileHeight());

                                holdOver = 1;
                                // Same snap moving down. For example, with tile height 16 and
                                // offset 4, y 24 gives target 28, and 24 + 5 >= 28, so velocityY
                                // is 4. From y 20 the player keeps moving at 5.
                                if (_player.getY() + 5 >= ((tile2 + 1) * _camera.getTileHeight())
                                        - _camera.getTileOffset()) {
                                    _player.setVelocityY(((tile2 + 1) * _camera.getTileHeight())
                                            - _camera.getTileOffset() - _player.getY());
                                    clearGraphicsFlags(_player);
                                    holdOver = 0;
                                }
                                if (holdOver == 1) {
                                    cev = 5;
                                    _player.setVelocityY(cev);
                                }
                                break;
                            default:
                                break;
                        }
                        // Climbing only sets velocity and returns. updatePosition at the end of
                        // this method is not called for state 12.
                        return;
                    }
                    // Acceleration. On flat tiles travel grows by 1 per call, up to 10. The next
                    // call after that sets 7 and drops to state 2. On slopes the cap is 7.
                    case 99:
                        switch (tileAt(_player, 0, 0)) {
                            case 1:
                            case 2:
                                if (Math.abs(_player.getVelocityX()) < 10) {
                                    travel = Math.abs(_player.getVelocityX()) + 1;
                                } else {
                                    travel = 7;
                                    _player.setState(2);
                                }
                                if (tileAt(_player, (direction == 2 ? travel : (-travel)), 0) == -1) {
                                    _player.setState(3);
                                    _player.setVelocityY(0);
                                }
                                break;
                            case 4:
                            case 6:
                            case 8:
                            case 9:
                            case 10:
                            case 11: {
                                int speed;
                                if (Math.abs(_player.getVelocityX()) == Math.abs(_player.getVelocityY())) {
                                    if (Math.abs(_player.getVelocityX()) < 7) {
                                        speed = Math.abs(_player.getVelocityX()) + 1;
                                    } else {
                                        speed = 7;
                                        _player.setState(2);
                                    }
                                } else if (Math.max(Math.abs(_player.getVelocityX()), Math.abs(_player.getVelocityY())) < 7) {
                                    speed = Math.max(Math.abs(_player.getVelocityX()), Math.abs(_player.getVelocityY())) + 1;
                                } else {
                                    speed = 7;
                                    _player.setState(2);
                                }
                                moveAlongGrid(_player, speed);
                                return;
                            }
                            default:
                                break;
                        }
                        break movement;
                    // Deceleration. With no input (direction 0) travel drops by 1 per call until
                    // state 1. Input matching the facing goes back to state 99. Opposite input
                    // drops travel by 2 and turns at zero. For example, vx 6 gives 4, then 2, then
                    // 0, and then the player turns and enters state 99 at rest.
                    case 100:
                        switch (tileAt(_player, 0, 0)) {
                            case 1:
                            case 2:
                                if (direction == 0) {
                                    if (Math.abs(_player.getVelocityX()) > 0) {
                                        travel = Math.abs(_player.getVelocityX()) - 1;
                                    } else {
                                        _player.setState(1);
                                    }
                                } else if (_player.isFacing(direction)) {
                                    _player.setState(99);
                                } else if (Math.abs(_player.getVelocityX()) > 0
                                        && (travel = Math.abs(_player.getVelocityX()) - 2) <= 0) {
                                    _player.setDirection(direction);
                                    _player.setState(99);
                                }
                                if (tileAt(_player, (direction == 2 ? travel : (-travel)), 0) == -1) {
                                    _player.setState(3);
                                    _player.setVelocityY(0);
                                }
                                break;
                            case 4:
                            case 6:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                                if (direction == 0) {
                                    if (Math.abs(_player.getVelocityX()) == Math.abs(_player.getVelocityY())) {
                                        if (Math.abs(_player.getVelocityX()) > 0) {
                                            travel = Math.abs(_player.getVelocityX()) - 1;
                                        } else {
                                            _player.setState(1);
                                        }
                                    } else if (Math.max(Math.abs(_player.getVelocityX()), Math.abs(_player.getVelocityY())) > 0) {
                                        travel = Math.max(Math.abs(_player.getVelocityX()), Math.abs(_player.getVelocityY())) - 1;
                                    } else {
                                        _player.setState(1);
                                    }
                                } else if (_player.isFacing(direction)) {
                                    _player.setState(99);
                                } else if (Math.abs(_player.getVelocityX()) == Math.abs(_player.getVelocityY())) {
                                    if (Math.abs(_player.getVelocityX()) > 0
                                            && (travel = Math.abs(_player.getVelocityX()) - 2) <= 0) {
                                        _player.setDirection(direction);
                                        _player.setState(99);
                                    }
                                } else if (Math.max(Math.abs(_player.getVelocityX()), Math.abs(_player.getVelocityY())) > 0
                                        && (travel = Math.max(Math.abs(_player.getVelocityX()), Math.abs(_player.getVelocityY())) - 2) <= 0) {
                                    _player.setDirection(direction);
                                    _player.setState(99);
                                }
                                moveAlongGrid(_player, travel);
                                return;
                            default:
                                break;
                        }
                        break movement;
                    // On flat tiles this keeps the current speed and hands over to the
                    // deceleration state 100. On slopes it accelerates like state 99 but drops
                    // back to 5 at the cap.
                    case 101:
                        switch (tileAt(_player, 0, 0)) {
                            case 1:
                            case 2:
                                travel = Math.abs(_player.getVelocityX());
                                _player.setState(100);
                                break;
                            case 4:
                            case 6:
                            case 8:
                            case 9:
                            case 10:
                            case 11: {
                                int speed;
                                if (Math.abs(_player.getVelocityX()) == Math.abs(_player.getVelocityY())) {
                                    if (Math.abs(_player.getVelocityX()) < 7) {
                                        speed = Math.abs(_player.getVelocityX()) + 1;
                                    } else {
                                        speed = 5;
                                        _player.setState(2);
                                    }
                                } else if (Math.max(Math.abs(_player.getVelocityX()), Math.abs(_player.getVelocityY())) < 7) {
                                    speed = Math.max(Math.abs(_player.getVelocityX()), Math.abs(_player.getVelocityY())) + 1;
                                } else {
                                    speed = 5;
                                    _player.setState(2);
                                }
                                moveAlongGrid(_player, speed);
                                return;
                            }
                            default:
                                break;
                        }
                        break movement;
                    default:
                        return;
                }
                // Only states 8 and 9 reach this tile switch. Every other state either leaves the
                // labelled block or returns, and forcedMove skips it.
                switch (tileAt(_player, 0, 0)) {
                    case 1:
                    case 2:
                        travel = 7;
                        break;
                    case 4:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        moveAlongGrid(_player, 7);
                        return;
                    case 31:
                    case 32:
                        travel = 7;
                        break;
                    default:
                        break;
                }
            }
        }
        // Applies travel by facing, with 1 as -x and 2 as +x. Directions 3 and 4 only clear
        // vertical velocity here.
        switch (_player.getDirection()) {
            case 1:
                _player.setVelocityX((-travel));
                break;
            case 2:
                _player.setVelocityX(travel);
                break;
            case 3:
                _player.setVelocityY(0);
                break;
            case 4:
                _player.setVelocityY(0);
                break;
            default:
                break;
        }

        _player.updatePosition();
    }

    // Moves the mover along the diagonal of the slope tile it stands on
    private static void moveAlongGrid(Mover mov, int amt) {
        int switchResult = -1;

        // Turns the slope tile and facing into one of six moves. 1 goes up and right from the
        // lower left corner, 2 goes down and left from the upper right, 3 goes down and right from
        // the upper left, and 4 goes up and left from the lower right. 5 and 6 move horizontally
        // while rising or falling toward the tileOffset line.
        switch (tileAt(mov, 0, 0)) {
            case 4:
                switchResult = mov.isFacing(1) ? 2 : 1;
                break;
            case 6:
                switchResult = mov.isFacing(1) ? 4 : 3;
                break;
            case 8:
                switchResult = mov.isFacing(1) ? 6 : 1;
                break;
            case 9:
                switchResult = mov.isFacing(1) ? 2 : 5;
                break;
            case 10:
                switchResult = mov.isFacing(1) ? 5 : 3;
                break;
            case 11:
                switchResult = mov.isFacing(1) ? 4 : 6;
                break;
            default:
                break;
        }
        int col = mov.getX() / _camera.getTileWidth();
        int row = mov.getY() / _camera.getTileHeight();
        int x2 = col * _camera.getTileWidth();
        int y2 = row * _camera.getTileHeight();
        switch (switchResult) {
            case 1: {
                int bottom = y2 + _camera.getTileHeight();
                // Keeps the mover on the tile's 45 degree diagonal, where the x distance from the
                // corner equals the y distance. For example, with tiles 16 wide and high, x2 32,
                // bottom 48, x 37, y 45 and amt 7: dx 5 is more than dy 3, so vx = 7 - 2 = 5 and
                // vy = -7. The new dx and dy are both 10.
                if (Math.abs(mov.getX() - x2) == Math.abs(mov.getY() - bottom)) {
                    mov.setVelocityX(amt);
                    mov.setVelocityY(-amt);
                } else if (Math.abs(mov.getX() - x2) > Math.abs(mov.getY() - bottom)) {
                    mov.setVelocityX(amt - (Math.abs(mov.getX() - x2) - Math.abs(mov.getY() - bottom)));
                    mov.setVelocityY(-amt);
                } else {
                    mov.setVelocityX(amt);
                    // Below the diagonal the mover walks flat until the step would reach it. Then
                    // vy is chosen so that the new y distance equals the new x distance, dx + amt.
                    if (Math.abs(mov.getX() - x2) + amt < Math.abs(mov.getY() - bottom)) {
                        mov.setVelocityY(0);
                    } else {
                        mov.setVelocityY(Math.abs(mov.getY() - bottom) - Math.abs(mov.getX() - x2) - amt);
                    }
                }
                // An exact tile corner is stepped past by one more pixel along the diagonal,
                // because x / tileWidth and y / tileHeight both change at that point. Cases 3 and
                // 4 have no such check.
                if ((mov.getX() + mov.getVelocityX()) % _camera.getTileWidth() == 0
                        && (mov.getY() + mov.getVelocityY()) % _camera.getTileHeight() == 0) {
                    mov.setVelocityX(mov.getVelocityX() + 1);
                    mov.setVelocityY(mov.getVelocityY() - 1);
                    return;
                }
                break;
            }
            case 2: {
                int right = x2 + _camera.getTileWidth();
                if (Math.abs(mov.getX() - right) == Math.abs(mov.getY() - y2)) {
                    mov.setVelocityX(-amt);
                    mov.setVelocityY(amt);
                } else if (Math.abs(mov.getX() - right) > Math.abs(mov.getY() - y2)) {
                    mov.setVelocityX(Math.abs(mov.getX() - right) - Math.abs(mov.getY() - y2) - amt);
                    mov.setVelocityY(amt);
                } else {
                    mov.setVelocityX(-amt);
                    if (Math.abs(mov.getX() - right) + amt < Math.abs(mov.getY() - y2)) {
                        mov.setVelocityY(0);
                    } else {
                        mov.setVelocityY(amt - (Math.abs(mov.getY() - y2) - Math.abs(mov.getX() - right)));
                    }
                }
                if ((mov.getX() + mov.getVelocityX()) % _camera.getTileWidth() == 0
                        && (mov.getY() + mov.getVelocityY()) % _camera.getTileHeight() == 0) {
                    mov.setVelocityX(mov.getVelocityX() - 1);
                    mov.setVelocityY(mov.getVelocityY() + 1);
                    return;
                }
                break;
            }
            case 3:
                if (Math.abs(mov.getX() - x2) == Math.abs(mov.getY() - y2)) {
                    mov.setVelocityX(amt);
                    mov.setVelocityY(amt);
                    return;
                }
                if (Math.abs(mov.getX() - x2) > Math.abs(mov.getY() - y2)) {
                    mov.setVelocityX(amt - (Math.abs(mov.getX() - x2) - Math.abs(mov.getY() - y2)));
                    mov.setVelocityY(amt);
                    return;
                }
                mov.setVelocityX(amt);
                if (Math.abs(mov.getX() - x2) + amt < Math.abs(mov.getY() - y2)) {
                    mov.setVelocityY(0);
                    return;
                }
                mov.setVelocityY(amt - (Math.abs(mov.getY() - y2) - Math.abs(mov.getX() - x2)));
                return;
            case 4: {
                int right = x2 + _camera.getTileWidth();
                int bottom = y2 + _camera.getTileHeight();
                if (Math.abs(mov.getX() - right) == Math.abs(mov.getY() - bottom)) {
                    mov.setVelocityX(-amt);
                    mov.setVelocityY(-amt);
                    return;
                }
                if (Math.abs(mov.getX() - right) > Math.abs(mov.getY() - bottom)) {
                    mov.setVelocityX(Math.abs(mov.getX() - right) - Math.abs(mov.getY() - bottom) - amt);
                    mov.setVelocityY(-amt);
                    return;
                }
                mov.setVelocityX(-amt);
                if (Math.abs(mov.getX() - right) + amt < Math.abs(mov.getY() - bottom)) {
                    mov.setVelocityY(0);
                    return;
                }
                mov.setVelocityY(Math.abs(mov.getY() - bottom) - Math.abs(mov.getX() - right) - amt);
                return;
            }
            case 5: {
                int bottom = y2 + _camera.getTileHeight();
                mov.setVelocityX(mov.isFacing(1) ? -amt : amt);
                // Rises by amt until the mover is getTileOffset above the tile bottom, then clamps
                // to that height. For example, with offset 8, a distance of 3 and amt 7, vy is -5
                // and the mover ends 8 above the bottom.
                if (Math.abs(mov.getY() - bottom) + amt < _camera.getTileOffset()) {
                    mov.setVelocityY(-amt);
                    return;
                }
                mov.setVelocityY(Math.abs(mov.getY() - bottom) - _camera.getTileOffset());
                return;
            }
            case 6:
                mov.setVelocityX(mov.isFacing(1) ? -amt : amt);
                // Descends until the mover is getTileOffset above the tile bottom, the same line
                // case 5 and the climb snap in steerPlayer use.
                if (Math.abs(mov.getY() - y2) + amt < _camera.getTileHeight() - _camera.getTileOffset()) {
                    mov.setVelocityY(amt);
                    return;
                }
                mov.setVelocityY(_camera.getTileHeight() - _camera.getTileOffset() - Math.abs(mov.getY() - y2));
                break;
            default:
                break;
        }
    }

    public final void refreshScene() {
        GameScreen.isPaused = false;
        buildSprites();
        _player.setActive(true);
        // The player is placed at the saved position after the sprites are rebuilt.
        _player.setPosition(_savedPlayerX, _savedPlayerY);
        _player.setActive(true);
        // Focus is set only while the player's movement and view bounds are recomputed, and it is
        // cleared once the camera has moved.
        setFocus(_player, true);
        updateMovement(_player);
        computeViewBounds(_player.getX(), _player.getY());
        // The computed view point becomes the screen centre, since half the screen size is
        // subtracted before the camera moves.
        _camera.moveTo(_viewX - Camera.getHalfWidth(), _viewY - Camera.getHalfHeight());
        setFocus(_player, false);
    }

    public final void advanceEntities(Engine group, boolean isBullet) {
        if (group == null) {
            return;
        }

        for (int i = 0; i < group.size; i++) {
            Sprite sprite = (Sprite) group.get(i);

            if (sprite != null) {
                // A sprite moving to a target skips its normal behaviour. It snaps to targetX once
                // within 10 pixels, for example from 95 to a target of 100. Only x is snapped.
                if (sprite.movingToTarget) {
                    turnMover(sprite);
                    if (Math.abs(sprite.getX() - sprite.targetX) < 10) {
                        sprite.setX(sprite.targetX);
                        sprite.movingToTarget = false;
                        sprite.setState(1);
                        _gs.refresh();
                        // Reaching the target resets the sprite to state 1 and puts the screen
                        // back in mode 0.
                        _gs.setMode(0);
                    }
                    sprite.update();
                    continue;
                }
                switch (sprite.getState()) {
                    case 1:
                        if (sprite.isOnScreen(0) || sprite.isNearScreen(0)) {
                            // On level 0, sprites in states 1 and 2 never follow the player.
                            switch (_levelId) {
                                case 0:
                                    break;
                                default:
                                    sprite.followTarget(_player);
                                    break;
                            }
                        }
                        break;
                    case 2:
                        switch (sprite.getDirection()) {
                            case 1:
                                sprite.setVelocityX((-sprite.getHorizontalSpeed()));
                                break;
                            case 2:
                                sprite.setVelocityX(sprite.getHorizontalSpeed());
                                break;
                            default:
                                break;
                        }
                        if (sprite.isOnScreen(0) || sprite.isNearScreen(0)) {
                            switch (_levelId) {
                                case 0:
                                    break;
                                default:
                                    sprite.followTarget(_player);
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                sprite.update();
                if (sprite.getItems() != null) {
                    for (int j = 0; j < sprite.getItems().length; j++) {
                        if (sprite.getItems()[j] != null) {
                            sprite.getItems()[j].tick();
                            // Items tick every frame but only move while off the ground, gaining 4
                            // in downward velocity per frame.
                            if (!sprite.getItems()[j].isOnGround()) {
                                sprite.getItems()[j].setVelocityY(sprite.getItems()[j].getVelocityY() + 4);
                                moveEntity((Mover) sprite.getItems()[j]);
                                sprite.getItems()[j].update();
                            }
                        }
                    }
                }
            }
        }
    }


}
