/*
 * Runs the arena fight screen. It starts a SyncController for the local monster and the opponent,
 * and on each frame render reads the controller's numeric state to show the action menu, a wait
 * prompt, a flight dialog or the animated replay of a round. buildScript turns a round's change
 * log into a stack of command hashtables. Each frame, runCommands moves commands into the
 * blinkers, attackQueue, counters, tickers and movers vectors until a "pause" is on top. Counters,
 * tickers, movers, gauges and blinkers marked "unpause" pop that pause when they finish, so the
 * script plays in order. After the fight, onKeyPress shows the result dialog and handleData spends
 * the experience on the monster, weapon or armour before leaving with an exit message.
 */
package de.bb.monster.handy.screens;

import de.bb.handy.audio.SoundPlayer;
import de.bb.handy.graphics.GameIcon;
import de.bb.handy.graphics.GraphicalMenu;
import de.bb.handy.graphics.GraphicsUtil;
import de.bb.handy.graphics.IconResource;
import de.bb.handy.graphics.ProgressBar;
import de.bb.handy.graphics.font.BitmapFont;
import de.bb.handy.gui.Attributes;
import de.bb.handy.gui.GuiCallback;
import de.bb.handy.gui.Popup;
import de.bb.monster.handy.MonsterMidlet;
import de.bb.monster.handy.engine.Artifact;
import de.bb.monster.handy.engine.ChangeEntry;
import de.bb.monster.handy.engine.Monster2;
import de.bb.monster.handy.engine.MonsterBot;
import de.bb.monster.handy.engine.NamedList;
import de.bb.monster.handy.engine.QuestSeries;
import de.bb.monster.handy.engine.Weapon;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The result, flight and level-up dialogs register this screen as their listener, and handleData
 * reacts to their input according to fightState.state.
 */
public final class FightScreen extends BaseScreen  implements GuiCallback
{
    /**
     * Text placed at the head of the result dialog. onKeyPress creates it at fight end, and it
     * holds the bot's name and a space after a win against a MonsterBot, otherwise nothing.
     * handleData reuses it to show the dialog again.
     */
    private StringBuffer fightLog;
    
    /**
     * The local monster from the game. Its victories, defeats, escapes and experience change after
     * the fight. buildScript compares an attacker's name with its name to pick the first fighter's
     * weapon.
     */
    private Monster2 hero;
    
    /**
     * Drives the fight. Its state field selects what render, onKeyPress and handleData do: 1
     * action choice, 5 round result, 4 key prompt, 60 end, 61 and 62 flight. Its syncEngine holds
     * both fighters and the round log.
     */
    private SyncController fightState;

    
    /**
     * Used by makeMover as the number of frames of one flight, so index 3 takes three times as
     * many frames as index 0.
     */
    private final static byte[] attackSteps =      { 10, 10, 20, 30 };    //  Anzahl der Schritte eines Movers je Spielgeschwindigkeit.
    /**
     * Amount added per frame to a rising counter, and subtracted per frame from a ticker's run
     * time and y position. Example: a ticker with run time 35 lasts 12 frames at step 3 and 35
     * frames at step 1.
     */
    private final static byte[] counterSteps =     { 3, 3, 2, 1 };
    /**
     * Percentage added to the attack gauge per frame. It fills from 0 to 100 in 9 frames at step
     * 12 and in 50 frames at step 2. In all four speed tables a higher index gives slower
     * animations.
     */
    private final static byte[] gaugeSteps =       { 12, 8, 4, 2 };
    private final static byte[] blinkOffsets =     { -2, -1, 0, 1 };      //  Wird zur Anzahl der Blinkvorgänge addiert, je Spielgeschwindigkeit.
    
    /**
     * Blinking icons with an optional caption. Several steps clear the whole vector:
     * removeBlinkers, a finished mover or ticker, key presses and state changes in render. A
     * blinker without "unpause" therefore lasts until one of these happens.
     */
    private Vector blinkers = new Vector();
    private Vector pendingTickers = new Vector();
    /**
     * Numbers that drift upward after their counter has finished.
     */
    private Vector tickers = new Vector();
    /**
     * Icons flying from a fighter into the effect rows of the centre column.
     */
    private Vector movers = new Vector();
    /**
     * Numbers counting up from 0 to a damage or heal value.
     */
    private Vector counters = new Vector();
    /**
     * Gauge animations. drawAttackers only advances the first element, so queued gauges play one
     * after another.
     */
    private Vector attackQueue = new Vector();
    
    /**
     * Health bars for the first and second fighter. drawHealth feeds them from healthValues, not
     * from the engine.
     */
    private ProgressBar playerGauge;
    private ProgressBar opponentGauge;
    private ProgressBar attackGauge;        //  Steuert die Balken mit Angriff und Verteidigung
    /**
     * Countdown bar shown with fightState.countdown in most states. createActionGauge replaces it
     * whenever its full value changes: the controller's timeout in state 1 and its turnTime in
     * state 4.
     */
    private ProgressBar actionGauge;
    
    /**
     * Pattern tiled by buildBackground. The separator is drawn over the centre on every frame.
     */
    private Image backgroundImage;
    private Image separatorImage;
    
    /**
     * Vertical distance between the four effect rows in the centre column. drawEffectRow and
     * makeMover both use it, so flights land on their row.
     */
    private int rowHeight;
    
    /**
     * Menu of the plain attack and the first fighter's active effects, rebuilt whenever state 1 is
     * entered.
     */
    private GraphicalMenu actionMenu;
    
    private Random random;
    
    
    /**
     * Experience won in the last fight: the advantageScore, or 0 for a win in an already finished
     * tutorial series. handleData adds it to the monster's experience, the weapon's power or the
     * armour's experience.
     */
    private int experience;
    /**
     * Health as displayed, keyed by getName(). It lags the engine values and changes only when a
     * "healthbar" command runs, so the bars drop after the hit animation.
     */
    private Hashtable healthValues;
    /**
     * Size to which buildBackground scales the portraits. imageWidth*2 also sets the wrap width of
     * the flight dialogs.
     */
    private int imageWidth = 120;
    private int imageHeight = 160;
    /**
     * Vertical centre of blinker captions, 16 px above the screen centre.
     */
    private int textY;
    /**
     * Game Speed setting minus one. It indexes the four speed tables, so the setting must lie
     * between 1 and 4.
     */
    private int speedIndex;
    /**
     * Copy of the engine log for the current round, taken when state 5 reports a change.
     */
    private NamedList effects;

    /**
     * Set by a "waitkey" command. The next key press clears it and pops the "pause" that command
     * pushed, letting the script go on.
     */
    private boolean waitingForKey;
    /**
     * True until buildResultDialog offers the weapon or armour. While it is true, handleData sends
     * any key to the monster branch.
     */
    private boolean noInvestment;
    
    /**
     * The round's script, with the first command on top. runCommands stops at a "pause" without
     * removing it. The animation that finishes, or a key press, pops it.
     */
    private Stack commandStack = new Stack();
    /**
     * Number fonts for damage and for healing. buildScript picks one per change entry and stores
     * it in each counter and ticker.
     */
    private BitmapFont damageFont;
    private BitmapFont healFont;
    /**
     * Message sent by handleData in state 60 after a level-up popup. The branch that showed the
     * popup sets it to EXIT, EXITWAFFE or EXITRUESTUNG.
     */
    private String exitCommand = "EXIT";

    /**
     * Images loaded by getIcon, keyed by icon name. Aliases of the same picture share one image.
     */
    private Hashtable iconCache;
    public FightScreen( final Graphics g )
    {
        super( g );
        random = new Random();
        random.setSeed( System.currentTimeMillis() );
    }
    
    public final void popupDrawn( final Popup p )
    {
    }
    
    /**
     * Sets up a fight. It creates and registers the SyncController and starts syncing, then loads
     * fonts, bars, images and positions for render and buildScript. The controller must exist
     * before the try block, because the bars, positions and health values read both fighters from
     * fightState.syncEngine.
     */
    public final void enter( final Attributes a )
    {
        super.enter(a);
        System.gc();
      // Timeouts apply only against a human opponent, not against a MonsterBot.
      final boolean withTimeout = !( ((MonsterScreen)a).gameData.opponent instanceof MonsterBot ); 
        // The local monster is passed before the opponent. The rest of the screen draws
        // firstFighter on the left and secondFighter on the right.
        fightState = new SyncController(((MonsterScreen)attributes).ready,
                ((MonsterScreen)attributes).game.monster,
                ((MonsterScreen)attributes).gameData.opponent, // Player 2 or MonsterBot
                ((MonsterScreen)attributes).gameData.peer,
                withTimeout);
        ((MonsterScreen)attributes).gameData.opponent.loadFrom(null);
        hero = ((MonsterScreen)attributes).game.monster;
        // Register the SyncController at the connection
        ((MonsterScreen)attributes).gameData.addHandler( fightState );
        
        fightState.startSync();
        
        // Example: a setting of 2 gives index 1, which means 10 mover frames, counter step 3,
        // gauge step 8 and one blink fewer than asked.
        speedIndex = Integer.parseInt(((MonsterScreen)attributes).game.settings.get("Game Speed").toString())-1; 
        
        try
        {
            setBackground(0,0,0);
            damageFont = createNumberFont(false);
            healFont = createNumberFont(true);
            waitingForKey = false;
            playerGauge = new ProgressBar(graphics);
            // Health bars sit left and right of the centre line, just below mid screen. Each is
            // configured with its fighter's health at entry, and drawHealth later feeds it the
            // displayed health.
            playerGauge.configure( 3, screenWidth/2 - 115 + 3, screenHeight/2-4 + 1, 104, 15, fightState.syncEngine.firstFighter.getHealth());
            opponentGauge = new ProgressBar(graphics);
            opponentGauge.configure( 3, screenWidth/2 + 8, screenHeight/2-4 + 1, 104, 15, fightState.syncEngine.secondFighter.getHealth());
            attackGauge = new ProgressBar(graphics);
            // The attack gauge runs from 0 to 100, matching the threshold at which drawAttackers
            // ends a gauge.
            attackGauge.configure( 1, screenWidth/2 - 100 + 5, screenHeight/2 - 16 - 9 + 3, 192, 14, 100);
            
            // Starts at a full value of 100 until state 1 or 4 resizes it to the controller's
            // timeout or turn time.
            createActionGauge( 100 );
            separatorImage = Image.createImage( "/screen/fight_trenner.png" );
            
            backgroundImage = Image.createImage( "/screen/muster.png" );

            iconCache = new Hashtable();
            // numberX holds a horizontal position per monster name, 60 px left or right of centre.
            // Counters and tickers appear there. If both monsters have the same name, the second
            // put replaces the first.
            numberX.put( fightState.syncEngine.firstFighter.getName(), ""+(screenWidth/2 - 60) );
            numberX.put( fightState.syncEngine.secondFighter.getName(), ""+(screenWidth/2 + 60) );
            
            // effectX places blinker icons and mover starts 68 px left or right of centre. Like
            // numberX it is keyed by fighter name, and makeBlinker and makeMover parse these
            // strings.
            effectX.put( fightState.syncEngine.firstFighter.getName(), ""+(screenWidth/2 - 68) );
            effectX.put( fightState.syncEngine.secondFighter.getName(), ""+(screenWidth/2 + 68) );
            
            textY = screenHeight/2-16;
            rowHeight = 20;
                    
            healthValues = new Hashtable();
            healthValues.put(fightState.syncEngine.firstFighter.getName(), new Integer( fightState.syncEngine.firstFighter.getHealth() ));
            healthValues.put(fightState.syncEngine.secondFighter.getName(), new Integer( fightState.syncEngine.secondFighter.getHealth() ));
            
            // Must come after backgroundImage, iconCache and fightState are set, since
            // buildBackground tiles the pattern and draws frame icons through getIcon.
            buildBackground();

            fightState.syncEngine.secondFighter.loadFrom(null);
            
            noInvestment = true;

            setTile( Image.createImage( "/screen/muster_idialog.png" ) );
        }
        catch ( IOException e )
        {
            System.out.println("[FIGHT] Konnte die Portraits nicht setzen!");
            e.printStackTrace();
        }
        // Items are added in render when state 1 reports a change.
        actionMenu = new GraphicalMenu( graphics, "Choose action" );
    }


    /**
     * Returns the image for an icon key, loading it from a resource on first use and caching it
     * under every alias of the same picture. For example, a first request for "STUN" also fills
     * "STUNUPGRADE". Besides the fixed keys, the two fighters' weapon names map to their weapon
     * images, and these names are checked only after all fixed keys. A key that matches nothing,
     * or a load that throws IOException, yields null and caches nothing for that key.
     */
    private Image getIcon(final String key)
    {
      Image ret = (Image) iconCache.get(key);
        try
        {
            if(ret == null)
            {
                if(key.equals("POSITIVE_EFFECT"))
                {
                    ret = Image.createImage( "/icons/icon_pos.png" );
                    iconCache.put("POSITIVE_EFFECT", ret);
                } else
                    if(key.equals("NEGATIVE_EFFECT"))
                    {
                        ret = Image.createImage( "/icons/icon_neg.png" );
                        iconCache.put("NEGATIVE_EFFECT", ret);
                    } else
                        if(key.equals("HEAL") || key.equals("HEAL_EFFECT"))
                        {
                            ret = Image.createImage( "/icons/icon_heal.png" );
                            iconCache.put("HEAL", ret);
                            iconCache.put("HEAL_EFFECT", ret);
                        } else
                            if(key.equals("SHIELD") || key.equals("REFLECTDMG"))
                            {
                                ret = Image.createImage( "/icons/icon_shield.png" );
                                iconCache.put("SHIELD", ret);
                                iconCache.put("REFLECTDMG", ret);
                            } else
                                if(key.equals("STUN") || key.equals("STUNUPGRADE"))
                                {
                                    ret = Image.createImage( "/icons/stun.png" );
                                    iconCache.put("STUN", ret);
                                    iconCache.put("STUNUPGRADE", ret);
                                } else
                                    if(key.equals("PARRY") || key.equals("DMG_EFFECT") || key.equals("DISARM"))
                                    {
                                        ret = Image.createImage( "/icons/fight32.png" );
                                        iconCache.put("PARRY", ret);
                                        iconCache.put("DMG_EFFECT", ret);
                                        iconCache.put("DISARM", ret);
                                    } else
                                        if(key.equals("CAUSE_DMG"))
                                        {
                                            ret = Image.createImage( "/icons/fight32.png" );
                                            iconCache.put("CAUSE_DMG", ret);
                                        } else
                                            if(key.equals("CAUSE_PSIDMG"))
                                            {
                                                ret = Image.createImage( "/icons/psi32.png" );
                                                iconCache.put("CAUSE_PSIDMG", ret);
                                            } else
                                                if(key.equals("POISON"))
                                                {
                                                    ret = Image.createImage( "/icons/icon_poison.png" );
                                                    iconCache.put("POISON", ret);
                                                } else
                                                    if(key.equals("DEAD"))
                                                    {
                                                        ret = Image.createImage( "/icons/pokal.png" );
                                                        iconCache.put("DEAD", ret);
                                                    } else
                                                        if(key.equals("ICON_SYNC"))
                                                        {
                                                            ret = Image.createImage( "/screen/fight_schaedel_rot.png" );
                                                            iconCache.put("ICON_SYNC", ret);
                                                        } else
                                                            if(key.equals("ICON_FRAME_16"))
                                                            {
                                                                ret = Image.createImage( "/screen/frame_inner_16x16.png" );
                                                                iconCache.put("ICON_FRAME_16", ret);
                                                            } else
                                                                if(key.equals("UNBEWAFFNET"))
                                                                {
                                                                    ret = Image.createImage( "/icons/hand.png" );
                                                                    iconCache.put("UNBEWAFFNET", ret);
                                                                } else
                                                                    if(key.equals(fightState.syncEngine.firstFighter.weaponName))
                                                                    {
                                                                        final Weapon temp = fightState.syncEngine.firstFighter.getWeapon();
                                                                        ret = Image.createImage( new ByteArrayInputStream(temp.getImage(new IconResource(temp.description))));
                                                                        iconCache.put(key, ret);
                                                                    } else
                                                                        if(key.equals(fightState.syncEngine.secondFighter.weaponName))
                                                                        {
                                                                            final Weapon temp = fightState.syncEngine.secondFighter.getWeapon();
                                                                            ret = Image.createImage( new ByteArrayInputStream(temp.getImage(new IconResource(temp.description))));
                                                                            iconCache.put(key, ret);
                                                                        }
            }
        }
        catch (final IOException e)
        {
            MonsterMidlet.showError("MicroMonster hat einen Fehler festgestellt: FS_IC. Hilfe unter www.game-help.example", true);
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    protected final String getTutorialText()
    {
        return "Arena\n \nIn the Arena your monster faces the opponent.\nBefore each round (attack and counterattack) you can choose a special action - in the beginning only the monster talents but later more and more artefacts.\n \nDetailled descriptions can be found at www.game-info.example!\n \nNow start the fight with making your choice!";
        
    }
    
    /**
     * Removes the controller as a handler, clears the logo image and drops the fight objects.
     * After this fightState is null, so render, onKeyPress and handleData need a new enter before
     * they run again.
     */
    public final Attributes exit()
    {
        ((MonsterScreen)attributes).gameData.removeHandler( fightState );
        clearLogo();
        
        iconCache = null;
        
        opponentGauge = null;
        playerGauge = null;
        actionGauge = null;

        fightState = null;
        
        damageFont = null;
        healFont = null;
        
        return super.exit();
    }
    
    /**
     * Handles keys in a fixed order of priority: the action menu in state 1, the end of the fight
     * once the engine is finished and the script has run out, a pending "waitkey", and finally
     * leaving in state 60. Always returns true.
     */
    public final boolean onKeyPress(int keyCode)
    {
        if( fightState.state == 1 ) //  keystroke has to be sent to GraphicalMenu
        {
            actionMenu.handleKey(keyCode);

            // Key code 2 picks a plain attack at once, passing null as the chosen effect.
            if(keyCode == 2)
            {
                fightState.setLocalState( null );
            }
            else
                if((keyCode == 8 || keyCode == 5) && !actionMenu.items.isEmpty())
                {
                    final String artefactName = actionMenu.getSelected().name;
                    if(artefactName.equals("Simple attack"))
                        fightState.setLocalState( null );
                    else
                        fightState.setLocalState( fightState.syncEngine.findActiveEffect( fightState.syncEngine.firstFighter.getName() , actionMenu.getSelected().note ));
                }
        } else if(fightState.syncEngine.finished && fightState.state == 5 && commandStack.isEmpty())
        {
            fightState.abort();
            experience = fightState.syncEngine.advantageScore();
            fightLog = new StringBuffer();
            if( fightState.syncEngine.hasFirstWon() )
            {
                // A win against a MonsterBot advances the tutorial series and puts the bot's name
                // into the dialog text. If the series was already finished, the win gives no
                // experience.
                if(((MonsterScreen)attributes).gameData.opponent instanceof MonsterBot)
                {
                    final QuestSeries qs = ((MonsterScreen)attributes).game.getTutorial();
                    fightLog.append(((MonsterBot)((MonsterScreen)attributes).gameData.opponent).botName);
                    fightLog.append(" ");
                    if(qs.isFinished())
                        experience = 0;
                    qs.advance();
                    ((MonsterScreen)attributes).game.setQuestSeries(qs);
                } else
                    hero.setVictories(hero.getVictories()+1);
            } else
                if(!(((MonsterScreen)attributes).gameData.opponent instanceof MonsterBot))
                {
                    // Victories and defeats are counted only against a human opponent.
                    hero.setDefeats(hero.getDefeats()+1);
                }
            showPopup(buildResultDialog(fightLog.toString()));
        } else if( waitingForKey )
        {
            // Pops the "pause" pushed by the waitkey command, so the next runCommands continues
            // with the commands below it, such as "end".
            waitingForKey = false;
            commandStack.pop();
            if(fightState.state == 4)
                fightState.advanceIfReady();
            blinkers.removeAllElements();
        } else if(fightState.state == 60)
        {
            setMessage("EXIT");
        }
        return true;
    }
    
    /**
     * Draws one frame in a fixed order: background, command processing, animations, health,
     * separator and effect bars. After that the controller state decides which overlay to add.
     * runCommands runs before the draw calls, so a command released in this frame starts animating
     * in the same frame.
     */
    public final void render()
    {
        
        drawBackground();
        
        runCommands();
        
        drawAttackers();
        
        drawBlinkers();
        
        drawHealth();
        
        drawCounters();
        
        drawTickers();
        
        graphics.drawImage(separatorImage, screenWidth / 2, ((screenHeight/2)-6), 17);

        drawEffectBars();
        
        drawMovers();
        
        // A pending delete in the game data leaves the screen with the message OPPONENT.
        if(((MonsterScreen)attributes).gameData.consumeDeletePending()) 
        { 
            setMessage("OPPONENT");
        }
        
        if( fightState.state == 5 )
        {
            // Runs when consumeChanged reports a change. It clears blinkers, recounts running
            // effects from the log and replaces the whole script with the new round.
            if( fightState.consumeChanged() )
            {
                blinkers.removeAllElements();
                effects = fightState.syncEngine.copyLog();
                // Counts are rebuilt before the script starts, because finished movers then add
                // the round's new effects one by one.
                countEffects();
                System.out.println(effects);
                buildScript(effects);
            }
            actionGauge.setProgress( fightState.countdown );
            actionGauge.draw();
        } else
            if( fightState.state == 1 ) // Aktion ist angefordert
            {
                // Blinkers are cleared on every frame while the menu shows, so no icon stays under
                // it.
                blinkers.removeAllElements();
                if( fightState.consumeChanged() )
                {
                    actionMenu.clear();
                    // The plain attack is always the first entry, followed by one entry per active
                    // effect of the first fighter.
                    actionMenu.addItem(new GameIcon("Simple attack"));
                    Enumeration en = fightState.syncEngine.activeEffectsFor(fightState.syncEngine.firstFighter.getName()).elements();
                    while(en.hasMoreElements())
                    {
                        final String artefactName = ((Artifact)en.nextElement()).name;
                        GameIcon gameIcon = new GameIcon(artefactName);
                        gameIcon.note = artefactName;
                        actionMenu.addItem(gameIcon);
                    }
                
                    createActionGauge(fightState.timeout);
                }
                actionGauge.setProgress(fightState.countdown);
                actionGauge.draw();
                actionMenu.paint();
            } else
                if( fightState.state == 2 || fightState.state == 3 )
                {
                    if( fightState.consumeChanged() )
                    {
                        // The waiting icon is pushed on top, above any "pause", so the next
                        // runCommands starts it at once. It has no "unpause" and stays until
                        // blinkers are cleared.
                        commandStack.push(makeBlinkerAt("ICON_SYNC", 50, screenWidth/2, screenHeight/2-84, false, "Please wait"));
                    }
                    actionGauge.setProgress( fightState.countdown);
                    actionGauge.draw();
                } else
                    if( fightState.state == 6 || fightState.state == 0 )
                    {
                        if( fightState.consumeChanged() )
                        {
                            commandStack.push(makeBlinkerAt("ICON_SYNC", 50, screenWidth/2, screenHeight/2-84, false, "Please wait"));
                        }
                        actionGauge.setProgress( fightState.countdown);
                        actionGauge.draw();
                    } else
                        if( fightState.state == 4 )
                        {
                            if( fightState.consumeChanged() )
                            {
                                blinkers.removeAllElements();
                                // waitkey is pushed first and the blinker above it, so the prompt
                                // starts before waitkey sets the flag and pushes its pause.
                                commandStack.push(makeCommand("waitkey", null));
                                commandStack.push(makeBlinkerAt("ICON_SYNC", 50, screenWidth/2, screenHeight/2-84, false, "Press key!"));
                                createActionGauge(fightState.turnTime);
                            }
                            actionGauge.setProgress( fightState.countdown );
                            actionGauge.draw();
                        } else
                            if( fightState.state == 61 )
                            {
                                if( fightState.consumeChanged() )
                                {
                                    blinkers.removeAllElements();
                                    InfoDialogScreen idd = new InfoDialogScreen(this, graphics);
                                    idd.getView().addWrappedText(1, "You fled!", imageWidth*2);
                                    idd.setListener(this);
                                    showPopup(idd);
                                    // The escape counter of the local monster rises and the game
                                    // is saved as soon as the dialog is shown.
                                    hero.setEscapes(hero.getEscapes()+1);
                                    ((MonsterScreen)attributes).game.save();
                                }
                            } else
                                if( fightState.state == 62 )
                                {
                                    if( fightState.consumeChanged() )
                                    {
                                        blinkers.removeAllElements();
                                        InfoDialogScreen idd = new InfoDialogScreen(this, graphics);
                                        idd.getView().addWrappedText(1, "Your opponent fled!", imageWidth*2);
                                        idd.setListener(this);
                                        showPopup(idd);
                                        // The local monster's escape counter rises in this state
                                        // as well.
                                        hero.setEscapes(hero.getEscapes()+1);
                                        ((MonsterScreen)attributes).game.save();
                                    }
                                } else
                                    if( fightState.state == 60 )
                                    {
                                        // State 60 only clears the change flag here. Leaving is
                                        // handled by handleData and onKeyPress.
                                        fightState.consumeChanged();
                                    }
        
        super.render();
    }

    /**
     * Turns one round's change log into animation commands. Entries are handled in log order, and
     * each key family gets a fixed sequence of blinkers, gauges, counters, tickers, movers and
     * "pause" barriers. The commands are collected in a local stack and then reversed into
     * commandStack, so the first command ends up on top. A script ends with a "Press key!" prompt,
     * a "waitkey" and an "end" that pulses the controller, unless a "DEAD" entry's "fightend"
     * clears the stack first.
     */
    private void buildScript(final NamedList changes)
    {
        // Any unplayed rest of the previous script is dropped.
        commandStack.removeAllElements();
        Stack s = new Stack();

        //  Zuletzt gesehener Schild, wird vor dem nächsten Treffer angezeigt.
        ChangeEntry currentEntry = null;
        
        //  Speichert, welche Figur bereits eine Parade durchgeführt hat.
        final Hashtable paradeCmds = new Hashtable();
        
        //  Durchlaufe die Liste mit den Änderungen an den Werten.
        Enumeration en = changes.elements();
        
        while(en.hasMoreElements())
        {
          final ChangeEntry operation = (ChangeEntry) en.nextElement();

            //  Behandelt Lebensentzug und Heilung
            if(operation.key.equals("POISON") || operation.key.equals("HEAL"))
            {
              // Poison values use the damage font and heal values the heal font. Both then run
              // counter, ticker and "healthbar" in that order, so the health bar moves only after
              // the number has been shown.
              final BitmapFont f = (operation.key.equals("POISON")) ? damageFont : healFont;

                            if(operation.isNew) // Animiere benuzte Effekte
                            {
                                if(operation.source.equals(operation.target)) // Animation, wenn Aktion auf den Spieler selbst ausgeführt wird
                                {
                                    // On the fighter itself the blinker carries "unpause" and pops
                                    // the following pause. The caption is operation.owner,
                                    // followed by the amount in brackets when it is above 1, for
                                    // example "(3)".
                                    s.push(makeBlinker(operation, 3, operation.target, true, operation.owner+(operation.amount>1 ? " ("+operation.amount+")" : "")));
                                    s.push(makeCommand("pause", null));
                                } else
                                {
                                    // Against the other fighter the blinker has no unpause. The
                                    // gauge pops the pause instead, and removeBlinkers then clears
                                    // the blinker.
                                    s.push(makeBlinker(operation, 3, operation.target, false, operation.owner+(operation.amount>1 ? " ("+operation.amount+")" : "")));
                                    s.push(makeGauger(operation));
                                    s.push(makeCommand("pause", null));
                                    s.push(makeCommand("removeBlinkers", null));
                                }
                                
                                // Stacked entries, with an amount above 1, also fly into their row
                                // in the centre column. The mover pops the following pause and
                                // adds to the row count when it lands.
                                if(operation.amount > 1)
                                {
                                    s.push(makeMover(operation));
                                    s.push(makeCommand("pause", null));
                                }
                            } else
                            {
                                // An effect that is already running shows only a blinker with no
                                // pause, so its icon stays until the next command or animation
                                // that clears blinkers.
                                s.push(makeBlinker(operation, 3, operation.target, false, operation.owner+(operation.amount>1 ? " ("+operation.amount+")" : "")));
                            }
                            
                            // The counter runs from 0 up to the entry's value at the target's
                            // number position, 65 px below centre. value must be a decimal
                            // integer, and target must be a key of numberX.
                            s.push(makeCounter(operation, Integer.parseInt(operation.value), 0, Integer.parseInt((String) numberX.get(operation.target)), screenHeight/2 + 65, f));
                            s.push(makeCommand("pause", null));
                            // The ticker then carries the full value upward from the same point
                            // for a run time of 35.
                            s.push(makeTicker(operation, 35, Integer.parseInt(operation.value), Integer.parseInt((String) numberX.get(operation.target)), screenHeight/2 + 65, f));
                            s.push(makeCommand("pause", null));
                            s.push(makeCommand("healthbar", operation));
            }
            
            //  Legt fest, wie lange einzelne Einheiten mit ihren Daten geblinkt werden sollen.
            final int effectTimeModificator = 3;
            
            //  Positive Spielaktionen.
            if((operation.key.equals("POSITIVE_EFFECT") || operation.key.equals("NEGATIVE_EFFECT") || operation.key.equals("HEAL_EFFECT")) && operation.isNew)
            {
                if(operation.source.equals(operation.target)) // Animation, wenn Aktion auf den Spieler selbst ausgeführt wird
                {
                    // Same pattern as for new heal and poison entries, but with no counter, ticker
                    // or health change.
                    s.push(makeBlinker(operation, effectTimeModificator, operation.target, true, operation.owner+(operation.amount>1 ? " ("+operation.amount+")" : "")));
                    s.push(makeCommand("pause", null));
                } else
                {
                    s.push(makeBlinker(operation, effectTimeModificator, operation.target, false, operation.owner+(operation.amount>1 ? " ("+operation.amount+")" : "")));
                    s.push(makeGauger(operation));
                    s.push(makeCommand("pause", null));
                    s.push(makeCommand("removeBlinkers", null));
                }
                
                if(operation.amount > 1)
                {
                    s.push(makeMover(operation));
                    s.push(makeCommand("pause", null));
                }
            }
            
            //  Negative Spielaktionen.
            if((operation.key.equals("DISARM") || operation.key.equals("STUN") || operation.key.equals("STUNUPGRADE") || operation.key.equals("DMG_EFFECT")) && operation.isNew)
            {
                if(operation.source.equals(operation.target)) // Animation, wenn Aktion auf den Spieler selbst ausgeführt wird
                {
                    // A negative blink count keeps the icon drawn between blink phases. On the
                    // fighter itself this blinker's unpause releases the pause pushed below.
                    s.push(makeBlinker(operation, -effectTimeModificator, operation.target, true, operation.owner+(operation.amount>1 ? " ("+operation.amount+")" : "")));
                } else
                {
                    // Against the other fighter the gauge releases that pause instead.
                    s.push(makeBlinker(operation, -effectTimeModificator, operation.target, false, operation.owner+(operation.amount>1 ? " ("+operation.amount+")" : "")));
                    s.push(makeGauger(operation));
                }
                s.push(makeCommand("pause", null));
                s.push(makeCommand("removeBlinkers", null));
            }
            
            if(operation.key.equals("SHIELD"))
            {
                // Only the most recent shield is kept. It is shown at the next CAUSE_DMG or
                // CAUSE_PSIDMG entry.
                currentEntry = operation;
            }
            
            if(operation.key.equals("PARRY"))
            {
                // Only the first PARRY per attacker in this log gets the weapon-swing animation.
                // paradeCmds marks the source afterwards.
                if(paradeCmds.get(operation.source) == null)
                {
                    // A new entry built from operation.serialize(), so setting its key and owner
                    // below leaves operation itself unchanged.
                    final ChangeEntry ceTemp = new ChangeEntry(operation.serialize());
                    
                    // An attacker whose name equals the local monster's uses the first fighter's
                    // weapon, any other the second fighter's.
                    final Weapon w = (operation.source.equals(hero.getName())) ? fightState.syncEngine.firstFighter.getWeapon() : fightState.syncEngine.secondFighter.getWeapon();
                    // Weapons with description STRWAFFE or DEXWAFFE get the CAUSE_DMG gauge
                    // colour, all others the CAUSE_PSIDMG one.
                    ceTemp.key = (w.description.equals("STRWAFFE") || w.description.equals("DEXWAFFE")) ? "CAUSE_DMG" : "CAUSE_PSIDMG";
                    ceTemp.owner = (operation.value.equals("UNBEWAFFNET")) ? "UNBEWAFFNET" : w.name;
                    
                    // The blinker's entry carries the weapon or UNBEWAFFNET name, which getIcon
                    // resolves to the weapon or hand icon. The gauge keeps ceTemp, so
                    // drawAttackers colours it by the key chosen above.
                    s.push(makeBlinker(new ChangeEntry("", ceTemp.owner, "", "", "", 1, true), effectTimeModificator, ceTemp.source, false, ceTemp.owner));
                    s.push(makeGauger(ceTemp));
                    s.push(makeCommand("pause", null));
                    s.push(makeCommand("removeBlinkers", null));
                    paradeCmds.put(operation.source, "1");
                }
                
                // After the swing, the parry icon blinks at the target with unpause, which
                // releases the pause after it.
                s.push(makeBlinker(operation, effectTimeModificator, operation.target, true, operation.owner));
                s.push(makeCommand("pause", null));
            }
            
            if(operation.key.equals("REFLECTDMG"))
            {
                // The reflection icon shows at the target, releases its own pause and is then
                // cleared.
                s.push(makeBlinker(operation, effectTimeModificator, operation.target, true, operation.owner));
                s.push(makeCommand("pause", null));
                s.push(makeCommand("removeBlinkers", null));
            }
            
            if(operation.key.equals("CAUSE_DMG") || operation.key.equals("CAUSE_PSIDMG"))
            {
                // Shield muss hier vorher noch raus
                if(currentEntry != null)
                {
                    // The saved shield shows as a steady icon at the shield's source, with no
                    // caption or pause, and this hit consumes it. Later hits show no shield unless
                    // another SHIELD entry comes first.
                    s.push(makeBlinker(currentEntry, -effectTimeModificator, currentEntry.source, false, null));
                    currentEntry = null;
                }
                
                // Bei Angriffen ist source der Angreifer
                if(!(operation.owner.equals(fightState.syncEngine.firstFighter.weaponName)) && !(operation.owner.equals(fightState.syncEngine.secondFighter.weaponName)) && !(operation.owner.equals("UNBEWAFFNET")))
                {
                    // Owners that are neither fighter's weapon nor UNBEWAFFNET keep the entry's
                    // own key as their icon.
                    s.push(makeBlinker(operation, effectTimeModificator, operation.source, false, operation.owner));
                } else
                {
                    // Waffen zeigen ihr eigenes Icon
                    s.push( makeBlinker( operation, effectTimeModificator, operation.source, false, operation.owner ) );
                    ((Hashtable)s.lastElement()).put("action", new ChangeEntry("", operation.owner, "", "", "", 1, true) );
                }
                // The gauge keeps the original entry, so its colour follows CAUSE_DMG or
                // CAUSE_PSIDMG even when the blinker shows a weapon icon. The gauge pops the first
                // pause, and the counter and the ticker pop the next two.
                s.push(makeGauger(operation));
                s.push(makeCommand("pause", null));
                s.push(makeCounter(operation, Integer.parseInt(operation.value), 0, Integer.parseInt((String) numberX.get(operation.target)), screenHeight/2 + 65, damageFont));
                s.push(makeCommand("pause", null));
                s.push(makeTicker(operation, 35, Integer.parseInt(operation.value), Integer.parseInt((String) numberX.get(operation.target)), screenHeight/2 + 65, damageFont));
                s.push(makeCommand("pause", null));
                s.push(makeCommand("healthbar", operation));
            }
            
            if(operation.key.equals("DEAD"))
            {
                // Plays the win tune when the entry's source is the local monster's name,
                // otherwise the losing tune.
                s.push(makeCommand("sound", operation));
                s.push(makeBlinker(operation, effectTimeModificator, operation.source, false, operation.target+" defeated"));
                // Clears the whole remaining script, including the closing prompt and "end", so
                // onKeyPress finds an empty stack.
                s.push(makeCommand("fightend", operation));
            }
        }
        
        // The closing prompt has no unpause. The key press ends the wait, and "end" then pulses
        // the controller.
        s.push(makeBlinkerAt("ICON_SYNC", 50, screenWidth/2, screenHeight/2-84, false, "Press key!"));
        s.push(makeCommand("waitkey", null));
        s.push(makeCommand("end", null));
        
        while(!s.isEmpty())
            commandStack.push(s.pop()); // Umgekehrt einfügen, damit der erste Befehl oben liegt.
    }

    /**
     * A command is a Hashtable with "cmd" and an optional "action" entry. Numbers in all command
     * hashtables are stored as decimal strings and parsed again on every frame.
     */
    private static Hashtable makeCommand(final String cmd, final ChangeEntry entry)
    {
      final Hashtable ht = new Hashtable();
        ht.put("cmd", cmd);
        if(entry != null)
            ht.put("action", entry);
        return ht;
    }
    
    /**
     * Scales by nearest neighbour in two passes: columns into a w2 by h1 image, then rows into the
     * w2 by h2 result. Each pass walks the source in 16.16 fixed point, starting half a step in.
     * Example: going from 240 to 120 wide gives step 2.0, so target columns 0, 1 and 2 take source
     * columns 1, 3 and 5. Source sizes must stay below 32768 so the shift by 16 does not overflow.
     * MIDP mutable images start opaque white, so transparent source pixels come out white.
     */
    private static Image scaleImage(Image src, final int w2, final int h2)
    {
      final int w1 = src.getWidth(), h1 = src.getHeight();
        
        Image dst = Image.createImage(w2, h1); // temp. Image for X scaling
        Graphics g = dst.getGraphics();
        
        // horizontal verkleinern bzw. vergrößern
        int step = (w1 << 16) / w2;
        int x = step / 2;
        for(int x1 = 0; x1 < w2; x1++)
        {
            g.setClip(x1, 0, 1, h1);
            // Drawing the whole source at x1 - (x>>16) under a one-pixel clip puts source column
            // x>>16 exactly on column x1.
            g.drawImage(src, x1 - (x >> 16), 0, Graphics.LEFT | Graphics.TOP);
            x += step;
        }
        
        src = dst;
        dst = Image.createImage(w2, h2); // Zielbild
        g = dst.getGraphics();
        
        // vertikal verkleinern bzw. vergrößern
        step = (h1 << 16) / h2;
        x = step / 2;
        for(int y1 = 0; y1 < h2; y1++)
        {
            g.setClip(0, y1, w2, 1);
            // Same trick for rows, reading from the horizontally scaled image.
            g.drawImage(src, 0, y1 - (x >> 16), Graphics.LEFT | Graphics.TOP);
            x += step;
        }
        
        return dst;
    }
    
    /**
     * Reacts to dialog input according to the controller state. In state 50, "lkp" is parsed as an
     * integer: 49, 50 and 51 are the character codes of 1, 2 and 3 offered by buildResultDialog,
     * choosing monster, weapon or armour. In states 61 and 62 any input leaves with EXIT, and in
     * state 60 it leaves with exitCommand. Any exception is reported through showError and does
     * not propagate.
     */
    public final void handleData( final Hashtable h )
    {
        try
        {
            if(fightState.state == 50)
            {
              final String pressedButton = (String) h.get("lkp");
                
                // Prüfe Button, ob gelevelt werden soll oder zurück
                
              final int i = Integer.parseInt(pressedButton);
                // When the dialog offered no choice, noInvestment sends every key to the monster.
                if(i == 49 || noInvestment)
                {
                    // Zu Monster levelup
                  final InfoDialogScreen idd = new InfoDialogScreen(this, graphics);
                    {
                        idd.setListener(this);
                    }
                    hero.experience += experience;
                  // A non-null result means the monster gained a level. Its keys are looked up in
                  // dict for the labels shown with each gain.
                  final Hashtable levelUpEffects = hero.levelUpGains();
                    if(levelUpEffects != null)
                    {
                      final Hashtable dict = new Hashtable();
                        {
                            dict.put("HEALTH", "Health");
                            dict.put("DEX", "Dexterity");
                            dict.put("PSI", "Psi");
                            dict.put("STR", "Strength");
                        }
                        idd.getView().addImageLine(Image.createImage( "/icons/win.png" ), "You level up!");
                        idd.getView().addLine(0, "");
                        for(Enumeration e = levelUpEffects.keys(); e.hasMoreElements();)
                        {
                            final String command = (String) e.nextElement();
                            idd.getView().addLine(1, ((String) dict.get(command))+" +"+levelUpEffects.get(command));
                        }
                        showPopup(idd);
                        // State 60 is set on both paths, so the next handleData call sends
                        // exitCommand.
                        fightState.state = 60;
                        attributes.put("LEVELUP", levelUpEffects);
                        exitCommand = "EXIT";
                    } else
                        setMessage("EXIT");
                    fightState.state = 60;
                    ((MonsterScreen)attributes).game.save();
                } else
                    if(i == 50 &&  hero.getWeapon().canEquip(hero, experience) )
                    {
                        // Zu Waffenlevelup
                      final InfoDialogScreen idd = new InfoDialogScreen(this, graphics);
                        {
                            idd.setListener(this);
                        }
                        // For the weapon the experience goes into its power, and train decides
                        // whether that reaches a new level.
                        hero.getWeapon().power += experience;
                        
                        if(hero.getWeapon().train())
                        {
                            idd.getView().addImageLine(Image.createImage( "/icons/win.png" ), "Weapon levels up!");
                            idd.getView().addLine(0, "");
                            idd.getView().addWrappedText(1, hero.getWeapon().name+" is now level "+hero.getWeapon().getLevel(), screenWidth);
                            showPopup(idd);
                            fightState.state = 60;
                            exitCommand = "EXITWAFFE";
                        } else
                            setMessage("EXITWAFFE");
                        ((MonsterScreen)attributes).game.save();
                    } else
                        if(i == 51 && hero.getArmor().canEquip(hero, experience))
                        {
                            // Zu Rüstungslevelup
                          final InfoDialogScreen idd = new InfoDialogScreen(this, graphics);
                            {
                                idd.setListener(this);
                            }
                            // For the armour the experience goes into its experience, and levelUp
                            // decides whether that reaches a new level.
                            hero.getArmor().experience += experience;
                            if(hero.getArmor().levelUp())
                            {
                                idd.getView().addImageLine(Image.createImage( "/icons/win.png" ), "Armour levels up!");
                                idd.getView().addLine(0, "");
                                idd.getView().addWrappedText(1, hero.getArmor().name+" is now level "+hero.getArmor().getLevel(), screenWidth);
                                showPopup(idd);
                                fightState.state = 60;
                                exitCommand = "EXITRUESTUNG";
                            } else
                                setMessage("EXITRUESTUNG");
                            ((MonsterScreen)attributes).game.save();
                        } else
                        {
                            // Any other key, or a choice whose item cannot take the experience,
                            // shows the result dialog again.
                            showPopup(buildResultDialog(fightLog.toString()));
                        }
            }else
             if( fightState.state == 62 
              || fightState.state == 61  ) 
			 {
                    setMessage("EXIT");
             } else
                 if ( fightState.state == 60 ) // Ende
                 {
                     setMessage(exitCommand);
                 }
        }
        catch(final Exception e)
        {
        	MonsterMidlet.showError("MicroMonster hat einen Fehler festgestellt: FS_RFD. Hilfe unter www.game-help.example",true);
            e.printStackTrace();
        }
    }
    
    /**
     * Counter command. drawCounters shows value, raises it by the speed step on each frame until
     * it reaches maxValue, then pops the pause after it.
     */
    private Hashtable makeCounter(final ChangeEntry a, final int maxValue, final int value, final int x, final int y, final BitmapFont f)
    {
      final Hashtable ht = new Hashtable();
        ht.put( "cmd", "counter" );
        ht.put( "action", a );
        ht.put( "maxValue", ""+maxValue );
        ht.put( "value", ""+value );
        ht.put( "x", ""+x );
        ht.put( "y", ""+y );
        ht.put( "font", f );
        return ht;
    }
    
    /**
     * Ticker command. laufzeit is the run time, reduced by the speed step on each frame, while
     * drawTickers moves the fixed value up by the same amount.
     */
    private Hashtable makeTicker(final ChangeEntry a, final int laufzeit, final int value, final int x, final int y, final BitmapFont font)
    {
      final Hashtable ht = new Hashtable();
        ht.put( "cmd", "ticker" );
        ht.put( "action", a );
        ht.put( "laufzeit", ""+laufzeit );
        ht.put( "value", ""+value );
        ht.put( "x", ""+x );
        ht.put( "y", ""+y );
        ht.put( "font", font );
        return ht;
    }
    
    /**
     * blinks is the blink count. Its sign chooses steady display when negative, and the speed
     * offset is added to its size. A null or empty target centres the icon. Any other target must
     * be a key of effectX. pause makes the blinker pop the following "pause" when its last cycle
     * ends.
     */
    private Hashtable makeBlinker(final ChangeEntry a, final int blinks, final String target, final boolean pause, final String text)
    {
        String xs = ""+screenWidth/2;
        if( target != null && !target.equals("")) xs = (String) effectX.get( target );
        
      final Hashtable cmdHash = new Hashtable();
        
        cmdHash.put( "cmd", "blinker" );
        cmdHash.put( "action", a );
        // Example: blinks 3 at speed index 0 gives one cycle. At index 3 it gives 4, which runs
        // three cycles, because drawBlinkers stops once the count reaches 2.
        cmdHash.put( "times", ""+(Math.abs(blinks) + blinkOffsets[speedIndex]) );
        // value is the frame countdown of the current phase. A blinker starts visible with 10
        // frames.
        cmdHash.put( "value", ""+10 );
        cmdHash.put( "x", xs );
        cmdHash.put( "y", ""+(screenHeight/2 - 61) );
        // showing is tested only for presence, so any non-null string means visible.
        cmdHash.put( "showing", "Boolean.TRUE" );
        if(pause)
            cmdHash.put( "unpause", "1" );
        if(text != null)
            cmdHash.put( "text", text );
        if(blinks < 0)
            cmdHash.put( "dontblink", "1" );
        return cmdHash;
    }
    
    /**
     * Builds the same command as makeBlinker, but with a fixed image key and position and without
     * the speed offset, so the blink count is used as given. drawBlinkers picks the icon through
     * this entry's key, so image must be a getIcon key such as ICON_SYNC.
     */
    private static Hashtable makeBlinkerAt(final String image, final int blinks, final int x, final int y, final boolean pause, final String text)
    {
      final Hashtable cmdHash = new Hashtable();
        
        cmdHash.put( "cmd", "blinker" );
        cmdHash.put( "action", new ChangeEntry("", image, "", "", "", 1, true) );
        cmdHash.put( "times", ""+Math.abs(blinks) );
        cmdHash.put( "value", ""+10 );
        cmdHash.put( "x", ""+x );
        cmdHash.put( "y", ""+y );
        cmdHash.put( "showing", "Boolean.TRUE" );
        if(pause)
            cmdHash.put( "unpause", "1" );
        if(text != null)
            cmdHash.put( "text", text );
        if(blinks < 0)
            cmdHash.put( "dontblink", "1" );
        return cmdHash;
    }
    
    /**
     * Number of running effects per fighter and effect. The key is the target name followed by the
     * effect key, for example a fighter name plus "POISON", and the values are decimal strings.
     */
    private Hashtable effectCounts = new Hashtable();
    private Hashtable numberX = new Hashtable( 2 );
    private Hashtable effectX = new Hashtable( 2 );

	

    /**
     * Adds one to the count for the entry's target and key. A missing entry counts as 0, so the
     * first call stores "1".
     */
    private void countEffect(final ChangeEntry a)
    {
      final String ts = a.target.concat(a.key);
      String stored = ( String ) effectCounts.get( ts );
        // Zähler für Ziel und Effekt erhöhen
      int i = 0;
        if( stored != null)
            i = Integer.parseInt(stored);
        i++;
        effectCounts.put( a.target.concat(a.key), String.valueOf(i) );
    }
    
    /**
     * Rebuilds the counts from the whole log. Only entries that are not new and whose key is one
     * of six effect types are counted, and movers add new effects later. Of these, drawEffectBars
     * shows only HEAL, POSITIVE_EFFECT, NEGATIVE_EFFECT and POISON.
     */
    private void countEffects()
    {
        // Anzahl der Objekte feststellen
        effectCounts.clear();
        Enumeration  en = effects.elements();
        while(en.hasMoreElements())
        {
          final ChangeEntry entry = (ChangeEntry) en.nextElement();
            if( ! entry.isNew && (entry.key.equals("POSITIVE_EFFECT") ||
                entry.key.equals("NEGATIVE_EFFECT") || entry.key.equals("HEAL") ||
                entry.key.equals("POISON") || entry.key.equals("HEAL_EFFECT") ||
                entry.key.equals("DMG_EFFECT")  ) ) countEffect(entry);
        }
    }

    /**
     * Flight from the target's effect position to the effect's row in the centre column. Offsets 0
     * to 3 match the rows of drawEffectBars, and any other key ends one row above the HEAL row.
     * Example on a 320 px high screen: a POSITIVE_EFFECT flight ends at y 160 + 36 + 20 = 216.
     */
    private Hashtable makeMover(final ChangeEntry operation)
    {
      final int x1 = Integer.parseInt( ( String ) effectX.get( operation.target ) );
      int offset = -1;
        if(operation.key.equals("HEAL"))
            offset = 0;
        else if(operation.key.equals("POSITIVE_EFFECT"))
            offset = 1;
        else if(operation.key.equals("NEGATIVE_EFFECT"))
            offset = 2;
        else if(operation.key.equals("POISON"))
            offset = 3;
      final Hashtable t = new Hashtable();
        t.put( "cmd", "mover" );
        t.put( "action", operation );
        t.put( "startX", ""+x1 );
        t.put( "startY", ""+(screenHeight/2 - 61) );
        t.put( "endX", ""+screenWidth/2 );
        t.put( "endY", ""+(screenHeight/2 + 36 + offset*rowHeight) );
        // step is the number of frames of the flight, and iteration counts them.
        t.put( "step", ""+attackSteps[speedIndex] );
        t.put( "iteration", ""+0 );
        return t;
    }
    
    /**
     * Gauge command for drawAttackers. The direction is right when the first fighter is the source
     * and left otherwise, and value starts at 0 percent.
     */
    private Hashtable makeGauger(final ChangeEntry source)
    {
      final Hashtable gauger = new Hashtable();
        gauger.put( "cmd", "gauger" );
        gauger.put( "action", source );
        gauger.put( "value", "0" );
        if( source.source.equals( fightState.syncEngine.firstFighter.getName() ) ) gauger.put( "direction", "right" );
        else gauger.put( "direction", "left" );
        return gauger;
    }

    /**
     * Advances every blinker by one frame. A visible phase lasts while value counts from 10 down
     * to 0, which is 11 frames. A hidden phase lasts while value drops by 2 from 5 to at most 0,
     * which is 3 frames. On each return to visible, times is checked and decreased. Once times is
     * 2 or less at that point, value becomes Integer.MAX_VALUE, which keeps the icon visible. A
     * blinker with "unpause" then pops the next pause and leaves the vector. A "dontblink" blinker
     * is drawn in the hidden phase too.
     */
    private void drawBlinkers()
    {
      Hashtable current;
      ChangeEntry currentAction;
      String text;
      int value, times;
        for(int i = 0; i < blinkers.size(); i++)
        {
            current = (Hashtable) blinkers.elementAt(i);
            currentAction = (ChangeEntry) current.get("action");
            text = (String) current.get("text");
            value = Integer.parseInt((String) current.get("value"));
            times = Integer.parseInt((String) current.get("times"));
            if(current.get("showing") != null)
            {
                graphics.drawImage(getIcon(currentAction.key), Integer.parseInt((String) current.get("x")), Integer.parseInt((String) current.get("y")), Graphics.HCENTER | Graphics.VCENTER);
                // value-- compares the old value, so the phase switches on the frame that starts
                // at 0, and the decrement is replaced by 5.
                if(value-- == 0)
                {
                    current.remove("showing");
                    value = 5;
                }
            } else
            {
                if(current.get("dontblink") != null)
                    graphics.drawImage(getIcon(currentAction.key), Integer.parseInt((String) current.get("x")), Integer.parseInt((String) current.get("y")), Graphics.HCENTER | Graphics.VCENTER);
                
                value = value -2;
                if(value <= 0)
                {
                    current.put("showing", "Boolean.TRUE");
                    // times-- compares the old count. The decreased count is stored only when
                    // another cycle follows.
                    if(times-- > 2)
                    {
                        current.put("times", times+"");
                        value = 10;
                    } else
                    {
                        value = Integer.MAX_VALUE;
                        if(current.get("unpause") != null)
                        {
                            // Pops the command on top, which buildScript places as the "pause"
                            // directly after an unpause blinker.
                            commandStack.pop();
                            blinkers.removeElement(current);
                        }
                        if(current.get("remove") != null)
                            blinkers.removeElement(current);
                    }
                }
            }
            // The caption is drawn on every frame in both phases, centred at textY.
            if(text != null)
                font.drawString(graphics, text, screenWidth/2, textY, Graphics.HCENTER | Graphics.VCENTER);
            // The new countdown is written back, even for a blinker just removed.
            current.put("value", ""+value);
        }
    }
    
    /**
     * Draws each counter's current value and raises it by counterSteps for the speed. Once value
     * reaches maxValue the counter is removed and pops the pause after it, so the counter never
     * draws the final value. Example at step 3 with maxValue 12: 0, 3, 6 and 9 are shown, and the
     * counter ends on the fifth frame. A maxValue of 0 ends it on the first frame without drawing.
     */
    private void drawCounters()
    {
        if(counters.size() == 0) return;
        
        for(int i = 0; i < counters.size(); i++)
        {
          final Hashtable current = (Hashtable) counters.elementAt(i);
          final int cv = Integer.parseInt((String) current.get("value"));
            if(cv < Integer.parseInt((String) current.get("maxValue")))
            {
                ((BitmapFont) current.get("font")).drawString(graphics, (String) current.get("value"), Integer.parseInt((String) current.get("x")), Integer.parseInt((String) current.get("y")), Graphics.HCENTER | Graphics.VCENTER);
                current.put("value", ""+(cv+counterSteps[speedIndex]));
            } else
            {
                counters.removeElement(current);
                commandStack.pop();
            }
        }
    }
    
    /**
     * Builds the end-of-fight dialog from experience and the engine's winner, adding the fightLog
     * text when there is any. If the weapon or the armour can take the experience, it lists the
     * key choices and clears noInvestment, so handleData then honours the pressed key. The monster
     * choice is listed whenever either item qualifies.
     */
    private InfoDialogScreen buildResultDialog(final String effectLog)
    {
      final InfoDialogScreen result = new InfoDialogScreen(this, graphics);
        {
            result.setListener(this);
        }
        
        
        result.getView().addLine( 0 , ( fightState.syncEngine.hasFirstWon() ) ?  "You win!" : "You loose..." );
        result.getView().addWrappedText( 1 , "You got "+experience+" experience for this fight." , screenWidth);
        result.getView().addLine(0, "");
        
        if (effectLog.length() > 0)
        {
            result.getView().setText(effectLog.toString());
            result.getView().addLine(0, "");
        }
        
        final boolean weaponCanLevel = hero.getWeapon().canEquip(hero, experience);
        final boolean armourCanLevel = hero.getArmor().canEquip(hero, experience);
        if(armourCanLevel || weaponCanLevel)
        {
            noInvestment = false;
            result.getView().addWrappedText(0, "Invest experience into:", screenWidth);
            result.getView().addLine(1, "Press 1 - Monster");
            if( weaponCanLevel )    result.getView().addLine(1, "Press 2 - Weapon");
            if( armourCanLevel )    result.getView().addLine(1, "Press 3 - Armor");
        }
        
        return result;
    }

    /**
     * Draws the four effect rows from the top: HEAL, POSITIVE_EFFECT, NEGATIVE_EFFECT and POISON,
     * with the first fighter's count on the left and the second's on the right. Black is set here
     * as the fill colour for the number backgrounds in drawEffectRow.
     */
    private void drawEffectBars()
    {
        // Malt die Icon für Effekte in der Mitte
        
        graphics.setColor(0,0,0);
        
        drawEffectRow( (String) effectCounts.get(fightState.syncEngine.firstFighter.getName()+"HEAL"), (String) effectCounts.get(fightState.syncEngine.secondFighter.getName()+"HEAL"), 0, "HEAL");
        drawEffectRow( (String) effectCounts.get(fightState.syncEngine.firstFighter.getName()+"POSITIVE_EFFECT"), (String) effectCounts.get(fightState.syncEngine.secondFighter.getName()+"POSITIVE_EFFECT"), 1, "POSITIVE_EFFECT");
        drawEffectRow( (String) effectCounts.get(fightState.syncEngine.firstFighter.getName()+"NEGATIVE_EFFECT"), (String) effectCounts.get(fightState.syncEngine.secondFighter.getName()+"NEGATIVE_EFFECT"), 2, "NEGATIVE_EFFECT");
        drawEffectRow( (String) effectCounts.get(fightState.syncEngine.firstFighter.getName()+"POISON"), (String) effectCounts.get(fightState.syncEngine.secondFighter.getName()+"POISON"), 3, "POISON");
    }


    /**
     * The row's y is screenHeight/2 + 36 + offset*rowHeight, for example 236 for row 2 on a 320 px
     * high screen. Each icon is drawn over a 16 px frame. A count that is null or "0" is not
     * shown. Otherwise the left count ends 4 px left of centre and the right count starts 4 px
     * right of it, each over a filled box as wide as its text.
     */
    private void drawEffectRow( final String v1, final String v2, final int offset , final String name )
    {
        graphics.drawImage(getIcon("ICON_FRAME_16"), screenWidth/2, screenHeight/2 + 36 + offset * rowHeight, Graphics.HCENTER | Graphics.VCENTER );
        graphics.drawImage(getIcon( name ) , screenWidth/2, screenHeight/2 + 36 + offset * rowHeight, Graphics.HCENTER | Graphics.VCENTER);

            if( v1 != null && ! v1.equals("0"))
            {
                graphics.fillRect( screenWidth/2 -4 - font.stringWidth(v1 ) , screenHeight/2 + 36 + offset * rowHeight, font.stringWidth(v1) , font.getHeight());
                font.drawString(graphics, v1 == null ? "0" : v1 ,
                        screenWidth/2 -4 - font.stringWidth ( v1 == null ? "0" :  v1  ) ,
                        screenHeight/2 + 36 + offset * rowHeight, Graphics.LEFT | Graphics.TOP);
            }
            if( v2 != null && ! v2.equals("0")  )
            {
            graphics.fillRect( screenWidth/2 + 4, screenHeight/2 + 36 + offset * rowHeight, font.stringWidth( v2 ) , font.getHeight());
            font.drawString(graphics, v2 ,
                    screenWidth/2 + 4,
                    screenHeight/2 + 36 + offset * rowHeight, Graphics.LEFT | Graphics.TOP);
            }
    }

    /**
     * Animates only the first queued gauge. value rises by gaugeSteps on each frame, and the
     * attack gauge shows it with the entry's direction and colour scheme: 1 for CAUSE_DMG, 2 for
     * CAUSE_PSIDMG, 4 otherwise. On reaching 100 the gauge leaves the queue and pops the pause
     * after it, and it is still drawn that frame. Example at speed index 1: steps of 8 reach 104
     * on the thirteenth frame.
     */
    private void drawAttackers()
    {
        if(attackQueue.size() > 0)
        {
          final Hashtable current = (Hashtable) attackQueue.firstElement();
          final ChangeEntry action = (ChangeEntry) current.get("action");
          int value = Integer.parseInt((String) current.get("value"));
          final boolean direction = ((String) current.get("direction")).equals("right");
          int colorIndex = 4;
          if(action.key.equals("CAUSE_DMG"))
              colorIndex = 1;
          else
              if(action.key.equals("CAUSE_PSIDMG"))
                  colorIndex = 2;
          value += gaugeSteps[speedIndex];
          attackGauge.setLeftToRight(direction);
          attackGauge.setProgress(value);
          attackGauge.setColorScheme(colorIndex);
          current.put("value", ""+value);
          
          if(value >= 100)
          {
              attackQueue.removeElement(current);
              commandStack.pop();
          }
          
          attackGauge.draw();
        }
    }

    /**
     * The health bars read healthValues, so they change only when the script reaches a "healthbar"
     * command. Both fighter names must be keys there, as enter ensures.
     */
    private void drawHealth()
    {
        playerGauge.setProgress(((Integer) healthValues.get(fightState.syncEngine.firstFighter.getName())).intValue() );
        playerGauge.setText( healthValues.get(fightState.syncEngine.firstFighter.getName()) + " Health" , font);
        playerGauge.draw();
        opponentGauge.setProgress( ((Integer) healthValues.get(fightState.syncEngine.secondFighter.getName())).intValue() );
        opponentGauge.setText( healthValues.get(fightState.syncEngine.secondFighter.getName()) + " Health" , font);
        opponentGauge.draw();
    }

    /**
     * Moves each icon along a straight line over step frames, drawing it at start +
     * i*(end-start)/step for i from 0 to step-1. Example with 10 steps from x 52 to 120: frame 5
     * is drawn at 52 + 5*68/10 = 86. When the flight is done, the mover is removed and all
     * blinkers are cleared. One of the four row effects is counted for its target, and the pause
     * after the mover is popped.
     */
    private void drawMovers()
    {
      Hashtable current;
      int startX, startY, step, i, endX, endY;
      ChangeEntry action;
        for(int j = 0; j < movers.size(); j++)
        {
            current = (Hashtable) movers.elementAt(j);
            startX = Integer.parseInt((String) current.get("startX"));
            startY = Integer.parseInt((String) current.get("startY"));
            endX = Integer.parseInt((String) current.get("endX"));
            endY = Integer.parseInt((String) current.get("endY"));
            step = Integer.parseInt((String) current.get("step"));
            i = Integer.parseInt((String) current.get("iteration"));
            action = (ChangeEntry) current.get("action");
            
            if(i < step)
            {
              int nextX = startX + ((i * (endX - startX)) / step);
              int nextY = startY + ((i * (endY - startY)) / step);
                
                graphics.drawImage(getIcon(action.key), nextX, nextY, Graphics.HCENTER | Graphics.VCENTER);
                i++;
                current.put("iteration", ""+i);
            } else
            {
                movers.removeElement(current);
                blinkers.removeAllElements();
                if(action.key.equals("POSITIVE_EFFECT") || action.key.equals("NEGATIVE_EFFECT") || action.key.equals("HEAL") || action.key.equals("POISON"))
                {
                    countEffect(action);
                }
                commandStack.pop();
            }
        }
    }

    /**
     * Draws each ticker's value and moves it up by counterSteps per frame while its run time is
     * above 0. The drawing uses the y from before the step. When the run time is used up, the
     * ticker is removed, pending tickers and blinkers are cleared, and the pause after it is
     * popped.
     */
    private void drawTickers()
    {
        Hashtable current;
        int runningTime;
        int valueY;
        for(int i = 0; i < tickers.size(); i++)
        {
            current = (Hashtable) tickers.elementAt(i);
            runningTime = Integer.parseInt((String) current.get("laufzeit"));
            valueY = Integer.parseInt((String) current.get("y"));
            if(runningTime > 0)
            {
                runningTime -= counterSteps[speedIndex];
                valueY -= counterSteps[speedIndex];
                ((BitmapFont) current.get("font")).drawString(graphics, (String) current.get("value"), Integer.parseInt((String) current.get("x")), Integer.parseInt((String) current.get("y")), Graphics.HCENTER | Graphics.VCENTER);
                current.put("laufzeit", ""+runningTime);
                current.put("y", ""+valueY);
            } else
            {
                tickers.removeElement(current);
                pendingTickers.removeAllElements();
                blinkers.removeAllElements();
                commandStack.pop();
            }
        }
    }
    
    /**
     * Renders the static part of the screen once into a 240 by 320 image that is passed to
     * setLogo: the tiled pattern, both scaled portraits, frames, corner pieces, equipment icons,
     * names and levels. All coordinates here are fixed for that size, while the live elements are
     * placed from screenWidth and screenHeight. The integer anchors are MIDP constants: 24 is
     * RIGHT|TOP, 20 is LEFT|TOP and 3 is HCENTER|VCENTER. drawRegion transform 2 is
     * Sprite.TRANS_MIRROR, which mirrors the corner and mover-end pieces for the right side.
     */
    private void buildBackground()
    {
        try
        {
          final Image screen = Image.createImage( 240, 320 );
          // This local graphics draws into the off-screen image and shadows the screen's graphics
          // field within this method.
          final Graphics graphics = screen.getGraphics();
            
            GraphicsUtil.tileImageInRect( backgroundImage, graphics, 0, 0, 240, 320 );
            
            Image heroImage = scaleImage( Image.createImage( new ByteArrayInputStream(  ((MonsterScreen) attributes).game.readMonsterBytes() )), imageWidth, imageHeight);
            // The hero's right edge sits at x 119 and the enemy's left edge at 121, leaving a 2 px
            // gap at the centre.
            graphics.drawImage( heroImage, 119, 5 + imageHeight, 24);
            
            Image imgEnemy;
            if(fightState.syncEngine.secondFighter.getImageData() != null && fightState.syncEngine.secondFighter.getImageData().length > 0)
            {
                imgEnemy = scaleImage( Image.createImage( new ByteArrayInputStream( fightState.syncEngine.secondFighter.getImageData() )), imageWidth, imageHeight);
                fightState.syncEngine.secondFighter.loadFrom(null);
                graphics.drawImage( imgEnemy, 121, 5 + imageHeight, 20 );
            }
            else
            {
                // Without image data, the opponent is shown as a centred skull instead of a scaled
                // portrait.
                imgEnemy = Image.createImage( "/screen/fight_schaedel.png" );
                graphics.drawImage(imgEnemy, 174, 215, Graphics.HCENTER | Graphics.VCENTER);
            }

            //  Zeichne zwei Balken für die Seiten
            graphics.setColor(135,129,93);
            graphics.fillRect(0, 75, 7 , 92);
            graphics.fillRect(233, 75, 7 , 92);

            graphics.fillRect( 85 , 315 , 70 , 5 );
            
            GraphicsUtil.drawFrameFromPath("/screen/gauge.png",  42  , 142 , 68, 14, graphics) ;
            GraphicsUtil.drawFrameFromPath("/screen/gauge.png",  130 , 142 , 68, 14, graphics) ;
            GraphicsUtil.drawFrameFromPath("/screen/gauge.png",  40  , 45 + -15 , 160, 12, graphics) ;
            
            
            Image rahmenGrafik = Image.createImage( "/screen/frame_32x32.png" );
            graphics.drawImage( rahmenGrafik, 52, 76 + 23, 3);
            graphics.drawImage( rahmenGrafik, 188, 76 + 23, 3);
            Image tempCorner = Image.createImage( "/screen/fight_ecke_ulur.png" );
            graphics.drawRegion(tempCorner, 0, 0, tempCorner.getWidth(), tempCorner.getHeight(), 2, 240, 320, Graphics.RIGHT|Graphics.BOTTOM);
            graphics.drawImage( tempCorner , 0, 320 , Graphics.BOTTOM|Graphics.LEFT) ;
            tempCorner = Image.createImage( "/screen/fight_ecke_olor.png" );
            graphics.drawRegion(tempCorner, 0, 0, tempCorner.getWidth(), tempCorner.getHeight(), 2, 240, 0, Graphics.RIGHT|Graphics.TOP);
            graphics.drawImage( tempCorner , 0, 0 , Graphics.TOP|Graphics.LEFT) ;
            
            graphics.drawImage( Image.createImage( "/screen/fight_schaedel.png" ) , 120 , 76, Graphics.HCENTER | Graphics.VCENTER ) ;

            GraphicsUtil.drawFilledFrame("/screen/fight_mover.png", 20 , 5 + 130 , 199 , 20, graphics) ;
            tempCorner = Image.createImage( "/screen/fight_moverend.png" );
            graphics.drawImage( tempCorner , 20 , 144, Graphics.VCENTER|Graphics.HCENTER );
            graphics.drawRegion( tempCorner , 0, 0, tempCorner.getWidth(), tempCorner.getHeight(), 2 , 223  , 144, Graphics.VCENTER|Graphics.HCENTER) ;

            graphics.drawImage(getIcon("ICON_FRAME_16"), 46, 272, Graphics.HCENTER | Graphics.VCENTER );
            // Equipment with empty image data leaves only its frame.
            if(hero.getWeapon().image.length > 0)
                graphics.drawImage( scaleImage( Image.createImage( new ByteArrayInputStream( hero.getWeapon().image ) ), 16, 16 ), 46, 272, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawImage(getIcon("ICON_FRAME_16"), 86, 272, Graphics.HCENTER | Graphics.VCENTER );
            if(hero.getArmor().sprite.length > 0)
                graphics.drawImage( scaleImage( Image.createImage( new ByteArrayInputStream( hero.getArmor().sprite ) ), 16, 16 ) , 86, 272, Graphics.HCENTER | Graphics.VCENTER);

            graphics.drawImage(getIcon("ICON_FRAME_16"), 154, 272, Graphics.HCENTER | Graphics.VCENTER );
            if(fightState.syncEngine.secondFighter.getWeapon().image.length > 0)
                graphics.drawImage( scaleImage( Image.createImage( new ByteArrayInputStream( fightState.syncEngine.secondFighter.getWeapon().image ) ), 16, 16 ), 154, 272, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawImage(getIcon("ICON_FRAME_16"), 194, 272, Graphics.HCENTER | Graphics.VCENTER );
            if(fightState.syncEngine.secondFighter.getArmor().sprite.length > 0)
                graphics.drawImage( scaleImage( Image.createImage( new ByteArrayInputStream( fightState.syncEngine.secondFighter.getArmor().sprite ) ), 16, 16 ), 194, 272, Graphics.HCENTER | Graphics.VCENTER);
            
            font.drawTruncated( graphics, fightState.syncEngine.firstFighter.getName() , 66 , 300 , Graphics.HCENTER|Graphics.BOTTOM , 80 );
            font.drawTruncated( graphics, fightState.syncEngine.secondFighter.getName() ,174 , 300 , Graphics.HCENTER|Graphics.BOTTOM , 80  );
            font.drawString(graphics, Integer.toString(fightState.syncEngine.firstFighter.getLevel()), 10, 13, Graphics.HCENTER | Graphics.VCENTER);
            font.drawString(graphics, Integer.toString(fightState.syncEngine.secondFighter.getLevel()), 229, 13, Graphics.HCENTER | Graphics.VCENTER);
            
            setLogo(screen);
        }
        catch ( IOException e )
        {
            // A failed resource load ends the screen with the message "error".
            setMessage("error");
        }
    }
    
    /**
     * Maps a name to one of the two fighters, checking the second first, so with equal names the
     * second fighter is returned. An unknown name prints a note and returns null.
     */
    private Monster2 findMonster(final String name)
    {
        if( fightState.syncEngine.secondFighter.getName().equals( name )) return fightState.syncEngine.secondFighter;
        else if( fightState.syncEngine.firstFighter.getName().equals( name )) return fightState.syncEngine.firstFighter;
        else  
        {
            System.out.println("No Monster with name: "+name );
            return null;
        }
    }
    
    /**
     * Creates a new bar whose full value is time, and starts it full.
     */
    private void createActionGauge( final int time )
    {
        actionGauge = new ProgressBar(graphics);
        actionGauge.configure( 2, screenWidth/2-81 + 3, screenHeight/2-130 + 2, 158, 9, time);
        actionGauge.setProgress( time );
    }
    
    /**
     * Executes commands from the top of the stack until the stack is empty or a "pause" is on top,
     * and leaves the pause in place. Animation commands are only moved into their vectors here, so
     * several can start in the same frame and play together. "healthbar", "sound",
     * "removeBlinkers" and the other commands take effect at once. A command with an unknown name
     * is dropped.
     */
    private void runCommands()
    {
        Hashtable command;
        while( ! commandStack.isEmpty() )
        {
            command = (Hashtable) commandStack.peek();
          final String cmd = (String) command.get("cmd");
            if( cmd.equals("pause")) break;
            command = (Hashtable) commandStack.pop();
            
            //  Startet die Animation des Angriffsbalkens.
            if(cmd.equals("gauger"))
            {
                attackQueue.addElement(command);
            } else
                if(cmd.equals( "healthbar" ))
                {
                  final ChangeEntry ce = ( ChangeEntry ) command.get("action") ;
                    if( ce.key.equals( "HEAL" ) )
                    {
                      final int healAmount = Integer.parseInt(ce.value);
                      final int leben = ( ( Integer ) healthValues.get( ce.target ) ).intValue() ;
                        
                        // Healing is capped at the target's maximum health from the engine, and
                        // the target must name one of the two fighters.
                        healthValues.put(ce.target, new Integer( Math.min( leben + healAmount , findMonster( ce.target ).getMaxHealth() )));
                    } else
                        if( ce.key.equals( "POISON" ) )
                        {
                          final int damage = Integer.parseInt(ce.value);
                          final int leben = ( ( Integer ) healthValues.get( ce.target ) ).intValue() ;
                            // Damage never takes the displayed health below 0. Example: 30 shown
                            // and a POISON value of 45 gives 0.
                            healthValues.put(ce.target, new Integer( Math.max(leben - damage, 0) ));
                        } else if( ce.key.equals( "CAUSE_DMG" ) || ce.key.equals( "CAUSE_PSIDMG" ))
                        {
                            final int damage = Integer.parseInt(ce.value);
                          final int leben = ( ( Integer ) healthValues.get( ce.target ) ).intValue() ;
                            healthValues.put(ce.target, new Integer( Math.max( leben - damage, 0 ) ));
                        }
                } else if(cmd.equals("blinker"))
                {
                    blinkers.addElement(command);
                } else if(cmd.equals("counter"))
                {
                    counters.addElement(command);
                } else if(cmd.equals("ticker"))
                {
                    tickers.addElement(command);
                } else if(cmd.equals("mover"))
                {
                    movers.addElement(command);
                } else if(cmd.equals("sound"))
                {
                  final ChangeEntry ce = ( ChangeEntry ) command.get("action") ;
                  // The attributes entry "a" must hold the SoundPlayer.
                  final SoundPlayer player = ( SoundPlayer ) attributes.get( "a" );
                    player.play(ce.source.equals( hero.getName() ) ? "/sound/win.mid" : "/sound/loose.mid");
                } else if(cmd.equals("end"))
                {
                    // Reached only after the closing key press, and hands control back to the
                    // controller for the next step.
                    fightState.pulse();
                } else if(cmd.equals( "removeBlinkers" ))
                {
                    blinkers.removeAllElements();
                } else if(cmd.equals( "waitkey" ))
                {
                    waitingForKey = true;
                    // Pushes its own pause so the loop stops here. onKeyPress pops it.
                    commandStack.push(makeCommand("pause", null));
                } else if(cmd.equals( "fightend" ))
                {
                    // Empties the stack, ending this loop and the rest of the script.
                    commandStack.removeAllElements();
                } else if(cmd.equals("addeffect"))
                {
                    // Adds one to the running count for the entry's target and key.
                    countEffect((ChangeEntry) command.get("action"));
                }
        }
    }
    
}
