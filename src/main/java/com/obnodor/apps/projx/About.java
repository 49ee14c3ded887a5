package com.obnodor.apps.projx;

import com.obnodor.rad.model.mem.MemDataBook;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.application.genui.WorkScreen;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UITabsetPanel;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.event.DataBookEvent;

/**
 * The <code>About</code> screen shows information about the application: its name and version, and
 * the system properties of the client. The screen is built when it becomes visible
 * ({@link #init()}), so that subclasses can add tabs and buttons.
 */
public class About extends WorkScreen
{
	/** The tabs. */
	private UITabsetPanel tabsetPanel;

	/** The button panel. */
	private UIPanel buttonPanel;

	/** The system properties. */
	private MemDataBook systemProperties;

	/** Whether the screen was built. */
	private boolean initialized = false;

	/**
	 * Creates a new <code>About</code> screen.
	 * 
	 * @param pApplication the application
	 */
	public About(IWorkScreenApplication pApplication)
	{
		super(pApplication, null);

		setModal(true);

		tabsetPanel = new UITabsetPanel();

		buttonPanel = new UIPanel(new UIFormLayout());

		setLayout(new UIBorderLayout());
		setPreferredSize(new UIDimension(450, 350));
	}

	/**
	 * Builds the screen: the information tab, the system properties tab and the close button.
	 */
	protected void init()
	{
		UIFormLayout layout = new UIFormLayout();

		UIPanel info = new UIPanel(layout);

		String name = getApplication().getLauncher().getParameter("Application.title");

		if (name == null)
		{
			name = getApplication().getLauncher().getParameter("Application.name");
		}

		info.add(new UILabel(name != null ? name : ""), layout.getConstraints(0, 0));

		String version = getApplication().getLauncher().getParameter("Application.version");

		if (version != null)
		{
			info.add(new UILabel("Version"), layout.getConstraints(0, 1));
			info.add(new UILabel(version), layout.getConstraints(1, 1));
		}

		tabsetPanel.add(info, "Information");

		try
		{
			UITable table = new UITable();
			table.setDataBook(getSystemPropertiesDataBook());

			tabsetPanel.add(table, "System");
		}
		catch (Exception e)
		{
			info(e);
		}

		UIButton closeButton = new UIButton("Close");
		closeButton.eventAction().addListener(this, "doClose");

		buttonPanel.add(closeButton, ((UIFormLayout)buttonPanel.getLayout()).getConstraints(-1, 0));

		add(tabsetPanel, UIBorderLayout.CENTER);
		add(buttonPanel, UIBorderLayout.SOUTH);
	}

	/**
	 * Builds the screen when it becomes visible for the first time.
	 */
	@Override
	public void notifyVisible()
	{
		if (!initialized)
		{
			initialized = true;

			init();
		}

		super.notifyVisible();
	}

	/**
	 * Closes the screen.
	 * 
	 * @throws Throwable if the screen can not be closed
	 */
	public void doClose() throws Throwable
	{
		((ProjX)getApplication()).close(this);
	}

	/**
	 * Gets the tabs of the screen.
	 * 
	 * @return the tabs
	 */
	public UITabsetPanel getTabsetPanel()
	{
		return tabsetPanel;
	}

	/**
	 * Gets the panel of the buttons.
	 * 
	 * @return the button panel
	 */
	public UIPanel getButtonPanel()
	{
		return buttonPanel;
	}

	/**
	 * Gets the data book with the system properties (columns <code>KEY</code> and
	 * <code>VALUE</code>). Deleting a row removes the system property.
	 * 
	 * @return the data book
	 */
	public IDataBook getSystemPropertiesDataBook()
	{
		if (systemProperties == null)
		{
			try
			{
				MemDataBook book = new MemDataBook();
				book.setName("systemProperties");
				book.getRowDefinition().addColumnDefinition(new ColumnDefinition("KEY"));
				book.getRowDefinition().addColumnDefinition(new ColumnDefinition("VALUE"));
				book.open();

				Properties props = System.getProperties();

				Map<String, String> sorted = new TreeMap<String, String>();

				for (String key : props.stringPropertyNames())
				{
					sorted.put(key, props.getProperty(key));
				}

				for (Map.Entry<String, String> entry : sorted.entrySet())
				{
					book.insert(false);
					book.setValues(new String[] {"KEY", "VALUE"}, new Object[] {entry.getKey(), entry.getValue()});
				}

				book.saveAllRows();

				book.eventAfterDeleted().addListener(this, "doSystemPropertyDeleted");

				systemProperties = book;
			}
			catch (ModelException me)
			{
				throw new IllegalStateException(me);
			}
		}

		return systemProperties;
	}

	/**
	 * Removes the system property of a deleted row.
	 * 
	 * @param pEvent the data book event
	 * @throws ModelException if the key can not be read
	 */
	public void doSystemPropertyDeleted(DataBookEvent pEvent) throws ModelException
	{
		IDataRow row = pEvent.getOriginalDataRow();

		if (row != null)
		{
			String key = row.getValueAsString("KEY");

			if (key != null)
			{
				System.clearProperty(key);
			}
		}
	}

}	// About
