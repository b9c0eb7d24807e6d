/*
 * Checks that TimeControl.setTime moves the resolver's now, and that $now, @time, @date and
 * @localtime resolve against it. setTime accepts a function form, a plain ISO offset date-time, or
 * a form relative to the current now. It rejects blank, unknown and out-of-range input.
 */
package ai.dralavik.core.instruction;

import ai.dralavik.core.context.ScenarioContext;
import ai.dralavik.core.helper.ISAFeatureArgumentResolver;

import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TimeControlTest {

    private final ScenarioContext context = new ScenarioContext();
    /**
     * The resolver reads the context through this supplier, and TimeControl works only through the
     * resolver.
     */
    private final ISAFeatureArgumentResolver resolver = new ISAFeatureArgumentResolver(() -> context);
    private final TimeControl timeControl = new TimeControl(resolver);

    @Test
    void setTimeMovesNowAndRelativeFormsFollowIt() {
        timeControl.setTime("@time(2024-01-31T10:00:00Z)");

        assertEquals(ZonedDateTime.parse("2024-01-31T10:00:00Z"), resolver.resolveVariable("$now"));
        // From 2024-01-31T10:00: +1M gives 2024-02-29 (the day is clamped in the leap year), +1d
        // gives 2024-03-01, and -3h +30m -10s gives 07:29:50.
        assertEquals(ZonedDateTime.parse("2024-03-01T07:29:50Z"), resolver.resolveVariable("@time(now+1M1d-3h+30m-10s)"));
        assertEquals(LocalDate.parse("2024-01-31"), resolver.resolveVariable("@date(now)"));
        assertEquals(LocalTime.parse("10:00"), resolver.resolveVariable("@localtime(now)"));
        // Slashes are accepted as date separators.
        assertEquals(LocalDate.parse("2024-02-29"), resolver.resolveVariable("@date(2024/02/29)"));

        timeControl.setTime("@date(2024-02-29)");
        // A date alone sets now to midnight in the system default zone.
        assertEquals(LocalDate.parse("2024-02-29").atStartOfDay(ZoneId.systemDefault()), resolver.getNow());
        timeControl.setTime("2024-03-01T08:00:00+08:00");
        assertEquals(ZonedDateTime.parse("2024-03-01T08:00:00+08:00"), resolver.getNow());
        // The relative form counts from the now set just before, not from the real clock:
        // 2024-03-01T08:00+08:00 minus one day is 2024-02-29T08:00+08:00.
        timeControl.setTime("@time(now-1d)");
        assertEquals(ZonedDateTime.parse("2024-02-29T08:00:00+08:00"), resolver.getNow());
    }

    @Test
    void badFormsAreRejected() {
        assertThrows(IllegalArgumentException.class, () -> timeControl.setTime(" "));
        assertThrows(IllegalArgumentException.class, () -> timeControl.setTime("@time(yesterday)"));
        // Month 13 is out of range.
        assertThrows(IllegalArgumentException.class, () -> timeControl.setTime("2024-13-01"));
        // Dots are not accepted as date separators.
        assertThrows(IllegalArgumentException.class, () -> resolver.resolveVariable("@date(31.01.2024)"));
        assertThrows(IllegalArgumentException.class, () -> resolver.resolveVariable("@localtime(25:00)"));
    }
}
