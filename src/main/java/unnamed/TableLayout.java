/*
 * Defines the table geometry as fixed-point constants built with Fixed.parse, Fixed.mul and
 * Fixed.div, and the collision and mapping routines that use them. Coordinates are centred on the
 * origin, with the short HEIGHT extent on x and the long WIDTH extent on y. Ball motion enters
 * through resolveBallPosition. It tests a step against four straight rail lines (CORNER_OFFSETS
 * with DIRECTIONS) and, near pockets, against the jaw circles in SEGMENT_TABLE through
 * bounceOffSegment, collideWithCircle and reflectBall. Several methods write to shared static
 * scratch arrays, and each call overwrites them. anchorPoints stays all zero until
 * initAnchorPoints runs.
 */
package unnamed;

public final class TableLayout {
    /**
     * Scale factor applied through Fixed.mul to MARGIN, POCKET_RADIUS, WIDTH, HEIGHT, ARC_RADIUS
     * and STRIPE_WIDTH; MID_OFFSET, CORNER_GAP and LINE_WIDTH are used unscaled.
     */
    public static final int UNIT_SCALE    = Fixed.parse("0.39370");
    /**
     * Distance from y = 0 of the middle jaws: the inner jaw points in SEGMENT_TABLE sit at
     * ±(MID_OFFSET + INNER_MARGIN), and anchorPoints 9 and 10 sit at ±MID_OFFSET.
     */
    public static final int MID_OFFSET    = Fixed.parse("3.00");

    public static final int MARGIN        = Fixed.mul(Fixed.parse("5.2"), UNIT_SCALE);
    public static final int POCKET_RADIUS = Fixed.mul(Fixed.parse("4.5"), UNIT_SCALE);
    /**
     * Both equal MARGIN, and SEGMENT_TABLE uses them as jaw offsets and as jaw circle radii (third
     * column), so changing one moves the jaws and also changes their collision size.
     */
    public static final int INNER_MARGIN  = MARGIN;
    public static final int OUTER_MARGIN  = MARGIN;
    public static final int CORNER_GAP    = Fixed.parse("4.0");

    /**
     * WIDTH runs along y and HEIGHT along x throughout: HALF_WIDTH bounds p[1] and HALF_HEIGHT
     * bounds p[0].
     */
    public static final int WIDTH         = Fixed.mul(Fixed.parse("364.9"), UNIT_SCALE);
    public static final int HEIGHT        = Fixed.mul(Fixed.parse("186.0"), UNIT_SCALE);
    public static final int LINE_WIDTH    = Fixed.parse("2.25");

    public static final int ROW_START_X   = WIDTH / 4 + MARGIN;

    /**
     * Outer extents add MARGIN on both sides; halving with >> 1 truncates, which for these
     * positive values matches integer division by two.
     */
    public static final int OUTER_WIDTH   = WIDTH + MARGIN * 2;
    public static final int OUTER_HEIGHT  = HEIGHT + MARGIN * 2;
    public static final int HALF_HEIGHT   = (OUTER_HEIGHT >> 1);
    public static final int HALF_WIDTH    = (OUTER_WIDTH >> 1);

    public static final int SCALED_HEIGHT  = Fixed.div(HEIGHT, 393216);

    public static final int HALF_LINE_WIDTH = LINE_WIDTH >> 1;

    /**
     * RAIL_OFFSET_A is a y value 29 raw units short of the inner boundary at HALF_WIDTH - MARGIN;
     * HEAD_OFFSET negates it.
     */
    public static final int RAIL_OFFSET_A  = HALF_WIDTH - MARGIN - Fixed.parse("29.0");
    public static final int RAIL_OFFSET_B  = HALF_WIDTH - MARGIN - Fixed.parse("12.75");
    public static final int QUARTER_WIDTH  = HALF_WIDTH / 2;

    public static final int ARC_RADIUS    = Fixed.mul(Fixed.parse("102.741"), UNIT_SCALE);
    public static final int ANGLE_SCALE   = Fixed.parse("0.825");

    public static final int STRIPE_WIDTH  = Fixed.mul(Fixed.parse("3.0"), UNIT_SCALE);
    /**
     * X_LIMIT and Y_LIMIT are the outer half extents used as corner pocket centres; X_LIMIT_EXT
     * moves the two middle pocket centres STRIPE_WIDTH further out along x.
     */
    public static final int X_LIMIT       = HALF_HEIGHT;
    public static final int Y_LIMIT       = HALF_WIDTH;
    public static final int X_LIMIT_EXT   = HALF_HEIGHT + STRIPE_WIDTH;

    /**
     * Inner frame is the playing extent less one full LINE_WIDTH and a slack of 64 raw units. The
     * half values bound clampToBounds, isInsideInnerArea and mirrorAcrossSide, and the full values
     * are the shifts in placeAtPocket.
     */
    public static final int FRAME_WIDTH_INNER  = WIDTH - LINE_WIDTH - 64;
    public static final int FRAME_HEIGHT_INNER = HEIGHT - LINE_WIDTH - 64;
    public static final int HALF_INNER_HEIGHT  = FRAME_HEIGHT_INNER >> 1;
    public static final int HALF_INNER_WIDTH   = FRAME_WIDTH_INNER >> 1;

    /**
     * Safe box: resolveBallPosition returns -1 at once for a point with |x| < X_SAFE_LIMIT and |y|
     * < Y_SAFE_LIMIT. These limits sit 64 raw units short of the rail lines in CORNER_OFFSETS,
     * which lie at HALF_LINE_WIDTH + MARGIN inside the outer half extents.
     */
    public static final int X_SAFE_LIMIT = HALF_HEIGHT  - HALF_LINE_WIDTH - MARGIN - 64;
    public static final int Y_SAFE_LIMIT = HALF_WIDTH   - HALF_LINE_WIDTH - MARGIN - 64;

    /**
     * Six groups of four points, one row per point as x, y, radius; only initAnchorPoints fills
     * them.
     */
    public static int[][] anchorPoints = new int[24][3];

    /**
     * Each entry is a point on one rail line and pairs with DIRECTIONS at the same index: 0 is x =
     * -limit running +y, 1 is x = +limit running -y, 2 is y = +limit running +x, 3 is y = -limit
     * running -x. SEGMENT_TABLE and resolveBallPosition share this side numbering (0 = -x, 1 = +x,
     * 2 = +y, 3 = -y), but distanceToSide uses a different one.
     */
    public static final int[][] CORNER_OFFSETS = {
        {
            -HALF_HEIGHT + HALF_LINE_WIDTH + MARGIN,
            -HALF_WIDTH + HALF_LINE_WIDTH + MARGIN
        },
        {
            HALF_HEIGHT - HALF_LINE_WIDTH - MARGIN,
            HALF_WIDTH - HALF_LINE_WIDTH - MARGIN
        },
        {
            -HALF_HEIGHT + HALF_LINE_WIDTH + MARGIN,
            HALF_WIDTH - HALF_LINE_WIDTH - MARGIN
        },
        {
            HALF_HEIGHT - HALF_LINE_WIDTH - MARGIN,
            -HALF_WIDTH + HALF_LINE_WIDTH + MARGIN
        }
    };

    /**
     * A point on the y axis at -RAIL_OFFSET_A, 29 raw units in from the inner -y boundary.
     */
    public static final int[]   HEAD_OFFSET  = { 0, -RAIL_OFFSET_A };
    /**
     * Axis-aligned directions indexed like CORNER_OFFSETS, each running along its rail line;
     * resolveBallPosition copies one into tangent after a straight rail hit.
     */
    public static final int[][] DIRECTIONS   = {
        { 0, 65536 },
        { 0, -65536 },
        { 65536, 0 },
        { -65536, 0 }
    };

    /**
     * Six pockets, in the order shared by SEGMENT_PAIRS, POCKET_DATA, LOOKUP_TABLE and zoneOf: 0
     * and 1 at the +y corners (-x then +x), 2 and 3 mid-length on the -x and +x sides, 4 and 5 at
     * the -y corners.
     */
    public static final int[][] POCKET_CENTRES = {
        { -X_LIMIT,     Y_LIMIT, MID_OFFSET },
        {  X_LIMIT,     Y_LIMIT, MID_OFFSET },
        { -X_LIMIT_EXT, 0,       MID_OFFSET },
        {  X_LIMIT_EXT, 0,       MID_OFFSET },
        { -X_LIMIT,    -Y_LIMIT, MID_OFFSET },
        {  X_LIMIT,    -Y_LIMIT, MID_OFFSET }
    };

    /**
     * Jaw points for each side in CORNER_OFFSETS numbering, each given as x, y, radius on the
     * outer boundary. Sides 0 and 1 have four points from -y to +y (corner, middle, middle,
     * corner); sides 2 and 3 have two, from -x to +x. bounceOffSegment takes jaws by these column
     * indices, so reordering changes which jaws resolveBallPosition tests.
     */
    public static final int[][][] SEGMENT_TABLE = {
        {
            { -HALF_HEIGHT, -HALF_WIDTH + CORNER_GAP + OUTER_MARGIN, OUTER_MARGIN },
            { -HALF_HEIGHT, -MID_OFFSET - INNER_MARGIN, INNER_MARGIN },
            { -HALF_HEIGHT, MID_OFFSET + INNER_MARGIN, INNER_MARGIN },
            { -HALF_HEIGHT,  HALF_WIDTH - CORNER_GAP - OUTER_MARGIN, OUTER_MARGIN }
        },
        {
            { HALF_HEIGHT, -HALF_WIDTH + CORNER_GAP + OUTER_MARGIN, OUTER_MARGIN },
            { HALF_HEIGHT, -MID_OFFSET - INNER_MARGIN, INNER_MARGIN },
            { HALF_HEIGHT, MID_OFFSET + INNER_MARGIN, INNER_MARGIN },
            { HALF_HEIGHT,  HALF_WIDTH - CORNER_GAP - OUTER_MARGIN, OUTER_MARGIN }
        },
        {
            { -HALF_HEIGHT + CORNER_GAP + OUTER_MARGIN, HALF_WIDTH, OUTER_MARGIN },
            {  HALF_HEIGHT - CORNER_GAP - OUTER_MARGIN, HALF_WIDTH, OUTER_MARGIN }
        },
        {
            { -HALF_HEIGHT + CORNER_GAP + OUTER_MARGIN, -HALF_WIDTH, OUTER_MARGIN },
            {  HALF_HEIGHT - CORNER_GAP - OUTER_MARGIN, -HALF_WIDTH, OUTER_MARGIN }
        }
    };

    /**
     * Each pair holds the two jaw points that flank one pocket, in POCKET_CENTRES order. For
     * example, pair 0 joins the +y end of side 0 and the -x end of side 2, which meet at the (-x,
     * +y) corner. POCKET_POINTS is built from each pair's two points.
     */
    public static final int[][][] SEGMENT_PAIRS = {
        {
            SEGMENT_TABLE[0][3],
            SEGMENT_TABLE[2][0]
        },
        {
            SEGMENT_TABLE[2][1],
            SEGMENT_TABLE[1][3]
        },
        {
            SEGMENT_TABLE[0][1],
            SEGMENT_TABLE[0][2]
        },
        {
            SEGMENT_TABLE[1][2],
            SEGMENT_TABLE[1][1]
        },
        {
            SEGMENT_TABLE[3][0],
            SEGMENT_TABLE[0][0]
        },
        {
            SEGMENT_TABLE[1][0],
            SEGMENT_TABLE[3][1]
        }
    };

    // Midpoint of each segment pair; the two middle pockets are pushed outward along x
    public static final int[][] POCKET_POINTS = {
        {
            Fixed.div(SEGMENT_PAIRS[0][0][0] + SEGMENT_PAIRS[0][1][0], 131072),
            Fixed.div(SEGMENT_PAIRS[0][0][1] + SEGMENT_PAIRS[0][1][1], 131072)
        },
        {
            Fixed.div(SEGMENT_PAIRS[1][0][0] + SEGMENT_PAIRS[1][1][0], 131072),
            Fixed.div(SEGMENT_PAIRS[1][0][1] + SEGMENT_PAIRS[1][1][1], 131072)
        },
        {
            Fixed.div(SEGMENT_PAIRS[2][0][0] + SEGMENT_PAIRS[2][1][0], 131072) + Fixed.mul(HALF_LINE_WIDTH, 131072),
            Fixed.div(SEGMENT_PAIRS[2][0][1] + SEGMENT_PAIRS[2][1][1], 131072)
        },
        {
            Fixed.div(SEGMENT_PAIRS[3][0][0] + SEGMENT_PAIRS[3][1][0], 131072) - Fixed.mul(HALF_LINE_WIDTH, 131072),
            Fixed.div(SEGMENT_PAIRS[3][0][1] + SEGMENT_PAIRS[3][1][1], 131072)
        },
        {
            Fixed.div(SEGMENT_PAIRS[4][0][0] + SEGMENT_PAIRS[4][1][0], 131072),
            Fixed.div(SEGMENT_PAIRS[4][0][1] + SEGMENT_PAIRS[4][1][1], 131072)
        },
        {
            Fixed.div(SEGMENT_PAIRS[5][0][0] + SEGMENT_PAIRS[5][1][0], 131072),
            Fixed.div(SEGMENT_PAIRS[5][0][1] + SEGMENT_PAIRS[5][1][1], 131072)
        }
    };

    /**
     * Pocket centres with the MID_OFFSET column replaced by zero.
     */
    public static final int[][] POCKET_DATA = {
        { POCKET_CENTRES[0][0], POCKET_CENTRES[0][1], 0 },
        { POCKET_CENTRES[1][0], POCKET_CENTRES[1][1], 0 },
        { POCKET_CENTRES[2][0], POCKET_CENTRES[2][1], 0 },
        { POCKET_CENTRES[3][0], POCKET_CENTRES[3][1], 0 },
        { POCKET_CENTRES[4][0], POCKET_CENTRES[4][1], 0 },
        { POCKET_CENTRES[5][0], POCKET_CENTRES[5][1], 0 }
    };

    /**
     * Six entries, one for each value zoneOf can return.
     */
    public static final int[] ZONE_FLAGS = {
        0x600000,
        0xA00000,
        0x400000,
        0xC00000,
        0x200000,
        0xE00000
    };

    public static final int LEFT_EDGE  = -HALF_HEIGHT + MARGIN;
    public static final int TOP_EDGE   = -HALF_WIDTH + MARGIN;
    /**
     * Jaw thresholds that equal the coordinates of the matching SEGMENT_TABLE points. On the x
     * sides, |y| below UPPER_BAND selects the middle jaws (columns 1 and 2) and |y| above
     * UPPER_LIMIT selects the corner jaws (0 and 3). On the y sides, |x| above SIDE_LIMIT selects
     * the corner jaws.
     */
    public static final int UPPER_BAND = MID_OFFSET + INNER_MARGIN;
    public static final int UPPER_LIMIT = HALF_WIDTH - CORNER_GAP - OUTER_MARGIN;
    public static final int SIDE_LIMIT  = HALF_HEIGHT - CORNER_GAP - OUTER_MARGIN;

    /**
     * Clamps in place: x to ±HALF_INNER_HEIGHT and y to ±HALF_INNER_WIDTH. Each axis is clamped on
     * its own, so a point outside a corner ends up on that corner.
     */
    public static final void clampToBounds(int[] point)
    {
        if (point[0] < -HALF_INNER_HEIGHT)
        {
            point[0] = -HALF_INNER_HEIGHT;
        }
        else if (point[0] > HALF_INNER_HEIGHT)
        {
            point[0] = HALF_INNER_HEIGHT;
        }

        if (point[1] < -HALF_INNER_WIDTH)
        {
            point[1] = -HALF_INNER_WIDTH;
        }
        else if (point[1] > HALF_INNER_WIDTH)
        {
            point[1] = HALF_INNER_WIDTH;
        }
    }

    /**
     * Bounds are inclusive, so a point exactly on an outer edge counts as inside.
     */
    public static final boolean isInsideTable(int[] point)
    {
        return (point[0] >= -HALF_HEIGHT && point[0] <= HALF_HEIGHT &&
                point[1] >= -HALF_WIDTH && point[1] <= HALF_WIDTH);
    }

    public static final boolean isInsideInnerArea(int[] point)
    {
        return (point[0] >= -HALF_INNER_HEIGHT && point[0] <= HALF_INNER_HEIGHT &&
                point[1] >= -HALF_INNER_WIDTH && point[1] <= HALF_INNER_WIDTH);
    }

    /**
     * Dots the unit normal (-dy, dx) of the line with start minus point. Example: line (0,0)→(1,0)
     * and point (0,2) give normal (0,1) and delta (0,-2), so the result is -2: points on the side
     * the normal faces come out negative. Writes scratchDelta and scratchNormal.
     */
    public static final int signedDistance(int[] lineStart, int[] lineEnd, int[] point)
    {
        scratchDelta[0] = lineStart[0] - point[0];
        scratchDelta[1] = lineStart[1] - point[1];

        scratchNormal[0] = -(lineEnd[1] - lineStart[1]);
        scratchNormal[1] = lineEnd[0] - lineStart[0];

        Vec.normalize(scratchNormal, scratchNormal);
        return Vec.dot(scratchNormal, scratchDelta);
    }

    /**
     * Returns t such that pt + t·dir2 lies on the line through origin along dir1, computed as
     * cross(dir1, pt - origin) / cross(dir2, dir1). Example: line x = 0 (origin (0,0), dir1
     * (0,1)), pt (-2,0), dir2 (1,0): numerator 0 - 1·(-2) = 2, denom 1, so t = 2, reaching (0,0).
     * Parallel directions give denom 0 and return 0, which every caller rejects by requiring t >
     * 0.
     */
    public static final int crossRatio(int[] origin, int[] dir1, int[] pt, int[] dir2)
    {
        int cross1 = Fixed.mul(dir1[0], pt[1] - origin[1]);
        int cross2 = Fixed.mul(dir1[1], pt[0] - origin[0]);

        int denom = Fixed.mul(dir1[1], dir2[0]) - Fixed.mul(dir1[0], dir2[1]);
        if (denom != 0)
        {
            int ratio = Fixed.div(cross1 - cross2, denom);

            return ratio;
        }

        return 0;
    }

    /**
     * Only forward hits count (t > 0), and t has no upper bound, so the hit can lie beyond any
     * segment end; out is written only on success.
     */
    public static final boolean intersectSegment(int[] out, int[] origin, int[] dir, int[] linePoint, int[] lineDir)
    {
        int t;
        if ((t = crossRatio(linePoint, lineDir, origin, dir)) > 0)
        {
            out[0] = origin[0] + Fixed.mul(dir[0], t);
            out[1] = origin[1] + Fixed.mul(dir[1], t);

            return true;
        }

        return false;
    }

    /**
     * Tests the path segStart→segEnd against a fixed circle at ball and reports a hit when the
     * centres come closer than ballRadius + cushion. crossRatio finds the foot of the
     * perpendicular from ball onto the path line, and a foot at or behind segStart is rejected.
     * The contact must also lie within len of segStart, so contacts past segEnd are not reported.
     * out is written only when true is returned.
     */
    public static final boolean collideWithCircle(int[] out, int[] segStart, int[] segEnd, int[] ball, int ballRadius,
                                                  int cushion)
    {
  Vec.sub(scratchEdge, segEnd, segStart);
        int len = Vec.normalize(scratchEdge, scratchEdge);

        scratchPerp[0] = -scratchEdge[1];
        scratchPerp[1] = scratchEdge[0];

        int t;
        if ((t = crossRatio(ball, scratchPerp, segStart, scratchEdge)) > 0)
        {
            scratchHit[0] = segStart[0] + Fixed.mul(scratchEdge[0], t);
            scratchHit[1] = segStart[1] + Fixed.mul(scratchEdge[1], t);

            if (Vec.distance(ball, scratchHit) < ballRadius + cushion)
            {
                // Overwrites scratchHit with the contact position; reflectBall uses its own
                // scratch arrays, so scratchEdge and len are not disturbed.
                reflectBall(scratchHit, segStart, segEnd, ball, ballRadius, cushion);

                if (Vec.distance(segStart, scratchHit) <= len)
                {
                    out[0] = scratchHit[0];
                    out[1] = scratchHit[1];

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Sets out to the point along the path where the moving centre is exactly ballRadius + cushion
     * from ball. It projects ball onto the path line (scratchOut), then backs off from that foot
     * by sqrt(sum² - offset²). Example: start (0,0), direction (1,0), ball (10,3), sum 5: foot
     * (10,0), |offset| 3, back-off 4, out (6,0), which is 5 from ball. Needs |offset| ≤ sum.
     */
    public static final void reflectBall(int[] out, int[] segStart, int[] segEnd, int[] ball, int ballRadius,
                                         int cushion)
    {
        int sum = ballRadius + cushion;

        Vec.sub(scratchEdge2, segEnd, segStart);
        Vec.normalize(scratchDir, scratchEdge2);

        scratchNormal2[0] = scratchDir[1];
        scratchNormal2[1] = -scratchDir[0];

        // signedDistance uses the normal opposite to scratchNormal2, so negating its result makes
        // ball + offset·scratchNormal2 land on the path line.
        int offset = -signedDistance(segStart, segEnd, ball);
        Vec.addScaled(scratchOut, ball, scratchNormal2, offset);

        // The distance to the foot is unsigned, so the result is only right when the foot lies
        // ahead of segStart, as collideWithCircle checks before calling.
        int shift = Vec.distance(segStart, scratchOut) - Fixed.sqrt(Fixed.mulPrecise(sum,
                                                                                                     sum) - Fixed
                                                                                                           .mulPrecise(offset,
                                                                                                                offset));
        Vec.addScaled(out, segStart, scratchDir, shift);
    }

    /**
     * Fills six groups: 0-3 at the (-x,-y) corner, 4-7 at (+x,-y), 8-11 at the +x middle pocket,
     * 12-15 at (+x,+y), 16-19 at (-x,+y) and 20-23 at the -x middle pocket, all with radius
     * POCKET_RADIUS. The later groups copy groups 0-3 or 8-11, so those must be assigned first.
     */
    public static final void initAnchorPoints()
    {
      anchorPoints[0][0] = -HALF_HEIGHT + MARGIN;
      anchorPoints[1][0] = -HALF_HEIGHT;
      anchorPoints[2][0] = -HALF_HEIGHT + CORNER_GAP;
      anchorPoints[3][0] = -HALF_HEIGHT + CORNER_GAP + OUTER_MARGIN;

      anchorPoints[0][1] = -HALF_WIDTH + OUTER_MARGIN + CORNER_GAP;
      anchorPoints[1][1] = -HALF_WIDTH + CORNER_GAP;
      anchorPoints[2][1] = -HALF_WIDTH;
      anchorPoints[3][1] = -HALF_WIDTH + MARGIN;

      // Mirrored across x = 0 with the order reversed: entry 4 mirrors entry 3, and entry 7
      // mirrors entry 0.
      anchorPoints[4][0] = -anchorPoints[3][0];
      anchorPoints[5][0] = -anchorPoints[2][0];
      anchorPoints[6][0] = -anchorPoints[1][0];
      anchorPoints[7][0] = -anchorPoints[0][0];

      anchorPoints[4][1] = anchorPoints[3][1];
      anchorPoints[5][1] = anchorPoints[2][1];
      anchorPoints[6][1] = anchorPoints[1][1];
      anchorPoints[7][1] = anchorPoints[0][1];

      anchorPoints[8][0] = HALF_HEIGHT - MARGIN;
      anchorPoints[9][0] = HALF_HEIGHT;
      anchorPoints[10][0] = HALF_HEIGHT;
      anchorPoints[11][0] = HALF_HEIGHT - MARGIN;

      anchorPoints[8][1] = -MID_OFFSET - INNER_MARGIN;
      anchorPoints[9][1] = -MID_OFFSET;
      anchorPoints[10][1] = MID_OFFSET;
      anchorPoints[11][1] = MID_OFFSET + INNER_MARGIN;

      // Entries 12-15 negate both coordinates of 0-3, a point reflection through the origin; 20-23
      // do the same for 8-11.
      anchorPoints[12][0] = -anchorPoints[0][0];
      anchorPoints[13][0] = -anchorPoints[1][0];
      anchorPoints[14][0] = -anchorPoints[2][0];
      anchorPoints[15][0] = -anchorPoints[3][0];

      anchorPoints[12][1] = -anchorPoints[0][1];
      anchorPoints[13][1] = -anchorPoints[1][1];
      anchorPoints[14][1] = -anchorPoints[2][1];
      anchorPoints[15][1] = -anchorPoints[3][1];

      anchorPoints[16][0] = anchorPoints[3][0];
      anchorPoints[17][0] = anchorPoints[2][0];
      anchorPoints[18][0] = anchorPoints[1][0];
      anchorPoints[19][0] = anchorPoints[0][0];

      anchorPoints[16][1] = -anchorPoints[3][1];
      anchorPoints[17][1] = -anchorPoints[2][1];
      anchorPoints[18][1] = -anchorPoints[1][1];
      anchorPoints[19][1] = -anchorPoints[0][1];

      anchorPoints[20][0] = -anchorPoints[8][0];
      anchorPoints[21][0] = -anchorPoints[9][0];
      anchorPoints[22][0] = -anchorPoints[10][0];
      anchorPoints[23][0] = -anchorPoints[11][0];

      anchorPoints[20][1] = -anchorPoints[8][1];
      anchorPoints[21][1] = -anchorPoints[9][1];
      anchorPoints[22][1] = -anchorPoints[10][1];
      anchorPoints[23][1] = -anchorPoints[11][1];

      for (int index = 0; index < 24; index++)
        anchorPoints[index][2] = POCKET_RADIUS;

    }

    /**
     * Takes the unit direction from in to ref and rotates it a quarter turn to (y, -x), giving the
     * tangent at in of a circle centred on ref. Example: in (0,0), ref (2,0) gives (1,0), then
     * (0,-1).
     */
    private static void reflectVector(int[] result, int[] in, int[] ref)
    {
      Vec.sub(result, ref, in);
      Vec.normalize(result, result);

        int tmp = result[0];
        result[0] = result[1];
        result[1] = -tmp;
    }

    /**
     * Tests the path from→to against two jaw circles of one side, cornerA first; the first hit
     * wins even if cornerB would be reached sooner. Each circle's radius is HALF_LINE_WIDTH plus
     * the jaw's third column. On a hit, out is the contact point, tangent is flipped if needed so
     * it does not point against DIRECTIONS[side], and side is returned. With no hit, out becomes
     * to, tangent is left unchanged and -1 is returned.
     */
    private static int bounceOffSegment(int[] out, int[] tangent, int side, int cornerA, int cornerB, int[] from, int[] to)
    {
        if (collideWithCircle(out, from, to, SEGMENT_TABLE[side][cornerA], HALF_LINE_WIDTH, SEGMENT_TABLE[side][cornerA][2]))
        {
            reflectVector(tangent, out, SEGMENT_TABLE[side][cornerA]);

            if (Vec.dot(tangent, DIRECTIONS[side]) < 0)
            {
                tangent[0] = -tangent[0];
                tangent[1] = -tangent[1];
            }
            return side;
        }

        if (collideWithCircle(out, from, to, SEGMENT_TABLE[side][cornerB], HALF_LINE_WIDTH, SEGMENT_TABLE[side][cornerB][2]))
        {
            reflectVector(tangent, out, SEGMENT_TABLE[side][cornerB]);

            if (Vec.dot(tangent, DIRECTIONS[side]) < 0)
            {
                tangent[0] = -tangent[0];
                tangent[1] = -tangent[1];
            }
            return side;
        }

        out[0] = to[0];
        out[1] = to[1];

        return -1;
    }

    /**
     * Writes into out the point where origin + t·dir first crosses any of the four rail lines,
     * using the smallest positive t below the initial cap; ties keep the lower index. out is left
     * untouched when no line qualifies.
     */
    public static final void findNearestRailHit(int[] out, int[] origin, int[] dir)
    {
        int minT = 16777216;

        for (int idx = 0; idx < 4; idx++)
        {
            int t;
            if ((t = crossRatio(CORNER_OFFSETS[idx], DIRECTIONS[idx], origin, dir)) > 0 && t < minT)
            {
                minT = t;
                out[0] = origin[0] + Fixed.mul(dir[0], t);
                out[1] = origin[1] + Fixed.mul(dir[1], t);
            }
        }
    }

    /**
     * Shared work arrays: reflectBall writes the public ones, and the other geometry methods write
     * the private ones, so any value left here lasts only until the next call.
     */
    private static int[] scratchDelta   = new int[2];
    private static int[] scratchNormal  = new int[2];
    private static int[] scratchEdge    = new int[2];
    private static int[] scratchPerp    = new int[2];
    public static int[] scratchOut     = new int[2];
    public static int[] scratchEdge2   = new int[2];
    public static int[] scratchDir     = new int[2];
    public static int[] scratchNormal2 = new int[2];
    private static int[] scratchHit     = new int[2];
    private static int[] scratchVec     = new int[2];

    /**
     * Checks one step from prev to pos against the rails. Returns -1 with out and tangent
     * untouched when pos is inside the safe box, or when a step starting inside finds no rail
     * crossing within its length. Otherwise it returns the CORNER_OFFSETS side, with out at the
     * contact and tangent along the rail, or defers to bounceOffSegment near pockets. A -1 from
     * that call means the step missed both jaws, with out set to pos.
     */
    public static final int resolveBallPosition(int[] out, int[] tangent, int[] prev, int[] pos)
    {
        if (Fixed.abs(pos[0]) < X_SAFE_LIMIT && Fixed.abs(pos[1]) < Y_SAFE_LIMIT)
            return -1;

        int index = -1;

        if (Fixed.abs(prev[0]) < X_SAFE_LIMIT && Fixed.abs(prev[1]) < Y_SAFE_LIMIT)
        {
            int bestT = 16777216;

            Vec.sub(scratchVec, pos, prev);
            // Step length plus 64 raw units of slack; crossings farther away are ignored for this
            // step.
            int scanLimit = Vec.normalize(scratchVec, scratchVec) + 64;

            for (int idx = 0; idx < 4; idx++)
            {
                int t;
                if ((t = crossRatio(CORNER_OFFSETS[idx], DIRECTIONS[idx], prev, scratchVec)) > 0 && t <= scanLimit && t < bestT)
                {
                    bestT = t;
                    index = idx;
                }
            }

            if (index == -1)
                return -1;

            // scratchHit is the crossing point prev + bestT·scratchVec on the chosen rail line.
            Vec.addScaled(scratchHit, prev, scratchVec, bestT);
        }
        else
        {
            // prev is already outside the safe box, so no crossing is searched. The side is chosen
            // from prev's position, and the contact is prev clamped to 64 units inside the safe
            // box on each axis.
            scratchHit[0] = Fixed.clamp(prev[0], -X_SAFE_LIMIT + 64, X_SAFE_LIMIT - 64);
            scratchHit[1] = Fixed.clamp(prev[1], -Y_SAFE_LIMIT + 64, Y_SAFE_LIMIT - 64);

            int absX = Fixed.abs(prev[0]);
            int absY = Fixed.abs(prev[1]);

            // |x| at or past the limit picks an x side by its sign; the middle or corner jaws are
            // tried when |y| falls in their band, and otherwise the tail below uses the clamped
            // point.
            if (absX >= X_SAFE_LIMIT)
            {
                index = (prev[0] < 0) ? 0 : 1;

                if (absY < UPPER_BAND)
                {
                    return bounceOffSegment(out, tangent, index, 1, 2, prev, pos);
                }

                if (absY > UPPER_LIMIT)
                {
                    return bounceOffSegment(out, tangent, index, 0, 3, prev, pos);
                }
            }
            else if (absX > SIDE_LIMIT)
            {
                // Here |x| < X_SAFE_LIMIT, so |y| is at or past Y_SAFE_LIMIT; |x| beyond
                // SIDE_LIMIT puts prev at a corner mouth, so that y side's two corner jaws are
                // tried.
                return bounceOffSegment(out, tangent, (prev[1] < 0) ? 3 : 2, 0, 1, prev, pos);
            }
            else
            {
                // Picks the side whose limit prev is nearer to. Example: |x| 10 below X_SAFE_LIMIT
                // and |y| 3 past Y_SAFE_LIMIT give |dx| 10 ≥ |dy| 3, so y side 2 or 3 is chosen by
                // the sign of y.
                int dx = Fixed.abs(absX) - X_SAFE_LIMIT;
                int dy = Fixed.abs(absY) - Y_SAFE_LIMIT;
                index = (Fixed.abs(dx) < Fixed.abs(dy)) ? ((prev[0] < 0) ? 0 : 1) : ((prev[1] < 0) ? 3 : 2);
            }
        }

        // On the x sides, the contact's |y| selects the middle jaws, the corner jaws, or a
        // straight rail hit whose tangent is the rail's own direction.
        if (index == 0 || index == 1)
        {
            int t;
            if ((t = Fixed.abs(scratchHit[1])) < UPPER_BAND)
            {
                return bounceOffSegment(out, tangent, index, 1, 2, prev, pos);
            }

            if (t > UPPER_LIMIT)
            {
                return bounceOffSegment(out, tangent, index, 0, 3, prev, pos);
            }

            out[0] = scratchHit[0];
            out[1] = scratchHit[1];

            tangent[0] = DIRECTIONS[index][0];
            tangent[1] = DIRECTIONS[index][1];
        }
        else if (Fixed.abs(scratchHit[0]) > SIDE_LIMIT)
        {
            // On the y sides, a contact with |x| past SIDE_LIMIT lies in a corner pocket mouth, so
            // that side's jaw columns 0 and 1 are tested.
            return bounceOffSegment(out, tangent, index, 0, 1, prev, pos);
        }
        else
        {
            out[0] = scratchHit[0];
            out[1] = scratchHit[1];

            tangent[0] = DIRECTIONS[index][0];
            tangent[1] = DIRECTIONS[index][1];
        }

        return index;
    }

    /**
     * Runs the same search as findNearestRailHit but always writes out. With no forward crossing,
     * minT stays at its initial cap, out is origin moved that far along dir, and -1 is returned;
     * otherwise the CORNER_OFFSETS rail index is returned.
     */
    public static final int advanceToCushion(int[] out, int[] origin, int[] dir)
    {
        int minT = 16777216;
        int bestIdx = -1;

        for (int idx = 0; idx < 4; idx++)
        {
            int t;
            if ((t = crossRatio(CORNER_OFFSETS[idx], DIRECTIONS[idx], origin, dir)) > 0 && t < minT)
            {
                minT = t;
                bestIdx = idx;
            }
        }

        Vec.addScaled(out, origin, dir, minT);

        return bestIdx;
    }

    /**
     * Sets bit 1 << side, in distanceToSide numbering, for each edge that p is within margin of or
     * past: 1 for -x, 4 for +x, 8 for -y, 2 for +y. At most one x bit and one y bit are set; for
     * example, p past both the -x and +y limits gives 1 | 2 = 3.
     */
    public static final int edgeFlags(int[] p, int margin)
    {
        int flags = 0;

        if (p[0] < -HALF_HEIGHT + margin)
        {
            flags = 1;
        }
        else if (p[0] > HALF_HEIGHT - margin)
        {
            flags = 4;
        }

        if (p[1] < -HALF_WIDTH + margin)
        {
            flags |= 8;
        }
        else if (p[1] > HALF_WIDTH - margin)
        {
            flags |= 2;
        }

        return flags;
    }

    /**
     * Returns the side with the smallest distanceToSide value strictly below HALF_WIDTH, or -1 if
     * there is none; ties keep the lower index. At the origin the distances are HALF_HEIGHT,
     * HALF_WIDTH, HALF_HEIGHT, HALF_WIDTH, so side 0 is returned.
     */
    public static final int nearestSideIndex(int[] p)
    {
        int best = HALF_WIDTH;
        int bestSide = -1;

        for (int side = 0; side < 4; side++)
        {
            int dist;
            if ((dist = distanceToSide(p, side)) < best)
            {
                best = dist;
                bestSide = side;
            }
        }

        return bestSide;
    }

    /**
     * getOrderA and getOrderB index these six entries directly, so an index outside 0 to 5 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] ORDER_A = { 12, 5, 4, 1, 6, 3 };
    public static final int[] ORDER_B = { 3, 6, 1, 4, 9, 12 };

    public static final int getOrderA(int index)
    {
        return ORDER_A[index];
    }

    public static final int getOrderB(int index)
    {
        return ORDER_B[index];
    }

    /**
     * Copies POCKET_POINTS[pocket] into p, shifted by one full inner frame extent across the edge
     * (distanceToSide numbering): 0 shifts x by -FRAME_HEIGHT_INNER, 1 shifts y by
     * +FRAME_WIDTH_INNER, and 2 and 3 shift the opposite ways. Any other edge leaves p unchanged.
     */
    public static final void placeAtPocket(int[] p, int pocket, int edge)
    {
        switch (edge)
        {
        case 0:
            p[0] = POCKET_POINTS[pocket][0] - FRAME_HEIGHT_INNER;
            p[1] = POCKET_POINTS[pocket][1];

            break;
        case 1:
            p[0] = POCKET_POINTS[pocket][0];
            p[1] = POCKET_POINTS[pocket][1] + FRAME_WIDTH_INNER;

            break;
        case 2:
            p[0] = POCKET_POINTS[pocket][0] + FRAME_HEIGHT_INNER;
            p[1] = POCKET_POINTS[pocket][1];

            break;
        case 3:
            p[0] = POCKET_POINTS[pocket][0];
            p[1] = POCKET_POINTS[pocket][1] - FRAME_WIDTH_INNER;
        }
    }

    /**
     * Maps a pocket index, in POCKET_CENTRES order, to its partner across an edge. Row 0 swaps the
     * +y and -y corner pockets (0↔4, 1↔5) and gives -1 for the middle pockets. Row 1 swaps each -x
     * pocket with its +x partner (0↔1, 2↔3, 4↔5).
     */
    private static final int[][] LOOKUP_TABLE = {
        { 4, 5, -1, -1, 0, 1 },
        { 1, 0, 3, 2, 5, 4 }
    };

    /**
     * Edges 1 and 3, the y edges in distanceToSide numbering, use row 0 and every other edge uses
     * row 1; i must be 0 to 5.
     */
    public static final int lookupSide(int i, int edge)
    {
        int row = (edge == 1 || edge == 3) ? 0 : 1;
        return LOOKUP_TABLE[row][i];
    }

    /**
     * Distance from p to each outer edge, numbered 0 = -x, 1 = +y, 2 = +x, 3 = -y; the result goes
     * negative once p is past that edge, and unknown sides return 0.
     */
    public static final int distanceToSide(int[] p, int side)
    {
        switch (side)
        {
        case 0:
            return HALF_HEIGHT + p[0];
        case 1:
            return HALF_WIDTH - p[1];
        case 2:
            return HALF_HEIGHT - p[0];
        case 3:
            return HALF_WIDTH + p[1];
        default:
            return 0;
        }
    }

    /**
     * Reflects p in place across one inner frame edge, using distanceToSide numbering. Example for
     * side 0 with HALF_INNER_HEIGHT = H: x = -H + d gives overshoot d and a new x of -H - d.
     * Unknown sides leave p unchanged.
     */
    public static final void mirrorAcrossSide(int[] p, int side)
    {
        switch (side)
        {
        case 0:
        {
            int overshoot = HALF_INNER_HEIGHT + p[0];
            p[0] -= overshoot * 2;
            break;
        }
        case 1:
        {
            int overshoot = HALF_INNER_WIDTH - p[1];
            p[1] += overshoot * 2;
            break;
        }
        case 2:
        {
            int overshoot = HALF_INNER_HEIGHT - p[0];
            p[0] += overshoot * 2;
            break;
        }
        case 3:
        {
            int overshoot = HALF_INNER_WIDTH + p[1];
            p[1] -= overshoot * 2;
            break;
        }
        }
    }

    /**
     * Subtracts the arcsine of y over the vector length from a constant, then, for negative x,
     * subtracts that result from the larger constant. p's length is the divisor, so p must not be
     * the zero vector.
     */
    public static final int computeAngle(int[] p)
    {
        int len = Vec.length(p);
        int angle = 4194304 - Fixed.asin(Fixed.div(p[1], len));

        if (p[0] < 0)
        {
            angle = 16777216 - angle;
        }

        return angle;
    }

    /**
     * Returns the index of the POCKET_CENTRES pocket whose region holds p. x > 0 selects the +x
     * pockets 1, 3, 5, and any other x the -x pockets; y beyond ±HALF_WIDTH/2 selects a corner
     * pocket, otherwise the middle one. Example: p = (1, 0) returns 3.
     */
    public static final int zoneOf(int[] p)
    {
        if (p[0] > 0)
        {
            if (p[1] > HALF_WIDTH >> 1)
            {
                return 1;
            }
            else if (p[1] < -(HALF_WIDTH >> 1))
            {
                return 5;
            }
            else
            {
                return 3;
            }
        }

        if (p[1] > HALF_WIDTH >> 1)
        {
            return 0;
        }
        else if (p[1] < -(HALF_WIDTH >> 1))
        {
            return 4;
        }
        else
        {
            return 2;
        }
    }

}
