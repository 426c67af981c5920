/*
 * Runs a per-frame state machine for one game item; each Update call advances it once, reading
 * positions, speed and countdown from the shared GameScreen. _type selects the behaviour and
 * _state the phase. O_INIT sets the start position or counters on the first call and moves on to
 * O_MOVE. O_XPLODE and O_PROJ share the value 2 but are stored in different fields.
 */
package game;

public class Object {
	GameScreen _gs;
	byte _type;
	byte _state;
	int _posX;
	int _posY;
	boolean _visible;
	int _cptCount;
	int _cptVisible;
	int _cptXplode;
	byte _raw;
	byte _var;
	/**
	 * Start heights for bombs, indexed by _raw 0 to 2.
	 */
	int _bombY[] = {82,53,24}; 

	static final byte O_COPIE = 0;
	static final byte O_BOMB = 1;
	static final byte O_PROJ = 2;
	static final byte O_LIFE = 3;
	
	static final byte O_XPLODE = 2;
	static final byte O_DEAD = 3;
	
	static final byte O_INIT = 0;
	static final byte O_MOVE = 1;
	
	public Object(GameScreen gs) {
		_gs = gs;	
	}

	void Update() {
		switch(_type) {
			case O_COPIE:
			case O_LIFE:
				switch(_state) {
					case O_INIT:
						// These items begin at the column of their _raw entry in _destX and fall
						// by _copieSpeed each frame.
						_posX  = _gs._destX[_raw];
						_posY  = -5;
						_state = O_MOVE;
					break;
					case O_MOVE:
						_posY += _gs._copieSpeed;
					break;
				}
			break;
			case O_BOMB:
				switch(_state) {
					case O_INIT:
						_posX  = 50;
						if(_raw==0) {
							_posX = 45;
						}
						_posY  = _bombY[_raw];
						_state = O_MOVE;
					break;
					case O_MOVE:
						// Rows 1 and 2 move right by 2 or 4 until they come within one step of
						// their target, then snap onto _destX. Row 0 only falls.
						if(_raw==1) {
							if(_posX < _gs._destX[1]-2)
								_posX+=2;
							else
								_posX = _gs._destX[1];
						} else
						if(_raw==2) {
							if(_posX < _gs._destX[2]-4)
								_posX+=4;
							else
								_posX = _gs._destX[2];
						}
						_posY+=5;
					break;
					case O_XPLODE:
						// Counts up from its current value, so a fresh counter turns O_DEAD on the
						// third update after O_XPLODE is set.
						_cptXplode++;
						if(_cptXplode > 2) {
							_state = O_DEAD;
						}
					break;
				}
			break;
			case O_PROJ :
				switch(_state) {
					case O_INIT:
						_cptCount   = 0;
						_cptVisible = 0;
						_state   	= O_MOVE;
						_visible    = false;
					break;
					case O_MOVE:
						if(_visible == false) {
							_cptCount ++;
							// The item stays hidden until the count exceeds 3*_countDown. With
							// _countDown 2 it shows on the 7th move update and is dead on the 5th
							// visible update.
							if(_cptCount > 3*_gs._countDown)
								_visible = true;
						} else {
							_cptVisible ++;
							if(_cptVisible >= 5)
								_state = O_DEAD;
						}
					break;
				}
			break;
		}
	}

}
