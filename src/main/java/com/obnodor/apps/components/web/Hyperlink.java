/*
 * A link-styled button that opens a URL through the nearest ILauncher among its parents. The URL
 * comes from the bound data row's URL column when that column holds a non-empty value, and
 * otherwise from the fixed url field. Every setter and notifyRepaint call updateLink, which
 * refreshes the text and tool tip from the row; a click goes through doOpen, getCurrentURL and
 * findLauncher in that order. The urlText field remembers the URL last put in as the label, so a
 * label the caller set is left alone while a generated one follows the URL.
 */
package com.obnodor.apps.components.web;

import java.net.MalformedURLException;
import java.net.URL;

import jvx.rad.application.ILauncher;
import jvx.rad.genui.component.UIButton;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.ui.IEditorControl;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.util.ExceptionHandler;

/**
 * A <code>Hyperlink</code> is a link that opens a URL. The URL is fixed ({@link #setURL(URL)}) or
 * read from a column of a data row; the shown text may come from another column.
 */
public class Hyperlink extends UIButton implements IEditorControl
{
	/** The fixed URL. */
	private transient URL url;

	/** The target window, e.g. <code>_blank</code>. */
	private String target = "_blank";

	/** The data row. */
	private transient IDataRow dataRow;

	/** The URL column. */
	private String columnName;

	/** The text column. */
	private String textColumnName;

	/** Whether the URL is shown as tool tip. */
	private boolean showUrlAsTooltip = false;

	/** The URL text that was last shown in place of a text. */
	private transient String urlText;

	/**
	 * Creates a new instance of <code>Hyperlink</code>.
	 */
	public Hyperlink()
	{
		super();

		// The border is hidden so only the text of the button shows.
		setBorderPainted(false);

		// The listener is bound by the method name, so doOpen has to keep that name for clicks to
		// reach it.
		eventAction().addListener(this, "doOpen");
	}

	/**
	 * Creates a new instance of <code>Hyperlink</code> with a text.
	 *
	 * @param pText the text
	 */
	public Hyperlink(String pText)
	{
		this();

		setText(pText);
	}

	/**
	 * Opens the URL with the launcher of this component.
	 *
	 * @param pEvent the action event
	 */
	public void doOpen(UIActionEvent pEvent)
	{
		try
		{
			// A malformed value in the URL column makes getCurrentURL throw a ModelException,
			// which the catch below reports.
			URL urlOpen = getCurrentURL();

			if (urlOpen != null)
			{
				// If no parent is a launcher, the click does nothing.
				ILauncher launcher = findLauncher();

				if (launcher != null)
				{
					// The URL is passed as a string together with the target window, which is
					// _blank unless setTarget changed it.
					launcher.showDocument(urlOpen.toString(), null, target);
				}
			}
		}
		catch (Throwable th)
		{
			// Any failure, including a bad URL, is handed to ExceptionHandler.raise instead of
			// being thrown out of the listener.
			ExceptionHandler.raise(th);
		}
	}

	/**
	 * Finds the launcher in the parents of this component.
	 *
	 * @return the launcher or <code>null</code>
	 */
	private ILauncher findLauncher()
	{
		IComponent comp = getParent();

		// Walks up the parent chain until it reaches the first ILauncher or runs out of parents;
		// in the second case comp is null, and the cast returns null.
		while (comp != null && !(comp instanceof ILauncher))
		{
			comp = comp.getParent();
		}

		return (ILauncher)comp;
	}

	/**
	 * Gets the URL to open: the value of the URL column, or the fixed URL.
	 *
	 * @return the URL or <code>null</code>
	 * @throws ModelException if the data row can't be read
	 */
	protected URL getCurrentURL() throws ModelException
	{
		// The column wins only when a row and a column name are both set and the value is
		// non-empty; a null or empty value falls back to the fixed url, which may itself be null.
		if (dataRow != null && columnName != null)
		{
			String sValue = dataRow.getValueAsString(columnName);

			if (sValue != null && sValue.length() > 0)
			{
				try
				{
					return new URL(sValue);
				}
				catch (MalformedURLException mue)
				{
					// The bad value and the column name go into the message so the error points at
					// the data that caused it.
					throw new ModelException("Invalid URL '" + sValue + "' in column " + columnName, mue);
				}
			}
		}

		return url;
	}

	/**
	 * Updates the text and the tool tip from the data row.
	 */
	private void updateLink()
	{
		try
		{
			// When a text column is set, its value replaces the label on every refresh.
			if (dataRow != null && textColumnName != null)
			{
				super.setText(dataRow.getValueAsString(textColumnName));
			}

			URL urlCurrent = getCurrentURL();

			// The tool tip is only written while the option is on.
			if (showUrlAsTooltip)
			{
				setToolTipText(urlCurrent == null ? null : urlCurrent.toString());
			}

			String sUrlText = urlCurrent == null ? null : urlCurrent.toString();

			// The URL becomes the label only when there is no label or the label is still the URL
			// shown last time. For example, after setText("Home") the label stays "Home", but a
			// label equal to the old urlText is replaced by the new URL.
			if (getText() == null || getText().equals(urlText))
			{
				urlText = sUrlText;
				super.setText(sUrlText);
			}
		}
		catch (ModelException me)
		{
			// an invalid URL is reported when the link is opened
			debug(me);
		}
	}

	/**
	 * Gets the fixed URL.
	 *
	 * @return the URL
	 */
	public URL getURL()
	{
		return url;
	}

	/**
	 * Sets the fixed URL, used if no URL column is set.
	 *
	 * @param pURL the URL
	 */
	public void setURL(URL pURL)
	{
		url = pURL;

		updateLink();
	}

	/**
	 * Gets the target window.
	 *
	 * @return the target
	 */
	public String getTarget()
	{
		return target;
	}

	/**
	 * Sets the target window, e.g. <code>_blank</code> or <code>_self</code>.
	 *
	 * @param pTarget the target
	 */
	public void setTarget(String pTarget)
	{
		target = pTarget;
	}

	/**
	 * Gets the text column.
	 *
	 * @return the text column
	 */
	public String getTextColumnName()
	{
		return textColumnName;
	}

	/**
	 * Sets the column whose value is shown as text.
	 *
	 * @param pColumnName the text column
	 */
	public void setTextColumnName(String pColumnName)
	{
		textColumnName = pColumnName;

		updateLink();
	}

	/**
	 * Sets whether the URL is shown as tool tip.
	 *
	 * @param pShow <code>true</code> to show the URL as tool tip
	 */
	public void setShowUrlAsTooltip(boolean pShow)
	{
		showUrlAsTooltip = pShow;

		updateLink();
	}

	/**
	 * Gets whether the URL is shown as tool tip.
	 *
	 * @return <code>true</code> if the URL is shown as tool tip
	 */
	public boolean isShowUrlAsTooltip()
	{
		return showUrlAsTooltip;
	}

	/**
	 * {@inheritDoc}
	 */
	public IDataRow getDataRow()
	{
		return dataRow;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDataRow(IDataRow pDataRow)
	{
		if (dataRow != null)
		{
			// The control leaves the old row before switching and is then registered with the new
			// one, so it stays registered with one row at a time.
			dataRow.removeControl(this);
		}

		dataRow = pDataRow;

		if (dataRow != null)
		{
			dataRow.addControl(this);
		}

		updateLink();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getColumnName()
	{
		return columnName;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setColumnName(String pColumnName)
	{
		columnName = pColumnName;

		updateLink();
	}

	/**
	 * {@inheritDoc}
	 */
	public void notifyRepaint()
	{
		// Re-reads the text and URL from the current row each time it is called.
		updateLink();
	}

	/**
	 * A link holds no edited value, so there is nothing to save.
	 */
	public void saveEditing()
	{
		// a link has no pending input
	}

	/**
	 * A link holds no edited value, so there is nothing to cancel.
	 */
	public void cancelEditing()
	{
		// a link has no pending input
	}
}
