/**
 * Runs one race screen from setup to teardown. setUpRace builds panels, labels and timers from
 * screen resources, with choices based on the session mode and on whether the race is resumed.
 * updateRace runs once per frame in four stages. It ends pending actions and timed effects whose
 * gauges have passed their limits, advances the phase machine once the cooldown runs out, and
 * steps the simulation or replay while racing. It then reacts to each player's event flags and
 * clears them. handleInput sends keys to onKeyPressed and onKeyReleased only in phase 3; these
 * share repeatKey, repeatTimer and buttonHeld with the repeat step in updateRace. tearDownRace
 * undoes setUpRace and nulls boardPanels[0], which it uses as its guard.
 */
public final class RaceScreen extends Screen
{
    /**
     * Fetched only in mode 4 and null in every other mode, so updateRace tests it for null before
     * ending effect 14 at 400.
     */
    public Timer duelTimer;
    /**
     * Indexed [lane][slot], with 2 lanes of 4 slots. setUpRace fills only the first getPanelCount
     * lanes, and updateRace and handleEvent use the frame of slot [0][0].
     */
    public Panel[][] slotPanels;
    /**
     * Shows the board's alternative route. Whether its route is null decides the visibility of
     * pieceFrames[1] and whether effect 5 starts.
     */
    public Panel altRoutePanel;
    /**
     * Set by events[10] in updateRace, and recomputed in onRaceEnd in mode 3 by comparing board
     * time with the time limit.
     */
    public boolean timeUp;
    /**
     * Two wrapper panels built around resources 51 and 52. They start hidden, and tearDownRace
     * swaps each back with its first child.
     */
    public Panel[] sidePanels;
    /**
     * Resource 45. setUpRace unpauses it only in mode 3, and tearDownRace hands it to the timer
     * pool.
     */
    public Timer hudTimer;
    public boolean skipClearSound; //  skips the next combo announcement
    public Animation playerLabel;
    public int clockMark;          //  time of the clock label's last step, advanced in steps of 1000
    public boolean[] laneFlags;
    public Animation introLabel;
    public boolean timedRace;
    /**
     * Resources 39 and 40. Frame 0 is visible while slotPanels[0][0] holds a route. Frame 1 is
     * visible while altRoutePanel holds a route, and it is also forced visible in mode 4 at setup.
     */
    public Sprite[] pieceFrames;
    public Timer bannerTimer;
    public Animation scoreLabel;
    /**
     * Resource 112, the timer of effect 24. updateRace ends that effect once it reaches 401,
     * unless flashAgain grants one more run.
     */
    public Timer timeGauge;
    /**
     * Set to 0 by the constructor. updateRace reads it only to pick effect 4 or effect 5 when the
     * queue gauge finishes.
     */
    public byte modeCode;
    /**
     * Resource 30. Once it reaches 3000, updateRace stops effect 1.
     */
    public Timer endGauge;
    public Panel rivalPanel;
    public Panel lockFlashPanel;
    /**
     * Fetched only in mode 5. Pending action 32 ends once it reaches 640.
     */
    public Timer roundGauge;
    public Animation stageBanner;
    /**
     * The constructor sets it to 5, which makes the boost gauge end effect 22 at 0 or below. Any
     * other value makes updateRace pause the gauge at 980 and end effect 23, and makes setUpRace
     * preset the gauge to 980.
     */
    public int mapLevel;
    /**
     * Resource 97, checked each frame by updateRace. Past 2601 it jumps back to 502, and a
     * negative value ends effect 17.
     */
    public Timer energyGauge;
    /**
     * updateRace handles the values 2, 12, 13, 32 and 33. Phase 1 waits for it to return to 0
     * before racing.
     */
    public byte pendingAction;     //  effect waiting for its timer to run out
    public Animation resultLabel;
    /**
     * setUpRace writes through this field to resources 128 and 129, then leaves it on resource
     * 127, which it unpauses. Only that last timer is the one tearDownRace hands to the pool.
     */
    public Timer loopTimer;
    public int rowMarker;          //  next marker of rows cleared
    public Timer boostGauge;
    public Timer[] pieceFrameTimers;
    /**
     * Index 0 is the player's board. Index 1 is the rival's own panel in mode 3, the very same
     * panel as index 0 in mode 4, and null otherwise.
     */
    public Panel[] boardPanels = new Panel[2];
    public Element playerSprite;
    /**
     * Assigned only when the race is not resumed, so it can stay null. tearDownRace checks for
     * that before releasing it.
     */
    public Timer startGauge;
    /**
     * Used in mode 0 only. setUpRace sets it to the next threshold above the board's points: 500,
     * then 1000, then a multiple of 5000.
     */
    public int targetScore;
    /**
     * Eight texts from resources 11 to 18. Entry 0 is the final banner and entry 1 + round the
     * round banner.
     */
    public NullTermBytes[] bannerTexts;
    public Animation targetLabel;
    public Timer hintTimer;
    public int timeMarker;         //  next remaining-time marker
    public Panel hardDropPanel;
    /**
     * Three timers, resources 161 to 163. updateRace resets each through setTimer whenever it
     * reaches 401.
     */
    public Timer[] rivalGauges;
    /**
     * Four wrapper panels built in setUpRace around resources 157 to 160. leftMarks holds six,
     * around resources 136 to 141.
     */
    public Panel[] rightMarks;
    public Animation timeLeftLabel;
    public Animation hardDropAnimation;
    public Game session;
    public Timer auxTimer;
    public Timer turnGaugeCopy;
    public Panel routePanel;
    /**
     * Resource 32. Once it reaches 125, updateRace stops effect 3 and starts effect 4 or 5
     * depending on modeCode.
     */
    public Timer queueGauge;
    public Panel hintPanel;
    public Timer brakeGauge;
    /**
     * In mode 4 it is true when the session round is 0. The constructor sets it to true.
     */
    public boolean firstLaneTurn;
    public boolean[] buttonHeld;   //  0 = left pair held, 1 = right pair held
    /**
     * In mode 5 it is true unless the stage is 1. Elsewhere it is true when the player's board
     * already has time on it. When true, setUpRace skips the start gauge and the intro
     * transitions, and phase 0 can move on to racing.
     */
    public boolean resumed;
    /**
     * Milliseconds before the phase machine in updateRace runs again. It is set to 1000 between
     * campaign rounds and to 3000 at the finish.
     */
    public int cooldown;
    /**
     * Mode 4 only. It ends actions 12 and 13 at 1650 and 0, or at 825 once duelOver is set.
     */
    public Timer turnGauge;
    public Animation rivalScoreLabel;
    public Panel lockFlashFrame;
    /**
     * When set as the time gauge reaches 401, the gauge is restarted from 0 once and the flag is
     * cleared.
     */
    public boolean flashAgain;
    public Animation progressLabel;
    public Timer[] sidePanelGauges;
    public Timer dragGauge;
    public Animation twoPlayerLabel;
    public byte phase;             //  0=intro, 1=waiting, 3=racing, 4=result, 5=next round, 6=finished, 7=result shown
    /**
     * Resources 151 and 152. Effects 10 and 11 end once the matching gauge reaches 400.
     */
    public Timer[] steerGauges;
    /**
     * Set in mode 4: 0 when the board has no time yet, otherwise the value from getBestScore.
     */
    public int bestScore;
    /**
     * When effect 35 ends with this flag set, setHintShown(true) is called once and the flag is
     * cleared.
     */
    public boolean hintShown;
    /**
     * Resource 164. Effect 31, the hard-drop effect, ends once it reaches 100.
     */
    public Timer hardDropTimer;
    /**
     * Resource 167, mode 5 only. It drives pending action 33 and the round reset.
     */
    public Timer nextRoundTimer;
    public Sprite fourRowsFrame;
    public int repeatTimer;        //  time left before the buffered key is applied
    /**
     * 0 means no side panel effect. Effects 6 and 8 are timed by sidePanelGauges[0] and effects 7
     * and 9 by sidePanelGauges[1].
     */
    public byte sidePanelEffect;
    /**
     * Copy of resumed taken in mode 4. It decides the turn gauge start and whether a blocked lane
     * still starts the turn action.
     */
    public boolean resumedDuel;
    public Panel[] leftMarks;
    public Animation bestScoreLabel;
    /**
     * 0 means nothing is buffered. The repeat switch in updateRace has no case for 0.
     */
    public int repeatKey;          //  buffered key for the repeat
    /**
     * Set at the finish in mode 4. Both turn actions then end at 825 instead of at 0 or 1650.
     */
    public boolean duelOver;
    public Panel floorPanel;
    public Timer countdown;
    public Animation clockLabel;

    /**
     * Holds the intro back until the context reports it is loaded.
     */
    public final void advanceIntro()
    {
        boolean loaded = Game.app.context.loaded != 0;
        
        if(!loaded)
        {
            // Raises event 21 on every call while loading is still pending. In phase 6,
            // handleEvent turns it into event 36; otherwise the base class handles it.
            this.handleEvent(21);
            
            return;
        }
        
        super.advanceIntro();
    }

    //  main game logic
    
    public final void updateRace(int inputKey, int delta)
    {
        // Called each frame with the key and the elapsed milliseconds in delta. If screenState is
        // below 3 or at least 6, only the base update runs. Otherwise the method finishes the
        // pending action, ends timed effects, and runs the phase machine when the cooldown has run
        // out. It then steps the race and dispatches player events, and calls the base update at
        // the end unless phase 6 returned early.
        if(this.screenState < 3 || this.screenState >= 6)
        {
            super.updateRace(inputKey, delta);
            
            return;
        }
        
        // Each case waits for its own gauge. It then stops the matching effect and, except for 33,
        // clears pendingAction so phase 1 can proceed.
        switch(this.pendingAction)
        {
            case 2:
                // The start action ends once the start gauge reaches 640, the value setUpRace
                // leaves the gauge to count up to from 0.
                if(
                    !Game.isStopped(this.startGauge) && 
                    this.startGauge.elapsed >= 640
                )
                {
                    Game.stopEffect((byte) 2, this);
                    
                    this.pendingAction = 0;
                    
                    // In mode 5, the end of the start action leads straight to the result phase.
                    if(this.session.mode == 5) { this.phase = 4; }
                }
                break;
            
            case 12:
            case 13:
                // Three end conditions. After the duel is over, both actions end at 825. Otherwise
                // action 13 ends when the gauge has fallen to 0 or below, and action 12 when it
                // has risen to 1650. A resumed duel in round 0 starts the gauge at 0, so action 13
                // can end on its first check.
                if(
                    !Game.isStopped(this.turnGauge) && 
                    (
                        (this.duelOver && this.turnGauge.elapsed >= 825) || 
                        (
                            !this.duelOver && 
                            (
                                this.pendingAction == 13 ? 
                                    (this.turnGauge.elapsed <= 0) : 
                                    (this.turnGauge.elapsed >= 1650)
                            )
                        )
                    )
                )
                {
                    Game.stopEffect(this.pendingAction, this);
                    
                    // Action 12 resets lane 1 and action 13 lane 0. Effect 3 starts only when
                    // resetLane returns true.
                    if(Game.resetLane((byte) (this.pendingAction == 12 ? 1 : 0), this))
                    {
                        Game.startEffect((byte) 3, this);
                    }
                    
                    this.pendingAction = 0;
                }
                break;
            
            case 32:
                // The round action ends once the round gauge reaches 640.
                if(
                    !Game.isStopped(this.roundGauge) && 
                    this.roundGauge.elapsed >= 640
                )
                {
                    Game.stopEffect((byte) 32, this);
                    
                    this.pendingAction = 0;
                }
                break;
            
            case 33:
                // Two outcomes. At speed 65536 with more than 640 elapsed, effect 33 stops and
                // phase 4 shows the result. If elapsed has dropped to -300 or below, the board is
                // rebuilt from the garbage rows and the HUD refreshed. The timer is then set back
                // to speed 65536 and restarted at 0, so later frames reach the first branch.
                // pendingAction is not cleared here.
                if(!Game.isStopped(this.nextRoundTimer))
                {
                    if(
                        Game.getTimerSpeed(this.nextRoundTimer) == 65536 && 
                        this.nextRoundTimer.elapsed > 640
                    )
                    {
                        Game.stopEffect((byte) 33, this);
                        
                        this.phase = 4;
                    }
                    else if(this.nextRoundTimer.elapsed <= -300)
                    {
                        Game.stopEffect((byte) 1, this);
                        
                        // The player's board is reset from the session's garbage rows, its panel
                        // state is zeroed and redrawn, and then level, rounds and timer display
                        // are refreshed.
                        Game.resetBoard(this.session.garbageRows, this.session.players[0].board);
                        
                        Game.refreshPlayer((byte) 0, this);
                        
                        this.boardPanels[0].state = 0;
                        
                        Game.resetPanel(this.boardPanels[0]);
                        
                        Game.updateLevel(this);
                        
                        Game.updateRounds(this);
                        
                        Game.updateTimerDisplay(this);
                        
                        Game.setTimerSpeed(65536, this.nextRoundTimer);
                        
                        // The timer is unpaused, zeroed and synced before it counts up again at
                        // the new speed.
                        Timer timer = this.nextRoundTimer;
                        
                        timer.paused = false;
                        
                        timer.elapsed = 0;
                        
                        timer.sync(0, 0);
                    }
                }
                break;
            
            default:
                break;
        }
        
        // Timed effects are checked only after the intro phase. In phase 0, gauges that pass their
        // limits are left alone.
        if(this.phase != 0)
        {
            // The queue gauge can be null, so it is tested before it is read.
            if(
                this.queueGauge != null && 
                !Game.isStopped(this.queueGauge) && 
                this.queueGauge.elapsed >= 125
            )
            {
                Game.stopEffect((byte) 3, this);
                
                // The queue effect hands over to effect 4 when modeCode is 0 and to effect 5
                // otherwise.
                Game.startEffect(
                    (byte) (this.modeCode == 0 ? 4 : 5), 
                    this
                );
            }
            
            // Effect 24 ends when the time gauge reaches 401.
            if(
                !Game.isStopped(this.timeGauge) && 
                this.timeGauge.elapsed >= 401
            )
            {
                // A pending second flash buys one more 401 run of the gauge before effect 24 is
                // stopped.
                if(this.flashAgain)
                {
                    this.flashAgain = false;
                    
                    this.timeGauge.elapsed = 0;
                    
                    Game.updateTimerDisplay(this);
                }
                else
                {
                    Game.stopEffect((byte) 24, this);
                }
            }
            
            // Side panel effects 6 and 8 are timed by gauge 0 and effects 7 and 9 by gauge 1.
            // Each ends once its gauge reaches 200.
            if(this.sidePanelEffect == 6 || this.sidePanelEffect == 8)
            {
                if(
                    !Game.isStopped(this.sidePanelGauges[0]) && 
                    this.sidePanelGauges[0].elapsed >= 200
                )
                {
                    Game.stopEffect(this.sidePanelEffect, this);
                }
            }
            else if(this.sidePanelEffect == 7 || this.sidePanelEffect == 9)
            {
                if(
                    !Game.isStopped(this.sidePanelGauges[1]) && 
                    this.sidePanelGauges[1].elapsed >= 200
                )
                {
                    Game.stopEffect(this.sidePanelEffect, this);
                }
            }
            
            if(!Game.isStopped(this.steerGauges[0]) && this.steerGauges[0].elapsed >= 400)
            {
                Game.stopEffect((byte) 10, this);
            }
            
            if(!Game.isStopped(this.steerGauges[1]) && this.steerGauges[1].elapsed >= 400)
            {
                Game.stopEffect((byte) 11, this);
            }
            
            // Past 2601 the gauge jumps back to 502, so it cycles between 502 and 2601. An elapsed
            // of 2610 becomes 502, and the 9 beyond the limit are dropped.
            if(!Game.isStopped(this.energyGauge))
            {
                if(this.energyGauge.elapsed >= 2601)
                {
                    this.energyGauge.elapsed = 502;
                }
                else if(this.energyGauge.elapsed < 0)
                {
                    Game.stopEffect((byte) 17, this);
                }
            }
            
            // mapLevel picks one of two endings. At level 5, effect 22 stops once the gauge is at
            // 0 or below. At other levels the gauge is paused at 980, handed to the pool, and
            // effect 23 stops.
            if(this.boostGauge != null && !Game.isStopped(this.boostGauge))
            {
                if(
                    this.mapLevel == 5 && 
                    this.boostGauge.elapsed <= 0
                )
                {
                    Game.stopEffect((byte) 22, this);
                }
                else if(
                    this.mapLevel != 5 && 
                    this.boostGauge.elapsed >= 980
                )
                {
                    this.boostGauge.paused = true;
                    
                    Game.setTimer(this.boostGauge, Game.app.context.timerPool);
                    
                    Game.stopEffect((byte) 23, this);
                }
            }
            
            // The three rival gauges are reset independently through setTimer, first with 0 and
            // then with the timer pool. No effect is stopped for them.
            for(int i = 0; i < 3; i++)
            {
                if(
                    !Game.isStopped(this.rivalGauges[i]) && 
                    this.rivalGauges[i].elapsed >= 401
                )
                {
                    Game.setTimer(this.rivalGauges[i], 0);
                    
                    Game.setTimer(this.rivalGauges[i], Game.app.context.timerPool);
                }
            }
            
            if(
                !Game.isStopped(this.hardDropTimer) && 
                this.hardDropTimer.elapsed >= 100
            )
            {
                Game.stopEffect((byte) 31, this);
            }
            
            // Only mode 4 has a duel timer, so the null check skips this step in every other mode.
            if(
                this.duelTimer != null && 
                !Game.isStopped(this.duelTimer) && 
                this.duelTimer.elapsed >= 400
            )
            {
                Game.stopEffect((byte) 14, this);
            }
            
            // The hint effect ends at 500, and a pending hint flag is handed to setHintShown in
            // the same frame.
            if(!Game.isStopped(this.hintTimer) && this.hintTimer.elapsed >= 500)
            {
                Game.stopEffect((byte) 35, this);
                
                if(this.hintShown)
                {
                    Game.setHintShown(true, this);
                    
                    this.hintShown = false;
                }
            }
            
            if(!Game.isStopped(this.endGauge) && this.endGauge.elapsed >= 3000)
            {
                Game.stopEffect((byte) 1, this);
            }
        }
        
        // The cooldown is decremented only while it is not negative, and the phase machine runs
        // once it is 0 or below. With 1000 and a delta of 16, it stays positive for 62 frames and
        // reaches -8 on the 63rd.
        if(this.cooldown >= 0) { this.cooldown -= delta; }
        
        boolean racing = false;
        
        if(this.cooldown <= 0)
        {
            //  0 = racing, 1 = not racing, 2 = leave without updating
            int outcome = 1;
            
            // outcome starts at 1, so every phase that does not set it leaves the frame not
            // racing.
            switch(this.phase)
            {
                case 0:
                    // Unless resumed, the screen stays in phase 0 and is not racing.
                    if(!this.resumed)
                    {
                        // Starts the start action and stays in phase 0. updateRace clears the
                        // action when the start gauge reaches 640, and in mode 5 that also jumps
                        // to phase 4.
                        Game.startEffect((byte) 2, this);
                        
                        break;
                    }
                    
                    // Campaign stage 2 skips racing and goes straight to the result phase.
                    if(
                        this.session.mode == 5 && 
                        this.session.stage == 2
                    )
                    {
                        this.phase = 4;
                        
                        break;
                    }
                    
                    this.phase = 3;
                    
                    outcome = 0;
                    break;
                
                case 1:
                    // Phase 1 races only after the pending action has finished and reset
                    // pendingAction to 0.
                    if(this.pendingAction == 0) 
                    { 
                        this.phase = 3; 
                        
                        outcome = 0; 
                    }
                    break;
                
                case 3:
                    outcome = 0;
                    break;
                
                case 4:
                    // Hides the alternative route, the first slot frame and piece frame 0, and
                    // shows message resource 101.
                    Game.showRoute(null, false, this.altRoutePanel);
                    Game.setVisible(false, this.slotPanels[0][0].frame);
                    Game.setVisible(false, this.pieceFrames[0]);
                    Game.showMessage(0, (NullTermBytes) Game.getResource(101, this.resources), 2, this);
                    
                    NullTermBytes result = new NullTermBytes();
                    
                    NullTermBytes scoresWord = new NullTermBytes( 
                        Game.getString((byte) 13) 
                    );
                    
                    NullTermBytes power = (NullTermBytes) Game.getResource(102, this.resources);
                    
                    // The banner text uses bannerTexts[1 + round]; with 8 entries, round must
                    // stay between 0 and 6.
                    result.append(
                        this.bannerTexts[1 + this.session.round].bytes
                    );
                    
                    result.append(scoresWord.bytes);
                    result.append(power.bytes);
                    Game.setText(result, this.stageBanner);

                    Game.setVisible(true, this.stageBanner);
                    
                    // Clears the cooldown and moves to phase 7, which has no case here. The screen
                    // then stays idle and not racing until handleEvent receives event 2 while the
                    // banner is visible.
                    this.cooldown = 0;

                    // In campaign play the board is reactivated and redrawn behind the banner.
                    if(Game.isCampaign(this.session))
                    {
                        Game.setBoardActive(true, this.session.players[0].board);
                        
                        Game.resetPanel(this.boardPanels[0]);
                        
                        Game.activatePanel(this.boardPanels[0]);
                        
                        Game.refreshPanel(this.boardPanels[0]);
                    }

                    this.phase = 7;
                    break;
                
                case 5:
                    // Runs on every frame in phase 5 once the cooldown has run out. In the shown
                    // code, the action 33 branch above sets phase 4.
                    Game.startEffect((byte) 33, this);

                    Game.startEffect((byte) 34, this);
                    break;
                
                case 6:
                    // Marks the screen as closing and raises event 36. Returning through outcome 2
                    // also skips the base update for this frame.
                    this.closing = true;

                    outcome = 2;

                    this.handleEvent(36);
                    
                    break;
                
                default:
                    break;
            }
            
            if(outcome == 2) { return; }
            
            racing = outcome == 0;
        }
        
        if(racing)
        {
            // A session with a nonzero replay field replays recorded steps; otherwise it
            // simulates.
            Game current = this.session;
            
            if(current.replay != 0) 
            {
                Game.replayStep(delta, current);

            } else { Game.simulateStep(delta, current); }
        }
        
        // Player updates run every frame, racing or not. In mode 4 the round picks which lane
        // index is updated, and mode 3 also updates player 1.
        byte lane = 0;
        
        if(this.session.mode == 4)
        {
            lane = (byte) this.session.round;
        }
        
        Game.updatePlayer(lane, delta, racing, this);
        
        if(this.session.mode == 3)
        {
            Game.updatePlayer((byte) 1, delta, racing, this);
        }
        
        // While racing, player 0's events drive the HUD. The per-player loop below then handles
        // the shared events and clears all flags.
        if(racing)
        {
            Player player = this.session.players[0];
            
            Game board = player.board;
            
            // events[0] redraws the board panel in campaign play and resets both duel lanes in mode
            // 4.
            if(player.events[0])
            {
                if(Game.isCampaign(this.session)) { Game.resetPanel(this.boardPanels[0]); }

                if(this.session.mode == 4)
                {
                    Game.resetLane((byte) 0, this);
                    Game.resetLane((byte) 1, this);
                }
            }
            
            if(player.events[1])
            {
                // A new route is shown and laid out. When hints are on, the hint route is prepared
                // but kept hidden until the visibility check near the end of the frame.
                Game.showRoute(board.route, false, this.routePanel);

                Game.layoutPanel(this.routePanel);
                
                if(this.session.hintsEnabled)
                {
                    Game.showRoute(Game.getHintRoute(player), true, this.hintPanel);
                    
                    Game.setVisible(false, this.hintPanel);
                }
                
                if(this.session.mode == 5) { Game.updateRounds(this); }
            }
            
            // The level display updates only when the player reports a level change and the
            // session has levels.
            if(player.events[12] && Game.hasLevel(this.session))
            {
                Game.updateLevel(this);
            }
            
            // Set by onKeyPressed after a committed move, so the route and hint panels scroll on
            // the next racing frame.
            if(player.events[14])
            {
                Game.scrollPanel(this.routePanel);
                Game.scrollPanel(this.hintPanel);
            }
            
            if(player.events[13])
            {
                // events[13] moves the finished route from routePanel to hardDropPanel. The growth of
                // routePanel measured here decides whether the drop effect runs.
                Route route = board.route;
                
                Game.showRoute(null, false, this.hintPanel);
                
                Widget before = this.routePanel;
                
                // The bottom edge is read before and after the relayout, each cast to short. The
                // difference is how far routePanel grew, and only growth above 22 starts the drop
                // effect.
                short bottomBefore = (short) (before.height + before.posY - 1);
                
                Game.layoutPanel(this.routePanel);

                Widget after = this.routePanel;
                
                int dropLength = (short) (after.height + after.posY - 1) - bottomBefore;
                
                Game.showRoute(null, false, this.routePanel);

                Game.showRoute(route, false, this.hardDropPanel);

                Game.layoutPanel(this.hardDropPanel);
                
                // The growth decides the delay. At 23 to 88 the delay is 150, at 89 to 154 it is
                // 62, and above 154 it is 0. Growth of 100 gives 62. Growth of 22 or less skips
                // the whole drop effect.
                if(dropLength > 22)
                {
                    Game.startEffect((byte) 31, this);
                    
                    // The board panel is switched to mode 3, given the route, and its fade timer
                    // is restarted from 0.
                    Panel boardPanel = this.boardPanels[0];
                    
                    boardPanel.mode = 3;
                    
                    Game.placeRoute(true, route, boardPanel);
                    
                    boardPanel.route = route;
                    
                    Timer fadeTimer = boardPanel.fadeTimer;
                    
                    fadeTimer.paused = false;
                    
                    fadeTimer.elapsed = 0;
                    
                    fadeTimer.sync(0, 0);
                    
                    // For each of the four cells, the layout row is the route row plus the cell's
                    // offset, minus 20. A cell whose flags have bit 8 set, or whose row falls
                    // below 0, gets its marker hidden. Otherwise the marker is placed 66 above the
                    // cell and labelled by the route's direction index.
                    for(int k = 0; k < 4; k++)
                    {
                        int row = route.row + Game.rowOffset(k, route) - 20;
                        
                        if(
                            (Game.cellFlags(k, route.direction, route) & 8) == 0 && 
                            row >= 0
                        )
                        {
                            int column = route.column + Game.columnOffset(k, route);
                            
                            Widget cell = Game.getChild(column, boardPanel.rows[row]);
                            
                            Game.setPosition(
                                (short) (cell.posX + boardPanel.rows[row].posX), 
                                (short) (cell.posY + boardPanel.rows[row].posY - 66), 
                                boardPanel.markers[k]
                            );
                            
                            Game.setText(boardPanel.labels[Game.directionIndex(route)], boardPanel.markers[k]);
                            
                            Game.setVisible(true, boardPanel.markers[k]);
                            
                            Game.setVisible(true, boardPanel.arrows[k]);
                            Game.setVisible(false, boardPanel.arrows[k]);
                        }
                        else { Game.setVisible(false, boardPanel.markers[k]); }
                    }
                    
                    int delay = 0;
                    
                    if(dropLength <= 22) 
                    { 
                        delay = 250; 
                    }
                    else if(dropLength <= 88) 
                    { 
                        delay = 150; 
                    }
                    else if(dropLength <= 154) 
                    { 
                        delay = 62; 
                    }
                    
                    Timer delayTimer = boardPanel.delayTimer;
                    
                    delayTimer.paused = false;
                    
                    delayTimer.elapsed = delay;
                    
                    delayTimer.sync(0, 0);
                    
                    boardPanel.layout.dirty = true;
                }
                
                // Announcement 1 plays for every finished route, whether or not the drop effect
                // ran.
                Game.announce((byte) 1, Game.app.context.announcer);
            }
            
            if(player.events[3])
            {
                // All three route panels are emptied before the lock flash is considered.
                Game.showRoute(null, false, this.routePanel);
                
                Game.showRoute(null, false, this.hintPanel);

                Game.showRoute(null, false, this.hardDropPanel);
                
                Layout layout = player.board.layout;
                
                boolean found = false;
                
                // Scans the layout rows from layout.start up to index 39, so rows must hold at
                // least 40 entries. Any row with mask 1023 suppresses the lock flash.
                for(int i = layout.start; i < 40; i++)
                {                     
                    if(layout.rows[i].mask == 1023) 
                    { 
                        found = true; 
                        
                        break; 
                    }
                }
                
                if(!found)
                {
                    // The flash panel shows the locked route. The frame takes the flash's bounds,
                    // and the flash, a child of the frame since setUpRace, is moved to 0,0 inside
                    // it.
                    Panel flash = this.lockFlashPanel;
                    
                    Route route = board.route;
                    
                    Panel frame = this.lockFlashFrame;
                    
                    Game.showRoute(route, false, flash);
                    
                    Game.layoutPanel(flash);
                    
                    Game.setBounds(Game.getBounds(flash), frame);
                    
                    Game.setPosition((short) 0, (short) 0, flash);
                    
                    Game.refreshMarker(frame);
                    
                    // The flash timer is registered and restarted from 0 before the flash is
                    // shown.
                    Game.registerTimer(flash.timer);

                    flash.timer.elapsed = 0;

                    flash.timer.sync(0, 0);
                    
                    Game.setVisible(true, flash);
                }
                
                // Announcement 0 is skipped when the board is muted.
                if(!board.muted)
                {
                    Game.announce((byte) 0, Game.app.context.announcer);
                }
            }
            
            if(player.events[15])
            {
                Game.applyResult(board.result, this);
                
                // skipClearSound is raised by events[11], which is handled after events[15] in the
                // same frame. The flag therefore swallows the announcement of the next result, not
                // the current one, and only one.
                if(this.skipClearSound)
                {
                    this.skipClearSound = false;
                }
                else
                {
                    // combo picks the sound. 1 gives 3, or 7 when the layout has a first or last
                    // entry other than -1. 2 gives 4, or 8 with that condition. 3 gives 5, 4 gives
                    // 6, and 5 or more gives 17. In mode 3 any combo above 1 plays 13 instead.
                    int combo = board.combo;
                    
                    if(combo > 0)
                    {
                        if(this.session.mode == 3 && combo > 1)
                        {
                            Game.announce((byte) 13, Game.app.context.announcer);
                        }
                        else
                        {
                            Announcer announcer = Game.app.context.announcer;
                            
                            Layout layout = board.layout;
                            
                            boolean dashFlag = layout.first != -1 || layout.last != -1;
                            
                            int soundID = 17;
                            
                            switch(combo)
                            {
                                case 1:
                                    soundID = dashFlag ? 7 : 3;
                                    break;
                                
                                case 2:
                                    soundID = dashFlag ? 8 : 4;
                                    break;
                                
                                case 3:
                                    soundID = 5;
                                    break;
                                
                                case 4:
                                    soundID = 6;
                                    break;
                                
                                default:
                                    break;
                            }
                            
                            Game.announce((byte) soundID, announcer);
                        }
                    }
                }
            }
            
            // When time runs out, the screen switches to mode 7, updates the clock and redraws
            // both players.
            if(player.events[10])
            {
                this.timeUp = true;
                
                Game.setMode(7, this);
                
                Game.updateClock(this);
                
                Game.refreshPlayer((byte) 0, this);
                Game.refreshPlayer((byte) 1, this);
            }
            
            if(player.events[4])
            {
                // The alternative route's frame is shown only while the panel holds a route, and
                // effect 5 starts only in that case.
                Game.showRoute(board.altRoute, false, this.altRoutePanel);
                
                if(this.altRoutePanel.route != null) 
                { 
                    Game.startEffect((byte) 5, this); 
                }
                
                Game.setVisible(this.altRoutePanel.route != null, this.pieceFrames[1]);
                
                Game.announce((byte) 2, Game.app.context.announcer);
            }
            
            // The board is highlighted only when isBoardHighlighted agrees. Effect 24 starts along
            // with announcement 12.
            if(player.events[11])
            {
                if(Game.isBoardHighlighted(this))
                {
                    this.boardPanels[0].highlight = true;
                }
                
                Game.announce((byte) 12, Game.app.context.announcer);
                
                this.skipClearSound = true;
                
                Game.startEffect((byte) 24, this);
            }
            
            // Player 0's flags are read a second time here, so events such as 1, 3 and 15 act both
            // above and in this loop.
            for(int k = 0; k < Game.getPlayerCount(this.session); k++)
            {
                Player other = this.session.players[k];
                
                Game otherBoard = other.board;
                
                if(other.events[2])
                {
                    // A rival path event shows that player's path in the rival panel.
                    Game.showRoute(otherBoard.path, true, this.rivalPanel);
                }
                
                if(other.events[1])
                {
                    // In mode 4 a finished route closes the lane. The turn action starts unless the
                    // lane is blocked in a resumed duel.
                    if(this.session.mode == 4)
                    {
                        Game.setLaneOpen((byte) k, false, this);
                        
                        if(!Game.isLaneBlocked((byte) k, this) || !this.resumedDuel)
                        {
                            Game.startEffect((byte) (this.session.round == 0 ? 13 : 12), this);
                        }
                    }
                    else if(k == 0 && Game.resetLane((byte) k, this))
                    {
                        Game.startEffect((byte) 3, this);
                    }
                }
                
                // In mode 4 a locked piece clears the rival panel.
                if(this.session.mode == 4 && other.events[3])
                {
                    Game.showRoute(null, false, this.rivalPanel);
                }
                
                if(other.events[17])
                {
                    // The labelled block lets a non-final campaign round leave early. The panel
                    // hiding after the block runs in both cases.
                    finish:
                    {
                        if(this.session.mode == 5)
                        {
                            // With round 1 of 3, the round is not the last one. The cooldown
                            // becomes 1000 and phase 5 starts the next round once it has run out.
                            boolean lastRound = this.session.round >= this.session.roundCount;
                            
                            if(!lastRound)
                            {
                                this.cooldown = 1000;

                                if(other.board.outcome != 5)
                                {
                                    Game.announce((byte) 10, Game.app.context.announcer);
                                }
                                
                                this.phase = 5;
                                
                                break finish;
                            }
                        }
                        
                        int winner;
                        
                        if(this.session.mode == 3)
                        {
                            // In mode 3, player 1 is taken as the winner when player 0's board.round
                            // is 2.
                            winner = this.session.players[0].board.round == 2 ? 1 : 0;
                        }
                        else
                        {
                            winner = 0;
                        }
                        
                        // The chosen winner's outcome decides the ending. Outcomes 1 to 3 start
                        // effect 1, announce 11 when player 1 is the winner and 10 when player 0
                        // is, and pause for 750.
                        int result = this.session.players[winner].board.outcome;
                        
                        this.phase = 6;
                        
                        Game.setText(new NullTermBytes(this.bannerTexts[0]), this.stageBanner);
                        
                        if(result == 1 || result == 2 || result == 3)
                        {
                            Game.startEffect((byte) 1, this);
                            
                            Game.announce((byte) (winner != 0 ? 11 : 10), Game.app.context.announcer);
                            
                            Game.pause(750);
                        }
                        
                        // Phase 6 closes the screen once this 3000 cooldown has run out.
                        this.cooldown = 3000;
                        
                        Game.setVisible(true, this.stageBanner);
                        
                        Game.stopEffect((byte) 15, this);
                    }
                    
                    Game.setVisible(false, this.hintPanel);
                    Game.setVisible(false, this.rivalPanel);
                    
                    // In mode 4 the finish sends the turn gauge to its middle: duelOver makes it end at
                    // 825 instead of at 0 or 1650.
                    if(this.session.mode == 4)
                    {
                        this.duelOver = true;
                        
                        Game.startEffect((byte) (this.session.round == 0 ? 12 : 13), this);
                    }
                }
                
                if(other.events[5])
                {
                    Game.showFourRows(true, this);
                    
                    // Only one side panel effect runs at a time, so the current one is stopped before
                    // the new one starts. Effects 6 and 8 belong to player 0 and effects 7 and 9
                    // to player 1.
                    if(this.sidePanelEffect != 0)
                    {
                        Game.stopEffect(this.sidePanelEffect, this);
                    }
                    
                    Game.startEffect((byte) (k == 0 ? 6 : 7), this);
                    
                    if(k == 1)
                    {
                        Game.announce((byte) 14, Game.app.context.announcer);
                    }
                }
                
                if(other.events[6])
                {
                    // Ends the four-rows display and starts steer effect 10 for player 0 or 11 for
                    // player 1. The lock flash is cleared.
                    Game.showFourRows(false, this);
                    
                    Game.startEffect((byte) (k == 0 ? 10 : 11), this);
                    
                    Game.showRoute(null, false, this.lockFlashPanel);
                }
                
                // Same pattern as events[5]: any running side panel effect is stopped before
                // effect 8 or 9 starts.
                if(other.events[7])
                {
                    Game.showFourRows(true, this);
                    
                    if(this.sidePanelEffect != 0)
                    {
                        Game.stopEffect(this.sidePanelEffect, this);
                    }
                    
                    Game.startEffect((byte) (k == 0 ? 8 : 9), this);
                }
                
                if(other.events[8])
                {
                    Game.showFourRows(false, this);
                }
                
                if(other.events[9])
                {
                    // The player's lane is marked not ready.
                    Game.setLaneReady((byte) k, false, this);
                }
                
                if(other.events[15])
                {
                    // Any player's result updates the score. In mode 4, effect 14 also starts when
                    // the board has a target and its panel is busy. Outside mode 4, that player's
                    // display is refreshed.
                    Game.updateScore(this);
                    
                    if(
                        this.session.mode == 4 && 
                        otherBoard.layout.target != -1 && 
                        Game.isPanelBusy(this.boardPanels[k])
                    )
                    {
                        Game.startEffect((byte) 14, this);
                    }
                    
                    if(this.session.mode != 4)
                    {
                        Game.refreshPlayer((byte) k, this);
                    }
                }
                
                // All 19 flags are cleared after dispatch, so each event acts once. Flags raised
                // on frames that are not racing stay set until the next racing frame.
                for(int m = 0; m < 19; m++)
                {
                    other.events[m] = false;
                }
            }
            
            // onKeyPressed sets this timer to 300. A held steering key is therefore applied again
            // about 300 ms after the press and then about every 30 ms. A repeatKey of 0 matches
            // no case and steers nothing.
            if(this.repeatTimer > 0)
            { 
                this.repeatTimer -= delta; 
            }
            else
            {
                int held = this.repeatKey;
                
                // 30 is added instead of assigned, so an overshoot carries over: a timer at -10
                // becomes 20. If one frame's delta passes 30 the timer stays at or below 0, and
                // the repeat fires again on the next frame.
                this.repeatTimer += 30;

                Player local = this.session.players[0];
                
                // Repeat steering applies only to local input mode 1.
                if(local.inputMode == 1)
                {
                    int key = held;
                    
                    // The repeat applies only to board kinds 2 and 4, and it mirrors the key with
                    // the flag the last press stored.
                    if(local.board.kind == 2 || local.board.kind == 4)
                    {
                        if(local.mirrored)
                        {
                            key = Game.mirrorKey(held);
                        }

                        // Codes 3 and 11 steer with 0, and codes 4 and 13 steer with 1. Each steer
                        // is confirmed, just as in onKeyPressed.
                        switch(key)
                        {
                            case 3:
                            case 11:
                                Game.steer(0, local.board);
                                
                                Game.confirmTurn(local);
                                
                                break;
                            
                            case 4:
                            case 13:
                                Game.steer(1, local.board);
                                
                                Game.confirmTurn(local);
                                
                                break;
                            
                            default:
                                break;
                        }
                    }
                }
            }
            
            int kind = this.session.players[0].board.kind;
            
            // For board kinds 2 and 4 the hint route is shown only while a route is set and the board
            // panel is not busy.
            if(kind == 2 || kind == 4)
            {
                if(
                    this.hintPanel.route != null && 
                    !Game.isPanelBusy(this.boardPanels[0])
                )
                {
                    Game.setVisible(true, this.hintPanel);
                }
                Game.layoutPanel(this.hintPanel);
                Game.layoutPanel(this.routePanel);
            }
            
            // In mode 4 the rival panel is laid out each racing frame when the rival board is of
            // kind 5, matching the setup in setUpRace.
            if(
                this.session.mode == 4 && 
                this.session.players[1].board.kind == 5
            )
            {
                Game.layoutPanel(this.rivalPanel);
            }
            
            // Only sessions with a clock step the clock label.
            if(
                Game.hasClock(this.session) && 
                this.session.players[0].board.time - this.clockMark > 1000
            )
            {
                // Advances at most one 1000 step per frame, so a larger jump in board.time is caught
                // up over several frames. Starting from the constructor's -1000, the first step
                // fires as soon as board.time is above 0.
                this.clockMark += 1000;
                
                Game.updateClock(this);
            }
        }
        // The base update runs after everything above, and also when the screen is not racing.
        super.updateRace(inputKey, delta);
    }

    /**
     * Handles a key-up during racing. It first updates the repeat buffer and the held sides. It
     * then clears the soft drop for codes 2 and 15, after the same mirroring the press used. Every
     * other key goes to the base input with keyUp true.
     */
    private boolean onKeyReleased(int keyCode)
    {
        //  a matching key-up ends the repeat
        
        if(keyCode == this.repeatKey) 
        { 
            this.repeatKey = 0; 
        }
        
        // Only the four move codes change the held state, so side is always 0 or 1 here.
        if(
            keyCode == 3 || 
            keyCode == 11 || 
            keyCode == 4 || 
            keyCode == 13
        )
        {
            int side = 2;
            
            switch(keyCode)
            {
                case 3:
                case 11:
                    side = 0;
                    break;
                
                case 4:
                case 13:
                    side = 1;
                    break;
                
                default:
                    break;
            }
            
            this.buttonHeld[side] = false;
            
            //  the other side is still held, so buffer it again
            if(this.buttonHeld[side == 1 ? 0 : 1])
            {
                // Buffered as the main code 3 or 4. The repeat switch treats these the same as the
                // alternate codes 11 and 13, and the repeat timer keeps its current value.
                this.repeatKey = side == 1 ? 3 : 4;
            }
        }
        
        Player player = this.session.players[0];
        
        boolean handled = false;
        
        // Mirroring uses the flag stored at the last press; it is not recomputed from the
        // orientation.
        if(player.inputMode == 1)
        {
            int key = keyCode;
            
            if(player.mirrored)
            {
                key = Game.mirrorKey(keyCode);
            }
            
            switch(key)
            {
                case 2:
                case 15:
                    // A release is mirrored the same way as its press, so the soft drop is cleared on
                    // whichever code set it.
                    Game.setSoftDrop(false, player.board);
                    
                    handled = true;
                    
                    break;
                
                default:
                    break;
            }
        }
        
        if(handled) { return true; }
        
        // Keys not handled here go to the base handler as releases.
        return super.handleInput(keyCode, true);
    }

    /**
     * Handles a key-down during racing. Move codes update the repeat buffer and the held sides,
     * and pressing both sides at once swallows the key. For input mode 1 on board kinds 2 and 4,
     * the possibly mirrored key drops, steers, swaps or commits a move. Anything not handled goes
     * to the base input.
     */
    private boolean onKeyPressed(int keyCode)
    {
        //  a move key press starts the repeat
        
        if(
            keyCode == 3 || 
            keyCode == 11 || 
            keyCode == 4 || 
            keyCode == 13
        )
        {
            // Each move press restarts the 300 ms repeat delay with this key.
            this.repeatKey = keyCode;
            this.repeatTimer = 300;
            
            int side = 2;
            
            switch(keyCode)
            {
                case 3:
                case 11:
                    side = 0;
                    break;
                
                case 4:
                case 13:
                    side = 1;
                    break;
                
                default:
                    break;
            }
            
            this.buttonHeld[side] = true;
            
            int otherSide = (side == 1) ? 0 : 1;
            
            // With the other side already held, the repeat is cancelled and the press is swallowed
            // before any steering. Holding left and then pressing right therefore moves nothing.
            if(this.buttonHeld[otherSide])
            {
                this.repeatKey = 0;
                
                return true;
            }
        }
        
        Player player = this.session.players[0];
        
        boolean handled = false;
        
        if(player.inputMode == 1)
        {
            int key = keyCode;
            
            int kind = player.board.kind;
            
            if(kind == 2 || kind == 4)
            {
                handled = true;
                
                // The mirror flag is refreshed from orientation 2 on every handled press. The
                // repeat step and onKeyReleased reuse the stored flag.
                player.mirrored = player.orientation == 2;
                
                if(player.mirrored)
                {
                    key = Game.mirrorKey(keyCode);
                }
                
                switch(key)
                {
                    case 1:
                    case 9:
                        // Codes 1 and 9 hard drop, and codes 2 and 15 start a soft drop that
                        // onKeyReleased clears.
                        Game.hardDrop(player.board);
                        break;
                    
                    case 2:
                    case 15:
                        Game.setSoftDrop(true, player.board);
                        break;
                    
                    case 3:
                    case 11:
                        Game.steer(0, player.board);
                        
                        Game.confirmTurn(player);
                        break;
                    
                    case 4:
                    case 13:
                        Game.steer(1, player.board);
                        
                        Game.confirmTurn(player);
                        break;
                    
                    case 7:
                        // The swap is refused in orientation 3 and in mode 4.
                        if(player.orientation != 3 && player.session.mode != 4)
                        {
                            Game board = player.board;

                            //  swap the current and the alternative route
                            if(board.canSwap)
                            {
                                // With no alternative route yet, the current route becomes the
                                // alternative and a new one is created for the board.
                                if(board.altRoute == null)
                                {
                                    board.altRoute = board.route;
                                    board.route = Game.createRoute(board);
                                }
                                else
                                {
                                    Route swap = board.altRoute;
                                    board.altRoute = board.route;
                                    board.route = swap;
                                }

                                // The route that became the alternative goes back to column 4, row
                                // 19 and direction 0, with blocked and done cleared.
                                Route altRoute = board.altRoute;

                                altRoute.column = 4;

                                altRoute.row = 19;

                                altRoute.blocked = false;

                                altRoute.done = false;

                                board.altRoute.direction = 0;

                                // Events 6 and 2 are logged at the board's time. The swap cooldown
                                // of 500 is set, and canSwap is cleared, so further presses do
                                // nothing until canSwap is set again.
                                Game.logEvent(6, board.time, board.log);

                                Game.logEvent(2, board.time, board.log);

                                board.swapCooldown = 500;

                                board.canSwap = false;
                            }
                        }
                        break;
                    
                    case 8:
                    case 16:
                    case 17:
                        // Steer 3 for codes 8, 16 and 17, then the move is committed.
                        Game.steer(3, player.board);
                        
                        Game.commitMove(player);

                        // events[14] makes the next updateRace scroll routePanel and hintPanel.
                        player.events[14] = true;
                        break;
                    
                    case 10:
                    case 12:
                    case 14:
                    case 18:
                    case 20:
                        // Steer 2 for codes 10, 12, 14, 18 and 20, then the move is committed.
                        Game.steer(2, player.board);

                        Game.commitMove(player);

                        player.events[14] = true;
                        break;
                    
                    default:
                        // An unlisted key leaves handled false, so the base handler receives it as
                        // a press.
                        handled = false;
                        break;
                }
            }
        }
        
        if(handled) { return true; }
        
        return super.handleInput(keyCode, false);
    }

    /**
     * Always returns false.
     */
    public final boolean isLocked()
    { 
        return false; 
    }

    /**
     * Builds the race display before the first updateRace. It enables features 5 and 6, runs the
     * base setup, and takes over the key map and the clock timer. It then wraps marker sprites,
     * creates labels and panels according to the session mode, and decides whether the race is
     * resumed. Finally it sets the start and turn gauges, the score, row and time markers, and the
     * intro transitions. tearDownRace reverses the key map, the clock timer and the panels.
     */
    public final void setUpRace()
    {
        GameContext context = Game.app.context;
        
        Game.enableFeature((byte) 6, context);
        Game.enableFeature((byte) 5, context);
        
        super.setUpRace();
        
        // Pressed keys 0 to 25 are cleared and the pressed count is zeroed before mapping.
        Game.clearArray(context.pressedKeys, 0, 26);
        
        context.pressedCount = 0;
        
        // Unmapped codes 0 to 25 are mapped to themselves. tearDownRace clears only the entries
        // that still equal their own index.
        for(short k = 0; k < 26; k++)
        {
            if(context.keyMap[k] == 0) { context.keyMap[k] = k; }
        }
        
        // Codes 11 and 13 are mapped with 3 and 4, the codes the move handlers treat as their
        // pairs. tearDownRace maps them with 0.
        Game.mapKey(11, 3, Game.app.context);
        
        Game.mapKey(13, 4, Game.app.context);
        
        Game.resetInput(this);
        
        // The shared clock timer is paused and handed to the pool, and the menu bar is hidden.
        // tearDownRace registers and unpauses the timer and shows the bar again.
        context.clockTimer.paused = true;
        
        Game.setTimer(context.clockTimer, Game.app.context.timerPool);
        
        Game.setVisible(false, context.menuBar);
        
        for(int i = 0; i < 6; i++)
        {
            Animation clip = (Animation) Game.getResource(130 + i, this.resources);
            
            Widget source = (Widget) Game.getResource(136 + i, this.resources);
            
            // Each mark gets a new wrapper panel sized like its source sprite and placed with
            // swapElement and wrapElement, then given animation 130 + i. tearDownRace swaps each
            // wrapper with its first child.
            this.leftMarks[i] = new Panel(3);
            
            Game.setSize(source.width, source.height, this.leftMarks[i]);
            
            Game.swapElement(source, this.leftMarks[i]);
            
            Game.wrapElement(this.leftMarks[i], source);
            
            Game.addAnimation(this.leftMarks[i], 103, clip);
        }
        
        // Through loopTimer, resource 128 gets elapsed 1167 and resource 129 gets 2334. The field
        // is then reassigned to resource 127 and unpaused.
        for(int i = 0; i < 2; i++)
        {
            this.loopTimer = (Timer) Game.getResource(128 + i, this.resources);
            
            this.loopTimer.elapsed = (i + 1) * 1167;
        }
        
        this.loopTimer = Game.getTimer(this.resources, 127);
        
        this.loopTimer.paused = false;
        
        for(int i = 0; i < 4; i++)
        {
            Widget source = (Widget) Game.getResource(157 + i, this.resources);
            
            Animation clip = (Animation) Game.getResource(153 + i, this.resources);
            
            this.rightMarks[i] = new Panel(3);
            
            Game.setSize(source.width, source.height, this.rightMarks[i]);
            
            Game.swapElement(source, this.rightMarks[i]);
            
            Game.wrapElement(this.rightMarks[i], source);
            
            Game.addAnimation(this.rightMarks[i], 103, clip);
        }
        
        for(int i = 0; i < 2; i++)
        {
            this.steerGauges[i] = (Timer) Game.getResource(151 + i, this.resources);
            
            // Both steer gauges are synced at setup.
            this.steerGauges[i].sync(0, 0);
        }
        
        if(this.session.mode == 5)
        {
            // A campaign is resumed unless its stage is 1. A fresh campaign start sets stage 2,
            // which phase 0 and the lane setup below read.
            this.resumed = this.session.stage != 1;
            
            if(!this.resumed)
            {
                this.session.stage = 2;
            }
        }
        else
        {
            // Outside mode 5, time already on the board's clock means a resumed race. The intro
            // transitions, start gauge and start animations are then skipped.
            this.resumed = this.session.players[0].board.time != 0;
        }
        
        Sprite playerBG = (Sprite) Game.getResource(1, this.resources);
        
        Sprite opponentBG = (Sprite) Game.getResource(6, this.resources);
        
        this.energyGauge = Game.getTimer(this.resources, 97);
        
        // Resource 5 stays visible only in mode 3.
        if(this.session.mode != 3)
        {
            Game.setVisible(false, (Element) Game.getResource(5, this.resources));
        }
        
        this.introLabel = (Animation) Game.getResource(53, this.resources);
        
        this.stageBanner = (Animation) Game.getResource(99, this.resources);
        
        this.countdown = Game.getTimer(this.resources, 100);
        
        Game.setVisible(false, this.stageBanner);
        
        this.progressLabel = (Animation) Game.getResource(60, this.resources);
        
        for(int i = 0; i < 8; i++)
        {
            this.bannerTexts[i] = (NullTermBytes) Game.getResource(11 + i, this.resources);
        }
        
        this.hintTimer = Game.getTimer(this.resources, 184);
        
        this.auxTimer = (Timer) Game.getResource(200, this.resources);
        
        Widget floorSource = (Sprite) Game.getResource(185, this.resources);
        
        this.floorPanel = new Panel(3);
        
        Game.setSize(floorSource.width, floorSource.height, this.floorPanel);
        
        Game.swapElement(floorSource, this.floorPanel);
        
        Game.wrapElement(this.floorPanel, floorSource);
        
        for(int i = 0; i < 2; i++)
        {
            Animation floorAnimation = (Animation) Game.getResource(198 + i, this.resources);
            
            Game.addAnimation(this.floorPanel, 103, floorAnimation);
        }
        
        // Counts the HUD labels created, which decides how many label frames from resource 54 on
        // are shown. With a level and a clock in mode 0, labels take slots 0 to 3 and frames 54 to
        // 57 are shown.
        int labelCount = 0;
        
        if(this.session.mode == 4)
        {
            // Mode 4 has two labels. The player label and caption 57 are set to mode 2, and the
            // rival label and caption 59 to mode 0. Each is relaid out only when its mode actually
            // changes.
            this.playerLabel = Game.createLabel(0, 65, this);
            
            Animation first = this.playerLabel;
            
            if(first.mode != 2)
            {
                first.mode = 2;

                Game.relayout(first);
            }
            
            Animation firstCaption = (Animation) Game.getResource(57, this.resources);
            
            if(firstCaption.mode != 2)
            {
                firstCaption.mode = 2;
                
                Game.relayout(firstCaption);
            }
            
            this.rivalScoreLabel = Game.createLabel(1, 65, this);
            
            Animation second = this.rivalScoreLabel;
            
            if(second.mode != 0)
            {
                second.mode = 0;
                
                Game.relayout(second);
            }
            
            Animation secondCaption = (Animation) Game.getResource(59, this.resources);
            
            if(secondCaption.mode != 0)
            {
                secondCaption.mode = 0;
                
                Game.relayout(secondCaption);
            }
            
            labelCount = 2;
            
            Animation bestLabel = (Animation) Game.getResource(70, this.resources);
            
            Game.setText(new NullTermBytes((NullTermBytes) Game.getResource(67, this.resources)), bestLabel);
            
            this.timeLeftLabel = (Animation) Game.getResource(87, this.resources);
            
            this.bestScoreLabel = (Animation) Game.getResource(85, this.resources);
            
            // For each player, three resources are shown from 88 + player * 6 / 2. Player 0 shows
            // 88 to 90 and player 1 shows 91 to 93.
            for(int player = 0; player < Game.getPlayerCount(this.session); player++)
            {
                for(int k = 0; k < 3; k++)
                {
                    Game.setVisible(
                        true, 
                        (Element) Game.getResource(88 + player * 6 / 2 + k, this.resources)
                    );
                }
            }
            
            for(int i = 0; i < 6; i++)
            {
                Game.setVisible(
                    true, 
                    (Element) Game.getResource(203 + i, this.resources)
                );
            }
            
            this.duelTimer = Game.getTimer(this.resources, 84);
        }
        else
        {
            if(Game.hasLevel(this.session))
            {
                // Mode 3 takes its player label from resource 72 and does not count it, so frame
                // 54 is free for the next label.
                if(this.session.mode == 3)
                {
                    this.playerLabel = (Animation) Game.getResource(72, this.resources);
                }
                else
                {
                    this.playerLabel = Game.createLabel(0, 65, this);

                    labelCount = 1;
                }
            }
            
            if(Game.hasClock(this.session))
            {
                this.clockLabel = Game.createLabel(labelCount, 66, this);
                
                Game.updateClock(this);
                
                labelCount++;
            }
            
            if(this.session.mode == 5)
            {
                this.progressLabel = Game.createLabel(labelCount, 64, this);
                
                labelCount++;
            }
            
            if(this.session.mode == 2 || this.session.mode == 0)
            {
                this.progressLabel = Game.createLabel(labelCount, 63, this);
                
                labelCount++;
                
                if(this.session.mode == 0)
                {
                    this.targetLabel = Game.createLabel(labelCount, 68, this);
                    
                    labelCount++;
                }
            }
        }
        
        for(int i = 0; i < labelCount; i++)
        {
            Sprite labelFrame = (Sprite) Game.getResource(54 + i, this.resources);
            
            Game.setVisible(true, labelFrame);
            
            // In modes 3 and 4 each frame is placed at y 235. Frame 0 is also shifted 179 to the
            // right, with its child 0 hidden and child 1 shown.
            if(this.session.mode == 4 || this.session.mode == 3)
            {
                short x = labelFrame.posX;
                
                Game.setPosition(
                    (short) (x + (i == 0 ? 179 : 0)), 
                    (short) 235,
                    labelFrame
                );

                if(i == 0)
                {
                    Game.setVisible(false, Game.getChild(0, labelFrame));
                    
                    Game.setVisible(true, Game.getChild(1, labelFrame));
                }
            }
        }
        
        this.twoPlayerLabel = (Animation) Game.getResource(10, this.resources);
        
        if(Game.isTwoPlayer(this.session))
        {
            Game.setVisible(true, this.twoPlayerLabel);
            
            // In mode 4 the two-player label is moved to x 3 and then hidden, together with
            // resource 86.
            if(this.session.mode == 4)
            {
                Game.setPosition((short) 3, Game.getLabelY(this.twoPlayerLabel), this.twoPlayerLabel);
                
                Game.setVisible(false, (Element) Game.getResource(86, this.resources));
                
                Game.setVisible(false, this.twoPlayerLabel);
            }
        }
        else
        {
            Game.setVisible(false, this.twoPlayerLabel);
        }
        
        this.hudTimer = Game.getTimer(this.resources, 45);
        
        if(this.session.mode == 3)
        {
            this.hudTimer.paused = false;
        }
        
        this.playerSprite = (Element) Game.getResource(50, this.resources);
        
        Game.setVisible(false, this.playerSprite);
        
        for(int i = 0; i < 2; i++)
        {
            Widget source = (Sprite) Game.getResource(51 + i, this.resources);
            
            this.sidePanels[i] = new Panel(3);
            
            Game.setSize(source.width, source.height, this.sidePanels[i]);
            
            Game.swapElement(source, this.sidePanels[i]);
            
            Game.wrapElement(this.sidePanels[i], source);
            
            Game.setVisible(false, this.sidePanels[i]);
            
            // The side panel gauges come from resources 43 and 44, and their animations from 46
            // and 47.
            this.sidePanelGauges[i] = Game.getTimer(this.resources, 43 + i);
            
            Animation sideAnimation = (Animation) Game.getResource(46 + i, this.resources);
            
            Game.addAnimation(this.sidePanels[i], 103, sideAnimation);
        }
        
        boolean firstClearedFour = Game.clearedFourRows((byte) 0, this.session);
        
        // The four-rows display shows when either player has already cleared four rows. Player 0
        // takes precedence for picking the effect.
        if(firstClearedFour || Game.clearedFourRows((byte) 1, this.session))
        {
            Game.showFourRows(true, this);
            
            // 200 is the elapsed value at which updateRace ends side panel effects. Presetting the
            // side panel gauge of the player who cleared four rows to it starts the effect at its end.
            Game.startEffect((byte) (firstClearedFour ? 6 : 7), this);
            
            this.sidePanelGauges[firstClearedFour ? 0 : 1].elapsed = 200;
        }
        
        Skin boardSkin = Game.loadSkin((byte) 36, true, context);
        
        // The player's board panel uses skin 36 and the board's layout, and is parented to the
        // player background.
        this.boardPanels[0] = new Panel(this.session.players[0].board.layout, boardSkin, true, 4);
        
        Game.addChild(playerBG, this.boardPanels[0]);
        
        this.endGauge = (Timer) Game.getResource(30, this.resources);
        
        Skin panelSkin = Game.loadSkin((byte) 33, true, context);
        
        this.hardDropTimer = (Timer) Game.getResource(164, this.resources);
        
        this.hardDropAnimation = (Animation) Game.getResource(165, this.resources);
        
        // The hard-drop panel uses the shared panel skin, with animation 165 attached.
        this.hardDropPanel = new Panel(panelSkin, 6, 0);
        
        Game.addChild(playerBG, this.hardDropPanel);
        
        Game.addAnimation(this.hardDropPanel, 1, this.hardDropAnimation);
        
        if(this.session.mode == 3)
        {
            this.brakeGauge = (Timer) Game.getResource(202, this.resources);
            
            Game.registerTimer(this.brakeGauge);
        }
        
        if(this.session.mode == 4)
        {
            this.dragGauge = (Timer) Game.getResource(94, this.resources);
            
            Game.registerTimer(this.dragGauge);
            
            Animation kindLabel = (Animation) Game.getResource(95, this.resources);
            
            Game.setText(new NullTermBytes(this.session.kind), kindLabel);
        }
        
        if(Game.isTwoPlayer(this.session))
        {
            boolean campaign = this.session.mode == 5;
            
            if(!campaign)
            {
                if(this.session.mode == 4)
                {
                    // Mode 4 shares one panel for both players. tearDownRace destroys boardPanels[1]
                    // only in mode 3, so the shared panel is not destroyed twice.
                    this.boardPanels[1] = this.boardPanels[0];
                }
                else
                {
                    Skin rivalSkin = Game.loadSkin((byte) 34, true, context);
                    
                    this.boardPanels[1] = new Panel(this.session.players[1].board.layout, rivalSkin, 4);
                    
                    Game.addChild(opponentBG, this.boardPanels[1]);
                }
            }
        }
        
        // The rival panel is always created, but it stays visible only in mode 4 with a rival
        // board of kind 5.
        this.rivalPanel = new Panel(panelSkin, 7, 0);
        
        Game.addChild(playerBG, this.rivalPanel);
        
        if(
            this.session.mode == 4 && 
            this.session.players[1].board.kind == 5
        )
        {
            Game.showRoute(this.session.players[1].board.path, true, this.rivalPanel);
            
            Game.layoutPanel(this.rivalPanel);
        }
        else
        {
            Game.setVisible(false, this.rivalPanel);
        }
        
        this.hintPanel = new Panel(panelSkin, 7, 0);
        
        Game.addChild(playerBG, this.hintPanel);
        
        this.routePanel = new Panel(panelSkin, 4, 0);
        
        Game.addChild(playerBG, this.routePanel);
        
        Route route = this.session.players[0].board.route;
        
        // The route is shown only when it exists and is not done. The hint also needs this to be
        // true.
        boolean routeShown = route != null && !route.done;
        
        if(routeShown)
        {
            Game.showRoute(route, false, this.routePanel);
            
            Game.layoutPanel(this.routePanel);
        }
        
        if(this.session.hintsEnabled)
        {
            // The hint shows only when hints are enabled, the stage is not 2 and a route is shown.
            if(this.session.stage != 2 && routeShown)
            {
                Game.showRoute(Game.getHintRoute(this.session.players[0]), true, this.hintPanel);
                
                Game.layoutPanel(this.hintPanel);
            }
            else
            {
                Game.setVisible(false, this.hintPanel);
            }
        }
        else
        {
            Game.setVisible(false, this.hintPanel);
        }
        
        Sprite altGroup = (Sprite) Game.getResource(9, this.resources);
        
        this.altRoutePanel = new Panel(panelSkin, 0);
        
        Game.addChild(altGroup, this.altRoutePanel);
        
        Route held = this.session.players[0].board.altRoute;
        
        // The alternative route panel stays hidden when the board holds no alternative route.
        if(held == null)
        {
            Game.setVisible(false, this.altRoutePanel);
        }
        else
        {
            Game.showRoute(held, false, this.altRoutePanel);
        }
        
        Timer flashTimer = (Timer) Game.getResource(48, this.resources);
        
        // The lock flash panel uses skin 35 and timer 48. It sits inside lockFlashFrame under the
        // player background, and the frame carries animation 49.
        this.lockFlashPanel = new Panel(Game.loadSkin((byte) 35, true, context), 5, flashTimer, 0);
        
        this.lockFlashFrame = new Panel(3);
        
        Game.addChild(playerBG, this.lockFlashFrame);
        
        Game.addChild(this.lockFlashFrame, this.lockFlashPanel);
        
        Animation frameAnimation = (Animation) Game.getResource(49, this.resources);
        
        Game.addAnimation(this.lockFlashFrame, 103, frameAnimation);
        
        this.queueGauge = Game.getTimer(this.resources, 32);
        
        int panelCount = Game.getPanelCount(this);

        for(int i = 0; i < 2; i++)
        {
            this.pieceFrameTimers[i] = Game.getTimer(this.resources, 41 + i);
            
            this.pieceFrames[i] = (Sprite) Game.getResource(39 + i, this.resources);
        }
        
        // Each lane builds four slot panels. Slot y positions are 0, 55, 93 and 131, since slot 2
        // is 55 + 38 and slot 3 is 55 + 2 * 38.
        for(int lane = 0; lane < panelCount; lane++)
        {
            Sprite laneGroup = (Sprite) Game.getResource(7 + lane, this.resources);
            
            for(int slot = 0; slot < 4; slot++)
            {
                this.slotPanels[lane][slot] = new Panel(panelSkin, -1 + slot, 0);
                
                Game.addChild(laneGroup, this.slotPanels[lane][slot]);
                
                Game.setPosition(
                    (short) 0, 
                    (slot <= 1) ? 
                        (short) (slot * 55) : 
                        (short) (55 + (slot - 1) * 38),
                    this.slotPanels[lane][slot]
                );
                
                // Mode 3 adds animations 106 to 109 and mode 4 adds 73 + lane * 4 + slot. Fresh
                // races and all campaign races add 26 to 29.
                if(this.session.mode == 3)
                {
                    Animation slotAnimation = (Animation) Game.getResource(106 + slot, this.resources);
                    
                    Game.addAnimation(this.slotPanels[lane][slot], 5, slotAnimation);
                }
                
                if(this.session.mode == 4)
                {
                    Animation slotAnimation = (Animation) Game.getResource(73 + lane * 4 + slot, this.resources);
                    
                    Game.addAnimation(this.slotPanels[lane][slot], 200, slotAnimation);
                }
                
                if(!this.resumed || this.session.mode == 5)
                {
                    Animation slotAnimation = (Animation) Game.getResource(26 + slot, this.resources);
                    
                    Game.addAnimation(this.slotPanels[lane][slot], 5, slotAnimation);
                }
            }
            
            boolean secondStage = this.session.stage == 2;
            
            // Lanes are reset unless the stage is 2. A lane group is hidden in stage 2, or in a
            // fresh duel until its turn begins.
            if(!secondStage)
            {
                Game.resetLane((byte) lane, this);
            }
            
            if(
                this.session.stage == 2 ||
                this.session.mode == 4 && !this.resumed
            )
            {
                Game.setVisible(false, laneGroup);
            }
        }
        
        Game.setVisible(this.slotPanels[0][0].route != null, this.pieceFrames[0]);
        
        Game.setVisible(
            this.altRoutePanel.route != null || this.session.mode == 4, 
            this.pieceFrames[1]
        );
        
        this.bannerTimer = (Timer) Game.getResource(150, this.resources);
        
        Game.getResource(7, this.resources);
        
        this.resultLabel = (Animation) Game.getResource(111, this.resources);
        
        this.fourRowsFrame = (Sprite) Game.getResource(110, this.resources);
        
        this.scoreLabel = (Animation) Game.getResource(96, this.resources);
        
        // In mode 3 both lanes start ready. events[9] later marks them not ready.
        if(this.session.mode == 3)
        {
            Game.setLaneReady((byte) 0, true, this);
            
            Game.setLaneReady((byte) 1, true, this);
        }
        
        // At any level other than 5, the boost gauge starts at 980, the value where updateRace
        // pauses it.
        if(this.mapLevel != 5)
        {
            this.boostGauge.elapsed = 980;

            this.boostGauge.sync(0, 0);
        }
        
        if(!this.resumed)
        {
            int startID = 0;
            
            if(this.session.mode == 5 || this.session.mode == 4)
            {
                startID = 1;
            }
            
            // Modes 4 and 5 use start gauge resource 25, the others 24. updateRace ends action 2
            // when this gauge reaches 640.
            this.startGauge = (Timer) Game.getResource(24 + startID, this.resources);
            
            this.startGauge.elapsed = 0;
            
            this.startGauge.sync(0, 0);
            
            Timer gauge = this.startGauge;
            
            gauge.elapsed = 0;
            
            gauge.paused = true;
        }
        
        if(this.session.mode == 5)
        {
            if(this.session.stage == 2)
            {
                // Stage 2 of mode 5 starts with the route cleared and the board reset to the session's
                // garbage rows.
                Game.showRoute(null, false, this.routePanel);

                // The board, its player display and its panel are rebuilt before play.
                Game.resetBoard(this.session.garbageRows, this.session.players[0].board);
                
                Game.refreshPlayer((byte) 0, this);
                
                Game.resetPanel(this.boardPanels[0]);
            }
            
            this.roundGauge = (Timer) Game.getResource(166, this.resources);
            
            this.nextRoundTimer = (Timer) Game.getResource(167, this.resources);
        }
        
        if(this.session.mode == 4)
        {
            // A duel with no time on the board starts from a best score of 0.
            this.bestScore = this.session.players[0].board.time == 0 ? 
                0 : Game.getBestScore(this.session);
            
            this.turnGauge = (Timer) Game.getResource(81, this.resources);
            
            this.turnGaugeCopy = (Timer) Game.getResource(83, this.resources);
            
            byte round = (byte) this.session.round;
            
            this.firstLaneTurn = round == 0;
            
            Game.setLaneOpen((byte) this.session.round, true, this);
            
            this.resumedDuel = this.resumed;
            
            // A fresh duel starts both turn gauges at 825, the duel's end point. A
            // resumed one starts at 0 in round 0 and at 1650 otherwise, the two end points that
            // updateRace checks for actions 13 and 12.
            int turnStart = !this.resumedDuel ? 825 : (round == 0 ? 0 : 1650);
            
            Game.setTimer(this.turnGaugeCopy, turnStart);
            
            Game.setTimer(this.turnGauge, turnStart);
        }
        
        this.timeGauge = (Timer) Game.getResource(112, this.resources);
        
        for(int i = 0; i < 3; i++)
        {
            this.rivalGauges[i] = (Timer) Game.getResource(161 + i, this.resources);
        }
        
        // Picks the first threshold above the points. 499 gives 500, 500 gives 1000, and 1000
        // gives 5000. 12000 steps through 10000 to 15000, while exactly 5000 stays 5000 because
        // the loop needs a strict less-than.
        if(this.session.mode == 0)
        {
            int points = this.session.players[0].board.points;
            
            if(points < 500)
            {
                this.targetScore = 500;
            }
            else if(points < 1000)
            {
                this.targetScore = 1000;
            }
            else
            {
                this.targetScore = 5000;
                
                while(this.targetScore < points)
                {
                    this.targetScore += 5000;
                }
            }
        }
        
        if(this.session.mode == 2 || this.session.mode == 0)
        {
            int rowsCleared = this.session.players[0].board.rowsCleared;
            
            if(this.session.mode == 2)
            {
                this.rowMarker = -40;
            }
            
            // Moves to the first multiple of 10 above the rows cleared. Mode 2 counts up from -40 and
            // mode 0 from the constructor's 10. 37 rows cleared give 40, and 40 rows cleared
            // give 50.
            while(this.rowMarker <= rowsCleared)
            {
                this.rowMarker += 10;
            }
        }
        
        // Finds the highest 30000 step below the time remaining, then adds 999. In mode 1, 120000
        // remaining gives 90999 and 50000 gives 30999. When it falls to 0, over 10999 remaining
        // gives 10999; 20000 remaining gives 10999 and 5000 gives 999.
        if(this.session.mode == 1 || this.session.mode == 3)
        {
            this.timedRace = true;
            
            this.timeMarker = 90000;
            
            if(this.session.mode == 3)
            {
                this.timeMarker = 120000;
            }
            
            int remaining = this.session.timeLimit - this.session.players[0].board.time;
            
            while(this.timeMarker >= remaining)
            {
                this.timeMarker -= 30000;
            }
            
            if(this.timeMarker == 0 && remaining > 10999)
            {
                this.timeMarker = 10999;
            }
            else
            {
                this.timeMarker += 999;
            }
        }
        
        if(this.session.mode == 5)
        {
            Game.updateRounds(this);
        }
        
        // The level shows from the start of play, not only from the first level-up.
        if(Game.hasLevel(this.session)) { Game.updateLevel(this); }
        
        // Score and timer display are drawn once at setup so the HUD is complete before the first
        // frame.
        Game.updateScore(this);
        
        Game.updateTimerDisplay(this);
        
        if(!this.resumed)
        {
            // A fresh race fades in the intro label and resources 4, 69 and 70 over 500 ms with
            // the default easing, and sets the transition duration to match.
            Easing easing = Game.defaultEasing();
            
            Game.addTransition(new Transition(this.introLabel, easing, 500), this.transitionTimer);
            
            Game.addTransition(new Transition((Animation) Game.getResource(4, this.resources), easing, 500), this.transitionTimer);
            
            Game.addTransition(new Transition((Animation) Game.getResource(69, this.resources), easing, 500), this.transitionTimer);
            
            Game.addTransition(new Transition((Animation) Game.getResource(70, this.resources), easing, 500), this.transitionTimer);
            
            this.transitionDuration = 500;
        }
        
        // Player 0 is refreshed outside mode 4 and player 1 only in mode 3, matching the refresh
        // rules for events[15] in updateRace.
        if(this.session.mode != 4)
        {
            Game.refreshPlayer((byte) 0, this);
        }
        
        if(this.session.mode == 3)
        {
            Game.refreshPlayer((byte) 1, this);
        }
    }

    /**
     * Undoes setUpRace. It restores the key map and, while boardPanels[0] exists, hands the
     * screen's timers to the pool, swaps wrapper panels back and detaches every panel. It then
     * restores the clock timer and menu bar. The base teardown runs whether or not the guarded
     * release ran.
     */
    public final void tearDownRace()
    {
        GameContext context = Game.app.context;
        
        // Same range as setUpRace: pressed keys 0 to 25 are cleared, and only identity mappings
        // are removed, so mappings changed elsewhere in the meantime stay.
        Game.clearArray(context.pressedKeys, 0, 26);
        
        context.pressedCount = 0;
        
        for(short k = 0; k < 26; k++)
        {
            if(context.keyMap[k] == k) { context.keyMap[k] = 0; }
        }
        
        Game.mapKey(11, 0, Game.app.context);
        
        Game.mapKey(13, 0, Game.app.context);
        
        // Release runs only while the board panel from setUpRace exists. This method nulls it, so a
        // second call skips the release.
        if(this.boardPanels[0] != null)
        {
            // Each setTimer call with the timer pool returns a timer fetched in setUpRace.
            Game.setTimer(this.endGauge, Game.app.context.timerPool);
            
            Game.destroyPanel(this.lockFlashPanel);
            
            for(int i = 0; i < 2; i++)
            {
                // Each wrapper is swapped with its first child, the sprite it wrapped in
                // setUpRace, and then dropped.
                Game.swapElement(this.sidePanels[i], Game.getChild(0, this.sidePanels[i]));
                
                this.sidePanels[i] = null;
                
                Game.setTimer(this.sidePanelGauges[i], Game.app.context.timerPool);
                
                Game.setTimer(this.steerGauges[i], Game.app.context.timerPool);
            }
            
            Game.setTimer(this.hudTimer, Game.app.context.timerPool);
            
            for(int i = 0; i < 4; i++)
            {
                Game.swapElement(this.rightMarks[i], Game.getChild(0, this.rightMarks[i]));
                
                this.rightMarks[i] = null;
            }
            
            // Panels are detached by passing null as the parent, then destroyed or dropped.
            Game.addChild(null, this.boardPanels[0]);
            
            Game.destroyPanel(this.boardPanels[0]);
            
            this.boardPanels[0] = null;
            
            // Only mode 3 has its own second board panel. In mode 4 boardPanels[1] is the same panel
            // as boardPanels[0], already destroyed above.
            if(this.session.mode == 3)
            {
                Game.addChild(null, this.boardPanels[1]);
                
                Game.destroyPanel(this.boardPanels[1]);
                
                this.boardPanels[1] = null;
            }
            
            // Index 1 is nulled in every mode, which also clears the mode 4 alias of the board
            // panel.
            this.boardPanels[1] = null;
            
            Game.addChild(null, this.routePanel);
            
            this.routePanel = null;
            
            Game.addChild(null, this.altRoutePanel);
            
            this.altRoutePanel = null;
            
            Game.addChild(null, this.hintPanel);
            
            this.hintPanel = null;
            
            Game.addChild(null, this.lockFlashFrame);
            
            this.lockFlashFrame = null;
            
            Game.addChild(null, this.rivalPanel);
            
            this.rivalPanel = null;
            
            int panelCount = Game.getPanelCount(this);
            
            // Uses the same getPanelCount as setUpRace, so exactly the slot panels it created are
            // detached.
            for(int lane = 0; lane < panelCount; lane++)
            {
                for(int slot = 0; slot < 4; slot++)
                {
                    Game.addChild(null, this.slotPanels[lane][slot]);
                    
                    this.slotPanels[lane][slot] = null;
                }
            }
            
            Game.setTimer(this.countdown, Game.app.context.timerPool);
            
            // The brake gauge exists only in mode 3, the drag gauge only in mode 4, and the start
            // gauge only in races that were not resumed.
            if(this.brakeGauge != null)
            {
                Game.setTimer(this.brakeGauge, Game.app.context.timerPool);
            }
            if(this.dragGauge != null)
            {
                Game.setTimer(this.dragGauge, Game.app.context.timerPool);
            }
            
            if(this.session.mode == 4)
            {
                Game.setTimer(this.duelTimer, Game.app.context.timerPool);
                
                Game.setTimer(this.turnGaugeCopy, Game.app.context.timerPool);
                
                Game.setTimer(this.turnGauge, Game.app.context.timerPool);
            }
            
            if(this.startGauge != null)
            {
                Game.setTimer(this.startGauge, Game.app.context.timerPool);
            }
            
            Game.setTimer(this.timeGauge, Game.app.context.timerPool);
            
            Game.setTimer(this.hintTimer, Game.app.context.timerPool);
            
            Game.setTimer(this.auxTimer, Game.app.context.timerPool);
            
            Game.swapElement(this.floorPanel, Game.getChild(0, this.floorPanel));
            
            this.floorPanel = null;
            
            for(int i = 0; i < 3; i++)
            {
                Game.setTimer(this.rivalGauges[i], Game.app.context.timerPool);
            }
            
            Game.setTimer(this.queueGauge, Game.app.context.timerPool);
            
            for(int i = 0; i < 2; i++)
            {
                Game.setTimer(this.pieceFrameTimers[i], Game.app.context.timerPool);
            }
            
            Game.setTimer(this.energyGauge, Game.app.context.timerPool);
            
            if(this.boostGauge != null)
            {
                Game.setTimer(this.boostGauge, Game.app.context.timerPool);
            }
            
            Game.setTimer(this.bannerTimer, Game.app.context.timerPool);
            
            for(int i = 0; i < 6; i++)
            {
                Game.swapElement(this.leftMarks[i], Game.getChild(0, this.leftMarks[i]));
                
                this.leftMarks[i] = null;
            }
            
            Game.setTimer(this.loopTimer, Game.app.context.timerPool);
            
            // The shared clock timer is registered and unpaused again, and the menu bar is shown.
            Game.registerTimer(context.clockTimer);
            
            context.clockTimer.paused = false;
            
            Game.setVisible(true, context.menuBar);
            
            Game.setTimer(this.hardDropTimer, Game.app.context.timerPool);
            
            Game.addChild(null, this.hardDropPanel);
            
            this.hardDropPanel = null;
            
            // The round and next-round timers exist only in mode 5.
            if(this.session.mode == 5)
            {
                Game.setTimer(this.roundGauge, Game.app.context.timerPool);
                
                Game.setTimer(this.nextRoundTimer, Game.app.context.timerPool);
            }
        }
        
        super.tearDownRace();
    }

    /**
     * Runs the base end first, then clears message 0. In mode 3, which this method reads from the
     * application's context game, it decides whether time ran out. In every mode it recomputes the
     * board highlight.
     */
    public final void onRaceEnd()
    {
        super.onRaceEnd();
        
        Game.showMessage(0, null, 0, this);
        
        if(Game.app.context.game.mode == 3)
        {
            // In mode 3 time is up once the board's time reaches the limit. Only then is the
            // clock label updated and both players redrawn.
            this.timeUp = this.session.players[0].board.time >= this.session.timeLimit;
            
            if(this.timeUp)
            {
                Game.updateClock(this);
            }
            
            if(this.timeUp)
            {
                Game.refreshPlayer((byte) 0, this);
                
                Game.refreshPlayer((byte) 1, this);
            }
        }
        
        // The highlight is set from isBoardHighlighted in every mode, whether true or false.
        this.boardPanels[0].highlight = Game.isBoardHighlighted(this);
    }
    
    /**
     * Only phase 3 uses the race key handlers, with keyUp choosing release or press. In any other
     * phase the repeat and held state are reset through resetInput and the base handler takes the
     * key.
     */
    public final boolean handleInput(int keyCode, boolean keyUp)
    {
        if(this.phase == 3)
        {
            if(keyUp) { return this.onKeyReleased(keyCode); }
                        
            return this.onKeyPressed(keyCode);
        }
        Game.resetInput(this);
        
        return super.handleInput(keyCode, keyUp);
    }

    /**
     * Creates all fixed-size arrays: 2 by 4 slot panels, 8 banner texts, and 2, 3, 4 or 6 entries
     * for the gauges and marks. It then sets the defaults that setUpRace and updateRace count
     * from.
     */
    public RaceScreen(byte id, Game session)
    {
        super(id, 0);
        
        this.slotPanels = new Panel[2][4];
        this.bannerTexts = new NullTermBytes[8];
        this.sidePanelGauges = new Timer[2];
        this.sidePanels = new Panel[2];
        this.steerGauges = new Timer[2];
        this.rightMarks = new Panel[4];
        this.rivalGauges = new Timer[3];
        this.leftMarks = new Panel[6];
        this.pieceFrameTimers = new Timer[2];
        this.pieceFrames = new Sprite[2];
        this.laneFlags = new boolean[2];
        this.buttonHeld = new boolean[2];
        
        this.session = session;
        this.sidePanelEffect = 0;
        // mapLevel 5 means the boost gauge runs down to 0. The -1000 clock mark lets the first
        // clock step fire as soon as time passes 0.
        this.mapLevel = 5;
        this.repeatTimer = 300;
        this.clockMark = -1000;
        this.repeatKey = 0;
        this.targetScore = 500;
        this.rowMarker = 10;
        this.timeMarker = 90000;
        this.modeCode = 0;
        this.firstLaneTurn = true;
        this.pendingAction = 0;
        this.phase = 0;
        
        for(int i = 0; i < 2; i++)
        {
            this.laneFlags[i] = false;
        }
        
        // Outside the campaign the stage is forced to 0. Mode 5 keeps its stage, which setUpRace
        // reads to decide whether the race is resumed.
        if(this.session.mode != 5)
        {
            this.session.stage = 0;
        }
        
        for(int i = 0; i < 2; i++)
        {
            this.buttonHeld[i] = false;
        }
    }

    /**
     * Returns true unless the base class handles and rejects the event. Event 2 is always reported
     * as handled, even when its conditions are not met.
     */
    public final boolean handleEvent(int eventID)
    {
        boolean handled = true;
        
        switch(eventID)
        {
            case 2:
                // In phase 7, event 2 dismisses the visible result banner. It shows the first slot
                // frame, reactivates the board, sets the stage to 0, resets lane 0, starts round
                // action 32 and clears the message.
                if(this.phase == 7 && this.stageBanner.visible)
                {
                    Game.setVisible(false, this.stageBanner);
                    
                    Game.setVisible(true, this.slotPanels[0][0].frame);
                    
                    Game.activatePanel(this.boardPanels[0]);
                    
                    this.session.stage = 0;
                    
                    Game.resetLane((byte) 0, this);
                    
                    Game.startEffect((byte) 32, this);
                    
                    Game.showMessage(0, null, 0, this);
                }
                break;
            
            case 21:
                // In phase 6, event 21 is passed on as 36, the event phase 6 raises to close the
                // screen.
                if(this.phase == 6)
                {
                    eventID = 36;
                }
                
                handled = super.handleEvent(eventID);
                break;
            
            default:
                handled = super.handleEvent(eventID);
                break;
        }
        
        return handled;
    }
}
