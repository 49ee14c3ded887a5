/*
 * Maps the SMTP settings of config.xml onto a single row through path mappings of the flat XML
 * storage base class, and exposes the port as a decimal and the TLS and HTML flags as booleans.
 * Loading fills missing flags with FALSE, moves a sender found under either of two legacy keys
 * into DEFAULT_SENDER and converts a textual port to a number. On update a false flag is cleared
 * to null before the base class writes it.
 */
package com.obnodor.visionx.persist;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.visionx.server.AppManager;

import java.math.BigDecimal;
import java.sql.Types;

import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.event.DataBookEvent;
import jvx.rad.persist.ColumnMetaData;
import jvx.rad.persist.DataSourceException;

/**
 * The {@link EmailSettingsStorage} represents the data of the email settings.
 */
public class EmailSettingsStorage extends AbstractFlatXmlStorage
{	
	/**
	 * Creates a new instance of {@link EmailSettingsStorage}.
	 */
	public EmailSettingsStorage()
	{
		super("config.xml");
		
		setWriteEmpty(false);
		
		addMapping("SERVER", "/application/mail/smtp/host");
		addMapping("PORT", "/application/mail/smtp/port");
		addMapping("USERNAME", "/application/mail/smtp/username");
		addMapping("PASSWORD", "/application/mail/smtp/password");
		addMapping("TLSENABLED", "/application/mail/smtp/tlsEnabled");
		// Two legacy sender paths that differ only in case are mapped so older files still load;
		// loadData moves their value into DEFAULT_SENDER.
		addMapping("DEFAULT_SENDER_OLD", "/application/mail/smtp/defaultsender");
		addMapping("DEFAULT_SENDER2_OLD", "/application/mail/smtp/defaultSender");
		addMapping("DEFAULT_SENDER", "/application/mail/smtp/defaultFrom");
		addMapping("DEFAULT_HTML", "/application/mail/smtp/defaultHtml");
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public RowDefinition getRowDefinition() throws ModelException
	{
		RowDefinition rowDefinition = super.getRowDefinition();
		
		// The legacy columns stay in the row definition so loadData can read them, but they are
		// hidden from the default view.
		rowDefinition.getColumnView(null).removeColumnNames(new String[]{"DEFAULT_SENDER_OLD", "DEFAULT_SENDER2_OLD"});
		
		return rowDefinition;
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void open() throws DataSourceException
	{
		super.open();
		
		try
		{
			//change precision and type to jvx datatypes
			ColumnMetaData portMeta = getMetaData().getColumnMetaData("PORT");
			// Precision 5 holds any valid port number, up to 65535.
			portMeta.setPrecision(5);
			portMeta.setTypeIdentifier(Types.DECIMAL);
			
			ColumnMetaData tlsMeta = getMetaData().getColumnMetaData("TLSENABLED");
			// Both flags are declared non-nullable booleans; loadData replaces a missing value
			// with FALSE so rows satisfy this.
			tlsMeta.setTypeIdentifier(Types.BOOLEAN);
			tlsMeta.setAllowedValues(new Object[] {Boolean.TRUE, Boolean.FALSE});
			tlsMeta.setNullable(false);
			
			ColumnMetaData htmlMeta = getMetaData().getColumnMetaData("DEFAULT_HTML");
			htmlMeta.setTypeIdentifier(Types.BOOLEAN);
			htmlMeta.setAllowedValues(new Object[] {Boolean.TRUE, Boolean.FALSE});
			htmlMeta.setNullable(false);
		}
		catch (ModelException me)
		{
			throw new DataSourceException("Can't change metadata", me);
		}
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	protected void loadData(AppManager pAppManager, MemDataBook pMemDataBook) throws ModelException
	{
		super.loadData(pAppManager, pMemDataBook);
		
		// The fixes below apply only when exactly one settings row was loaded.
		if (pMemDataBook.getRowCount() == 1)
		{
			pMemDataBook.setSelectedRow(0);
			
			if (pMemDataBook.getValue("TLSENABLED") == null)
			{
				pMemDataBook.setValue("TLSENABLED", Boolean.FALSE);
			}
			
			if (pMemDataBook.getValue("DEFAULT_HTML") == null)
			{
				pMemDataBook.setValue("DEFAULT_HTML", Boolean.FALSE);
			}
			
			// The first legacy key wins; the second is checked only when the first is empty. A
			// legacy value is copied only if DEFAULT_SENDER is empty, e.g. old "a" with new "b"
			// keeps "b", and the legacy column is cleared either way.
			if (pMemDataBook.getValue("DEFAULT_SENDER_OLD") != null)
			{
				if (pMemDataBook.getValue("DEFAULT_SENDER") == null)
				{
					pMemDataBook.setValue("DEFAULT_SENDER", pMemDataBook.getValue("DEFAULT_SENDER_OLD"));
				}
				
				pMemDataBook.setValue("DEFAULT_SENDER_OLD", null);
			}
			else if (pMemDataBook.getValue("DEFAULT_SENDER2_OLD") != null)
			{
				if (pMemDataBook.getValue("DEFAULT_SENDER") == null)
				{
					pMemDataBook.setValue("DEFAULT_SENDER", pMemDataBook.getValue("DEFAULT_SENDER2_OLD"));
				}
				
				pMemDataBook.setValue("DEFAULT_SENDER2_OLD", null);
			}

			
			Object value = pMemDataBook.getValue("PORT");
			
			// A port read as text is converted, e.g. "25" becomes 25; text that is not a number
			// becomes null.
			if (value != null && !(value instanceof Number))
			{
				try
				{
					pMemDataBook.setValue("PORT", new BigDecimal(value.toString()));
				}
				catch (Exception e)
				{
					pMemDataBook.setValue("PORT", null);
				}
			}
			
			// Stores the adjusted values in the databook as the saved state of the row.
			pMemDataBook.saveAllRows();
		}
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void update(AppManager pAppManager, DataBookEvent pUpdateEvent) throws ModelException
	{
		IDataBook changedRow = pUpdateEvent.getChangedDataBook();
		
		//false is stored as null
		if (!Boolean.parseBoolean(changedRow.getValueAsString("TLSENABLED")))
		{
			// Any value other than "true" (case-insensitive), including null, is cleared; loadData
			// turns a missing flag back into FALSE.
			changedRow.setValue("TLSENABLED", null);
		}
		
		if (!Boolean.parseBoolean(changedRow.getValueAsString("DEFAULT_HTML")))
		{
			changedRow.setValue("DEFAULT_HTML", null);
		}
		
		super.update(pAppManager, pUpdateEvent);
	}
}
