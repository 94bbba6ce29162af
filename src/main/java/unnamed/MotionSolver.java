/*
 * Integrates one body's motion over a time step in integer units per second. On either axis it can
 * add a spring pull toward a target. A steering mode limits travel toward the target and snaps to
 * it once both axes overshoot. All state lives in the caller's array, so several bodies can share
 * one array at different base offsets.
 */
package unnamed;

public final class MotionSolver {
    /**
     * Advances one body stored at {@code base} in {@code state}: [0,1] position, [2,3] velocity,
     * [4,5] acceleration, [6] elapsed time, [7] flags, [8,9] target. {@code dt} is in milliseconds.
     */
    public static final void step(final int[] state, final int base, final int dt) {
        final int oldVx = state[base + 2];
        final int oldVy = state[base + 3];
        int maxStep = 0;
        int maxCorrection = 0;
        if ((state[base + 7] & 0x1) != 0x0) {
            // Shift binds looser than minus, so this is minus twice the distance from the target:
            // a spring whose pull grows with distance.
            state[base + 4] = -(state[base + 0] - state[base + 8] << 1);
        }
        if ((state[base + 7] & 0x2) != 0x0) {
            state[base + 5] = -(state[base + 1] - state[base + 9] << 1);
        }
        if ((state[base + 7] & 0x4) != 0x0) {
            // Steering caps travel at 0xC00 per second; for dt 50 that is 153 per step, with a
            // correction of at most 38.
            maxStep = 0xC00 * dt / 1000;
            final int posX = state[base + 0];
            final int posY = state[base + 1];
            final int targetX = state[base + 8];
            final int targetY = state[base + 9];
            int toTargetX = targetX - posX;
            int toTargetY = targetY - posY;
            int absX = toTargetX;
            if (absX < 0) {
                absX = -absX;
            }
            int absY = toTargetY;
            if (absY < 0) {
                absY = -absY;
            }
            final int distance;
            // Distance is Manhattan. Moving from 0 toward 1000 at zero velocity with dt 50, the
            // aim is 153, the correction of 153 is capped to 38, and vx becomes 38 * 1000 / 50 =
            // 760.
            if ((distance = absX + absY) > maxStep) {
                toTargetX = toTargetX * maxStep / distance;
                toTargetY = toTargetY * maxStep / distance;
            }
            final int aimX = toTargetX + posX;
            final int aimY = toTargetY + posY;
            maxCorrection = maxStep >> 2;
            final int predictedX = posX + oldVx * dt / 1000;
            final int predictedY = posY + oldVy * dt / 1000;
            int correctionX = aimX - predictedX;
            int correctionY = aimY - predictedY;
            int absCorrX = correctionX;
            if (absCorrX < 0) {
                absCorrX = -absCorrX;
            }
            int absCorrY = correctionY;
            if (absCorrY < 0) {
                absCorrY = -absCorrY;
            }
            final int correction;
            if ((correction = absCorrX + absCorrY) > maxCorrection) {
                correctionX = correctionX * maxCorrection / correction;
                correctionY = correctionY * maxCorrection / correction;
            }
            // dt must be nonzero here, because the correction is turned back into velocity by
            // dividing by it.
            state[base + 2] = oldVx + correctionX * 1000 / dt;
            state[base + 3] = oldVy + correctionY * 1000 / dt;
        }
        final int newVx = state[base + 2] + state[base + 4] * dt / 1000;
        final int newVy = state[base + 3] + state[base + 5] * dt / 1000;
        // Position uses the mean of old and new velocity; at 760 with no acceleration it moves 760
        // * 50 / 1000 = 38.
        final int vx = newVx + state[base + 2] >> 1;
        final int vy = newVy + state[base + 3] >> 1;
        state[base + 2] = newVx;
        state[base + 3] = newVy;
        state[base + 6] += dt;
        state[base + 0] += vx * dt / 1000;
        state[base + 1] += vy * dt / 1000;
        if ((state[base + 7] & 0x4) != 0x0) {
            // snap to the target once it has been overshot on both axes
            boolean passedX = false;
            boolean passedY = false;
            final int targetX = state[base + 8];
            final int targetY = state[base + 9];
            final int posX = state[base + 0];
            final int posY = state[base + 1];
            // The sign of the velocity differs from the sign of the remaining distance once the
            // body is past the target on that axis.
            if ((vx & Integer.MIN_VALUE) != (targetX - posX & Integer.MIN_VALUE)) {
                passedX = true;
            }
            if ((vy & Integer.MIN_VALUE) != (targetY - posY & Integer.MIN_VALUE)) {
                passedY = true;
            }
            if (passedX && passedY) {
                state[base + 0] = targetX;
                state[base + 1] = targetY;
            }
        }
    }
}
