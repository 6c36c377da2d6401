/*
 * Caches, for each of up to 22 balls, which of six pockets it has an unobstructed straight line
 * to, and the range of approach angles accepted for each pocket, on a scale where 16777216 is a
 * full turn. Positions come in through updatePositions or copyPositions, which clear the
 * analyzedMask and pottableMask bits they make stale; the getters then call analyze lazily for any
 * ball whose bit is clear. analyze records in blockers which ball stood in the way of which, so a
 * later move of that ball clears only the balls it hid. dirVec and aimPos are static scratch
 * vectors, shared by every instance and overwritten by analyze, findBlocker and isAimInArc.
 */
package unnamed;

public final class ConstraintSolver {

    /**
     * Default {start, end} arc per pocket, kept by analyze when a ball lies within 327680 of the
     * pocket centre; an entry with start past end, such as pocket 4's, wraps through zero.
     */
    public static final int[][] DEFAULT_ARCS = {new int[]{2097152, 10485760}, new int[]{6291456, 14680064}, new int[]{14680064, 14680064}, new int[]{6291456, 18874368}, new int[]{14680064, 6291456}, new int[]{14680064, 14680064}};

    private static int[] dirVec = new int[2];

    private static int[] aimPos = new int[2];

    /**
     * Copies of ball positions indexed by ball number; bit n of every mask in this class refers to
     * row n.
     */
    public int[][] positions = new int[22][2];

    /**
     * Balls that the blocker ray search may hit; set by updatePositions.
     */
    public int activeMask;

    // per pocket and ball: arc start in the high 16 bits, arc end in the low 16 bits
    private int[] arcs = new int[132];
    /**
     * Bit n is set when analyze found a clear line from ball n to at least one pocket; it only
     * means something for bits also set in analyzedMask.
     */
    private int pottableMask = 0;

    /**
     * Per ball, bit p is set when pocket p passed the distance and angle checks and nothing
     * blocked the line to it.
     */
    private byte[] pocketFlags = new byte[22];

    /**
     * Bit n is set once analyze has run for ball n since its cached data was last cleared.
     */
    private int analyzedMask;

    /**
     * blockers[b] has bit n set when ball b stood on ball n's line to some pocket; this class only
     * ever adds bits to it.
     */
    public int[] blockers = new int[22];

    /**
     * Copies the moved balls' rows, then invalidates cached results: a moved live ball other than
     * ball 0 clears the whole cache, and otherwise only the balls listed in each moved ball's
     * blockers entry are cleared.
     */
    public final void updatePositions(int[][] balls, int movedMask, int liveMask) {
        int ball = -1;
        while (true) {
            ball = Fixed.nextBit(movedMask, ball);
            if (ball == -1) {
                break;
            }
            this.positions[ball][0] = balls[ball][0];
            this.positions[ball][1] = balls[ball][1];
        }
        this.activeMask = liveMask;
        int movedLive = movedMask & liveMask;
        // movedLive ^ 1 flips bit 0, so the AND keeps every moved live ball except ball 0;
        // movedLive 0b101 gives 0b100 and a full reset, while 0b001 gives 0 and the selective
        // path.
        if (Fixed.bitCount(movedLive & (movedLive ^ 1)) > 0) {
            this.analyzedMask = 0;
            this.pottableMask = 0;
        } else {
            int moved = 0;
            while (true) {
                moved = Fixed.nextBit(movedMask, moved);
                if (moved == -1) {
                    break;
                }
                int blocked = this.blockers[moved];
                if (blocked > 0) {
                    int blockedBall = -1;
                    while (true) {
                        blockedBall = Fixed.nextBit(blocked, blockedBall);
                        if (blockedBall == -1) {
                            break;
                        }
                        this.analyzedMask &= ~(1 << blockedBall);
                        this.pottableMask &= ~(1 << blockedBall);
                    }
                }
            }
        }
    }

    public final void copyPositions(int[][] balls) {
        for (int i = 0; i < balls.length; i++) {
            this.positions[i][0] = balls[i][0];
            this.positions[i][1] = balls[i][1];
        }
        this.analyzedMask = 0;
        this.pottableMask = 0;
    }

    // an arc whose start is past its end wraps around the full circle
    public final boolean inArc(int angle, int start, int end) {
        // Adding shift moves start to zero, modulo a full turn, so a wrapped arc becomes a plain
        // range check; start 14680064 and end 2097152 give shift 2097152, so angle 1048576 maps to
        // 3145728, inside end + shift of 4194304, while 8388608 maps to 10485760 and fails. The
        // mask also drops the low 16 bits of the shifted angle.
        if (start > end) {
            int shift = 16777216 - start;
            return !(((angle + shift) & 16711680) < 0 || ((angle + shift) & 16711680) > end + shift);
        } else if (angle < start || angle > end) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the pocket bits from pocketFlags, running analyze first if the ball's cached data is
     * stale.
     */
    public final int getPocketFlags(int ball) {
        if ((this.analyzedMask & (1 << ball)) == 0) {
            analyze(ball);
        }
        return this.pocketFlags[ball];
    }

    public final int getArcStart(int ball, int pocket) {
        if ((this.analyzedMask & (1 << ball)) == 0) {
            analyze(ball);
        }
        // arcs is laid out pocket-major, so pocket 2 and ball 5 read entry 2 * 22 + 5 = 49.
        int arc = this.arcs[(pocket * 22) + ball];
        // Masking after the shift strips sign extension and leaves the unsigned high half; << 8
        // returns it to the full-turn angle scale that analyze packed it from.
        return (((arc & (-65536)) >> 16) & 65535) << 8;
    }

    public final int getArcEnd(int ball, int pocket) {
        if ((this.analyzedMask & (1 << ball)) == 0) {
            analyze(ball);
        }
        int arc = this.arcs[(pocket * 22) + ball];
        return (arc & 65535) << 8;
    }

    /**
     * When any ball in mask is stale, every ball in mask is passed to analyze, which returns at
     * once for those already done; the result keeps only mask's bits.
     */
    public final int getPottable(int mask) {
        if ((this.analyzedMask & mask) != mask) {
            int ball = -1;
            while (true) {
                ball = Fixed.nextBit(mask, ball);
                if (ball == -1) {
                    break;
                }
                analyze(ball);
            }
        }
        return this.pottableMask & mask;
    }

    public final boolean isAimInArc(int[] from, int ball, int pocket) {
        // Tests the angle of the vector between from and the aim point, one LINE_WIDTH out from
        // the ball, against the cached arc.
        aimPoint(aimPos, ball, pocket, 1);
        Vec.sub(dirVec, from, aimPos);
        int angle = TableLayout.computeAngle(dirVec);
        if (inArc(angle, getArcStart(ball, pocket), getArcEnd(ball, pocket))) {
            return true;
        }
        return false;
    }

    public final boolean isCueBeyond(int side, int ball) {
        // Sides 0 to 3 compare ball 0 with the given ball on x, y, x, y, with the inequality
        // flipped each time; any other side returns false.
        switch (side) {
            case 0:
                if (this.positions[0][0] > this.positions[ball][0]) {
                    return true;
                }
                return false;
            case 1:
                if (this.positions[0][1] < this.positions[ball][1]) {
                    return true;
                }
                return false;
            case 2:
                if (this.positions[0][0] < this.positions[ball][0]) {
                    return true;
                }
                return false;
            case 3:
                if (this.positions[0][1] > this.positions[ball][1]) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Rebuilds pocketFlags for one ball, and the packed arc for each pocket that passes the
     * checks, then marks the ball analyzed; an already marked ball is skipped, so updatePositions
     * and copyPositions clear its bit to force a rerun.
     */
    public final void analyze(int ball) {
        if ((this.analyzedMask & (1 << ball)) != 0) {
            return;
        }
        this.pocketFlags[ball] = 0;
        int[] pos = this.positions[ball];
        for (int pocket = 0; pocket < 6; pocket++) {
            int[] mouth = TableLayout.POCKET_CENTRES[pocket];
            int distance = Vec.distance(pos, mouth);
            // Pockets 2 and 3 use the shorter reach of 5505024, and the checks below also require
            // the angle to fall in a quarter-turn window, 4194304 wide.
            if (distance <= (pocket == 2 || pocket == 3 ? 5505024 : 6291456)) {
                Vec.sub(dirVec, pos, mouth);
                int angle = TableLayout.computeAngle(dirVec);
                if (pocket != 2 || (angle >= 2097152 && angle <= 6291456)) {
                    if (pocket != 3 || (angle <= 14680064 && angle >= 10485760)) {
                        int arcStart = DEFAULT_ARCS[pocket][0];
                        int arcEnd = DEFAULT_ARCS[pocket][1];
                        // Beyond 327680 the default arc is replaced by one centred on the measured
                        // angle; nearness falls from 3604480 at distance 327680 to 0 at 3932160
                        // and beyond, and is added to the base half-width of 2752512 through
                        // Fixed.mul.
                        if (distance > 327680) {
                            int nearness = 0;
                            if (distance <= 3932160) {
                                nearness = Fixed.limit(3604480 - (distance - 327680), 3604480);
                            }
                            int halfArc = 2752512 + Fixed.mul(nearness, 1441792);
                            // Adding a full turn keeps the start non-negative before the mask
                            // wraps and rounds both ends; angle 1048576 with halfArc 2752512 gives
                            // start 15073280 and end 3801088, a wrapped arc that inArc handles.
                            arcStart = (16777216 + (angle - halfArc)) & 16711680;
                            arcEnd = (angle + halfArc) & 16711680;
                        }
                        // Packs bits 8 to 23 of each end into 16 bits, start high and end low;
                        // getArcStart and getArcEnd shift them back.
                        this.arcs[(pocket * 22) + ball] = (((arcStart & 16776960) >> 8) << 16) | ((arcEnd & 16776960) >> 8);
                        // aimPos is filled here because findBlocker passes it on to
                        // Board.findFirstBallOnRay.
                        aimPoint(aimPos, ball, pocket, 1);
                        // Ball 0 is passed as the ignored ball, so it never counts as a blocker
                        // here.
                        int blocker = findBlocker(pos, mouth, 0);
                        if (blocker == -1) {
                            this.pocketFlags[ball] |= 1 << pocket;
                            this.pottableMask |= 1 << ball;
                        } else {
                            // Records that blocker hides this ball, so updatePositions can clear
                            // this ball when the blocker is among the moved balls.
                            this.blockers[blocker] |= 1 << ball;
                        }
                    }
                }
            }
        }
        this.analyzedMask |= 1 << ball;
    }

    /**
     * Returns the first active ball met along the normalized difference of to and from, or -1 when
     * nothing is hit or the hit is the ignored ball.
     */
    public final int findBlocker(int[] from, int[] to, int ignored) {
        Vec.sub(dirVec, to, from);
        Vec.normalize(dirVec, dirVec);
        int first = Board.findFirstBallOnRay(this.positions, from, dirVec, aimPos, this.activeMask);
        if (first == ignored || first == -1) {
            return -1;
        }
        return first;
    }

    /**
     * Writes into out the ball's position plus diameters times LINE_WIDTH along the normalized
     * difference between the ball and the pocket centre.
     */
    public final void aimPoint(int[] out, int ball, int pocket, int diameters) {
        Vec.sub(out, this.positions[ball], TableLayout.POCKET_CENTRES[pocket]);
        Vec.normalize(out, out);
        Vec.addScaled(out, this.positions[ball], out, TableLayout.LINE_WIDTH * diameters);
    }

    /**
     * Same as aimPoint but using the given point as the far end; point is overwritten with the
     * result.
     */
    public final void aimPointFrom(int[] point, int i, int ball) {
        Vec.sub(point, this.positions[ball], point);
        Vec.normalize(point, point);
        Vec.addScaled(point, this.positions[ball], point, TableLayout.LINE_WIDTH);
    }
}
