/*
 * Timing curves for a two-phase scripted sequence: moment samples eight eased 0–1 channels at a
 * given age, visiblePhase holds back the new phase for a while, and lift gives an upward amount
 * inside fixed windows, all built from ramp and pulse.
 */
package com.quavano.undertalepowers;

public final class LastBreathSequence {
    private LastBreathSequence() {}

    public static int duration(int phase) { return phase == 1 ? 96 : phase == 2 ? 120 : 0; }
    /**
     * Smoothstep: t is clamped to 0–1, then shaped as 3t²−2t³; age 10 between 6 and 14 gives t =
     * .5 and returns .5.
     */
    public static float ramp(float age, float from, float to) { float t = Math.clamp((age - from) / (to - from), 0, 1); return t * t * (3 - 2 * t); }
    /**
     * Rises from 0 at from to 1 at peak, then falls back to 0 by end.
     */
    public static float pulse(float age, float from, float peak, float end) { return ramp(age, from, peak) * (1 - ramp(age, peak, end)); }

    public record Moment(float wound, float collapse, float brace, float rise, float gaster, float hands, float eye, float distortion) {}

    public static int visiblePhase(int phase, float age) {
        if (phase == 1 && age < 12) return 0;
        if (phase == 2 && age < 82) return 1;
        return phase;
    }

    public static Moment moment(int phase, float age) {
        if (phase == 1) return new Moment(ramp(age,6,15), pulse(age,8,29,76), pulse(age,23,48,91), ramp(age,46,84), 0, 0, ramp(age,78,91), 0);
        if (phase == 2) return new Moment(1, pulse(age,2,24,93), pulse(age,70,93,117), ramp(age,58,104), ramp(age,35,83), pulse(age,38,74,117), ramp(age,91,109), pulse(age,48,83,114));
        return new Moment(0,0,0,1,0,0,0,0);
    }

    public static double lift(int phase, int age) {
        if (age < 18) return 0;
        int start = 18, end = 38;
        // A later window takes over only once age passes the previous end; ages between windows
        // yield 0, e.g. phase 1 at age 40 is before 42, so the entry ramp is 0.
        if (age > 38 && phase > 0) { start = 42; end = 62; }
        if (age > 62 && phase == 2) { start = 65; end = 82; }
        if (age > end) return 0;
        return (phase == 2 ? 2.2 : 1.7) * ramp(age,start,start + 8) * (1 - ramp(age,end-5,end));
    }
}
