/*
 * Runs and draws the player's view of a frame on the table. Each frame, tick() advances the board
 * and ShotInfo, then notices changes of board.state and resets the aim only when a turn begins. It
 * then dispatches keys by state: ball in hand, view, aim, spin, power, the pause menu or the match
 * result. After that it recomputes the aim line and eases the camera. paint() reads the same
 * fields (aimEnd, aimBall, power, spin, cameraY) and maps table units to pixels through scale,
 * which update() must set first; paint() calls update() itself while scale is still 0.
 */
package unnamed;

import com.slg.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;

public final class GameScene extends Scene {
	/**
	 * Indexed by ball number; paintBalls gives every ball from 7 upward the last colour.
	 */
	private static final int[] BALL_COLOURS = { 0xFFFFFF, 0xF0D000, 0x40E070, 0x9B5A2C, 0x3050FF, 0xFF88B8, 0x141414,
			0xE00000 };
	/**
	 * Indexed by Board.shotType in state 17; any type past the end shows entry 0.
	 */
	private static final String[] FOUL_NAMES = { "FOUL", "MISS", "IN-OFF", "WRONG BALL POTTED", "WRONG BALL HIT",
			"BAD BREAK", "NO CUSHION", "FOUL", "WRONG POCKET", "TIME FOUL", "OUT OF TIME" };
	private static final String[] MENU_ITEMS = { "RESUME", "RESTART", "QUIT TO MENU" };
	/**
	 * Parallel to MENU_ITEMS and passed to GameScreen.onMenuCommand; entry 0 (resume) is handled
	 * apart from the others in handleKeys.
	 */
	private static final int[] MENU_COMMANDS = { 24, 11, 12 };
	// aiming speeds, angle units (256.0 a turn) per second
	private static final int[] AIM_SPEEDS = { 65536, 262144, 1048576, 3145728 };
	/**
	 * Shared scratch vector for angleTo, clampToD and computeAim; each call overwrites it, so no
	 * result may be kept in it.
	 */
	private static int[] tmp = new int[2];

	/**
	 * A 24-bit angle (every change is masked with 0xFFFFFF); computeAim adds 4194304, a quarter
	 * turn, to turn sin into cos.
	 */
	private int aimAngle = 0;
	/**
	 * Index into AIM_SPEEDS, 0..3, which the bar shows as AIM 1..4.
	 */
	private int aimSpeed = 2;
	/**
	 * Shot strength as a 16.16 fraction; the power keys keep it in 3276..65536, and each new turn
	 * starts it at 32768 (50%).
	 */
	private int power = 32768;
	/**
	 * Cue-ball spin x/y in 16.16; state 3 keeps it inside the unit circle.
	 */
	private int[] spin = new int[2];
	/**
	 * The table y shown at the middle of the table area.
	 */
	private int cameraY = 0;
	private int followBall = 0;
	private int[] aimDir = new int[2];
	private int[] aimEnd = new int[2];
	private int[] objectEnd = new int[2];
	private int aimBall = -1;
	/**
	 * -1 is not a turn state, so after reset() or leaving through the menu, the next turn state
	 * counts as a new turn.
	 */
	private int lastState = -1;
	/**
	 * Set after FIRE in state 4, so a board still reporting state 4 cannot take the shot twice.
	 */
	private boolean shotTaken = false;
	/**
	 * Set once left/right scrolled the view in state 8; the camera then stops recentring on the
	 * cue ball.
	 */
	private boolean scrolled = false;
	private int menuIndex = 0;
	private int menuReturnState = 8;
	private String[] notice;
	private int noticeTime = 0;
	/**
	 * Milliseconds since the state last changed; the match result ignores keys for its first 1000.
	 */
	private int resultTime = 0;
	/**
	 * 16.16 screen pixels per table unit; 0 means update() has not run yet.
	 */
	private int scale = 0;
	private int tableTop;
	private int tableBottom;

	/**
	 * When the followed ball has stopped or left the table, the camera picks another through
	 * pickBestBall.
	 */
	public final void advance(int dt16) {
		if ((Board.movingMask & Board.onTableMask & 1 << followBall) == 0)
			followBall = ShotInfo.board.pickBestBall();
	}

	public final void announceResult(int player) {
		notice = new String[] { name(player) + " WINS", "THE FRAME" };
		// Shown for 4000 ms; tick() counts it down by Application.frameMillis.
		noticeTime = 4000;
	}

	public final void reset() {
		lastState = -1;
		shotTaken = false;
		noticeTime = 0;
		update();
	}

	public final void onLeave() {
	}

	public final void update() {
		int fh = GameScreen.textFont.height();
		// Two text lines above the table are left for names and scores, and one below for the
		// soft-key bar.
		tableTop = fh * 2 + 4;
		tableBottom = Display.screenHeight - fh - 4;
		// The table's long side, 2 * HALF_HEIGHT, spans the screen width less 8 px, which leaves
		// room for the 4 px frame paintTable draws on each side.
		scale = Fixed.div((Display.screenWidth - 8) << 16, TableLayout.HALF_HEIGHT << 1);
	}

	public final void tick() {
		Board board = ShotInfo.board;
		if (board == null)
			return;
		board.updateTick();
		ShotInfo.update();
		int state = board.state;
		if (state != lastState) {
			// Moving between turn states (aim, spin, power, view, menu) keeps the aim, power and
			// spin; only entering 1, 2 or 8 from some other state starts a fresh turn.
			if (!isTurnState(lastState) && (state == 1 || state == 2 || state == 8))
				startTurn(board);
			resultTime = 0;
			followBall = 0;
			lastState = state;
		}
		if (state != 4)
			shotTaken = false;
		if (noticeTime > 0)
			noticeTime -= Application.frameMillis;
		resultTime += Application.frameMillis;
		int dt = Application.frameDelta;
		// When the keys left the game screen, the aim and camera are not updated.
		if (handleKeys(board, state, dt))
			return;
		computeAim();
		moveCamera(board.state, dt);
	}

	private static boolean isTurnState(int state) {
		return state == 1 || state == 2 || state == 3 || state == 4 || state == 8 || state == 11;
	}

	private void startTurn(Board board) {
		aimAtNearest(board);
		power = 32768;
		spin[0] = spin[1] = 0;
		scrolled = false;
	}

	// points the cue at the nearest ball on
	private void aimAtNearest(Board board) {
		int mask = board.getFilteredLive() & Board.onTableMask & ~1;
		// If no ball is on, any ball on the table except the cue ball is used; if there is none at
		// all, aimAngle stays as it was.
		if (mask == 0)
			mask = Board.onTableMask & ~1;
		int best = Integer.MAX_VALUE;
		for (int i = 1; i < Board.ballCount; i++) {
			int d;
			if ((mask & 1 << i) != 0 && (d = Vec.distance(Board.ballPos[0], Board.ballPos[i])) < best) {
				best = d;
				aimAngle = angleTo(Board.ballPos[0], Board.ballPos[i]);
			}
		}
	}

	// the shot angle (as Board.shootAtAngle takes it) from one point toward another
	public static final int angleTo(int[] from, int[] to) {
		Vec.sub(tmp, to, from);
		// Negated and wrapped to 24 bits, so that computeAim's direction (-sin a, cos a) points
		// from 'from' toward 'to'.
		return -TableLayout.computeAngle(tmp) & 0xFFFFFF;
	}

	// keeps a ball in hand inside the D
	public static final void clampToD(int[] pos) {
		int[] centre = Board.spawnOffsets[3];
		// First the spot is kept at or below the centre's y, then a spot farther than the D's
		// radius is pulled back onto the arc. For example, a point 2R away is scaled by R / 2R =
		// 0.5.
		if (pos[1] > centre[1])
			pos[1] = centre[1];
		Vec.sub(tmp, pos, centre);
		int len = Vec.length(tmp);
		if (len > Board.spawnOffsets[1][0])
			Vec.addScaled(pos, centre, tmp, Fixed.div(Board.spawnOffsets[1][0], len));
	}

	// keys through Scene: isPressed = went down this frame, isHeld = held now
	private void openMenu(Board board, int returnState) {
		menuReturnState = returnState;
		menuIndex = 0;
		ShotInfo.menuShowing = true;
		board.changeState(11);
	}

	// the spin, aim and power modes: left soft to the view, FIRE on, right soft back
	private void modeKeys(Board board, int next, int previous) {
		// Left soft wins over FIRE; passing next = -1 turns FIRE off here.
		if (isPressed(32768))
			board.changeState(8);
		else if (next >= 0 && isPressed(16))
			board.changeState(next);
		else if (isPressed(65536))
			board.changeState(previous);
	}

	// left/right move v[0], up/down move v[1], by step
	private void steer(int[] v, int step) {
		if (isHeld(2))
			v[0] -= step;
		if (isHeld(4))
			v[0] += step;
		// Up raises y; sy() turns table y upward on the screen.
		if (isHeld(1))
			v[1] += step;
		if (isHeld(8))
			v[1] -= step;
	}

	// returns true when the game screen was left
	private boolean handleKeys(Board board, int state, int dt) {
		switch (state) {
		case 1:
			if (Board.aiControlled) {
				if (isPressed(65536))
					openMenu(board, 1);
			} else if (!Board.repositioningFlag) {
				board.changeState(ShotInfo.manualAim ? 2 : 8);
			} else {
				int[] cue = Board.ballPos[0];
				// 983040 is 15.0 table units a second, times the frame time; the spot is then kept
				// inside the D.
				steer(cue, Fixed.mul(983040, dt));
				clampToD(cue);
				if (isPressed(65536)) {
					openMenu(board, 1);
				} else if (isPressed(32784) && Board.findBallNear(Board.ballPos, cue, Board.onTableMask, 1) == -1) {
					aimAtNearest(board);
					board.changeState(2);
				}
			}
			break;
		case 8:
			if (isHeld(2))
				cameraY += Fixed.mul(3932160, dt);
			if (isHeld(4))
				cameraY -= Fixed.mul(3932160, dt);
			// 6 is left or right, either of which scrolled the view.
			scrolled |= isHeld(6);
			if (isPressed(32784))
				board.changeState(2);
			else if (isPressed(65536))
				openMenu(board, 8);
			break;
		case 2:
			// Left turns one way and right the other at the chosen speed; the angle wraps at 24
			// bits.
			if (isHeld(2))
				aimAngle = aimAngle + Fixed.mul(AIM_SPEEDS[aimSpeed], dt) & 0xFFFFFF;
			if (isHeld(4))
				aimAngle = aimAngle - Fixed.mul(AIM_SPEEDS[aimSpeed], dt) & 0xFFFFFF;
			if (isPressed(1))
				aimSpeed = Fixed.min(aimSpeed + 1, AIM_SPEEDS.length - 1);
			if (isPressed(8))
				aimSpeed = Fixed.max(aimSpeed - 1, 0);
			int time = Board.shotTimer;
			modeKeys(board, 3, Board.repositioningFlag ? 1 : 8);
			// The shot timer is put back after modeKeys, so a mode change from aim leaves the shot
			// clock where it was.
			Board.shotTimer = time;
			break;
		case 3:
			steer(spin, dt);
			int len = Vec.length(spin);
			// Spin moves 1.0 a second and is then scaled back to length 1; for example (1.0, 1.0),
			// of length about 1.414, becomes about (0.707, 0.707).
			if (len > 65536)
				Vec.scale(spin, spin, Fixed.div(65536, len));
			modeKeys(board, 4, 2);
			break;
		case 4:
			if (shotTaken)
				break;
			// 39321 is about 0.6 a second, so going from empty to full takes about 1.6 s.
			if (isHeld(1))
				power = Fixed.min(power + Fixed.mul(39321, dt), 65536);
			if (isHeld(8))
				power = Fixed.max(power - Fixed.mul(39321, dt), 3276);
			if (isPressed(16)) {
				board.shootAtAngle(aimAngle, power, spin[0], spin[1]);
				Application.shotStartTime = System.currentTimeMillis();
				ShotInfo.requestState(5);
				shotTaken = true;
			} else
				modeKeys(board, -1, 3);
			break;
		case 11:
			// Adding length - 1 wraps upward, so up from 0 goes to the last item.
			if (isPressed(1))
				menuIndex = (menuIndex + MENU_ITEMS.length - 1) % MENU_ITEMS.length;
			if (isPressed(8))
				menuIndex = (menuIndex + 1) % MENU_ITEMS.length;
			// FIRE or left soft picks the highlighted item; right soft always resumes.
			int choice = isPressed(32784) ? menuIndex : isPressed(65536) ? 0 : -1;
			if (choice == 0) {
				board.changeState(menuReturnState);
				GameScreen.instance.onMenuCommand(24);
				// Matching lastState to the restored state keeps the next tick from treating the
				// resume as a state change, which would reset resultTime and followBall.
				lastState = board.state;
			} else if (choice > 0) {
				ShotInfo.menuShowing = false;
				lastState = -1;
				GameScreen.instance.onMenuCommand(MENU_COMMANDS[choice]);
				return true;
			}
			break;
		case 12:
		case 16:
			// 1048575 sets bits 0..19, which covers every key bit Display sets.
			if (ShotInfo.matchWinner >= 0 && resultTime > 1000 && isPressed(1048575)) {
				GameScreen.instance.onMenuCommand(19);
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	// the aim line: where the cue ball meets the first ball or cushion
	private void computeAim() {
		int[] cue = Board.ballPos[0];
		// The direction is (-sin a, cos a), the same one angleTo inverts. The line ends at the
		// first ball's contact point or, failing that, at the cushion.
		aimDir[0] = -Fixed.sin(aimAngle);
		aimDir[1] = Fixed.sin(aimAngle + 4194304);
		aimBall = Board.findFirstBallOnRay(Board.ballPos, cue, aimDir, aimEnd, Board.onTableMask);
		if (aimBall < 0) {
			TableLayout.advanceToCushion(aimEnd, cue, aimDir);
		} else {
			int[] ball = Board.ballPos[aimBall];
			Vec.sub(tmp, ball, aimEnd);
			Vec.normalize(tmp, tmp);
			// The object ball's path is drawn 12.0 units along the line of centres at the contact.
			Vec.addScaled(objectEnd, ball, tmp, 786432);
		}
	}

	private int viewHalf() {
		// Half the table area's height, in table units; (pixels << 15) is pixels / 2 in 16.16.
		return Fixed.div((tableBottom - tableTop) << 15, scale);
	}

	private void moveCamera(int state, int dt) {
		int[] cue = Board.ballPos[0];
		int target = cameraY;
		int half = viewHalf();
		// && binds tighter than ||, so state 8 recentres only while the view has not been
		// scrolled.
		if (state == 1 || state == 2 || state == 3 || state == 4 || state == 8 && !scrolled) {
			target = state == 1 || state == 8 ? cue[1] : cue[1] + (aimEnd[1] - cue[1]) / 2;
			// The target stays within a quarter of the view's height of the cue ball, so the cue
			// ball stays in the middle half of the screen.
			target = Fixed.clamp(target, cue[1] - (half >> 1), cue[1] + (half >> 1));
		} else if (state == 5 || state == 6 || state == 7 || state == 17) {
			target = Board.ballPos[followBall][1];
		}
		if (state != 8 || !scrolled)
			cameraY += Fixed.mul(target - cameraY, Fixed.min(65536, dt * 4));
		// The camera stops where the table end and 4 px of frame meet the screen edge; a table
		// shorter than the view gives max 0, which centres it.
		int max = Fixed.max(TableLayout.HALF_WIDTH + Fixed.div(4 << 16, scale) - half, 0);
		cameraY = Fixed.clamp(cameraY, -max, max);
	}

	private String name(int player) {
		if (player == 1 && Board.cpuMode == 1)
			return RivalSelectScreen.rivalNames[Board.aiLevel];
		return NameEntryScreen.playerNames[player & 1];
	}

	private int sx(int x) {
		// The table's origin sits at the middle of the screen width; sy flips y so table +y runs
		// up the screen.
		return (Display.screenWidth >> 1) + (Fixed.mul(x, scale) >> 16);
	}

	private int sy(int y) {
		return (tableTop + tableBottom >> 1) - (Fixed.mul(y - cameraY, scale) >> 16);
	}

	private int px(int length) {
		return Fixed.mul(length, scale) >> 16;
	}

	/**
	 * anchor 0 is left-aligned at x, 1 centred on x and 2 right-aligned to x.
	 */
	private static void text(Graphics g, String s, int x, int y, int anchor) {
		Font font = GameScreen.textFont;
		if (anchor == 1)
			x -= font.stringWidth(s) / 2;
		else if (anchor == 2)
			x -= font.stringWidth(s);
		font.drawText(g, s, x, y, Display.screenRect);
	}

	private static String fit(String s, int width) {
		// Cuts characters from the end but always keeps at least one.
		while (s.length() > 1 && GameScreen.textFont.stringWidth(s) > width)
			s = s.substring(0, s.length() - 1);
		return s;
	}

	// a round disc of d pixels across (fillArc draws small ones square), or a circle's outline
	private static void circle(Graphics g, int x, int y, int d, boolean fill) {
		x -= d / 2;
		y -= d / 2;
		if (!fill) {
			g.drawArc(x, y, d - 1, d - 1, 0, 360);
			return;
		}
		for (int j = 0; j < d; j++) {
			// yy is twice the row centre's offset from the middle, so sqrt(d*d - yy*yy) is the
			// chord's width; w4 holds it times 4, and w rounds half the gap so that it keeps d's
			// parity and stays centred. For d = 4 the rows are 2, 4, 4, 2 px wide.
			int yy = 2 * j + 1 - d;
			int w4 = Fixed.sqrt(16 * (d * d - yy * yy) << 16) >> 16;
			int w = d - 2 * ((4 * d - w4 + 4) / 8);
			g.fillRect(x + (d - w) / 2, y + j, w, 1);
		}
	}

	public final void paint(Graphics g) {
		int w = Display.screenWidth;
		int h = Display.screenHeight;
		Board board = ShotInfo.board;
		if (scale == 0)
			update();
		g.setClip(0, 0, w, h);
		g.setColor(0x101820);
		g.fillRect(0, 0, w, h);
		if (board == null)
			return;
		int state = board.state;
		g.setClip(0, tableTop, w, tableBottom - tableTop);
		paintTable(g);
		boolean aiming = !Board.aiControlled && (state == 2 || state == 3 || state == 4);
		if (aiming || state == 8 && !Board.aiControlled)
			paintAim(g, state);
		paintBalls(g, state);
		// During the shot, the cue is drawn only until stateTicks passes the shot clock timer.
		if (aiming || state == 5 && board.stateTicks <= board.getShotClockTimer())
			paintCue(g, board, state);
		g.setClip(0, 0, w, h);
		if (aiming)
			paintControls(g, state);
		paintScores(g, board, state);
		paintBar(g, state);
		paintNotice(g, state);
		if (state == 11)
			paintMenu(g);
		g.setClip(0, 0, w, h);
	}

	private void paintTable(Graphics g) {
		int hw = TableLayout.HALF_HEIGHT;
		int hl = TableLayout.HALF_WIDTH;
		int m = TableLayout.MARGIN;
		g.setColor(0x5C3317);
		// A 4 px frame, the table bed, and then the playing area inset by MARGIN.
		g.fillRect(sx(-hw) - 4, sy(hl) - 4, sx(hw) - sx(-hw) + 8, sy(-hl) - sy(hl) + 8);
		g.setColor(0x0B6128);
		g.fillRect(sx(-hw), sy(hl), sx(hw) - sx(-hw), sy(-hl) - sy(hl));
		g.setColor(0x168C3C);
		g.fillRect(sx(-hw + m), sy(hl - m), sx(hw - m) - sx(-hw + m), sy(-hl + m) - sy(hl - m));
		g.setColor(0x000000);
		for (int i = 0; i < 6; i++) {
			int[] pocket = TableLayout.POCKET_CENTRES[i];
			circle(g, sx(pocket[0]), sy(pocket[1]), px(pocket[2] << 1), true);
		}
		int[] brown = Board.spawnOffsets[3];
		int r = px(Board.spawnOffsets[1][0]);
		int y = sy(brown[1]);
		g.setColor(0xB0D8B0);
		g.drawLine(sx(-hw + m), y, sx(hw - m) - 1, y);
		// Sweeping from 180 to 360 degrees draws the D's half below the line on screen.
		g.drawArc(sx(0) - r, y - r, r * 2, r * 2, 180, 180);
	}

	private void paintBalls(Graphics g, int state) {
		// A ball's width is LINE_WIDTH + 0.5 units in pixels, and never less than 4 px.
		int d = Fixed.max(px(TableLayout.LINE_WIDTH + 32768), 4);
		for (int i = 0; i < Board.ballCount; i++) {
			if ((Board.onTableMask & 1 << i) != 0) {
				int[] pos = Board.ballPos[i];
				int x = sx(pos[0]);
				int y = sy(pos[1]);
				int size = pos[2] < TableLayout.HALF_LINE_WIDTH ? d - 2 : d;
				g.setColor(BALL_COLOURS[i < 7 ? i : 7]);
				circle(g, x, y, size, true);
			}
		}
		if (state == 1 && Board.repositioningFlag && !Board.aiControlled) {
			// Yellow where handleKeys would accept the spot, red where another ball is too near.
			g.setColor(Board.findBallNear(Board.ballPos, Board.ballPos[0], Board.onTableMask, 1) == -1 ? 0xFFFF00
					: 0xFF0000);
			circle(g, sx(Board.ballPos[0][0]), sy(Board.ballPos[0][1]), d + 4, false);
		}
	}

	private void paintAim(Graphics g, int state) {
		int[] cue = Board.ballPos[0];
		int d = Fixed.max(px(TableLayout.LINE_WIDTH + 32768), 4);
		g.setColor(0xFFFFFF);
		g.drawLine(sx(cue[0]), sy(cue[1]), sx(aimEnd[0]), sy(aimEnd[1]));
		circle(g, sx(aimEnd[0]), sy(aimEnd[1]), d, false);
		if (aimBall >= 0) {
			int[] ball = Board.ballPos[aimBall];
			g.setColor(0xC0C0C0);
			g.drawLine(sx(ball[0]), sy(ball[1]), sx(objectEnd[0]), sy(objectEnd[1]));
		}
	}

	private void paintCue(Graphics g, Board board, int state) {
		int[] cue = Board.ballPos[0];
		int[] dir = aimDir;
		int pull = 65536;
		// 524288 is 8.0 units, so full power draws the cue 8 units farther back.
		if (state == 4)
			pull += Fixed.mul(power, 524288);
		if (state == 5) {
			dir = ShotInfo.cueVector;
			int left = board.getShotClockTimer() - board.stateTicks;
			// The pull shrinks in a straight line from shotPower * 8 to 0 as stateTicks reaches
			// the shot clock timer, along ShotInfo.cueVector.
			pull += Fixed.mul(Fixed.mul(Board.shotPower, 524288), Fixed.div(left, board.getShotClockTimer()));
		}
		int x0 = sx(cue[0] - Fixed.mul(dir[0], pull + TableLayout.HALF_LINE_WIDTH));
		int y0 = sy(cue[1] - Fixed.mul(dir[1], pull + TableLayout.HALF_LINE_WIDTH));
		// The cue runs from just behind the ball's edge to 48.0 units (3145728) back, and its last
		// quarter is drawn as the darker butt.
		int x1 = sx(cue[0] - Fixed.mul(dir[0], pull + 3145728));
		int y1 = sy(cue[1] - Fixed.mul(dir[1], pull + 3145728));
		g.setColor(0xE0C080);
		g.drawLine(x0, y0, x1, y1);
		g.drawLine(x0 + 1, y0, x1 + 1, y1);
		g.setColor(0x603010);
		g.drawLine((x0 + x1 * 3) / 4, (y0 + y1 * 3) / 4, x1, y1);
	}

	// the spin point on the cue ball and the power bar
	private void paintControls(Graphics g, int state) {
		int cx = 15;
		int cy = tableBottom - 15;
		g.setColor(0xF0F0F0);
		circle(g, cx, cy, 23, true);
		g.setColor(state == 3 ? 0xFFFF00 : 0x606060);
		circle(g, cx, cy, 23, false);
		g.setColor(0xE00000);
		// The spot moves 9 px per unit of spin; y is subtracted because the screen's y runs down.
		g.fillRect(cx - 1 + (spin[0] * 9 >> 16), cy - 1 - (spin[1] * 9 >> 16), 3, 3);
		int x = Display.screenWidth - 6;
		int top = tableTop + 16;
		int length = tableBottom - tableTop - 32;
		int fill = Fixed.mul(power, length << 16) >> 16;
		g.setColor(0x000000);
		g.fillRect(x, top, 4, length);
		// The bar shades from green at no power to red at full power.
		g.setColor(DrawUtil.blendColor(power, 0x00C000, 0xE00000));
		g.fillRect(x, top + length - fill, 4, fill);
		g.setColor(state == 4 ? 0xFFFF00 : 0xA0A0A0);
		g.drawRect(x - 1, top - 1, 5, length + 1);
	}

	private void paintScores(Graphics g, Board board, int state) {
		int w = Display.screenWidth;
		int fh = GameScreen.textFont.height();
		int active = Board.activePlayer & 1;
		g.setColor(0x0A1A40);
		g.fillRect(0, 0, w, tableTop);
		g.setColor(0x2A4A90);
		g.fillRect(active * (w >> 1), 0, w >> 1, tableTop);
		DrawUtil.setColor(g, 0xFFFF00);
		int tx = active == 0 ? 2 : w - 3;
		int tw = active == 0 ? 4 : -4;
		DrawUtil.fillTriangle(g, tx, 3, tx, fh + 1, tx + tw, fh / 2 + 2);
		text(g, fit(name(0), (w >> 1) - 10), 8, 2, 0);
		text(g, fit(name(1), (w >> 1) - 10), w - 8, 2, 2);
		text(g, Board.scores[0] + " (" + ShotInfo.framesWon[0] + ")", 8, fh + 3, 0);
		text(g, "(" + ShotInfo.framesWon[1] + ") " + Board.scores[1], w - 8, fh + 3, 2);
		if (Board.currentBreak > 0)
			text(g, "BRK " + Board.currentBreak, w >> 1, fh + 3, 1);
		if ((state == 8 || state == 2 || state == 3 || state == 4) && board.canShowHint() && !Board.ballInHandFlag) {
			// Seconds left, rounded up and never below 0; a single digit is drawn on red.
			String secs = "" + Fixed.max((Board.getShotTimeout() - Board.shotTimer + 999) / 1000, 0);
			int sw = GameScreen.textFont.stringWidth(secs) + 4;
			g.setColor(secs.length() < 2 ? 0xC00000 : 0x000000);
			g.fillRect(w - sw >> 1, tableTop, sw, fh + 2);
			text(g, secs, w >> 1, tableTop + 1, 1);
		}
	}

	private void paintBar(Graphics g, int state) {
		int w = Display.screenWidth;
		int h = Display.screenHeight;
		g.setColor(0x0A1A40);
		g.fillRect(0, tableBottom, w, h - tableBottom);
		String left = "";
		String mode = "";
		String right = "";
		if (state == 1 && !Board.aiControlled) {
			left = "OK";
			mode = "BALL IN HAND";
			right = "MENU";
		} else if (state == 1 || state == 5 && Board.aiControlled) {
			mode = fit(name(Board.activePlayer), w - 8);
		} else if (state == 8) {
			left = "SHOOT";
			mode = "VIEW";
			right = "MENU";
		} else if (state == 2 || state == 3 || state == 4) {
			left = "VIEW";
			// The percentage is power * 100 >> 16, so 32768 shows 50%.
			mode = state == 2 ? "AIM " + (aimSpeed + 1) : state == 3 ? "SPIN" : "POWER " + (power * 100 >> 16) + "%";
			right = "BACK";
		} else if (state == 11) {
			left = "SELECT";
			right = "RESUME";
		} else if ((state == 12 || state == 16) && ShotInfo.matchWinner >= 0) {
			mode = "PRESS ANY KEY";
		}
		int y = tableBottom + 2;
		text(g, left, 2, y, 0);
		text(g, mode, w >> 1, y, 1);
		text(g, right, w - 2, y, 2);
	}

	private void paintNotice(Graphics g, int state) {
		String[] lines = null;
		// The match result comes before a timed notice, and a foul message shows only when neither
		// does.
		if ((state == 12 || state == 16) && ShotInfo.matchWinner >= 0)
			lines = new String[] { name(ShotInfo.matchWinner) + " WINS", "THE MATCH",
					ShotInfo.framesWon[0] + " - " + ShotInfo.framesWon[1] };
		else if (noticeTime > 0 && notice != null)
			lines = notice;
		else if (state == 17)
			lines = new String[] { "FOUL: " + FOUL_NAMES[Board.shotType < FOUL_NAMES.length ? Board.shotType : 0],
					Board.penaltyPoints + " POINTS TO", name(1 - Board.activePlayer) };
		if (lines != null)
			paintBox(g, lines, -1);
	}

	private void paintMenu(Graphics g) {
		paintBox(g, MENU_ITEMS, menuIndex);
	}

	private void paintBox(Graphics g, String[] lines, int selected) {
		int w = Display.screenWidth;
		int lh = GameScreen.textFont.height() + 3;
		int bh = lines.length * lh + 8;
		// Centred in the table area.
		int by = (tableTop + tableBottom - bh) / 2;
		g.setColor(0x000000);
		g.fillRect(12, by, w - 24, bh);
		g.setColor(0xFFFFFF);
		g.drawRect(12, by, w - 25, bh - 1);
		for (int i = 0; i < lines.length; i++) {
			int y = by + 4 + i * lh;
			if (i == selected) {
				g.setColor(0x2A4A90);
				g.fillRect(16, y - 1, w - 32, lh);
			}
			text(g, fit(lines[i], w - 32), w >> 1, y + 1, 1);
		}
	}
}
