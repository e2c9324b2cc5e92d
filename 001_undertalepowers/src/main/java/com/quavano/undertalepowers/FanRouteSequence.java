/*
 * Holds per-boss timing for ids 48 to 50: total length, the tick when the shown phase switches,
 * and five eased curves built from ramp and pulse. The curve math itself lives in
 * LastBreathSequence.
 */
package com.quavano.undertalepowers;

public final class FanRouteSequence {
    private FanRouteSequence() {}

    public static boolean supports(int boss) {
        return boss >= 48 && boss <= 50;
    }

    /**
     * Any id outside 48-50 falls back to 24 ticks.
     */
    public static int duration(int boss) {
        return switch (boss) {
            case 48 -> 64;
            case 49 -> 72;
            case 50 -> 68;
            default -> 24;
        };
    }

    public static float ramp(float age, float start, float end) {
        return LastBreathSequence.ramp(age, start, end);
    }

    public static float pulse(float age, float start, float peak, float end) {
        return LastBreathSequence.pulse(age, start, peak, end);
    }

    /**
     * Before the switch tick the other of phases 0 and 1 is shown: boss 49 with fullPhase 1 shows
     * 0 until age 38. Any boss other than 48 or 49 switches at 36.
     */
    public static int visiblePhase(int boss, int fullPhase, float age) {
        int switchAge = boss == 48 ? 32 :
                boss == 49 ? 38 : 36;
        return age < switchAge ? 1 - fullPhase : fullPhase;
    }

    public record Moment(float gather, float fold, float burst, float reveal, float settle) {}

    /**
     * Each pulse gets start, peak and end ticks, and each ramp gets start and end ticks; boss 50
     * and any unknown id share the default timings.
     */
    public static Moment moment(int boss, int phase, float age) {
        return switch (boss) {
            case 48 -> new Moment(
                    pulse(age, 2.0F, 22.0F, 40.0F), pulse(age, 8.0F, 28.0F, 47.0F),
                    pulse(age, 28.0F, 35.0F, 55.0F), ramp(age, 30.0F, 43.0F),
                    ramp(age, 45.0F, 61.0F));
            case 49 -> new Moment(
                    pulse(age, 3.0F, 25.0F, 43.0F), pulse(age, 12.0F, 34.0F, 55.0F),
                    pulse(age, 33.0F, 41.0F, 61.0F), ramp(age, 36.0F, 49.0F),
                    ramp(age, 52.0F, 70.0F));
            default -> new Moment(
                    pulse(age, 3.0F, 24.0F, 43.0F), pulse(age, 9.0F, 31.0F, 49.0F),
                    pulse(age, 31.0F, 39.0F, 56.0F), ramp(age, 34.0F, 47.0F),
                    ramp(age, 49.0F, 66.0F));
        };
    }
}
