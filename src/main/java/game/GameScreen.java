/*
 * Runs a small MIDP game on a 128x128 Canvas whose own thread loops repaint() and
 * serviceRepaints(), so all logic and drawing happen inside paint() once per frame, at most one
 * frame per 50 ms. paint() switches on _mainState through the splash, the loading screens, the
 * menus and the game. Update_Game then switches on _gameState, and while playing calls one Update_
 * method and then Draw_Game for the current _level. Key events only set slots in _keyMap;
 * keyUpdate ages them each frame, and the update code reads them and marks them used. High scores,
 * names and one option byte are kept as a single 176-byte RecordStore record.
 */
package game;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the constructor can start the frame loop; because run() waits in
 * serviceRepaints, game fields are only touched from paint() and the key callbacks, never by two
 * frames at once.
 */
class GameScreen extends Canvas implements Runnable
{

	/**
	 * Slot indices into _keyMap, not device key codes; keyPressed and keyReleased translate device
	 * codes into these slots.
	 */
	static final byte KEY_SOFT1   = 0x00;
    static final byte KEY_SOFT2   = 0x01;	
	static final byte KEY_UP      = 0x02;
    static final byte KEY_DOWN    = 0x03;
    static final byte KEY_LEFT    = 0x04;
    static final byte KEY_RIGHT   = 0x05;
	static final byte KEY_STAR    = 0x10;
	static final byte KEY_POUND   = 0x11;
    static final byte KEY_OK      = 0x12;
    static final byte KEY_NUM0    = 0x06;
    static final byte KEY_NUM1    = 0x07;
    static final byte KEY_NUM2    = 0x08;
    static final byte KEY_NUM3    = 0x09;
    static final byte KEY_NUM4    = 0x0A;
    static final byte KEY_NUM5    = 0x0B;
    static final byte KEY_NUM6    = 0x0C;
    static final byte KEY_NUM7    = 0x0D;
    static final byte KEY_NUM8    = 0x0E;
    static final byte KEY_NUM9    = 0x0F;
	
	/**
	 * Size of _keyMap; it must stay one more than the largest slot index, KEY_OK (0x12), so 0x13 =
	 * 19 slots.
	 */
	static final byte NB_KEY      = 0x13;
	/**
	 * Values of _gameState, handled by the switch in Update_Game.
	 */
	static final byte G_INIT      = 0x00;
    static final byte G_INTRO     = 0x01;
    static final byte G_PLAYING   = 0x02;
    static final byte G_PAUSE     = 0x03;
    static final byte G_LOOSE     = 0x04;
	
    /**
     * NORMAL/CHEAT are per-student values in _students; TRASH, MACHINE and CORRECT are the three
     * CAFE stops and index _profX. The constants that share a value (CORRECT and WAIT, COPIES and
     * the fifth level) are never compared with each other, so the overlap is harmless.
     */
    static final byte NORMAL      = 0x00;
    static final byte CHEAT       = 0x01;
	static final byte TRASH       = 0x00;
	static final byte MACHINE     = 0x01;
	static final byte CORRECT     = 0x02;
	static final byte WAIT        = 0x02;
    /**
     * COPIES is also the last level index: it bounds level wrap-around in the level picker and the
     * score browser, and COPIES+1 = 5 is the row count of _highScores and _names.
     */
    static final byte COPIES      = 0x04;
	
	static final byte INTRO       = 0x00;
	/**
	 * Level indices 0..3 stored in _level; they also select the frame of PROF drawn in the intro.
	 */
	static final byte HISTOIRE    = 0x00;
	static final byte ANGLAIS     = 0x01;
	static final byte CAFE        = 0x02;
	static final byte SPORT       = 0x03;
	static final byte INTERFACE   = 0x09;
	
	/**
	 * Slot indices into _img; every one must be below NB_IMG (0x24 = 36), the largest being PL_4
	 * at 0x23, and PL_0..PL_4 must stay consecutive because Draw_Game picks PL_0 + _destPos.
	 */
	static final byte LOGO        = 0x08;
	static final byte PROF        = 0x0B;
	static final byte PLAYER      = 0x0C;
	static final byte PL_0        = 0x1F;
	static final byte PL_1        = 0x20;
	static final byte PL_2        = 0x21;
	static final byte PL_3        = 0x22;
	static final byte PL_4        = 0x23;
	static final byte E_BOULARD   = 0x0D;
	static final byte E_COPIES    = 0x0E;
	static final byte E_BOMB      = 0x0F;
	static final byte E_SPLASH    = 0x10;
	static final byte BULLE       = 0x11;
	static final byte A_PROJ      = 0x12;
	static final byte A_PAF       = 0x13;
	static final byte A_BEWARE    = 0x14;
    static final byte BG          = 0x0A;
    static final byte B_ELEVES    = 0x15;
	static final byte B_BAFFE     = 0x16;
	static final byte C_LIGHT     = 0x17;
	static final byte C_COFFEE    = 0x18;
	static final byte D_FALL      = 0x19;
	static final byte D_BOULARD   = 0x1A;
	static final byte D_ELEVE1    = 0x1B;
	static final byte D_ELEVE2    = 0x1C;
	
    static final byte CURSEUR_A   = 0x06;
    static final byte CURSEUR_B   = 0x07;
	static final byte MENU_A      = 0x03;
	static final byte MENU_B      = 0x04;
	/**
	 * Used as the number of high-score entries per level, not as an image slot: each _highScores
	 * row holds 5 scores and each _names row 15 bytes (3 letters per entry).
	 */
	static final byte MENU_PROFS  = 0x05;
	static final byte FONT_1      = 0x01;
	static final byte FONT_2      = 0x02;
	
	/**
	 * O_INIT and O_MOVE are object states, O_PROJ and O_LIFE object types; the numeric overlap
	 * with the next group is fine because types are only compared with _type and states with
	 * _state.
	 */
	static final byte O_INIT      = 0x00;
    static final byte O_MOVE      = 0x01;
    static final byte O_PROJ      = 0x02;
    static final byte O_LIFE      = 0x03;
    
	/**
	 * O_COPIE and O_BOMB are object types; O_XPLODE and O_DEAD are states, and O_DEAD marks a pool
	 * slot as free for New_Object.
	 */
	static final byte O_COPIE     = 0x00;
    static final byte O_BOMB      = 0x01;
    static final byte O_XPLODE    = 0x02;
    static final byte O_DEAD      = 0x03;
	
	/**
	 * DIR values are used as multipliers in sprite frame arithmetic; RUN..STOP are the values of
	 * _action in the SPORT level.
	 */
	static final byte DIR_RIGHT   = 0x00;
    static final byte DIR_LEFT    = 0x01;
    static final byte RUN         = 0x00;
    static final byte JUMP        = 0x01;
    static final byte CROUCH      = 0x02;
    static final byte STOP        = 0x03;
	
	/**
	 * Screen positions of text drawn in the menus, the game HUD and the loading screens.
	 */
	static final short BACK_X     = 100;
	static final short BACK_Y     = 120;
	static final short PAUSE_X    = 85;
	static final short PAUSE_Y    = 120;
	static final short LOAD_Y     = 60;
    
	static final byte NB_IMG      = 0x24;
	/**
	 * Scroll distance in pixels after which a SPORT run (sub-level) ends; every _posObs entry lies
	 * below it.
	 */
	static final int  MAP_SIZE    = 1450;
	/**
	 * Must equal the length of _posObs, since every SPORT loop indexes _posObs and _typeObs up to
	 * it.
	 */
	static final int   NB_OBS      = 11;
	/**
	 * Size of the object pool; when all NB_OBJ slots are live, New_Object spawns nothing.
	 */
	static final byte NB_OBJ      = 8;
	/**
	 * Must match the length of _studX/_studY and the nine digit keys '1'..'9' used to slap a
	 * student.
	 */
	static final byte NB_STUDENTS = 9;
	/**
	 * Values of _menuState, handled by the switch in Update_Menu.
	 */
	static final byte M_MAIN      = 0x00;
	static final byte M_HELP      = 0x01;
	static final byte M_SCORES    = 0x02;
	static final byte M_OPTIONS   = 0x03;
	static final byte M_CREDITS   = 0x04;
	static final byte M_ENTER_SCORE  = 0x05;
	static final byte M_CHOOSE_LEVEL = 0x06;
	
	/**
	 * Values of _mainState, handled by paint(); run() leaves its loop once the state is S_EXIT.
	 */
	static final byte S_INTRO     = 0x00;
	static final byte S_LOAD_BEGIN   = 0x01;
	static final byte S_LOAD_GAME    = 0x02;
	static final byte S_LOAD_MENU    = 0x03;
	static final byte S_MENU         = 0x04;
	static final byte S_GAME         = 0x05;
	static final byte S_EXIT         = 0x06;
	
	/**
	 * Three nested state machines: _mainState picks the screen, and _menuState or _gameState picks
	 * the step inside it.
	 */
	int       _mainState;
	int       _menuState;
	int       _gameState;

    /**
     * Fixed pool of falling or thrown objects reused across frames; a slot whose _state is O_DEAD
     * is free.
     */
    Object[]    _obj;
    byte        _level;           // 0: Histoire, 1: Anglais, 2: Cafe, 3: Sport, 4: Copies
    byte        _subLevel;
	/**
	 * _destPos is the stop the player is heading to, and its range depends on the level: HISTOIRE
	 * 0..4 (indexes _posX/_posY), CAFE 0..2 (indexes _profX), COPIES 0..2 (indexes _destX). _curX
	 * is the player's current x, stepped toward that stop each frame.
	 */
	int         _destPos,_curX;
	/**
	 * HISTOIRE layout: _posX/_posY place the player image for each of the five stops, and
	 * _projX/_projY give where a projectile with _raw 0..4 appears.
	 */
	int []      _posX, _projX;
	int []      _posY, _projY;
	/**
	 * Student sprite positions for ANGLAIS; entry i belongs to digit key i+1.
	 */
	int []      _studX, _studY;
	int []      _profX;
	/**
	 * How far the SPORT map has scrolled; an obstacle's screen x is _posObs[i] - _scrollX.
	 */
	int         _scrollX;
	int []      _posObs;
	int []      _destX; 
    int         _score;
    /**
     * Per level, five scores in ascending order, so index 0 is the lowest; _names keeps three
     * lowercase ASCII letters per entry in the same order.
     */
    int         _highScores[][];
	byte        _names[][];
    /**
     * COPIES gauge, starting at 20 and dropping by one per missed copy; it is drawn 2 px per unit,
     * so 20 fills the 40 px bar.
     */
    int         _jauge;
    byte        _life;
	byte        _dir;
	/**
	 * Frame counters: most are set to 1 to start a timed effect, incremented once per update, and
	 * reset to 0 when they pass a limit.
	 */
	int         _cptLoad, _cptMain, _cptRun, _cptCopie, _cptBomb, _cptBoulard;
	int         _cptMachine, _curObs, _cptSplash, _cptChange;
	int         _cptCurs, _cptCoule, _cptTrash, _cptTarget, _cptCatch, _cptBaffe;
	int         _cptCheat, _cptCafe, _cptProj, _cptCrouch, _cptJump, _cptFall, _cptEnd;
	/**
	 * _isVibro 0 means vibration is on (Vibrate tests for 0); _isMusic is only loaded from and
	 * saved to byte 175 of the record.
	 */
	byte        _curs, _help, _credit, _isVibro, _isMusic, _levelScore;
	byte        _intro, _anim, _obsType;
	/**
	 * _paint blocks re-entry into paint(); _change is true while the 30-frame sub-level banner is
	 * shown, which pauses the level's update logic.
	 */
	boolean     _moving, _change, _back, _ok, _paint;

	boolean     _machineFull, _correct, _boulard, _fall;
	byte        _copieSpeed, _copieFreq, _bombFreq, _boulardPos;
	/**
	 * _target is the 1-based student chosen by a digit key (0 = none); _cheater is the 0-based
	 * index of the student currently cheating.
	 */
	byte        _cafeFreq, _target, _cheatFreq, _cheater;
	byte        [] _students;
	boolean     _enterScore;
	int         _time;
	byte        _countDown, _projFreq;
	byte        _action, _cur, _old;
	byte [] _typeObs;
	byte         _scrollSpeed;

    byte        _nbAvoided, _nbCatched, _nbMissed, _nbLetter;
	int         _cptLetter;
	byte[]      _tmpLetter;
	
	/**
	 * Boulard is drawn at a fixed x and at one of three rows picked by _boulardPos (0..2), which
	 * is also the column his bomb falls in.
	 */
	final static int _boulardX = 40;
	int [] _boulardY = {62, 34, 6};
	final static int _profY = 67;
	
    private static final int SCR_W = 128;
    private static final int SCR_H = 128;
    
    /**
     * Time run() stamps just before each repaint; paint() sleeps until 50 ms have passed since it.
     */
    long last_paint;
    
    /**
     * Images are loaded per screen and per level, then set to null when leaving so the garbage
     * collector can reclaim memory.
     */
    Image2[]      _img;
    Image2        _media, _bamboo;
    /**
     * Key state per slot: a positive value means held and counts frames up to 0x14, -1 means just
     * released or used, -2 is the following frame, 0 is idle.
     */
    byte[]         _keyMap;
    MultiOutPut mu = null;
    game_2   midlet = null;
    Scroller _scroll;
    
    Random _rand;

	/**
	 * Time of the last one-second tick; each level's clock compares currentTimeMillis against it.
	 */
	long             _sec;
	
	// CURSOR CONFIGURATION
	short []         _cursX = {11, 40, 72, 100, 115}; 
    /**
     * Row of the level-picker cursor; its x comes from _cursX indexed by _level 0..4.
     */
    static final short _cursY = 60; 
			


    /**
     * Fills the fixed layout tables, calls GameInit to allocate images, text output, key map and
     * pool and to load records, and only then starts the frame thread, since the first paint()
     * already uses them.
     */
    public GameScreen(game_2 m) {
        last_paint=0;
        _rand = null;
		
		// POSITION CONFIGURATION
		_posX = new int[] {0, 0, 44, 95, 101}; 
		_posY = new int[] {77, 45, 25, 44, 73};
		_projX = new int[] {3, 9, 56, 100, 105};
		_projY = new int[] {90, 60, 50, 60, 90};
		_studX = new int[] {8, 45, 75, 11, 45, 80, 18, 56, 91};
		_studY = new int[] {37, 36, 33, 52, 53, 51, 74, 76, 72};
		// CAFE stops for TRASH, MACHINE, CORRECT. Moves go 5 px per frame leftward and 10 px
		// rightward, and every gap (55, 35, and 90 from trash to desk) is a multiple of the step,
		// so _curX lands exactly on a stop.
		_profX = new int[] {5, 60, 95};
		
		// World x of the SPORT obstacles, in ascending order; Update_Sport checks only _curObs and
		// moves it forward, so the order must stay ascending.
		_posObs = new int[] {200, 350, 500, 600, 700, 800, 900, 1000, 1100, 1200, 1300};
		// COPIES catch columns, 35 px apart; with 5 px steps starting from 40, _curX hits each
		// exactly, which the equality test for catching copies relies on.
		_destX = new int[] {40, 75, 110};
		
		_mainState = S_INTRO;
		this.midlet = m;
		GameInit();
		
        // Started last so the loop never runs against half-built state.
        new Thread( this ).start();
    }

	
    /**
     * Used on Random.nextInt() % n, which can be negative in Java, to get 0..n-1; for example -7 %
     * 3 = -1 becomes 1.
     */
    int Abs(int a) {
        int b;
        if(a >= 0) b = a;
        else b = (0 - a);
        return b;
    }
	
	
	
	/**
	 * Draws one frame of the level from the current state only: background or scroller, the
	 * level's sprites, the HUD, the sub-level banner while _change is set, then the pause label.
	 * Update_Game calls it right after the level's update.
	 */
	void Draw_Game(Graphics g)
	{
       int i;
       if(_level != SPORT) _img[BG].draw(g, 0, 0, Graphics.LEFT | Graphics.TOP);
	   else _scroll.paint(g, 0, 0);
	   
	   switch(_level)
       {
          case HISTOIRE: // HISTOIRE
		  {			
			// Only the player image for the current stop is drawn, so _destPos must stay 0..4,
			// which Update_Histoire enforces.
			_img[PL_0+_destPos].draw(g,_posX[_destPos],_posY[_destPos],Graphics.LEFT | Graphics.TOP);
			
			g.setClip(0, 0, SCR_W, SCR_H);
			// The impact image is drawn at _cur, the spot of the last hit, shifted 5 px up and
			// left, for as long as _cptSplash is running.
			if(_cptSplash > 0) _img[A_PAF].draw(g, (_projX[_cur] - 5), (_projY[_cur] - 5), Graphics.LEFT | Graphics.TOP);
			
			for(i=0;i<NB_OBJ;i++)
			{
			    if(_obj[i]._state == O_MOVE)
			    {
					// A projectile not yet visible shows the warning image with frame _cptCount /
					// _countDown, so a smaller _countDown advances it faster. Once visible, it is
					// drawn 25 px below its base and rises 5 px per _cptVisible step, with frame
					// _var + 4 per two steps; for example _var 1, _cptVisible 3 gives y = base +
					// 10 and frame 5.
					if(!_obj[i]._visible) _img[A_BEWARE].drawFrame(g, _projX[_obj[i]._raw], _projY[_obj[i]._raw], _obj[i]._cptCount / _countDown, Graphics.LEFT | Graphics.TOP);
					else _img[A_PROJ].drawFrame(g, _projX[_obj[i]._raw], (_projY[_obj[i]._raw] + 25 - (5 * _obj[i]._cptVisible)), (_obj[i]._var + (4 * (_obj[i]._cptVisible / 2))), Graphics.LEFT | Graphics.TOP);
			    }										
			}
		  }
          break;
          case ANGLAIS: // ANGLAIS
          {
				for(i=0;i<NB_STUDENTS;i++) 
                {
                	// Each student has three frames in B_ELEVES and _students[i] is 0 or 1, so
                	// frame (i*3)+state; student 4 cheating uses frame 13.
                	_img[B_ELEVES].drawFrame(g, _studX[i], _studY[i], (i * 3) + _students[i], Graphics.LEFT | Graphics.TOP);                    
                }
			g.setClip(0, 0, SCR_W, SCR_H);
			// _target is 1-based, hence the -1 to get the student whose position the slap image
			// uses.
			if(_cptBaffe > 0)  _img[B_BAFFE].draw(g, _studX[(_target - 1)] + 2, _studY[(_target - 1)] - 2, Graphics.LEFT | Graphics.TOP);
          }
          break;
          case CAFE: // CAFE
          {
			  // Light frame 0 while a pot is waiting (_cptMachine counting), frame 1 otherwise.
			  if(_cptMachine > 0) _img[C_LIGHT].drawFrame(g, 63, 82, 0, Graphics.LEFT | Graphics.TOP);
			  else _img[C_LIGHT].drawFrame(g, 63, 82, 1, Graphics.LEFT | Graphics.TOP);
			  // Update_Cafe starts the spill at 1 and steps it to 2 in the same call, so the
			  // values seen here run 2..6 and map to C_COFFEE frames 0..4.
			  if(_cptCoule > 0) _img[C_COFFEE].drawFrame(g, 58, 85, (_cptCoule - 2), Graphics.LEFT | Graphics.TOP);
              if(!_moving)
              {
                    if(_destPos == CORRECT) 
                    {
                        // At the desk the frame alternates 11/12 with _cptMain while correcting,
                        // and stays 11 when idle.
                        if(_correct) _img[PLAYER].drawFrame(g, _curX , _profY, 11 + (_cptMain%2), Graphics.LEFT | Graphics.TOP);
                        else _img[PLAYER].drawFrame(g, _curX , _profY, 11, Graphics.LEFT | Graphics.TOP);
                    }
                    else if(_destPos == MACHINE) _img[PLAYER].drawFrame(g, _curX , _profY, 1, Graphics.LEFT | Graphics.TOP);
                    else if(_destPos == TRASH)
                    {
					    // At the trash, frame 0 for the first two frames standing there (_cptTrash
					    // 0..1), then frame 6.
					    if(_cptTrash < 2) _img[PLAYER].drawFrame(g, _curX , _profY, 0, Graphics.LEFT | Graphics.TOP);
					    else _img[PLAYER].drawFrame(g, _curX , _profY, 6, Graphics.LEFT | Graphics.TOP);
                    }
              }
              else _img[PLAYER].drawFrame(g, _curX , _profY, 2 + (_dir * 5) + (_cptMain%4), Graphics.LEFT | Graphics.TOP);
          }
          break;
          case SPORT: // SPORT
          {
			g.setClip(0, 0, SCR_W, SCR_H);

			// Obstacles are drawn only when their screen x is between -100 and the screen width;
			// type 1 uses the next image slot (D_ELEVE1) and sits 6 px lower.
			for(i=0;i<NB_OBS;i++)
			{
				int var = 0;
				if(_typeObs[i] == 1) var = 6;
				if(((_posObs[i] - _scrollX) > -100) && ((_posObs[i] - _scrollX) < SCR_W))
				{
					_img[D_BOULARD + _typeObs[i]].draw(g, (_posObs[i] - _scrollX), 54 + var, Graphics.LEFT | Graphics.TOP);				
				}
			}
			// A fall overrides the action pose; running cycles frames 0..3, each held for two
			// frames ((_cptMain%8)/2).
			if(_fall) _img[D_FALL].draw(g, 35, 70, Graphics.LEFT | Graphics.TOP);
			else if(_action == RUN) _img[PLAYER].drawFrame(g, 30, 65, ((_cptMain%8) / 2), Graphics.LEFT | Graphics.TOP); 
			else if(_action == JUMP) _img[PLAYER].drawFrame(g, 30, 65, 4, Graphics.LEFT | Graphics.TOP); 
			else if(_action == CROUCH) _img[PLAYER].drawFrame(g, 30, 65, 5, Graphics.LEFT | Graphics.TOP); 
			else if(_action == STOP) _img[PLAYER].drawFrame(g, 30, 65,1, Graphics.LEFT | Graphics.TOP); 

			g.setClip(0, 0, SCR_W, SCR_H);
			// Second pass draws the D_ELEVE2 part of type 1 obstacles after the player, so it
			// appears in front of the player sprite.
			for(i=0;i<NB_OBS;i++)
			{
				if(_typeObs[i] == 1) 
				{	
					if(((_posObs[i] - _scrollX) > -100) && ((_posObs[i] - _scrollX) < SCR_W))
						_img[D_ELEVE2].draw(g, (_posObs[i] - _scrollX - 24), 66, Graphics.LEFT | Graphics.TOP);				
				}
			}	
          }
          break;
          case COPIES: // COPIES
          {
				// Boulard frame by _cptBoulard: 0..9 frame 0, 10 frame 1 (the frame his bomb is
				// spawned), 11..17 frame 2; Update_Copies hides him at 18.
				if(_boulard)
				{	if(_cptBoulard < 10) _img[E_BOULARD].drawFrame(g, _boulardX, _boulardY[_boulardPos], 0, Graphics.LEFT | Graphics.TOP);
					else if(_cptBoulard < 11) _img[E_BOULARD].drawFrame(g, _boulardX, _boulardY[_boulardPos], 1, Graphics.LEFT | Graphics.TOP);
					else _img[E_BOULARD].drawFrame(g, _boulardX, _boulardY[_boulardPos], 2, Graphics.LEFT | Graphics.TOP);
				}
				
				g.setClip(0, 0, SCR_W, SCR_H);				
				if(_moving) 
				    _img[PLAYER].drawFrame(g, _curX , 100, 2 + _cptRun + (_dir * (5 - 2 * _cptRun)), Graphics.LEFT | Graphics.TOP);
				else if((_cptCatch == 0) && (_cptSplash == 0)) _img[PLAYER].drawFrame(g, _curX , 100, 0 + (9 * _dir), Graphics.LEFT | Graphics.TOP);
				else if(_cptSplash > 0) _img[E_SPLASH].draw(g, _curX , 100, Graphics.LEFT | Graphics.TOP);
				else if(_cptCatch > 0) _img[PLAYER].drawFrame(g, _curX , 100, 1 + (7 * _dir), Graphics.LEFT | Graphics.TOP);
				
				g.setClip(0, 0, SCR_W, SCR_H);
				
				for(i=0;i<NB_OBJ;i++)
				{
					if(_obj[i]._type == O_COPIE)
					{
						// Copies and life items are drawn only while falling (O_INIT or O_MOVE);
						// bombs also show their explosion frames in O_XPLODE.
						if((_obj[i]._state == O_INIT) || (_obj[i]._state == O_MOVE)) _img[E_COPIES].drawFrame(g, _obj[i]._posX, _obj[i]._posY, (_cptMain % 4), Graphics.LEFT | Graphics.TOP);
					}
					else if (_obj[i]._type == O_LIFE)
					{
						if((_obj[i]._state == O_INIT) || (_obj[i]._state == O_MOVE)) _img[INTERFACE].draw(g, _obj[i]._posX, _obj[i]._posY, Graphics.LEFT | Graphics.TOP);
					}
					else if (_obj[i]._type == O_BOMB)
					{
						if((_obj[i]._state == O_INIT) || (_obj[i]._state == O_MOVE)) _img[E_BOMB].drawFrame(g, _obj[i]._posX, _obj[i]._posY, 0, Graphics.LEFT | Graphics.TOP);
						else if(_obj[i]._state == O_XPLODE)_img[E_BOMB].drawFrame(g, _obj[i]._posX, _obj[i]._posY, _obj[i]._cptXplode, Graphics.LEFT | Graphics.TOP);
					}
				}

				g.setClip(0, 0, SCR_W, SCR_H);
				// Gauge frame in the current colour, white 40 px interior, then an orange fill of
				// 2*_jauge px: 20 fills it, 10 fills half.
				g.fillRect(2, 120, 42, 5);
				g.setColor(0xffffff);
				g.fillRect(3, 121, 40, 3);
				g.setColor(0xe47119);
				g.fillRect(3, 121, 2 * _jauge, 3);
          }
          break;

       }
       
       g.setClip(0, 0, SCR_W, SCR_H);
	   // HISTOIRE and COPIES show lives and score at the top; the other levels show the clock
	   // first, then the score.
	   if((_level == HISTOIRE) || (_level == COPIES))
	   {
			_img[INTERFACE].draw(g, 1, 1, Graphics.LEFT | Graphics.TOP);

            mu.print(g, 15, 3, "x");
			mu.print(g, 22, 3, Integer.toString(_life));
            
            //display score
	    	if(_level != SPORT) mu.print(g, 100, 3, Integer.toString(_score));	    	
	    	else
	    	{
	    		mu.print(g, 75, 4, 136, Graphics.LEFT | Graphics.TOP);
	    		mu.print(g, 138, 4, Integer.toString(_score));
	    		
                mu.print( g, 75, 16, 132, Graphics.LEFT | Graphics.TOP );
	    		Draw_Time(g,_time,138,16);
	    	}
	   }
	   else
	   {
             mu.print( g, 1, 3, 132, Graphics.LEFT | Graphics.TOP );
             Draw_Time(g,_time,30,3);
		     if(_level == ANGLAIS)
		     {
                mu.print( g, 80, 3, 134, Graphics.LEFT | Graphics.TOP );
				mu.print(g, 110, 3, Integer.toString(_score));
			 }
             else
             {
	    		mu.print(g, 100, 4, Integer.toString(_score));
		     }
	    }
        
		// Sub-level banner, drawn on top of everything while Update_ code holds _change true for
		// 30 frames.
		if(_change)
	    {
			g.setClip(0, 0, SCR_W, SCR_H);
			g.setColor(0xe47119);
			g.fillRect(20, 40, 88, 48);
			g.setColor(0xffffff);
			g.fillRect(25, 45, 78, 38);
			mu.print(g, 49, 59, "LEVEL "+_subLevel);
	    }

        mu.print( g, PAUSE_X, PAUSE_Y, 88, Graphics.LEFT | Graphics.TOP );

    }
    
	/**
	 * Prints minutes, a separator, then seconds padded to two digits: 75 prints "1", " : ", "15";
	 * 65 prints "1", " : ", then "0" and "5" at x+11 and x+17.
	 */
	void Draw_Time(Graphics g, int time, int x, int y)
	{
		mu.print(g, x, y, (Integer.toString(time/60)));
			 
		mu.print(g, x + 1, y, " : ");
		if(time%60 >= 10)
		{
		mu.print(g, x + 11, y, Integer.toString(time%60));
		}
		else 
		{
			mu.print(g, x + 11, y, "0");
		    mu.print(g, x + 17, y, Integer.toString(time%60));
		}
    }
    
    //------------------------------------------------------------------
	void GameExit()
	{
		int i;
	    for (i=0;i<NB_IMG;i++) {
            if(_img[i] != null) {
               _img[i] = null;
            }         
	    }
        mu = null;
	}
    
    //------------------------------------------------------------------
    void GameInit()
	{ 
		int i;
		_rand = new Random();
        _keyMap = new byte[NB_KEY];  
    _img = new Image2[NB_IMG];
    mu = new MultiOutPut(SCR_W,SCR_H,1,-1);
	_obj = new Object[NB_OBJ];
	for(i=0;i<NB_OBJ;i++) _obj[i] = new Object(this);
	_students = new byte[NB_STUDENTS];
	_typeObs = new byte[NB_OBS];
	
	_highScores = new int[COPIES+1][MENU_PROFS];
	_names = new byte[COPIES+1][MENU_PROFS * 3];
	_tmpLetter = new byte[3];
	
	
       
	   Load_Records();
	}
	
	//------------------------------------------------------------------
	void Load_Records()
	{	
	    int i,j;
	    RecordStore rs = null;
	    try
	    {     
	    	byte[] records = new byte[176];

	    	for(i=0; i<(COPIES+1); i++)
            {
                for(j=0; j<MENU_PROFS; j++)
                {   
                    // Defaults rise with j ((j+1)*50 = 50, 100, ... 250), matching the ascending
                    // order the name-entry code expects.
                    _highScores[i][j] = (j+1)*50;
                }
                for(j=0; j<MENU_PROFS * 3; j++)
                    _names[i][j] = 'z';
            }
	    	
	    			    	
	    	//get records
	        rs = RecordStore.openRecordStore("ProfsRecord", true);
	    	
            // An existing store is read from record 1; a new one gets a zero-filled record added,
            // which as the first record gets id 1, so Save_Records can later overwrite it with
            // setRecord(1).
            if(rs.getNumRecords()>0)
            {
            	rs.getRecord(1, records, 0);

		    	for(i=0; i<(COPIES+1); i++)
                {
                    for(j=0; j<MENU_PROFS; j++)
                    {   
                        // Digits are stored most significant first: bytes 0, 2, 5, 0 decode to
                        // 250.
                        _highScores[i][j] = (records[i*20 + j*4])*1000 + (records[i*20 + j*4+1])*100 + (records[i*20 + j*4+2])*10 + (records[i*20 + j*4+3]);
                    }
                }
                for(i=0; i<(COPIES+1); i++)
                	{
                    	for(j=0; j<MENU_PROFS * 3; j++)
                        _names[i][j] = records[100 + i*15 + j];
                	}
                
                _isMusic = records[175];
            }
            else
            {
                rs.addRecord(records, 0, records.length);
            }
	    } 
	    catch (Exception re) {} 
	    finally
	    {
	        try { if(rs != null) rs.closeRecordStore(); } catch (Exception re) {}
	    }

	    System.gc();  

	}
	
	/**
	 * Takes the first O_DEAD slot in the pool and makes it a new object of the given type in state
	 * O_INIT; if no slot is free nothing is spawned. _raw picks where it starts: a random column
	 * 0..2 for a copy, Boulard's row for a bomb, a random spot 0..4 for a projectile.
	 */
	void New_Object(byte type)
	{
	 int j=0;
	 byte id = -1;
	 for(j=0;j<NB_OBJ;j++)
	 {
		if(_obj[j]._state == O_DEAD) 
		{
			id = (byte)j;
			break;
		}
	 }
					
	 // id is -1 only when every slot was live, and otherwise lies in 0..NB_OBJ-1.
	 if((id != -1) && (id <= NB_OBJ))
	 {
		_obj[id]._type = type;
		_obj[id]._state = O_INIT;
		if(type == O_COPIE)
		{
		   _obj[id]._raw = (byte)(Abs(_rand.nextInt()% 3));
		}
		else if(type == O_BOMB) _obj[id]._raw = _boulardPos;
		else if(type == O_PROJ) 
		{
		   // never throw twice in a row from the same spot
		   _obj[id]._raw = (byte)(Abs(_rand.nextInt()% 5));
		   while(_obj[id]._raw == _old) _obj[id]._raw = (byte)(Abs(_rand.nextInt()% 5));
		   _old = _obj[id]._raw;
		   // _var picks one of three projectile looks, used as the base frame in Draw_Game.
		   _obj[id]._var = (byte)(Abs(_rand.nextInt()% 3));
		}
	 }
	}
	
	/**
	 * Called once per play from G_INIT: frees the pool, gives 3 lives, score 0 and sub-level 1,
	 * then sets the level's start timer, difficulty and positions.
	 */
	void Reset_Data()
	{
	   int i;
	   for(i=0;i<NB_OBJ;i++) _obj[i]._state = O_DEAD;

	   _life = 3;
	   _score = 0;
	      _subLevel = 1;

	    _enterScore = false;
		_change = false;
			
		switch(_level)
		{
			case HISTOIRE:
			    // HISTOIRE: 20 s per sub-level, player starting on the middle stop (2), a new
			    // projectile roughly every 19 frames.
			    _time = 20; _destPos = 2; _countDown = 5; 
				_projFreq = 18; _cptProj = 5; 
				_cptSplash = 0;
				_old = -1;
				_nbAvoided = 0;
			break;
			case ANGLAIS:
				for(i=0;i<NB_STUDENTS;i++) {_students[i] = NORMAL;}
				
				_time = 180;
                // ANGLAIS: 180 s in all, and the first cheater appears when _cptTarget climbs from
                // 10 to _cheatFreq (50), i.e. after 40 frames.
                _cptTarget = 10;
                _cptCheat = 0;
				_cheatFreq = 50;
                _cheater = -1;
				_target = 0;
			break;
			case CAFE:
				// CAFE: 90 s, a pot every 120 frames to start with, the player seated at the desk.
				_time = 90;
				_cafeFreq = 120;
 				_cptMachine = 0; _cptCafe = 20;
                _cptCoule = 0;
                _cptTrash = 0;
				_machineFull = false;
				_destPos = CORRECT;
				_curX = _profX[_destPos];
				_moving = false;
				_correct = false;
			break;
			case SPORT:
				 // SPORT counts time up and score down from 995, losing 1 per second and 60 per
				 // fall; obstacle types are rerolled 0 or 1 at random.
				 _time = 0;
				_scrollSpeed = 3;
				_score = 995;
				_action = RUN;
				_scrollX = 0;
				_cptFall = 0;_cptJump = 0;_cptCrouch = 0;
				_fall = false;
				_curObs = 0;
				_cptEnd = 0;
				for(i=0;i<NB_OBS;i++) _typeObs[i] = (byte)(Abs(_rand.nextInt() % 2));
			break;
			case COPIES: // COPIES
			 // COPIES: 30 s per sub-level, player on the left column; a copy spawns after
			 // _copieFreq frames and Boulard after _bombFreq frames.
			 _time = 30; _destPos = 0;
			 _curX = _destX[_destPos]; _moving = false;
			 _dir = DIR_RIGHT; _copieSpeed = 2; _copieFreq = 40; _bombFreq = 70;
			 _nbMissed = 0; _cptCopie = 30; _cptBomb = 0; 
			 _cptCatch = 0; _cptSplash = 0;
			 _jauge = 20;
			 
			break;
		    default: 
		}
	}
	
	/**
	 * Marks all arrow and 2/4/6/8 slots as released. Only keyPressed sets a slot positive, so a
	 * held direction key moves the player just one step per press.
	 */
	void Reset_Direction_Keys()
	{
		_keyMap[KEY_UP] = -1;
		_keyMap[KEY_DOWN] = -1;
		_keyMap[KEY_LEFT] = -1;
		_keyMap[KEY_RIGHT] = -1;

		_keyMap[KEY_NUM2] = -1;
		_keyMap[KEY_NUM8] = -1;
		_keyMap[KEY_NUM4] = -1;
		_keyMap[KEY_NUM6] = -1;

	}
	
	
	/**
	 * Writes scores back as four decimal digits each, plus names and _isMusic, in the layout
	 * Load_Records reads. The store is opened without create and written only when it already has
	 * a record; any exception is swallowed.
	 */
	void Save_Records()
	{
	int i, j;
	byte hundreds=0, tens=0, units=0, thousands=0;

	byte[] records = new byte[176];
	
	RecordStore rs = null;

	try 
	{
		rs = RecordStore.openRecordStore("ProfsRecord", false);
		
		if(rs.getNumRecords()>0)
		{
        	for(i=0;i<(COPIES+1);i++)
	        {
        		for(j=0;j<(MENU_PROFS);j++)
            	{
            		// Splits a score into digits: 1234 gives thousands 1, hundreds (1234-1000)/100
            		// = 2, tens (1234-1000-200)/10 = 3, units 4.
            		thousands = (byte)((_highScores[i][j])/1000);
	        		hundreds = (byte)((_highScores[i][j] - 1000*thousands)/100);
	        		tens = (byte)((_highScores[i][j] - 1000*thousands - 100*hundreds)/10);
	        		units = (byte)(_highScores[i][j] % 10);
	        			
	        		 records[i*20 + j*4] = thousands;	        			
	        		 records[i*20 + j*4+1] = hundreds;	        			
					 records[i*20 + j*4+2] = tens;	        			
	        		 records[i*20 + j*4+3] = units;	
	        	}
	        }
	        for(i=0;i<(COPIES+1);i++)
	        {
	        	for(j=0;j<((MENU_PROFS) * 3);j++)
	        	{
                    records[100 + i*15 + j] = _names[i][j];	        		
				}
					        
			}
			records[175] = _isMusic;
            rs.setRecord(1, records, 0, records.length );
        }
	} 
	catch (Exception re) {} 
	finally
	{
		try { if(rs != null) rs.closeRecordStore(); } catch (Exception re) {}
	}

	System.gc();  
	}
	
	/**
	 * ANGLAIS: the clock runs down once per second, with a new sub-level every 30 s. A student
	 * starts cheating each time _cptTarget reaches _cheatFreq, and a digit key (setting _target in
	 * keyPressed) slaps a student: +1 if that student was cheating, -5 (never below 0) with a
	 * vibration otherwise. While the banner shows, only _cptChange advances.
	 */
	void Update_Anglais()
	{
		int i;
		if(!_change)
		{
		    if(System.currentTimeMillis() - _sec >= 1000)
		    {
		        _time--;
		        _sec = System.currentTimeMillis();
			// With 180 s, banners fire at 150, 120, 90, 60 and 30, so the last sub-level is 6 and
			// _cheatFreq falls from 50 to 25.
			if((_time % 30 == 0) &&  (_time > 0))
				{
					_subLevel++;
					_change = true;
					 _cptChange = 0;

					for(i=0;i<NB_STUDENTS;i++) {_students[i] = NORMAL;}
					_cptTarget = 10;
                	_cptCheat = 0;
					_cheatFreq -= 5;

				}
			}
			if(_time == 0) _gameState = G_LOOSE;
			// _cptTarget is incremented every frame after this test, so a cheater appears once per
			// _cheatFreq - _cptTarget frames; it is reset to 0 here and to 10 at each new
			// sub-level.
			if(_cptTarget == _cheatFreq)
			{
				// The same student can be picked again.
				_cheater = (byte)(Abs(_rand.nextInt()%NB_STUDENTS));
				_students[_cheater] = CHEAT; 
                _cptCheat = 1;
                _cptTarget = 0;
			} 
			// _cptBaffe is 0 here, so each slap is scored once; the slap then shows until
			// _cptBaffe passes 3, and keyPressed ignores new targets meanwhile.
			if((_target != 0) && (_cptBaffe == 0))
			{
			   _cptBaffe = 1;
			   if(_students[(_target - 1)] == CHEAT) 
			   {
			     _score++;
			     _students[(_target - 1)] = NORMAL;
			   }
			   else 
			   {
			   	 _score -= 5;
				 if(_score < 0) _score = 0;
				 Vibrate( 100, 500 );
			   }
			}
			
			_cptTarget++;
			if(_cptCheat > 0)
		    {
		        _cptCheat++;
				// A cheater stays visible for fewer frames as time runs out: 25 frames, then 20
				// below 120 s, 15 below 60 s and 10 below 30 s.
				int cheatLimit = 25;
				if(_time < 120) cheatLimit = 20;
				if(_time < 60) cheatLimit = 15;
				if(_time < 30) cheatLimit = 10;
				
		        if(_cptCheat > cheatLimit)
		        {
		        	_cptCheat = 0;
		        	_students[_cheater] = NORMAL;
		        }
		    }
			if(_cptBaffe > 0)
			{
                _cptBaffe++;
				if(_cptBaffe > 3) 
                {
                    _cptBaffe = 0;
                    _target = 0;
                }
			}
		}
		else
		{
		    // _sec is not updated during the banner, so the first clock check after it ends ticks
		    // straight away.
		    _cptChange++;
			if(_cptChange > 30) _change = false;
		    
		}
	}
	
	/**
	 * CAFE: each second while seated at the desk and correcting adds 5 points. A pot starts once
	 * _cptCafe passes _cafeFreq; standing still at the machine clears it, otherwise after 20 more
	 * frames it spills, costing 25 points (never below 0), a vibration, and 5 frames off
	 * _cafeFreq. Movement is one stop per key press and is blocked while walking.
	 */
	void Update_Cafe()
	{
		if(System.currentTimeMillis() - _sec >= 1000)
		{
           	 _time--;
           	 _sec = System.currentTimeMillis();
			
			if(!_moving && (_destPos == CORRECT) && (_correct))
			{
			   _score += 5;
			}
		}
			
		if(_time == 0) _gameState = G_LOOSE;

		if((_keyMap[KEY_LEFT] > 0) || (_keyMap[KEY_NUM4] > 0))
		{
           if(!_moving) 
	       {
			  // From the desk the player can go left only while a pot is waiting; from the machine
			  // left goes to the trash. Leaving either stop cancels correcting.
			  if((_destPos == CORRECT) && (_cptMachine > 0)) {_destPos--; _correct = false;}
			  else if(_destPos == MACHINE) {_destPos--; _correct = false;}
	       }
		}
        else if((_keyMap[KEY_RIGHT] > 0) || (_keyMap[KEY_NUM6] > 0))
        {
           // The player can only move right from the trash (stop 0), straight to the desk.
           if((!_moving) && (_destPos == TRASH)) _destPos = CORRECT;  
        }
        Reset_Direction_Keys();
        // Pressing 5 while seated at the desk starts correcting, which scores on the next second
        // ticks.
        if((_keyMap[KEY_NUM5] > 0) && (!_moving))
        {
            if((_destPos == CORRECT) && (!_correct))
            _correct = true;
        }
		
		
		// Steps toward the stop: 5 px left, 10 px right; _moving stays true until _curX equals the
		// stop exactly.
		if(_curX > _profX[_destPos]) 
		{
		    _curX -=   5;
			_dir = DIR_LEFT;
			_moving = true;
	    }
		else if(_curX < _profX[_destPos]) 
		{
		    _curX +=   10;
			_dir = DIR_RIGHT;
			_moving = true;
	    }
		else _moving = false;
		
		// _cptCafe is tested before it is incremented, so with _cafeFreq 120 a pot starts on the
		// frame where it reaches 121.
		if(_cptCafe > _cafeFreq) {_cptMachine = 1; _cptCafe = 0;}	    
		// The pot is only taken once the player has arrived and stopped at the machine.
		if((_destPos == MACHINE) && (_cptMachine > 0) && (!_moving)) _cptMachine = 0;
		_cptCafe++; 
		if(_cptMachine > 0) 
		{
		  _cptMachine++;
		  if(_cptMachine > 20)
		  {
		    _machineFull = true;
			_cptMachine = 0;
			_cptCoule = 1;
			_cafeFreq -= 5;
			_score -= 25;
			Vibrate( 100, 500 );
			if(_score < 0) _score = 0;
		  }
		}
		 if(_cptCoule > 0) 
        {
           _cptCoule++;
           if(_cptCoule > 6) _cptCoule = 0;
        }

        // Counts frames spent standing at the trash; Draw_Game switches the pose after two.
        if((_destPos == TRASH) && (!_moving)) _cptTrash++;
        else _cptTrash = 0;
	}
	
	/**
	 * COPIES: the clock runs down each second, and at 0 a new sub-level starts with the pool
	 * cleared, spawns faster and copies falling faster. Copies fall in three columns; one caught
	 * by the stopped player at the same x gives 25 points, a miss costs gauge, and more than 20
	 * misses loses. Boulard appears periodically and drops a bomb from his row that costs a life
	 * if it lands within 5 px of the player.
	 */
	void Update_Copies()
	{
		int i;
	    if(!_change)
	    {
		    if(System.currentTimeMillis() - _sec >= 1000)
		    {
		        _time--;
		        _sec = System.currentTimeMillis();
			    
		        if(_time == 0) 
			    {	
		            _subLevel++;
		            _change = true;
		            _cptChange = 0;
		            _time = 30; _cptCopie = 30;
		            _cptBomb = 0; _cptCatch = 0; _cptSplash = 0;
		            for(i = 0;i<NB_OBJ;i++) _obj[i]._state = O_DEAD;
		            // _copieFreq goes 40, 36, ... 8, 4 and then stays at 4; _bombFreq goes 70, 65,
		            // ... 15 and stays there; _copieSpeed has no cap.
		            if(_copieFreq > 6) _copieFreq -= 4;
					if(_bombFreq > 15) _bombFreq -= 5;
					_copieSpeed++;
			    }
		    }

		    if((_keyMap[KEY_LEFT] > 0) || (_keyMap[KEY_NUM4] > 0))
		    {
		        // One column per press, clamped to 0..2.
		        if(_destPos > 0) _destPos--;
		    }
		    else if((_keyMap[KEY_RIGHT] > 0) || (_keyMap[KEY_NUM6] > 0))
		    {
		         if(_destPos < 2) _destPos++;  
		    }
		    Reset_Direction_Keys();

		    // Set to -1 when stopped so the increment further down makes it 0 on the first moving
		    // frame, starting the run cycle at its first frame.
		    if(!_moving) _cptRun = -1;

		    if(_curX > _destX[_destPos]) 
		    {
		        _curX -=   5;
		      _dir = DIR_LEFT;
		      _moving = true;
		    }
		    else if(_curX < _destX[_destPos]) 
		    {
		        _curX +=   5;
		      _dir = DIR_RIGHT;
		      _moving = true;
		    }
		    else _moving = false;

		    if(_cptCopie > _copieFreq) 
		    {
		        // About one spawn in twenty is an extra life instead of a copy.
		        if((Abs(_rand.nextInt() % 20)) == 0) 
		        New_Object(O_LIFE); 
		        else New_Object(O_COPIE);
		        _cptCopie = 0;
		    }
		    if(_cptBomb > _bombFreq) 
		    {
		        _boulard = true; _cptBoulard = 0;
		        _boulardPos = (byte)(Abs(_rand.nextInt()% 3));
		        _cptBomb = 0;
		    }
		    // The bomb is spawned on the frame Boulard's throw frame shows (_cptBoulard 10), in
		    // his row's column via _boulardPos.
		    if(_cptBoulard == 10) New_Object(O_BOMB);
		    for(i = 0;i<NB_OBJ;i++)
		    {
			   _obj[i].Update();
		       if(_obj[i]._state == O_MOVE)
			   {	
		          // An object is resolved once it passes y 100, the player's row; copies and life
		          // items need the player stopped exactly on their x, while bombs hit anywhere
		          // within ±5 px, even while moving.
		          if(_obj[i]._posY > 100)
		          {
		             if(_obj[i]._type == O_COPIE)
		             {				
		                if(!_moving && (_curX == _obj[i]._posX))
		                {  
					       _score += 25;
					       _cptCatch = 1;
		                }
		                else 
		                {
		        	       _nbMissed++;
		        	       _jauge--;
		                }
		                // _nbMissed counts across sub-levels, since only Reset_Data clears it; the
		                // 21st miss ends the game.
		                if(_nbMissed > 20) _gameState = G_LOOSE;
		                _obj[i]._state = O_DEAD;
		             }
					 else if(_obj[i]._type == O_LIFE)
		             {				
		                if(!_moving && ( _curX == _obj[i]._posX))
		                {
		                    _life++;
		                }
		                _obj[i]._state = O_DEAD;
		             }
					 else if(_obj[i]._type == O_BOMB)
		             {	
		                if((_curX >= (_obj[i]._posX - 5)) && (_curX <= (_obj[i]._posX + 5)))
		                {
		                    _life--;
		                    _cptSplash = 1;
			       Vibrate( 100, 500 );
		                }
		                // The bomb is not freed here: it moves to O_XPLODE so Draw_Game can show
		                // its explosion frames from _cptXplode.
		                _obj[i]._state = O_XPLODE; _obj[i]._cptXplode = 0;
		                
		             }
		          } 
			   }
		    }
		    _cptCopie++;
			_cptBomb++;
			// Walk-cycle counter 0..2, reset to -1 when stopped.
			_cptRun++;
		    if(_cptRun > 2) _cptRun = 0;
		    if(_cptCatch > 0) 
			{
                _cptCatch++;

				if(_cptCatch > 4) _cptCatch = 0;
			}
			if(_cptSplash > 0)
			{
                _cptSplash++;
			    if(_cptSplash > 4) _cptSplash = 0;
			}
			if(_boulard)
		    {
			   _cptBoulard++;
			   // Boulard stays 18 frames: throw at 10, gone at 18.
			   if(_cptBoulard >= (18)) _boulard = false; 
		    }
		    
	    }
	    else 
	    {
	        _cptChange++;
	    	if(_cptChange > 30) _change = false;
	        
	    }
    }
	
	/**
	 * keyUpdate runs first so key slots are aged exactly once per game frame. G_INIT falls into
	 * G_INTRO in the same call, so the data is reset and the first intro page drawn on one frame.
	 * G_PLAYING runs the level update before drawing; G_PAUSE and G_LOOSE draw over the last frame
	 * and send the player to the menu.
	 */
	void Update_Game(Graphics g)
	{
	    int  i;
        
        
        keyUpdate();
        switch(_gameState)
        {   
            case G_INIT: // reset data, then fall through to the intro
            {
			  _gameState = G_INTRO; _intro = 0;
			  Reset_Data();
            }
            
            case G_INTRO:// Draw BG, prof, speech bubble + TEXT
			{
			   // Intro background: the level background with the PROF frame for this level, or the
			   // SPORT scroller.
			   if(_level != SPORT) 
			   {	
				   _img[BG].draw(g, 0, 0, Graphics.LEFT | Graphics.TOP);
                   _img[PROF].drawFrame(g, 0, 92, _level, Graphics.LEFT | Graphics.TOP);
			   }
			   else _scroll.paint(g, 0, 0);
				 
			   // Corner pieces of the speech bubble at the four corners, then white fill and black
			   // edges between them, then the tail below.
			   _img[BULLE].drawFrame(g, 2, 5, 1, Graphics.LEFT | Graphics.TOP);
			   _img[BULLE].drawFrame(g, 118, 5, 2, Graphics.LEFT | Graphics.TOP);
			   _img[BULLE].drawFrame(g, 2, 80, 3, Graphics.LEFT | Graphics.TOP);
			   _img[BULLE].drawFrame(g, 118, 80, 4, Graphics.LEFT | Graphics.TOP);
			   g.setClip(0, 0, SCR_W, SCR_H);
			   g.setColor(0xffffff);
			   g.fillRect(10, 5, 108, 83);
			   g.fillRect(2, 13, 8, 67);
			   g.fillRect(118, 13, 8, 67);
			   g.setColor(0x000000);
			   g.drawLine(10, 5, 118, 5);
			   g.drawLine(10, 87, 118, 87);
			   g.drawLine(2, 13, 2, 80);
               g.drawLine(125, 13, 125, 80);
			   
			   _img[BULLE].drawFrame(g, 60, 87, 0, Graphics.LEFT | Graphics.TOP);
			   
			   if(_level == HISTOIRE)
			   {
					// _intro picks the page by offsetting the text id: for HISTOIRE, page 0 prints
					// ids 34..40, page 1 ids 41..47, and any later page ids 92..98.
					if(_intro <= 1) {for(i=0;i<7;i++) mu.print(g, 0, 8 + 11 * i, 34 + i + (_intro * 7), 0x02 );}
					else {for(i=0;i<7;i++) mu.print(g, 0, 8 + 11 * i, 92 + i, 0x02 );}
			   }
				   
               else if(_level == ANGLAIS)
			   {
                  if(_intro == 0) {for(i=0;i<6;i++) mu.print(g, 0, 10 + 12 * i, 48 + i, 0x02 );}
				  else {for(i=0;i<7;i++) mu.print(g, 0, 8 + 11 * i, 100 + i, 0x02 );}
				    
			   }
			   else if(_level == CAFE)
			   {
			        if(_intro <= 1) {for(i=0;i<7;i++) mu.print(g, 0, 8 + 11 * i, 54 + i + (_intro * 7), 0x02 );}
					else {for(i=0;i<7;i++) mu.print(g, 0, 8 + 11 * i, 108 + i, 0x02 );}
			   }
			   else if(_level == SPORT)
			   {
			        if(_intro <= 1) {for(i=0;i<5;i++) mu.print(g, 0, 12 + 13 * i, 68 + i + (_intro * 5), 0x02 );}
					else {for(i=0;i<7;i++) mu.print(g, 0, 8 + 11 * i, 116 + i, 0x02 );}
			   }
			   else if(_level == COPIES)
			   {
			        if(_intro <= 1) {for(i=0;i<5;i++) mu.print(g, 0, 12 + 13 * i, 78 + i + (_intro * 5), 0x02 );}
					else {for(i=0;i<7;i++) mu.print(g, 0, 8 + 11 * i, 124 + i, 0x02 );}
			   }

			   if(_keyMap[KEY_NUM5] > 0 || _keyMap[KEY_OK] > 0 || _keyMap[KEY_SOFT1] > 0)
		       {
			        _keyMap[KEY_NUM5] = -1;_keyMap[KEY_OK] = -1;_keyMap[KEY_SOFT1] = -1;
				// && binds tighter than ||, so page 0 always advances and page 1 advances for
				// every level but ANGLAIS: ANGLAIS shows two pages, the others three. Starting
				// play resets _sec so the first second is timed from here.
				if(_intro == 0 || _intro == 1 && _level != ANGLAIS)
				{
                    _intro++;
				}
				else  {_gameState = G_PLAYING; _sec = System.currentTimeMillis();}
                   
                
                }   

			}
            break;
            case G_PLAYING:// Draw Objects, update and manage
			{
			   // Either soft key (or '*' and '#', which keyPressed maps to them) pauses, with the
			   // cursor on the first item (resume).
			   if(_keyMap[KEY_SOFT1] > 0 || _keyMap[KEY_SOFT2] > 0) 
               {
			   		_keyMap[KEY_SOFT1] = -1;
					_keyMap[KEY_SOFT2] = -1;
					_gameState = G_PAUSE; 
					_curs = 0; 
			   }
			   else
               {
			        switch(_level)
                    {
                        case HISTOIRE: // HISTOIRE
                        {
						  	Update_Histoire();
                        }
                        break;
                        case ANGLAIS: // ANGLAIS
                        {
						    Update_Anglais();
                        }
                        break;
                        case CAFE: // CAFE
                        {
						    Update_Cafe();
                        }
                        break;
                        case SPORT: // SPORT
                        {
						  	Update_Sport();
                        }
                        break;
                        case COPIES: // COPIES
                        {
						    Update_Copies();
                        }
                        break;
						
					default: 
					}
					
					// Checked after the level update, so the frame that empties the lives still
					// draws the level; the next frame shows the lose screen.
					if(_life == 0) _gameState = G_LOOSE;
					Draw_Game(g);
				}
			}
            break;
            case G_PAUSE:// Draw Light Menu + Call Main Menu
            {   
			    g.setColor(0xe47119);
				g.fillRect(20, 20, 88, 88);
				g.setColor(0xffffff);
				g.fillRect(25, 25, 78, 78);

				mu.print(g, 0, 30, 88, 0x02 );
				mu.print(g, 0, 60, 89, 0x02 );
				mu.print(g, 0, 80, 90, 0x02 );
				
				if(_keyMap[KEY_UP] > 0 || _keyMap[KEY_NUM8] > 0 || _keyMap[KEY_DOWN] > 0 || _keyMap[KEY_NUM2] > 0)
				{
				    Reset_Direction_Keys();
				    // Two items, so up or down just flips _curs between 0 and 1.
				    _curs = (byte)(1 - _curs);
				}
			
				// CURSEUR_A has eight frames used as four left/right pairs: the animation step
				// _cptCurs 0..3 picks frames 2n and 2n+1.
				_img[CURSEUR_A].drawFrame(g, 32, 60 + _curs * 20, 2 * _cptCurs);
				_img[CURSEUR_A].drawFrame(g, 89, 60 + _curs * 20, (2 * _cptCurs) + 1);
				_cptCurs++;
				if(_cptCurs > 3) _cptCurs = 0;
				
				  if(_keyMap[KEY_NUM5] > 0 || _keyMap[KEY_OK] > 0 || _keyMap[KEY_SOFT1] > 0)
		          {  
					_keyMap[KEY_NUM5] = -1;_keyMap[KEY_OK] = -1;_keyMap[KEY_SOFT1] = -1;
                    if(_curs == 0) _gameState = G_PLAYING;
                    else
                    {   
                        // Quitting from pause goes to S_LOAD_MENU, which frees the level images;
                        // _enterScore decides whether it opens name entry.
                        _mainState = S_LOAD_MENU; _cptLoad = 0;
                        //score x 25 for level anglais
						if(_level == ANGLAIS) _score *= 25;
                        for(int j=0;j<MENU_PROFS;j++)
                        {
                            // Beating any entry is enough; since index 0 is the lowest, any
                            // qualifying score beats it and the loop stops at j = 0.
                            if(_score > _highScores[_level][j])
                            {
                                _enterScore = true;
                                break;
                            }   
                        }
                    }
                }   
            }
            break;
            case G_LOOSE:// Draw Menu and Return to Title Menu
            {
            	g.setColor(0xe47119);
				g.fillRect(20, 40, 88, 48);
				g.setColor(0xffffff);
				g.fillRect(25, 45, 78, 38);

                // Same box for every level; HISTOIRE/COPIES, ANGLAIS/CAFE and SPORT each print
                // their own text id.
                if((_level == HISTOIRE) || (_level == COPIES)) mu.print(g, 0, 60, 131, 0x02 );
				else if((_level == ANGLAIS) || (_level == CAFE)) mu.print(g, 0, 60, 133, 0x02 );
				else if(_level == SPORT) mu.print(g, 0, 60, 137, 0x02 );
				
				if(_keyMap[KEY_NUM5] > 0 || _keyMap[KEY_OK] > 0 || _keyMap[KEY_SOFT1] > 0)
		        {  
					_keyMap[KEY_NUM5] = -1;_keyMap[KEY_OK] = -1;_keyMap[KEY_SOFT1] = -1;
                      
					// Same exit path as quitting from pause: score scaling, high-score check, then
					// the menu loader.
					_mainState = S_LOAD_MENU; _cptLoad = 0;
					if(_level == ANGLAIS) _score *= 25;
					for(int j=0;j<MENU_PROFS;j++)
					{
						if(_score > _highScores[_level][j])
						{
							_enterScore = true;
							break;
						}   
					}
				}   
            }
            break;
        }
	}

	/**
	 * HISTOIRE: sub-levels last 20 s; at each change the pool is cleared, the warning gets shorter
	 * (_countDown down to 1) and throws come faster (_projFreq 18, 15, ... 3). The player moves
	 * between five stops; a projectile lands once _cptVisible reaches 4, costing a life at or next
	 * to its spot, else scoring 25.
	 */
	void Update_Histoire()
	{
		int i;
	if(!_change)
	{
		if(System.currentTimeMillis() - _sec >= 1000)
		{
		        _time--;
		        _sec = System.currentTimeMillis();
			if(_time == 0)
			{
			    _subLevel++;
				 _change = true;
				 _cptChange = 0;
				_time = 20; _cptProj = 0; _cptSplash = 0;
				for(i = 0;i<NB_OBJ;i++) _obj[i]._state = O_DEAD;
				if(_countDown > 1) 	_countDown--;
				if(_projFreq > 3) _projFreq -= 3;
		    }
		    }
		    if((_keyMap[KEY_LEFT] > 0) || (_keyMap[KEY_NUM4] > 0))
		    {
				// The player cannot move while the impact is showing (_cptSplash running, 4
				// frames).
				if(_cptSplash == 0)
				{
				   if(_destPos > 0) _destPos--;
				}						
		    }
		    else if((_keyMap[KEY_RIGHT] > 0) || (_keyMap[KEY_NUM6] > 0))
		    {
				if(_cptSplash == 0)
				{
					if(_destPos < 0x04) _destPos++; 
				}
			}
		    Reset_Direction_Keys();
			
			// _cptProj is tested before its increment, so with _projFreq 18 a throw comes every 19
			// frames.
			if(_cptProj > _projFreq) 
			{
				New_Object(O_PROJ);
				_cptProj = 0; 
			}
			for(i = 0;i<NB_OBJ;i++)
			{
				_obj[i].Update();
				if((_obj[i]._state == O_MOVE) && (_obj[i]._cptVisible >= 4))
				{	
					// A hit counts at the projectile's own spot, and also at stop 1 for spot 0 and
					// stop 3 for spot 4, so the outer spots cover two stops.
					if(_obj[i]._raw == _destPos || (_obj[i]._raw == 0 && _destPos == 0x01) || (_obj[i]._raw == 0x04 && _destPos == 0x03))
					{
						_life--;
						_obj[i]._state = O_DEAD;
						 _cptSplash = 1;
						Vibrate( 100, 500 );
						// Remembers the hit spot for the impact image in Draw_Game.
						_cur = _obj[i]._raw;
					}
					else _score += 25;

				} 
			}
			_cptProj++;
			if(_cptSplash > 0) 
			{

			_cptSplash++;
			
			if(_cptSplash > 4) _cptSplash = 0;
			}
	}
	else
	{
	    _cptChange++;
		if(_cptChange > 30) _change = false;
	    
	}
	}

		/**
		 * Turns confirm (soft1, 5 or OK) and back (soft2) into one-shot flags read once per frame,
		 * marking the slots used so one press acts once, then draws and handles the current menu
		 * page.
		 */
		void Update_Menu(Graphics g)
    {
        int i;
        keyUpdate();
        _ok = false; _back = false;
        if(_keyMap[KEY_SOFT1] > 0 || _keyMap[KEY_NUM5] > 0 || _keyMap[KEY_OK] > 0) 
        {
        	_keyMap[KEY_SOFT1] = -1;_keyMap[KEY_NUM5] = -1;_keyMap[KEY_OK] = -1;
        	_ok = true;
        }
        else if(_keyMap[KEY_SOFT2] > 0) 
        {
            _keyMap[KEY_SOFT2] = -1;
            _back = true;
        }

		
        switch(_menuState)
        {
            case M_MAIN: // MAIN MENU
            {
                _img[MENU_A].draw(g, 0, 0, Graphics.LEFT | Graphics.TOP);
                _img[LOGO].draw(g, 13, 0, Graphics.LEFT | Graphics.TOP);
				
                if(_keyMap[KEY_UP] > 0 || _keyMap[KEY_NUM2] > 0)
                {
                    _keyMap[KEY_UP] = -1;
                    _keyMap[KEY_NUM2] = -1;
					// _curs wraps over the five main items: up from 0 goes to 4, down from 4 to 0.
					_curs--;
                    if(_curs<0) _curs = 4;
                }

                else if(_keyMap[KEY_DOWN] > 0 || _keyMap[KEY_NUM8] > 0)
                {
                    _keyMap[KEY_DOWN] = -1;
					_keyMap[KEY_NUM8] = -1;
                    _curs++;
                    if(_curs>4) _curs = 0;
                }
               
                mu.print(g, 0, 50, 0x00, 0x02 );
				mu.print(g, 0, 63, 0x01, 0x02 );
				mu.print(g, 0, 76, 0x03, 0x02 );
				mu.print(g, 0, 89, 0x04, 0x02 );
				mu.print(g, 0, 102, 0x05, 0x02 );
                   
                // Item 0 opens the level picker on HISTOIRE, 1 help, 2 the score tables starting
                // at level 0, 3 credits, 4 ends the run loop.
                switch(_curs)
                {
                    case 0:
                        if(_ok) {_menuState = M_CHOOSE_LEVEL; _level = HISTOIRE;}
                    break;
                
					case 1:
                        if(_ok) {_menuState = M_HELP; _help = 0;}
                    break;
                    
					case 2:
                        if(_ok) {_menuState = M_SCORES; _levelScore = 0;}
                    break;
                        
                    case 3: 
                        if(_ok) {_menuState = M_CREDITS;}
                    break;
                    case 4:
                        if(_ok) {_mainState = S_EXIT;}
                    break;
                }

                // Cursor rows are 13 px apart from y 50, matching the five item rows printed
                // above.
                _img[CURSEUR_A].drawFrame(g, 24, 50 + 13 * _curs, 2 * _cptCurs);
                _img[CURSEUR_A].drawFrame(g, 96, 50 + 13 * _curs, (2 * _cptCurs) + 1);
                _cptCurs++;
                if(_cptCurs > 3) _cptCurs = 0;
            }
            break;
            
            case M_HELP: // HELP MENU
            {
                _img[MENU_A].draw(g, 0, 0, Graphics.LEFT | Graphics.TOP);
				
               mu.print(g, BACK_X, BACK_Y, 0x06 );
               // Help page _help uses a block of eight text ids starting at 0x5B + 8*_help: one
               // title and seven lines.
               mu.print(g, 0, 5, 0x5B + (_help * 8), 0x02 );
				
				for(i=0;i<7;i++) mu.print(g, 0, 25 + 13 * i, 0x5C + (_help * 8) + i, 0x02 );


                if(_back)
                    {
                        _menuState = M_MAIN;
                        _curs = 0;
                    }
                    else if(_ok)
                    {
                        // Confirm walks through pages 0..4 and leaves after the fifth; back leaves
                        // at once.
                        if(_help < 4) _help++;
                        else
                        {
                            _menuState = M_MAIN;
                            _curs = 0;
                        }
                    }
                

            }
            break;
            
            case M_SCORES: // Top Scores MENU
            {
				_img[MENU_A].draw(g, 0, 0, Graphics.LEFT | Graphics.TOP);
                _img[LOGO].draw(g, 13, 0, Graphics.LEFT | Graphics.TOP);
				mu.print(g, BACK_X, BACK_Y, 0x06 );
               	mu.print(g, 0, BACK_Y, 0x8B );
                mu.print(g, 0, 75, 0x13 + (_levelScore * 3) );
                
             	for(i=0;i<MENU_PROFS;i++)
                {
                    // Scores are drawn bottom-up: entry 0 (lowest) at y 105, entry 4 at y 53, so
                    // the best is at the top.
                    mu.printValue(g, 95, 105 - 13 * i, _highScores[_levelScore][i]);
                }
                
                for(i=0;i<MENU_PROFS;i++)
                {
                    // Names hold ASCII 'a'..'z', so subtracting 97 gives font frames 0..25.
                    _img[FONT_1].drawFrame(g, 45, 105 - 13 * i, _names[_levelScore][i*3] - 97);
                    _img[FONT_1].drawFrame(g, 55, 105 - 13 * i, _names[_levelScore][i*3+1] - 97);
                    _img[FONT_1].drawFrame(g, 65, 105 - 13 * i, _names[_levelScore][i*3+2] - 97);
                }
               
				if(_ok)
				{
                    _levelScore++;
                    // Confirm steps through the five level tables and wraps to the first.
                    if(_levelScore>COPIES) _levelScore = 0;
				}    
				else if(_back)
                {
                       _menuState = M_MAIN;
                       _curs = 0;
                }
            }
            break;

			case M_OPTIONS: // OPTIONS MENU
            {
                _img[MENU_A].draw(g, 0, 0, Graphics.LEFT | Graphics.TOP);
                _img[LOGO].draw(g, 13, 0, Graphics.LEFT | Graphics.TOP);
				mu.print(g, BACK_X, BACK_Y, 0x06 );

				mu.print(g, 0, 70, 0x08, 0x02 );
				mu.print(g, 0, 85, 0x09 + _isVibro, 0x02 );

				_img[CURSEUR_A].drawFrame(g, 26, 85, 2 * _cptCurs);
                _img[CURSEUR_A].drawFrame(g, 89, 85, (2 * _cptCurs) + 1);
                _cptCurs++;
                if(_cptCurs > 3) _cptCurs = 0;
               
			   if(_ok)
			   {
                    // Toggles between 0 and 1; 0 means Vibrate is allowed to vibrate.
                    _isVibro = (byte)(1 - _isVibro);
			   }
			   else if(_back)
			   {
                    _menuState = M_MAIN;
                    _curs = 0;
			   }
            }
            break;
                
            case M_CREDITS:// Credits MENU
            {
                _img[MENU_A].draw(g, 0, 0, Graphics.LEFT | Graphics.TOP);
                mu.print(g, BACK_X, BACK_Y, 0x06 );
                   
                // Eight credit lines with text ids 11..18, 14 px apart.
                for(i=0;i<8;i++) mu.print(g, 0, 10 + 14 * i, i + 11,  0x02 );
                
               if(_ok || _back)
                {
                    _menuState = M_MAIN;
                    _curs = 0;
                }
	    	
            }
            break;
                
            case M_ENTER_SCORE:// Enter Best Score MENU
            {
                _img[MENU_A].draw(g, 0, 0, Graphics.LEFT | Graphics.TOP);
                _img[LOGO].draw(g, 13, 0, Graphics.LEFT | Graphics.TOP);
				mu.print(g, BACK_X, BACK_Y, 0x06 );
                
				// _cptLetter rises twice per frame (here and at the end), so the value seen at
				// draw time is odd and cycles 1, 3, 5, 7, 9 mod 10: the current letter shows on 2
				// of every 5 frames.
				_cptLetter++;
				
				   mu.print(g, 0, 65, 0x8A, 0x02 );
				
				if((_keyMap[KEY_DOWN] > 0) || (_keyMap[KEY_NUM8] > 0))
				{
				  _keyMap[KEY_DOWN] = -1;_keyMap[KEY_NUM8] = -1;
				  // Letters are indices 0..25 that wrap at both ends: down goes forward, up goes
				  // back.
				  _tmpLetter[_nbLetter]++;
				  if(_tmpLetter[_nbLetter] > 25) _tmpLetter[_nbLetter] = 0;
				}
				else if((_keyMap[KEY_UP] > 0) || (_keyMap[KEY_NUM2] > 0))
				{
                  _keyMap[KEY_UP] = -1;_keyMap[KEY_NUM2] = -1;
				  _tmpLetter[_nbLetter]--;
				  if(_tmpLetter[_nbLetter] < 0) _tmpLetter[_nbLetter] = 25;
				}

				else if(_ok)
				{
                  _ok = false;
				   
                  // After the third letter, the new entry goes at the highest index whose score
                  // the new one reaches. The entries below it shift down one place and entry 0,
                  // the lowest, is dropped. Example: {50,100,150,200,250} with 175 gives position
                  // 2; entries 1 and 2 move to 0 and 1, giving {100,150,175,200,250}.
                  if(_nbLetter >= 2)
                   {
                       //finish the capture, update the highScores array and return to HighScores screen
                       int position = 0;
                       for(i=0;i<MENU_PROFS;i++)
                       {
                           if(_score >= _highScores[_levelScore][i])
                               position = i;
                       }
                       // With position 0 the new score just overwrites the lowest entry.
                       if(position > 0)
                       {
                       	//shift the lower records down, dropping the lowest one
                           for(i=0;i<position;i++)
                           {
                           	_highScores[_levelScore][i] = _highScores[_levelScore][i+1];
                           	_names[_levelScore][i*3] = _names[_levelScore][(i+1)*3];
                           	_names[_levelScore][i*3 + 1] = _names[_levelScore][(i+1)*3 + 1];
                           	_names[_levelScore][i*3 + 2] = _names[_levelScore][(i+1)*3 + 2];
                           }
                       }
                       //fill vacant space with the new record
                       _highScores[_levelScore][position] = _score;
                       // Letter indices are stored as ASCII by adding 97 ('a'), the form
                       // Load_Records and the score screen use.
                       _names[_levelScore][position*3] = (byte)(_tmpLetter[0]+97);
                       _names[_levelScore][position*3+1] = (byte)(_tmpLetter[1]+97);
                       _names[_levelScore][position*3+2] = (byte)(_tmpLetter[2]+97);
                       
						
                       _menuState = M_SCORES;
					 // Saved right after the table changes, so the new entry survives even if the
					 // app is closed from the score screen.
					 Save_Records();

                   }
                   else _nbLetter++;
                }

				
                else if(_back) _menuState = M_MAIN;
			
                // Confirmed letters stay visible and only the one being edited blinks, at x 52, 64
                // and 76.
                if(_nbLetter == 0) 
				{
					//blink the current letter - 1st case
					if(_cptLetter % 10 < 5)_img[FONT_1].drawFrame(g, 52, 90, _tmpLetter[0]);
				}
				else if(_nbLetter == 1) 
				{
					_img[FONT_1].drawFrame(g, 52, 90, _tmpLetter[0]);
					//blink the current letter - 2nd case
					if(_cptLetter % 10 < 5)_img[FONT_1].drawFrame(g, 64, 90, _tmpLetter[1]);
				}
				else if(_nbLetter >= 2) 
				{
					_img[FONT_1].drawFrame(g, 52, 90, _tmpLetter[0]);
					_img[FONT_1].drawFrame(g, 64, 90, _tmpLetter[1]);
					//blink the current letter - 3rd case
					if(_cptLetter % 10 < 5)_img[FONT_1].drawFrame(g, 76, 90, _tmpLetter[2]);
				}					
								
					
				_cptLetter++;
				
            }
            break;
			
            case M_CHOOSE_LEVEL:// Choose Level MENU
            {
				g.setColor(0xffffff);
				g.fillRect(0, 0, SCR_W, SCR_H);
				
                _img[MENU_B].draw(g, 0, 64, Graphics.LEFT | Graphics.TOP);
                _img[LOGO].draw(g, 13, 0, Graphics.LEFT | Graphics.TOP);
                mu.print(g, BACK_X, BACK_Y, 0x06 );
				
				for(i=0;i<2;i++)
				{
					// Two description lines for the selected level: text ids 20 + 3*_level and the
					// one after.
					mu.print(g, 0, 42 + (i * 11), 20 + _level * 3 + i, 0x02 );
				}

				if((_keyMap[KEY_LEFT] > 0) || (_keyMap[KEY_NUM4] > 0))
				{
				   _keyMap[KEY_LEFT] = -1;_keyMap[KEY_NUM4] = -1;
				   _level--;
                   // _level wraps over 0..COPIES; it is a byte, so decrementing 0 gives -1 and is
                   // caught here.
                   if(_level<0) _level = COPIES;
				}

				else if((_keyMap[KEY_RIGHT] > 0) || (_keyMap[KEY_NUM6] > 0))
				{
				   _keyMap[KEY_RIGHT] = -1;_keyMap[KEY_NUM6] = -1;
				   _level++;
                   if(_level>COPIES) _level = 0;
				}
               
			    _img[CURSEUR_B].drawFrame(g, _cursX[_level], _cursY, _cptCurs);
                _cptCurs++;
                if(_cptCurs > 3) _cptCurs = 0;

                if(_ok)
                {
					// Confirm starts the two-pass game loader, which loads the images for the
					// chosen _level.
					_mainState = S_LOAD_GAME; 
					_cptLoad = 0;
				}
                else if(_back)
                {
                    _menuState = M_MAIN;
                }
				
            }
            break;
        
		}
    }

	/**
	 * SPORT: while no banner is showing and the run has not ended, time counts up and score down
	 * each second. Only the next obstacle (_curObs) is tested; it must be jumped (type 0) or
	 * ducked (type 1) while its screen x is inside a small window. The map scrolls by _scrollSpeed
	 * unless the player has fallen; five runs follow, each faster, and after the fifth _cptEnd
	 * counts to the end screen.
	 */
	void Update_Sport()
	{
		int i, t1, t2;
	if(!_change && _cptEnd == 0)
	{
		if(System.currentTimeMillis() - _sec >= 1000)
		{
			_time++;
			_sec = System.currentTimeMillis();
			_score--;
			if(_score < 0) _score = 0;
		}

		for(i=0;i<NB_OBS;i++)
		{
			t1 = 30; t2 = 40;
			if(_typeObs[i] == 1) {t1 = 50; t2 = 55;}
			
			// Type 0 is tested at screen x 30..40 and type 1 at 50..55. Example: obstacle at 200
			// with _scrollX 165 is at 35, so without JUMP the player falls, loses 60 and _curObs
			// moves on so the same obstacle is not counted twice.
			if ( ((_posObs[i]- _scrollX) <= t2) && ((_posObs[i] - _scrollX) >= t1)
                 && (_curObs == i) && 
                (((_typeObs[i] == 0) && (_action != JUMP)) || ((_typeObs[i] == 1) && (_action != CROUCH)))
               )
			{	
				_fall = true;
				_score -= 60;
				_curObs++;
				Vibrate( 100, 500 );
			}
			// An obstacle that scrolls off the left edge without a fall also moves _curObs on to
			// the next one.
			if(((_posObs[i]- _scrollX) < 0) && (_curObs == i)) 
			{
                _curObs++;
			}
		}
		
		if((_keyMap[KEY_NUM5] > 0) || (_keyMap[KEY_NUM2] > 0) || (_keyMap[KEY_UP] > 0))
		{
		    // Jump and crouch start only from RUN, so an action cannot be restarted until it ends.
		    if(_action == RUN)
			{
				_keyMap[KEY_NUM5] = -1;_keyMap[KEY_NUM2] = -1;_keyMap[KEY_UP] = -1;
                _action = JUMP;
                _cptJump = 1;
			}
		}
		
		else if((_keyMap[KEY_NUM8] > 0) || (_keyMap[KEY_DOWN] > 0))
		{
		    if(_action == RUN)
			{
				_keyMap[KEY_NUM8] = -1;_keyMap[KEY_DOWN] = -1;	
				_action = CROUCH;
				_cptCrouch = 1;
			}
		}
			
		// The map stands still during a fall, so each fall also costs time.
		if(!_fall)
		{
		    _scroll.right(_scrollSpeed);
			_scrollX += _scrollSpeed;
			if(_scrollX > MAP_SIZE)
			{
			    _action = STOP;
			// Runs 1..5: each later run resets the map and obstacles and adds 1 px per frame of
			// speed; after run 5, _cptEnd starts instead.
			if(_subLevel < 5)
			{
			    _subLevel++;
				 _change = true;
				 _cptChange = 0;
				_scrollX = 0;
				 _cptFall = 0; 
				 _cptJump = 0; 
				 _cptCrouch = 0;
				_fall = false;
				_curObs = 0;
				_cptEnd = 0;
				_scrollSpeed++;
				_scroll.setScrollerPos(0, 0);
				for(i = 0;i<NB_OBS;i++) _typeObs[i] = (byte)(Abs(_rand.nextInt() % 2));
			}
			else _cptEnd = 1;
			}
		}		
		
		// A jump lasts about 10 frames and a crouch about 6, both counted from 1 with the first
		// increment in the same frame; a fall lasts 15.
		if(_cptJump > 0)
		{
            _cptJump++;
			if(_cptJump > 10) 
		    {
		        _cptJump = 0;
				_action = RUN;
		    }
		}
		
		if(_cptCrouch > 0)
		{
            _cptCrouch++;
			if(_cptCrouch > 6) 
		    {
		        _cptCrouch = 0;
				_action = RUN;
		    }
		}
		
		if(_fall)
		{
            _cptFall++;
			if(_cptFall > 15) 
		    {
		        _cptFall = 0;
				_fall = false;
		    }
		}
	}	
	// Outside the main block so it keeps counting after the run ends; 15 frames later the G_LOOSE
	// screen shows the SPORT text.
	if(_cptEnd > 0)
	{
	    _cptEnd++;
		if(_cptEnd > 15) _gameState = G_LOOSE;
	}
	if(_change)
	{
	    _cptChange++;
		if(_cptChange > 30) 
	    {
	        _change = false;
			// _action was STOP at the end of the run; the next run starts in RUN once the banner
			// ends.
			_action = RUN;
	    }
	    
	}
	}
	
	/**
	 * Vibrates through Display.vibrate for the given milliseconds, only when _isVibro is 0.
	 */
	void Vibrate( int duration, int amplitude )
	{
			if( this._isVibro == 0 )
			{		
				Display.getDisplay(midlet).vibrate(duration);
			}		
    }
    
    /**
     * When the canvas is hidden, the loop ends, records are saved and the app exits instead of
     * pausing.
     */
    protected void hideNotify()
    {
        // Setting S_EXIT also ends the run() loop, which then runs the same save, teardown and
        // destroyApp sequence.
        _mainState = S_EXIT;
        Save_Records();
        GameExit();
        System.gc();
        midlet.destroyApp(false);
    }

 /**
  * In ANGLAIS during play, with no slap showing, digit keys '1'..'9' (0x31..0x39) set _target to
  * 1..9 directly instead of going through _keyMap; during the banner the target is cleared. Every
  * code is then mapped to its _keyMap slot, which is set to 1 (pressed).
  */
 protected void keyPressed( int code )
    {
    	if((_level == ANGLAIS) && (_gameState == G_PLAYING) && (_cptBaffe == 0))
		{
			// For example '5' (0x35) gives _target 5, which is student index 4.
			if((code >= 0x31) && (code <= 0x39)) _target = (byte)(code - 0x30);	
			if(_change) _target = 0;
		}	
		
        switch( code )
		{
			case -7://KEY_SOFT2:
				_keyMap[KEY_SOFT2] = 1;
				break;
		
			case -6: //KEY_SOFT1:
                _keyMap[KEY_SOFT1] = 1;
				break;
				
			case -5://KEY_OK:
                _keyMap[KEY_OK] = 1;
				break;

			case -4://KEY_RIGHT:
                _keyMap[KEY_RIGHT] = 1;
				break;
                
            case -3://KEY_LEFT:
                _keyMap[KEY_LEFT] = 1;
				break;
			
			case -2://KEY_DOWN:
                _keyMap[KEY_DOWN] = 1;
				break;
			
			case -1: //KEY_UP:
			    _keyMap[KEY_UP] = 1;
			    break;
			// '#' also counts as SOFT2 and '*' as SOFT1, so they can pause and navigate menus too.
			case 0x23: // #
				_keyMap[KEY_POUND] = 1;
                _keyMap[KEY_SOFT2] = 1;
				break;
				
			case 0x2A: // *
		        _keyMap[KEY_STAR] = 1;
                _keyMap[KEY_SOFT1] = 1;
				break;
				
			case 0x30: // 0
				_keyMap[KEY_NUM0] = 1;
				break;
				
			case 0x31: // 1
				_keyMap[KEY_NUM1] = 1;
				break;
				
			case 0x32: // 2
				_keyMap[KEY_NUM2] = 1;
				break;
				
			case 0x33: // 3
				_keyMap[KEY_NUM3] = 1;
				break;
				
			case 0x34: // 4
				_keyMap[KEY_NUM4] = 1;
				break;
				
			case 0x35: // 5
				_keyMap[KEY_NUM5] = 1;
				break;
				
			case 0x36: // 6
			   _keyMap[KEY_NUM6] = 1;
			   break;
				
			case 0x37: // 7        
				_keyMap[KEY_NUM7] = 1;
				break;
				
			case 0x38: // 8
				_keyMap[KEY_NUM8] = 1;
				break;
				
			case 0x39: // 9
				_keyMap[KEY_NUM9] = 1;
				break;

			default:
		}
    }
    
    /**
     * Marks the slot released (-1); keyUpdate then takes it through -2 to 0 on the next two
     * frames.
     */
    protected void keyReleased(int code)
    {
		switch( code )
		{
			case -7: //KEY_SOFT2:
				_keyMap[KEY_SOFT2] = -1;
				break;
		
			case -6: //KEY_SOFT1:
                _keyMap[KEY_SOFT1] = -1;
				break;
			
			case -5: //KEY_OK:
                _keyMap[KEY_OK] = -1;
				break;

			case -4://KEY_RIGHT:
                _keyMap[KEY_RIGHT] = -1;
				break;
                
            case -3://KEY_LEFT:
                _keyMap[KEY_LEFT] = -1;
				break;
			
			case -2://KEY_DOWN:
                _keyMap[KEY_DOWN] = -1;
				break;
			
			case -1: //KEY_UP:
                _keyMap[KEY_UP] = -1;
				break;
            case 0x23: // #
				_keyMap[KEY_POUND] = -1;
				_keyMap[KEY_SOFT2] = -1;
				break;
				
			case 0x2A: // *
		        _keyMap[KEY_STAR] = -1;
                _keyMap[KEY_SOFT1] = -1;
				break;
				
			case 0x30: // 0
				_keyMap[KEY_NUM0] = -1;
				break;
				
			case 0x31: // 1
				_keyMap[KEY_NUM1] = -1;
				break;
				
			case 0x32: // 2
				_keyMap[KEY_NUM2] = -1;
				break;
				
			case 0x33: // 3
				_keyMap[KEY_NUM3] = -1;
				break;
				
			case 0x34: // 4
				_keyMap[KEY_NUM4] = -1;
				break;
				
			case 0x35: // 5
				_keyMap[KEY_NUM5] = -1;
				break;
				
			case 0x36: // 6
				_keyMap[KEY_NUM6] = -1;
				break;
				
			case 0x37: // 7
				_keyMap[KEY_NUM7] = -1;
				break;
				
			case 0x38: // 8
				_keyMap[KEY_NUM8] = -1;
				break;
				
			case 0x39: // 9
				_keyMap[KEY_NUM9] = -1;
				break;
				
			default:

		}
    }
	
	/**
	 * Ages every slot once per frame: held slots count up to 0x14 and stay there, -1 becomes -2,
	 * and -2 becomes 0. Code that uses a key sets its slot to -1, so it reads as not pressed from
	 * then on.
	 */
	void keyUpdate()
    {
    	int i;
    	for(i=0;i<NB_KEY;i++)
    	{
    		if((_keyMap[i] > 0) && (_keyMap[i] < 0x14))
    		{
    			_keyMap[i]++;
    		}
    		else if(_keyMap[i] == -1)
    		{
    			_keyMap[i] = -2;
    		}
    		else if(_keyMap[i] == -2)
    		{
    			_keyMap[i] = 0;
    		}		
    	}
    	
    	
    }

	
	/**
	 * The _paint flag stops a nested paint from running the frame logic twice. After the screen's
	 * work, the call sleeps until 50 ms have passed since run() stamped last_paint; if the work
	 * took 12 ms it sleeps 38.
	 */
	public void paint( Graphics g) {
       if(_paint) return;
	   _paint = true;        	
	
	switch(_mainState)
	{
		case S_INTRO:
			// The splash image is loaded once and _cptMain reset to 0; once run() has counted 3
			// frames, the call waits 1.5 s and moves to the first loader.
			if(_media == null)
			{
				_media = new Image2("/gfx/mediaplazza.png",1,1,true);
				_cptMain = 0;
			}
			if(_cptMain == 3) 
			{
				try{Thread.sleep(1500);} catch (Exception e){};
				_mainState = S_LOAD_BEGIN;
				_cptLoad = 0;
			}
			// Centred on screen: (width - image width) >> 1 halves the free space.
			_media.draw(g, ((SCR_W - _media.dx) >> 1), ((SCR_H - _media.dy) >> 1));

		break;
		case S_LOAD_BEGIN:
			g.setColor(0xffffff);
			g.fillRect(0, 0, SCR_W, SCR_H);
			// Two passes: the first frees the splash and loads the logo, which is drawn at the end
			// of this frame; the second waits 1.5 s, loads the menu images and opens the main
			// menu.
			if(_cptLoad == 0)
			{
				_cptLoad = 1; 
				
				if(_media != null) _media = null;
				if(_bamboo == null) _bamboo = new Image2("/gfx/logo_bamboo.png",1,1,true);

				
				System.gc();
			}
			else
			{
				try{Thread.sleep(1500);} catch (Exception e){};
				
				_img[LOGO] = new Image2("/gfx/logo.png",1,1,true);
				_img[MENU_A] = new Image2("/gfx/menuscreen.png",1,1,true);
				_img[MENU_B] = new Image2("/gfx/menuscreenb.png",1,1,true);
				_img[CURSEUR_A] = new Image2("/gfx/menuscreen_arrow.png", 2, 4, true);   
				_img[CURSEUR_B] = new Image2("/gfx/menuscreenb_arrow.png", 4, 1, true);
				_img[FONT_1] = new Image2("/gfx/RegularFont1.png", 13, 5, true);
				_mainState = S_MENU;
				_menuState = M_MAIN;
				System.gc();
			}
			
			_bamboo.draw(g, ((SCR_W - _bamboo.dx) >> 1), ((SCR_H - _bamboo.dy) >> 1));
		break;
		case S_LOAD_GAME:
			// First pass frees the menu images; the second loads the shared and level-specific
			// images and switches to S_GAME with G_INIT, so Reset_Data runs on the next frame. The
			// loading screen is drawn on both passes.
			if(_cptLoad == 0)
            {
                _bamboo = null;
			    _img[MENU_B] = null;
			    _img[MENU_A] = null;
			    _img[LOGO] = null;
			    System.gc();
                _cptLoad = 1;				
            }
            else
            {
				_img[BULLE] = new Image2("/gfx/bulle.png",5,1,true);
				// SPORT loads no PROF or BG image because its backgrounds come from the scroller.
				if(_level != SPORT) _img[PROF] = new Image2("/gfx/profs.png",5,1,true);
				
                switch(_level)
                {						 
                    case HISTOIRE:
					{
					   _img[INTERFACE] = new Image2("/gfx/game_A_interface1.png",1,1,true);
					   _img[PL_0] = new Image2("/gfx/game_A_player_0.png",1,1,true);
					   _img[PL_1] = new Image2("/gfx/game_A_player_1.png",1,1,true);
					   _img[PL_2] = new Image2("/gfx/game_A_player_2.png",1,1,true);
					   _img[PL_3] = new Image2("/gfx/game_A_player_3.png",1,1,true);
					   _img[PL_4] = new Image2("/gfx/game_A_player_4.png",1,1,true);
					   _img[BG] = new Image2("/gfx/game_A_NEW_bg.png",1,1,true);
					   _img[A_PROJ] = new Image2("/gfx/game_A_NEW_projectiles.png",3,3,true);
					   _img[A_PAF] = new Image2("/gfx/game_A_paf.png",1,1,true);
                       _img[A_BEWARE] = new Image2("/gfx/game_A_NEW_beware.png",3,1,true);

					}
					break;
                    case ANGLAIS:
                    {
                       _img[BG] = new Image2("/gfx/game_D_bg.png",1,1,true);
					   _img[B_ELEVES] = new Image2("/gfx/game_D_eleves_02.png",6,5,true);
					   _img[B_BAFFE] = new Image2("/gfx/game_A_paf.png",1,1,true);
                       

                    }
                    break;
                    case CAFE:
                    {
					   _img[PLAYER] = new Image2("/gfx/game_C_player.png",7,2,true);
                       _img[BG] = new Image2("/gfx/game_C_bg.png",1,1,true);
					   _img[C_LIGHT] = new Image2("/gfx/game_C_light.png",2,1,true);
					   _img[C_COFFEE] = new Image2("/gfx/game_C_cofee.png",1,5,true);
                    }
                    break;
                    case SPORT:
                    {
					   _scroll = new Scroller(SCR_W, SCR_H, 16);
					   _scroll.loadTileSet(0);
					   _scroll.loadMap(0);
					   _scroll.setScrollerPos(0,0);
				   		System.gc();
					   _img[PLAYER] = new Image2("/gfx/game_E_player.png",6,1,true);
					   _img[D_FALL] = new Image2("/gfx/game_E_player_04.png",1,1,true);
					   _img[D_BOULARD] = new Image2("/gfx/game_E_boulard.png",1,1,true);
					   _img[D_ELEVE1] = new Image2("/gfx/game_E_eleve_03.png",1,1,true);
					   _img[D_ELEVE2] = new Image2("/gfx/game_E_eleve_03_bis.png",1,1,true);
                    }
                    break;
                    case COPIES:
                    {
					   _img[INTERFACE] = new Image2("/gfx/game_A_interface1.png",1,1,true);
					   _img[PLAYER] = new Image2("/gfx/game_B_player.png",5,2,true);
                       _img[BG] = new Image2("/gfx/game_B_bg.png",1,1,true);
					   _img[E_BOULARD] = new Image2("/gfx/game_B_boulard.png",3,1,true);
					   _img[E_BOMB] = new Image2("/gfx/game_B_waterbomb.png",3,1,true);
					   _img[E_SPLASH] = new Image2("/gfx/game_B_player_splash.png",1,1,true);
					   _img[E_COPIES] = new Image2("/gfx/game_B_copie.png",4,1,true);
                       
                    }
                    break;
					
				default: 
				}
				
				// G_INIT makes Update_Game call Reset_Data and show the first intro page on the
				// next frame.
				_mainState = S_GAME; _gameState = G_INIT;
                System.gc();
			}
			g.setClip(0, 0, SCR_W, SCR_H);
			g.setColor(0xe47119);
			g.fillRect(0, 0, SCR_W, SCR_H);
			g.setColor(0xffffff);
			g.fillRect(5, 5, 118, 118);
			mu.print(g, 0, LOAD_Y, 0x87, 0x02 );
		break;
		
		case S_LOAD_MENU:

			// First pass only draws the loading screen; the second frees the images the level
			// loaded, reloads the menu images and opens either name entry or the main menu.
			if(_cptLoad == 0)
			{
				_cptLoad++;
			}
			else
			{
				if(_level == HISTOIRE)
				{
							_img[INTERFACE] = null;
							_img[A_BEWARE] = null;
				   		 	_img[PROF] = null;
					   		_img[BG] = null;
					   		_img[A_PROJ] = null;
					   		_img[A_PAF] = null;
					   		
					   		_img[PL_0] = null;
					   		_img[PL_1] = null;
					   		_img[PL_2] = null;
					   		_img[PL_3] = null;
					   		_img[PL_4] = null;
				}
				else if(_level == ANGLAIS)
				  {
					   _img[PROF] = null;
					   _img[BG] = null;
					   _img[B_ELEVES] = null;
					   _img[B_BAFFE] = null;
                     
                  }
                  else if(_level == CAFE)
				  {
					   _img[PROF] = null;
					   _img[BG] = null;
					   _img[C_LIGHT] = null;
					   _img[C_COFFEE] = null;
					   _img[PLAYER] = null;
                  }
                  else if(_level == SPORT)
				  {
					   _scroll = null;
					   _img[PLAYER] = null; 
					   _img[D_FALL] = null;
					   _img[D_BOULARD] = null;
					   _img[D_ELEVE2] = null;
					   _img[D_ELEVE1] = null;
                  }
				  else if(_level == COPIES)
				  {
							_img[INTERFACE] = null;
							_img[PLAYER] = null;
				   		 _img[PROF] = null;
					   _img[BG] = null;
					   _img[E_BOULARD] = null;
					   _img[E_BOMB] = null;
					   _img[E_SPLASH] = null;
					   _img[E_COPIES] = null;
                  }
				  
				  System.gc();

				_img[LOGO] = new Image2("/gfx/logo.png",1,1,true);
				_img[MENU_A] = new Image2("/gfx/menuscreen.png",1,1,true);
				_img[MENU_B] = new Image2("/gfx/menuscreenb.png",1,1,true);

				System.gc();
				_mainState = S_MENU;
				// Name entry shows the finished level's table and starts at the first letter with
				// all three set to index 0.
				if(_enterScore)
                {
                    _menuState = M_ENTER_SCORE;
                    _levelScore = _level;
                    _nbLetter = 0;
					_cptLetter = 0;
                    for(int i=0;i<3;i++) _tmpLetter[i] = 0;
                }
                else _menuState = M_MAIN;
				
				// The main menu cursor starts on the first item after every return from a game.
				_curs = 0;
			}
			g.setClip(0, 0, SCR_W, SCR_H);
			g.setColor(0xe47119);
			g.fillRect(0, 0, SCR_W, SCR_H);
			g.setColor(0xffffff);
			g.fillRect(5, 5, 118, 118);
			mu.print(g, 0, LOAD_Y, 0x87, 0x02 );
		break;
		
		case S_MENU:
		    Update_Menu(g);
	    break;
		
		case S_GAME:
		    Update_Game(g);
	    break;

		
	}
	long ts = System.currentTimeMillis();
    	 
	 // Throttle: paint calls end at least 50 ms after the stamp taken in run(), about 20 frames
	 // per second at most.
	 if( ts - last_paint < 50 ) 
	 {
	   try { Thread.sleep( 50 - ( ts - last_paint ) ); }
	   catch( Exception e ) { }
	 }
	 _paint = false;
	}
	
	
	/**
	 * Each loop stamps the time and asks for a repaint; serviceRepaints waits until paint() has
	 * finished, so every iteration is exactly one frame and _cptMain counts frames. When a state
	 * sets S_EXIT, the loop ends and records are saved, images freed and the MIDlet destroyed.
	 */
	public void run()
    {
        while( _mainState != S_EXIT )
        {        
            last_paint = System.currentTimeMillis();

            repaint ();
            serviceRepaints();
			_cptMain++;
        }
		Save_Records();
	    GameExit();
		System.gc();
        midlet.destroyApp(false);

    }
}
