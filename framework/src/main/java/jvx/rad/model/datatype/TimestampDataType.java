/*
 * Holds points in time as java.sql.Timestamp and converts dates, millisecond counts, java.time
 * values and texts. Texts are tried in order as JDBC format, ISO date-time and ISO date, and the
 * first that parses wins.
 */
package jvx.rad.model.datatype;

import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import jvx.rad.model.ModelException;

/**
 * The data type of points in time (Timestamp).
 */
public class TimestampDataType extends DataType
{
	/** the type identifier. */
	public static final int TYPE_IDENTIFIER = Types.TIMESTAMP;

	/**
	 * Creates a time type.
	 */
	public TimestampDataType()
	{
	}

	/**
	 * {@inheritDoc}
	 */
	public int getTypeIdentifier()
	{
		return TYPE_IDENTIFIER;
	}

	/**
	 * {@inheritDoc}
	 */
	public Class<?> getTypeClass()
	{
		return Timestamp.class;
	}

	/**
	 * Converts a date, a millisecond count or a text (JDBC or ISO format) to a Timestamp.
	 * 
	 * @param pObject the value
	 * @return the Timestamp
	 * @throws ModelException if the value is no time
	 */
	public Object convertToTypeClass(Object pObject) throws ModelException
	{
		if (pObject == null || pObject instanceof Timestamp)
		{
			return pObject;
		}
		if (pObject instanceof Date)
		{
			// Date subclasses other than Timestamp, such as java.sql.Date, keep their millisecond
			// value.
			return new Timestamp(((Date)pObject).getTime());
		}
		if (pObject instanceof Number)
		{
			// Numbers count milliseconds since the epoch, and longValue drops any fraction.
			return new Timestamp(((Number)pObject).longValue());
		}
		if (pObject instanceof Instant)
		{
			return Timestamp.from((Instant)pObject);
		}
		if (pObject instanceof LocalDateTime)
		{
			// Local date-times and dates are read in the system default time zone.
			return Timestamp.valueOf((LocalDateTime)pObject);
		}
		if (pObject instanceof LocalDate)
		{
			return Timestamp.valueOf(((LocalDate)pObject).atStartOfDay());
		}
		
		String sValue = pObject.toString().trim();
		
		if (sValue.length() == 0)
		{
			return null;
		}
		
		try
		{
			// JDBC escape format, yyyy-[m]m-[d]d hh:mm:ss[.f...].
			return Timestamp.valueOf(sValue);
		}
		catch (IllegalArgumentException iae)
		{
			try
			{
				// ISO form with a T between date and time; a failed parse throws
				// DateTimeParseException, which is a RuntimeException.
				return Timestamp.valueOf(LocalDateTime.parse(sValue));
			}
			catch (RuntimeException re)
			{
				try
				{
					// A bare ISO date becomes the start of that day in the system default zone.
					return Timestamp.from(LocalDate.parse(sValue).atStartOfDay(ZoneId.systemDefault()).toInstant());
				}
				catch (RuntimeException re2)
				{
					// The exception reports the cause of the first, JDBC format, attempt.
					return conversionFailed(pObject, iae);
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TimestampDataType clone()
	{
		return (TimestampDataType)super.clone();
	}

}	// TimestampDataType
