/*
 * Checks conversions between time units for quantities and prices, including a factor read from a
 * stored unit conversion row.
 */
package kd.macc.eca.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.host.Store;

class TimeConverterTest {

    @BeforeEach
    void data() {
        // The store is emptied first so the conversion row below is the only one present.
        Store.clear();
        // unit 20 (a work day) is 8 hours
        Store.loadJson("{bd_measureunitconv:[{id:1,srcmuid:{ref:'bd_measureunits',id:20},"
                + "desmuid:{ref:'bd_measureunits',id:10},numerator:8,denominator:1}]}");
    }

    @Test
    void convertsQuantitiesAndPricesBetweenTimeUnits() {
        // Two hours become 120 minutes, 90 seconds 1.5 minutes, and a price of 120 per hour 2 per
        // minute, since prices convert the opposite way from quantities.
        assertEquals(0, new BigDecimal("120").compareTo(
                TimeConverter.convertHour(TimeConverter.HOUR, TimeConverter.MINUTE, new BigDecimal("2"))));
        assertEquals(0, new BigDecimal("1.5").compareTo(
                TimeConverter.convertHour(TimeConverter.SECOND, TimeConverter.MINUTE, new BigDecimal("90"))));
        assertEquals(0, new BigDecimal("2").compareTo(
                TimeConverter.convertPrice(TimeConverter.HOUR, TimeConverter.MINUTE, new BigDecimal("120"))));
        // An unknown target unit raises KDBizException instead of returning a value.
        assertThrows(KDBizException.class,
                () -> TimeConverter.convertHour(TimeConverter.HOUR, 99L, BigDecimal.ONE));
        // 120 per hour is 2 per minute; a day of 8 hours makes it 16
        assertEquals(0, new BigDecimal("16").compareTo(
                TimeConverter.convertPriceByConversionFactor(20L, TimeConverter.MINUTE, new BigDecimal("120"))));
        // a unit without a row keeps factor 1 and falls through unchanged
        assertEquals(0, new BigDecimal("120").compareTo(
                TimeConverter.convertPriceByConversionFactor(21L, TimeConverter.MINUTE, new BigDecimal("120"))));
    }
}
