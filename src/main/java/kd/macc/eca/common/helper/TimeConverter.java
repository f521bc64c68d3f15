/*
 * Converts work-hour quantities and per-unit prices between hour, minute and second units,
 * identified by the fixed ids HOUR, MINUTE and SECOND. convertHour scales a quantity, convertPrice
 * scales a rate the opposite way, and convertPriceByConversionFactor first maps a non-time unit
 * onto its target unit through bd_measureunitconv, then converts the price and multiplies by that
 * unit's factor. Divisions round half-up to 10 decimal places; a target unit outside the three ids
 * raises KDBizException.
 */
package kd.macc.eca.common.helper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TimeConverter {

	public static final long HOUR = 10;
	public static final long MINUTE = 9;
	public static final long SECOND = 8;

	/**
	 * Units in this set skip the measure-unit lookup in getConversionFactor.
	 */
	private static final Set<Long> TIME_UNIT_IDS_FOR_SYS = new HashSet<Long>(16) {
		{
			add(HOUR);
			add(MINUTE);
			add(SECOND);
		}
	};

	/**
	 * Treats qty as a price per fromUnit: hour to minute divides by 60, so 120 per hour gives
	 * 2.0000000000 per minute, and second to hour multiplies by 3600. A fromUnit that is none of
	 * the three ids and differs from toUnit returns qty unchanged.
	 */
	public static BigDecimal convertPrice(long fromUnit, long toUnit, BigDecimal qty) {
		if (fromUnit == toUnit) // 同单位
		{
			return qty;
		} else if (fromUnit == HOUR) // 小时/xx
		{
			if (toUnit == MINUTE) // 小时 => 分钟
			{
				return qty.divide(N60, 10, RoundingMode.HALF_UP);
			} else if (toUnit == SECOND) // 小时 => 秒
			{
				return qty.divide(N3600, 10, RoundingMode.HALF_UP);
			} else {
				throw new KDBizException("time unit error");
			}
		} else if (fromUnit == MINUTE) // 分钟/xx
		{
			if (toUnit == HOUR) // 分钟 => 小时
			{
				return qty.multiply(N60);
			} else if (toUnit == SECOND) // 分钟 => 秒
			{
				return qty.divide(N60, 10, RoundingMode.HALF_UP);
			} else {
				throw new KDBizException("time unit error");
			}
		} else if (fromUnit == SECOND) // 秒/xx
		{
			if (toUnit == HOUR) // 秒 => 小时
			{
				return qty.multiply(N3600);
			} else if (toUnit == MINUTE) // 秒 => 分钟
			{
				return qty.multiply(N60);
			} else {
				throw new KDBizException("time unit error");
			}
		}
		return qty;
	}

	/**
	 * Treats qty as an amount of time, the inverse of convertPrice: 90 minutes to hours gives
	 * 1.5000000000, and 2 hours to seconds gives 7200. The same fallback and exceptions apply as
	 * in convertPrice.
	 */
	public static BigDecimal convertHour(long fromUnit, long toUnit, BigDecimal qty) {
		if (fromUnit == toUnit) // 同单位
		{
			return qty;
		} else if (fromUnit == HOUR) // 小时/xx
		{
			if (toUnit == MINUTE) // 小时 => 分钟
			{
				return qty.multiply(N60);
			} else if (toUnit == SECOND) // 小时 => 秒
			{
				return qty.multiply(N3600);
			} else {
				throw new KDBizException("time unit error");
			}
		} else if (fromUnit == MINUTE) // 分钟/xx
		{
			if (toUnit == HOUR) // 分钟 => 小时
			{
				return qty.divide(N60, 10, RoundingMode.HALF_UP);
			} else if (toUnit == SECOND) // 分钟 => 秒
			{
				return qty.multiply(N60);
			} else {
				throw new KDBizException("time unit error");
			}
		} else if (fromUnit == SECOND) // 秒/xx
		{
			if (toUnit == HOUR) // 秒 => 小时
			{
				return qty.divide(N3600, 10, RoundingMode.HALF_UP);
			} else if (toUnit == MINUTE) // 秒 => 分钟
			{
				return qty.divide(N60, 10, RoundingMode.HALF_UP);
			} else {
				throw new KDBizException("time unit error");
			}
		}
		return qty;
	}

	public static BigDecimal convertPriceByConversionFactor(long fromUnit, long toUnit, BigDecimal qty) {
		ConversionFactor conversionFactor = getConversionFactor(fromUnit);
		BigDecimal result = convertPrice(conversionFactor.getFromUnitId(), toUnit, qty);
		// The factor is applied after the time conversion with unlimited precision, so no further
		// rounding happens here; a factor of 0.5 halves the converted price.
		return result.multiply(conversionFactor.getConversionFactor(), MathContext.UNLIMITED);
	}

	/**
	 * Static fields are set during class initialisation, before any static method can run, so
	 * these are ready even though they are declared after their first use.
	 */
	private static final BigDecimal N60 = BigDecimal.valueOf(60);
	private static final BigDecimal N3600 = BigDecimal.valueOf(3600);

	public static ConversionFactor getConversionFactor(long fromUnit) {
		ConversionFactor conversionFactorObj = new ConversionFactor();
		BigDecimal conversionFactor = BigDecimal.ONE;
		// For a non-time unit, a bd_measureunitconv row whose source unit matches supplies the
		// factor numerator/denominator at 10 decimals (1/3 gives 0.3333333333), and fromUnit
		// becomes that row's target unit; with no row, the factor stays 1 and the unit is
		// unchanged.
		if (!TIME_UNIT_IDS_FOR_SYS.contains(fromUnit)) {
			QFilter srcMuIdFilter = new QFilter("srcmuid", "=", fromUnit);
			DynamicObject measureUnitObj = BusinessDataServiceHelper.loadSingle("bd_measureunitconv",
					"denominator, numerator, desmuid", new QFilter[]{srcMuIdFilter});
			if (measureUnitObj != null) {
				BigDecimal denominator = measureUnitObj.getBigDecimal("denominator");
				BigDecimal numerator = measureUnitObj.getBigDecimal("numerator");
				conversionFactor = numerator.divide(denominator, 10, RoundingMode.HALF_UP);
				fromUnit = measureUnitObj.getLong("desmuid.id");

			}
		}
		conversionFactorObj.setConversionFactor(conversionFactor);
		conversionFactorObj.setFromUnitId(fromUnit);
		return conversionFactorObj;
	}

	/**
	 * Pairs the unit to convert from with the multiplier to apply after the time conversion.
	 */
	private static class ConversionFactor {
		private long fromUnitId;
		private BigDecimal conversionFactor;

		public long getFromUnitId() {
			return this.fromUnitId;
		}

		public void setFromUnitId(long fromUnitId) {
			this.fromUnitId = fromUnitId;
		}


		public BigDecimal getConversionFactor() {
			return this.conversionFactor;
		}
		public void setConversionFactor(BigDecimal conversionFactor) {
			this.conversionFactor = conversionFactor;
		}

	}
}
