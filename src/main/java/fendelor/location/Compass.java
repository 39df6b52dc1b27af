/*
 * Tracks a heading from successive location fixes, a smoothed compass value derived from it, and a
 * display orientation chosen from that compass value. evalCompass(ILocation) is the entry point.
 * It takes the reported course, or one computed from movement, and writes it into three-slot rings
 * indexed by pos. It grades the fix from 1 (best) to 4 (reject) and lets evalCourse update the
 * course and the counters. evalCompass(int,int) then adds well-graded courses to a ten-sample
 * buffer, and calcOrientation switches mOrientation with hysteresis. The getters add the
 * orientation offset. All state is static and shared by every caller.
 */
package fendelor.location;

public class Compass {
    private static final int ANGLE_TOL = 30;
    private static final int ANGLE_TOL2 = 45;
    private static final int BEST_EVAL = 1;
    private static final int NORM_EVAL = 2;
    private static final int ERR_EVAL = 3;
    /**
     * Ring of the last three distinct fixes. After each update, points[pos] holds the newest one.
     */
    private static Coordinate points[];
    private static final String COMPASS_POINTS[] = { "N", "O", "S", "W" };
    /**
     * Ring of accepted courses written at samplePos. Its ten slots start at 0 and take part in
     * clustering until they are overwritten.
     */
    private static int[] compassSamples;
    private static int[] angles;
    /**
     * Row pos holds, at index i, the distance (calDiv) to the current fix from slot (pos+i+1)%3.
     * Index 0 is the oldest point and index 2 the previous one. distances2 holds the azimuths from
     * those points.
     */
    private static int[][] distances;
    private static int distances2[][];
    private static int pos;
    private static int samplePos;
    private static float dCourse;
    /**
     * Threshold for the sum of the four sub-grades in eval's grade 3. It is reset to 8, 10 or 12
     * after each graded fix.
     */
    private static int qLevel;
    private static int lastCourse;
    private static int course;
    private static int compass;
    private static int directCourse;
    private static int mGeomagneticCourse;
    private static int okCount;
    private static int lowCount;
    private static int ngCount;
    private static boolean mEnableCompass;
    private static boolean disCourse;
    private static boolean mMag;
    private static Coordinate mPrevPoint;
    private static long mLastUpdatePointTime;
    public static int mOrientation = 0;
    public static int mOrientationMode;
    public static boolean mGeomagnetic;
    /**
     * Movement counter between 0 and 2. It rises on fixes with speed of at least 0.5 and falls
     * otherwise.
     */
    public static int mhasSpeed;

    static {
        Compass.points = new Coordinate[3];
        Compass.compassSamples = new int[10];
        Compass.angles = new int[3];
        Compass.distances = new int[3][3];
        Compass.distances2 = new int[3][3];
        Compass.qLevel = 12;
        Compass.ngCount = 1;
    }

    public static int getGeomagneticCourse() {
        // While recent fixes show movement, the movement course replaces the geomagnetic value.
        if (Compass.mhasSpeed > 0) {
            return getDirectCourse();
        }
        return (Compass.mGeomagneticCourse + getOrientationOffset(Compass.mOrientation)) % 360;
    }

    public static int getDirectCourse() {
        // A missing course (-1) stays -1 when the offset is 0, so the result is not always between
        // 0 and 359.
        return (Compass.directCourse + getOrientationOffset(Compass.mOrientation)) % 360;
    }

    public static int getCourse() {
        return (Compass.course + getOrientationOffset(Compass.mOrientation)) % 360;
    }

    public static int getCompass() {
        return (Compass.compass + getOrientationOffset(Compass.mOrientation)) % 360;
    }

    public static int getOrientation() {
        return Compass.mOrientation;
    }

    public static void setGeomagnetic(final float course) {
        Compass.mGeomagneticCourse = (int)course;
    }

    public static void setGeomagnetic(final boolean geomagnetic) {
        // Stays false unless the location provider reports orientation support.
        Compass.mGeomagnetic = (geomagnetic && LocationProvider.This.hasOrientation());
    }

    public static boolean hasGeomagnetic() {
        return Compass.mGeomagnetic;
    }

    public static void setOrientation(final int o) {
        Compass.mOrientation = o;
    }

    public static void enableCompass(final boolean en) {
        Compass.mEnableCompass = en;
        calcOrientation();
    }

    public static boolean hasCompass() {
        return Compass.mEnableCompass;
    }

    public static void setOrientationMode(final int orientationMode) {
        Compass.mOrientationMode = orientationMode;
        calcOrientation();
    }

    /**
     * Mode 0 forces orientation 0. Mode 1 toggles between 0 and 3, and mode 2 uses 0, 3, 5 and 6.
     * Leaving a state needs a larger swing than entering it. In mode 1, compass 150 moves 0 to 3,
     * but going back needs compass below 80 or above 280, so 80–100 and 260–280 keep whichever
     * state is current.
     */
    private static void calcOrientation() {
        if (!Compass.mEnableCompass) {
            return;
        }
        switch (Compass.mOrientationMode) {
        case 1: {
            switch (Compass.mOrientation) {
            case 3: {
                if (Compass.compass < 80 || Compass.compass > 280) {
                    Compass.mOrientation = 0;
                    break;
                }
                break;
            }
            case 0: {
                if (Compass.compass > 100 && Compass.compass < 260) {
                    Compass.mOrientation = 3;
                    break;
                }
                break;
            }
            }
            break;
        }
        case 2: {
            switch (Compass.mOrientation) {
            case 5: {
                if (Compass.compass >= 325 || Compass.compass < 45) {
                    Compass.mOrientation = 0;
                    break;
                }
                if (Compass.compass >= 135 && Compass.compass <= 215) {
                    Compass.mOrientation = 3;
                    break;
                }
                if (Compass.compass >= 45 && Compass.compass <= 135) {
                    Compass.mOrientation = 6;
                    break;
                }
                break;
            }
            case 6: {
                if (Compass.compass >= 315 || Compass.compass <= 35) {
                    Compass.mOrientation = 0;
                    break;
                }
                if (Compass.compass >= 145 && Compass.compass <= 225) {
                    Compass.mOrientation = 3;
                    break;
                }
                if (Compass.compass >= 225 && Compass.compass <= 315) {
                    Compass.mOrientation = 5;
                    break;
                }
                break;
            }
            case 3: {
                if (Compass.compass >= 315 || Compass.compass <= 45) {
                    Compass.mOrientation = 0;
                    break;
                }
                if (Compass.compass >= 45 && Compass.compass <= 125) {
                    Compass.mOrientation = 6;
                    break;
                }
                if (Compass.compass >= 235 && Compass.compass <= 315) {
                    Compass.mOrientation = 5;
                    break;
                }
                break;
            }
            case 0: {
                // Exactly 135 or 225 matches no branch, so orientation stays 0.
                if (Compass.compass > 55 && Compass.compass < 135) {
                    Compass.mOrientation = 6;
                    break;
                }
                if (Compass.compass < 305 && Compass.compass > 225) {
                    Compass.mOrientation = 5;
                    break;
                }
                if (Compass.compass < 225 && Compass.compass > 135) {
                    Compass.mOrientation = 3;
                    break;
                }
                break;
            }
            }
            break;
        }
        case 0: {
            Compass.mOrientation = 0;
            break;
        }
        }
    }

    public static String getOrientationPoint(final int p) {
        // Rotates the index by the orientation: 3 adds 2, 5 adds 3 and 6 adds 1. For example, p=0
        // with orientation 6 gives "O". p must not be negative for the modulo to index the array.
        int v = p;
        switch (Compass.mOrientation) {
        case 3: {
            v += 2;
            break;
        }
        case 5: {
            v += 3;
            break;
        }
        case 6: {
            ++v;
            break;
        }
        }
        return Compass.COMPASS_POINTS[v % 4];
    }

    public static int getOrientationOffset(final int orientation) {
        // Orientations other than 3, 5 and 6 give 0.
        switch (orientation) {
        case 3: {
            return 180;
        }
        case 6: {
            return 270;
        }
        case 5: {
            return 90;
        }
        default: {
            return 0;
        }
        }
    }

    public static int getOrientationAngle(final int angle) {
        switch (Compass.mOrientation) {
        case 3: {
            return (angle + 180) % 360;
        }
        case 6: {
            return (angle + 270) % 360;
        }
        case 5: {
            return (angle + 90) % 360;
        }
        default: {
            return angle;
        }
        }
    }

    private static float getCourse(final Coordinate dest) {
        // The first call only seeds mPrevPoint. A course comes once a fix differs from the stored
        // point, and the stored point moves only then. Because mLastUpdatePointTime starts at 0,
        // the result is -1 until the first move. After that it is -1 again once 40 s pass without
        // movement.
        if (Compass.mPrevPoint == null) {
            Compass.mPrevPoint = dest;
        }
        final long now = System.currentTimeMillis();
        if (Compass.mPrevPoint.hasDiv(dest)) {
            Compass.dCourse = Compass.mPrevPoint.azimuthTo(dest);
            Compass.mPrevPoint = dest;
            Compass.mLastUpdatePointTime = now;
        }
        if (now - Compass.mLastUpdatePointTime > 40000L) {
            return -1.0f;
        }
        return Compass.dCourse;
    }

    public static void evalCompass(final ILocation location) {
        if (!Compass.mEnableCompass || location == null) {
            return;
        }
        final Coordinate current = location.getLocation();
        if (current == null || !current.isValid()) {
            return;
        }
        float curCourse = location.getCourse();
        // At most two slow fixes in a row bring a counter of 2 back to 0.
        if (location.getSpeed() >= 0.5f) {
            if (Compass.mhasSpeed < 2) {
                ++Compass.mhasSpeed;
            }
        }
        else if (Compass.mhasSpeed > 0) {
            --Compass.mhasSpeed;
        }
        // A NaN or negative reported course falls back to the movement course. disCourse marks
        // that case, and evalCourse then caps qLevel at 10 instead of 12.
        if (!Float.isNaN(curCourse) && curCourse >= 0.0f) {
            Compass.disCourse = false;
        }
        else {
            final float tmpCourse = getCourse(current);
            if (!Float.isNaN(tmpCourse)) {
                curCourse = tmpCourse;
            }
            else {
                curCourse = -1.0f;
            }
            Compass.disCourse = true;
        }
        Compass.directCourse = (int)curCourse;
        // The angle is stored even if the next check drops the fix.
        Compass.angles[Compass.pos] = Compass.directCourse;
        // A fix equal to the newest stored point ends processing here. pos does not advance and no
        // counter changes.
        if (Compass.points[Compass.pos] != null && current.calDiv(Compass.points[Compass.pos]) == 0) {
            return;
        }
        for (int i = 0; i < Compass.angles.length; ++i) {
            final int p = (Compass.pos + i + 1) % 3;
            if (Compass.points[p] != null) {
                final int diff = current.calDiv(Compass.points[p]);
                // Zero distances keep the row's earlier values.
                if (diff > 0) {
                    Compass.distances[Compass.pos][i] = diff;
                    Compass.distances2[Compass.pos][i] = (int)Compass.points[p].azimuthTo(current);
                }
            }
        }
        // Grading must follow the row update, and pos must advance only after both evaluators have
        // read slot pos.
        final int eval = eval(location);
        evalCourse(eval, Compass.angles[Compass.pos]);
        evalCompass(eval, Compass.angles[Compass.pos]);
        // pos now points at the oldest slot, which the current fix overwrites to become the
        // newest.
        Compass.pos = ++Compass.pos % 3;
        Compass.points[Compass.pos] = current;
        calcOrientation();
    }

    /**
     * Grade 1 adds 2 to okCount and grade 2 adds 1. Once okCount exceeds 3 they clear ngCount, and
     * grade 1 also saves lastCourse. Grades 3 and 4 fall back to lastCourse while ngCount is
     * positive. Grade 4 drops a positive okCount to 0 or lowers it further. More than two low
     * grades in a row set qLevel to 8.
     */
    private static void evalCourse(final int eval, final int aPos) {
        int angle = aPos;
        switch (eval) {
        case 1: {
            if (Compass.okCount < 0) {
                Compass.okCount = 0;
            }
            if (Compass.okCount > 3) {
                Compass.lastCourse = aPos;
                Compass.ngCount = 0;
            }
            else if (Compass.ngCount > 0) {
                --Compass.ngCount;
            }
            Compass.okCount += 2;
            Compass.lowCount = 0;
            break;
        }
        case 2: {
            if (Compass.okCount < 0) {
                Compass.okCount = 0;
            }
            if (Compass.okCount > 3) {
                Compass.ngCount = 0;
            }
            else if (Compass.ngCount > 0) {
                --Compass.ngCount;
            }
            ++Compass.okCount;
            Compass.lowCount = 0;
            break;
        }
        case 3: {
            if (Compass.ngCount > 0) {
                angle = Compass.lastCourse;
            }
            ++Compass.okCount;
            ++Compass.lowCount;
            break;
        }
        case 4: {
            if (Compass.ngCount > 0) {
                angle = Compass.lastCourse;
            }
            if (Compass.okCount > 0) {
                Compass.okCount = 0;
            }
            else {
                --Compass.okCount;
            }
            ++Compass.ngCount;
            ++Compass.lowCount;
            break;
        }
        }
        if (Compass.disCourse) {
            Compass.qLevel = ((Compass.lowCount > 2) ? 8 : 10);
        }
        else {
            Compass.qLevel = ((Compass.lowCount > 2) ? 8 : 12);
        }
        Compass.course = angle;
    }

    private static void evalCompass(final int result, final int aPos) {
        // Samples are taken only for grades 1–3 and after okCount passes 6, for example four
        // grade-1 fixes in a row.
        if (result >= 4 || Compass.okCount <= 6) {
            return;
        }
        int newAngle = aPos;
        final int[] vtS = Compass.compassSamples;
        final int samplePos = Compass.samplePos;
        vtS[samplePos] = newAngle;
        Compass.samplePos = ++Compass.samplePos % 10;
        int result2 = 0;
        // average of the largest cluster of samples lying within 30 degrees of each other
        for (int i = 0; i < Compass.compassSamples.length; ++i) {
            int value = 0;
            int cpoints = 0;
            for (int j = 0; j < Compass.compassSamples.length; ++j) {
                final int dif = min(Compass.compassSamples[i], Compass.compassSamples[j]);
                if (dif < 30) {
                    ++cpoints;
                    value += Compass.compassSamples[j];
                }
            }
            if (cpoints > result2) {
                result2 = cpoints;
                newAngle = value / result2;
            }
        }
        // The compass changes only when at least five of the ten samples agree.
        if (result2 >= 5) {
            Compass.compass = newAngle;
        }
    }

    private static int eval(final ILocation location) {
        // Each sub-grade runs from 1 to 5, and lower is better. dishq grades distances, anglehq
        // the last three courses, dirhq the azimuths from the stored points, and angleCompasshq
        // the current course against those azimuths.
        final boolean contDis = checkCont(Compass.distances[Compass.pos], false);
        final boolean contAngles = checkPosContAngle(Compass.angles);
        final boolean contAngle = checkContAngle(Compass.distances2[Compass.pos]);
        final boolean order = Compass.distances[Compass.pos][2] >= Compass.distances[Compass.pos][1] && Compass.distances[Compass.pos][2] >= Compass.distances[Compass.pos][0] && Compass.distances[Compass.pos][1] >= Compass.distances[Compass.pos][0];
        final int dishq = checkDis(Compass.distances[Compass.pos], false);
        final int anglehq = checkPosAngle(Compass.angles, true);
        final int dirhq = checkAngle(Compass.distances2[Compass.pos], false);
        final int angleCompasshq = checkAngle(Compass.angles[Compass.pos], Compass.distances2[Compass.pos], false);
        // Distances rising from oldest to newest, including all zero on early fixes, mean
        // rejection.
        if (Compass.angles[Compass.pos] == -1 || order || (!contDis && !contAngles && !contAngle)) {
            return 4;
        }
        // For example, dishq 2, anglehq 1, angleCompasshq 2 and dirhq 1 give grade 1.
        if (dishq < 4 && anglehq < 3 && angleCompasshq < 3 && dirhq < 4) {
            return 1;
        }
        if (dishq < 5 && anglehq < 4 && dirhq < 5 && (angleCompasshq < 3 || (!Compass.disCourse && angleCompasshq < 4))) {
            return 2;
        }
        // With qLevel 12, four sub-grades of 3 sum to 12 and fail.
        if ((contDis || dishq < 5) && dishq + anglehq + dirhq + angleCompasshq < Compass.qLevel) {
            return 3;
        }
        return 4;
    }

    private static int getPos(final int p) {
        // 0 maps to the slot written this call, 1 to the previous fix's slot and 2 to the oldest.
        if (p == 1) {
            return (Compass.pos + 2) % 3;
        }
        if (p == 2) {
            return (Compass.pos + 1) % 3;
        }
        return Compass.pos;
    }

    /**
     * Without reverse, this is true when neither step from index 0 to 1 or 1 to 2 grows by 10 or
     * more, meaning distances shrink toward the newer points.
     */
    private static boolean checkCont(final int[] dis, final boolean reverse) {
        final int con1 = dis[0] - dis[1];
        final int con2 = dis[1] - dis[2];
        if (reverse) {
            return con1 < 10 && con2 < 10;
        }
        return con1 > -10 && con2 > -10;
    }

    /**
     * False only when one step turns by 30 or more one way and the other by 30 or more the other
     * way.
     */
    private static boolean checkContAngle(final int[] angles) {
        final int a1 = minRotAngle(angles[0], angles[1]);
        final int a2 = minRotAngle(angles[1], angles[2]);
        return (a1 > -30 && a2 > -30) || (a1 < 30 && a2 < 30);
    }

    private static boolean checkPosContAngle(final int[] angles) {
        final int a1 = minRotAngle(angles[getPos(0)], angles[getPos(1)]);
        final int a2 = minRotAngle(angles[getPos(1)], angles[getPos(2)]);
        return (a1 > -30 && a2 > -30) || (a1 < 30 && a2 < 30);
    }

    /**
     * Signed shortest turn from a1 to a2, positive when a2 lies clockwise. For example, (350, 10)
     * gives 20 and (10, 350) gives -20.
     */
    public static int minRotAngle(final int a1, final int a2) {
        int dif = a1 - a2;
        int dir = 1;
        if (dif < 0) {
            dir = -1;
            dif *= dir;
        }
        if (dif > 180) {
            return (360 - dif) * dir;
        }
        return dif * dir * -1;
    }

    private static int min(final int i1, final int i2) {
        // Returns the absolute difference |i1 - i2|.
        return (i1 > i2) ? (i1 - i2) : (i2 - i1);
    }

    /**
     * Unsigned shortest difference, so (350, 10) gives 20.
     */
    public static int minAngle(final int i1, final int i2) {
        int dif = i1 - i2;
        dif = ((dif < 0) ? (-dif) : dif);
        return (dif > 180) ? (360 - dif) : dif;
    }

    /**
     * Called only with revertPos true, which compares the current course (p1), the previous one
     * (p2) and the oldest (p3). Agreement means within 30 degrees. The grade is 1 if p1 agrees
     * with both, 2 with p2 only, 3 with p3 only, 4 if only p2 and p3 agree, and 5 if none do.
     */
    private static int checkPosAngle(final int[] angles, final boolean revertPos) {
        int p1 = 0;
        int p2 = 1;
        int p3 = 2;
        if (!revertPos) {
            p1 = 2;
            p3 = 0;
        }
        final boolean a1 = minAngle(angles[getPos(p1)], angles[getPos(p2)]) <= 30;
        final boolean a2 = minAngle(angles[getPos(p1)], angles[getPos(p3)]) <= 30;
        final boolean a3 = minAngle(angles[getPos(p2)], angles[getPos(p3)]) <= 30;
        if (a1 && a2) {
            return 1;
        }
        if (a1) {
            return 2;
        }
        if (a2) {
            return 3;
        }
        if (a3) {
            return 4;
        }
        return 5;
    }

    /**
     * Called with revertPos false, so p1 is the azimuth from the previous point and p3 the one
     * from the oldest. The grades are as in checkPosAngle.
     */
    private static int checkAngle(final int[] angles, final boolean revertPos) {
        int p1 = 0;
        int p2 = 1;
        int p3 = 2;
        if (!revertPos) {
            p1 = 2;
            p3 = 0;
        }
        final boolean a1 = minAngle(angles[p1], angles[p2]) <= 30;
        final boolean a2 = minAngle(angles[p1], angles[p3]) <= 30;
        final boolean a3 = minAngle(angles[p2], angles[p3]) <= 30;
        if (a1 && a2) {
            return 1;
        }
        if (a1) {
            return 2;
        }
        if (a2) {
            return 3;
        }
        if (a3) {
            return 4;
        }
        return 5;
    }

    /**
     * Grade 1 is within 30 of the p1/p2 mean and grade 2 within 45 of the three-way mean.
     * Otherwise the grade is 3 if the angle is near p2 or its means, 4 if it is only near p3 or
     * the p1/p3 mean, and 5 if it is near none.
     */
    private static int checkAngle(final int angle, final int[] angles, final boolean revertPos) {
        int p1 = 0;
        int p2 = 1;
        int p3 = 2;
        if (!revertPos) {
            p1 = 2;
            p3 = 0;
        }
        final int otherAngle = (angles[p1] + angles[p2]) / 2;
        if (minAngle(angle, otherAngle) <= 30) {
            return 1;
        }
        final int otherAngle2 = (angles[p1] + angles[p2] + angles[p3]) / 3;
        if (minAngle(angle, otherAngle2) <= 45) {
            return 2;
        }
        if (minAngle(angle, angles[p2]) > 45 && minAngle(angle, (angles[p1] + angles[p2]) / 2) > 45 && minAngle(angle, (angles[p2] + angles[p3]) / 2) > 30) {
            if (minAngle(angle, angles[p3]) > 45 && minAngle(angle, (angles[p1] + angles[p3]) / 2) > 45) {
                return 5;
            }
            return 4;
        }
        else {
            return 3;
        }
    }

    private static int checkDis(final int[] aDistances, final boolean revertPos) {
        int p1 = 0;
        int p2 = 1;
        int p3 = 2;
        if (!revertPos) {
            p1 = 2;
            p3 = 0;
        }
        // Compares the distance from the previous point with the same entry in the previous fix's
        // row. A change of 6000 or more gives 5.
        final int direct = aDistances[p1] - Compass.distances[getPos(1)][p1];
        if (direct < 6000 && direct > -6000) {
            // Thresholds loosen step by step: above 30, 60 and 100 gives 1, and p1 alone above 30
            // gives 2.
            if (aDistances[p1] > 30 && aDistances[p2] > 60 && aDistances[p3] > 100) {
                return 1;
            }
            if (aDistances[p1] > 30) {
                return 2;
            }
            if (aDistances[p1] > 10 && aDistances[p2] > 30 && aDistances[p3] > 100) {
                return 3;
            }
            if (aDistances[p1] > 10 || (aDistances[p2] > 30 && aDistances[p3] > 100)) {
                return 4;
            }
        }
        return 5;
    }
}
