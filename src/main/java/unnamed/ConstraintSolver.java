package unnamed;

public final class ConstraintSolver {

    public static final int[][] DEFAULT_ARCS = {new int[]{2097152, 10485760}, new int[]{6291456, 14680064}, new int[]{14680064, 14680064}, new int[]{6291456, 18874368}, new int[]{14680064, 6291456}, new int[]{14680064, 14680064}};

    private static int[] dirVec = new int[2];

    private static int[] aimPos = new int[2];

    public int[][] positions = new int[22][2];

    public int activeMask;

    // per pocket and ball: arc start in the high 16 bits, arc end in the low 16 bits
    private int[] arcs = new int[132];
    private int pottableMask = 0;

    private byte[] pocketFlags = new byte[22];

    private int analyzedMask;

    public int[] blockers = new int[22];

    public final void setBounds(int[][] iArr, int i, int i2) {
        int nextBit = -1;
        while (true) {
            int nextBit2 = Fixed.nextBit(i, nextBit);
            nextBit = nextBit2;
            if (nextBit2 == -1) {
                break;
            }
            this.positions[nextBit][0] = iArr[nextBit][0];
            this.positions[nextBit][1] = iArr[nextBit][1];
        }
        this.activeMask = i2;
        int i6 = i & i2;
        if (Fixed.bitCount(i6 & (i6 ^ 1)) > 0) {
            this.analyzedMask = 0;
            this.pottableMask = 0;
        } else {
            int i7 = 0;
            while (true) {
                int nextBit3 = Fixed.nextBit(i, i7);
                i7 = nextBit3;
                if (nextBit3 == -1) {
                    break;
                }
                int blocked = this.blockers[nextBit3];
                if (blocked > 0) {
                    int i8 = -1;
                    while (true) {
                        int nextBit4 = Fixed.nextBit(blocked, i8);
                        i8 = nextBit4;
                        if (nextBit4 == -1) {
                            break;
                        }
                        this.analyzedMask &= ~(1 << i8);
                        this.pottableMask &= ~(1 << i8);
                    }
                }
            }
        }
        nextBit = 0;
    }

    public final void copyBounds(int[][] iArr) {
        for (int i = 0; i < iArr.length; i++) {
            this.positions[i][0] = iArr[i][0];
            this.positions[i][1] = iArr[i][1];
        }
        this.analyzedMask = 0;
        this.pottableMask = 0;
    }

    // an arc whose start is past its end wraps around the full circle
    public final boolean inArc(int i, int i2, int i3) {
        if (i2 > i3) {
            int i4 = 16777216 - i2;
            int i5 = i4;
            return (((i + i4) & 16711680) < 0 || (i5 = (i + i4) & 16711680) > i3 + i4) ? false : true;
        } else if (i < i2 || i > i3) {
            return false;
        } else {
            return true;
        }
    }

    public final int getPocketFlags(int i) {
        if ((this.analyzedMask & (1 << i)) == 0) {
            analyze(i);
        }
        return this.pocketFlags[i];
    }

    public final int getArcStart(int i, int i2) {
        if ((this.analyzedMask & (1 << i)) == 0) {
            analyze(i);
        }
        int i3 = this.arcs[(i2 * 22) + i];
        return (((i3 & (-65536)) >> 16) & 65535) << 8;
    }

    public final int getArcEnd(int i, int i2) {
        if ((this.analyzedMask & (1 << i)) == 0) {
            analyze(i);
        }
        int i3 = this.arcs[(i2 * 22) + i];
        return (i3 & 65535) << 8;
    }

    public final int getPottable(int i) {
        if ((this.analyzedMask & i) != i) {
            int i2 = -1;
            while (true) {
                int nextBit = Fixed.nextBit(i, i2);
                i2 = nextBit;
                if (nextBit == -1) {
                    break;
                }
                analyze(i2);
            }
        }
        return this.pottableMask & i;
    }

    public final boolean isAimInArc(int[] iArr, int i, int i2) {
        aimPoint(aimPos, i, i2, 1);
        Vec.sub(dirVec, iArr, aimPos);
        int angle = TableLayout.computeAngle(dirVec);
        if (inArc(angle, getArcStart(i, i2), getArcEnd(i, i2))) {
            return true;
        }
        return false;
    }

    public final boolean isCueBeyond(int i, int i2) {
        switch (i) {
            case 0:
                if (this.positions[0][0] > this.positions[i2][0]) {
                    return true;
                }
                return false;
            case 1:
                if (this.positions[0][1] < this.positions[i2][1]) {
                    return true;
                }
                return false;
            case 2:
                if (this.positions[0][0] < this.positions[i2][0]) {
                    return true;
                }
                return false;
            case 3:
                if (this.positions[0][1] > this.positions[i2][1]) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    public final void analyze(int i) {
        if ((this.analyzedMask & (1 << i)) != 0) {
            return;
        }
        this.pocketFlags[i] = 0;
        int[] iArr = this.positions[i];
        for (int i2 = 0; i2 < 6; i2++) {
            int[] iArr2 = TableLayout.SPOT_POSITIONS[i2];
            int distance = Vec.distance(iArr, iArr2);
            if (distance <= (i2 == 2 || i2 == 3 ? 5505024 : 6291456)) {
                Vec.sub(dirVec, iArr, iArr2);
                int angle = TableLayout.computeAngle(dirVec);
                if (i2 != 2 || (angle >= 2097152 && angle <= 6291456)) {
                    if (i2 != 3 || (angle <= 14680064 && angle >= 10485760)) {
                        int i3 = DEFAULT_ARCS[i2][0];
                        int i4 = DEFAULT_ARCS[i2][1];
                        if (distance > 327680) {
                            int i5 = 0;
                            if (distance <= 3932160) {
                                i5 = Fixed.limit(3604480 - (distance - 327680), 3604480);
                            }
                            int multiply = 2752512 + Fixed.mul(i5, 1441792);
                            i3 = (16777216 + (angle - multiply)) & 16711680;
                            i4 = (angle + multiply) & 16711680;
                        }
                        this.arcs[(i2 * 22) + i] = (((i3 & 16776960) >> 8) << 16) | ((i4 & 16776960) >> 8);
                        aimPoint(aimPos, i, i2, 1);
                        int blocker = findBlocker(iArr, iArr2, 0);
                        if (blocker == -1) {
                            byte[] bArr = this.pocketFlags;
                            bArr[i] = (byte) (bArr[i] | (1 << i2));
                            this.pottableMask |= 1 << i;
                        } else {
                            int[] iArr3 = this.blockers;
                            iArr3[blocker] = iArr3[blocker] | (1 << i);
                        }
                    }
                }
            }
        }
        this.analyzedMask |= 1 << i;
    }

    public final int findBlocker(int[] iArr, int[] iArr2, int i) {
        Vec.sub(dirVec, iArr2, iArr);
        Vec.normalize(dirVec, dirVec);
        int findNearestBall = Board.findFirstBallOnRay(this.positions, iArr, dirVec, aimPos, this.activeMask);
        if (findNearestBall == i || findNearestBall == -1) {
            return -1;
        }
        return findNearestBall;
    }

    public final void aimPoint(int[] iArr, int i, int i2, int i3) {
        Vec.sub(iArr, this.positions[i], TableLayout.SPOT_POSITIONS[i2]);
        Vec.normalize(iArr, iArr);
        Vec.addScaled(iArr, this.positions[i], iArr, TableLayout.LINE_WIDTH * i3);
    }

    public final void aimPointFrom(int[] iArr, int i, int i2) {
        Vec.sub(iArr, this.positions[i2], iArr);
        Vec.normalize(iArr, iArr);
        Vec.addScaled(iArr, this.positions[i2], iArr, TableLayout.LINE_WIDTH);
    }
}
