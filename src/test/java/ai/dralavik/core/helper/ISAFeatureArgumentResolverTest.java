/*
 * Checks two resolver calls against a fresh ScenarioContext. One stores a field read from a plain
 * object; the other compares a time string with a java.sql.Time.
 */
package ai.dralavik.core.helper;

import ai.dralavik.core.context.ScenarioContext;

import org.junit.jupiter.api.Test;

import java.sql.Time;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The resolver calls that step definitions make on their own. */
class ISAFeatureArgumentResolverTest {

    private final ScenarioContext context = new ScenarioContext();
    private final ISAFeatureArgumentResolver resolver = new ISAFeatureArgumentResolver(() -> context);

    static class Order {
        /**
         * Has no getter, so the stored 7 must come from the field itself.
         */
        private final long id = 7;
    }

    @Test
    void storesValuesFromAPlainObjectAndComparesTimesWithSeconds() {
        // The spec <id at index 0, mapped to orderId, stores the object's id under orderId and
        // keeps it a long.
        resolver.extractAndStoreVariables(List.of("<id"), Map.of(0, "orderId"), new Order());
        assertEquals(7L, context.get("orderId"));

        assertTrue(resolver.valuesEqual("10:30:00", Time.valueOf("10:30:00")));
    }
}
