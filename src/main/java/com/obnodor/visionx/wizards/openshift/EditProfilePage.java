/*
 * Builds a wizard page that lists the profiles of the "openShiftProfiles" data book in a table,
 * with an editor for each editor column beside it. The table and the editors are bound to the same
 * data book, so the editors always show the row selected in the table. init allows updates and
 * deletes but not inserts, and selects the first row if there is one. processSave writes the
 * pending changes. Two buttons export the selected row's public or private key as a file through
 * the launcher.
 */
package com.obnodor.visionx.wizards.openshift;

import com.obnodor.apps.components.NavigationTable;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;

import java.io.ByteArrayOutputStream;

import javax.swing.JComponent;

import jvx.rad.genui.UIDimension;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UISplitPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.io.FileHandle;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IRowDefinition;
import jvx.rad.ui.control.IEditor;

/**
 * The <code>EditProfilePage</code> class contains a table which shows all existing profiles and
 * provides form fields that allow changing the profiles.
 */
public class EditProfilePage extends WizardPage
{

	/** the table for all existing profiles */
	private NavigationTable profileTable = new NavigationTable();

	/**
	 * Creates a new instance of <code>EditProfilePage</code>.
	 * 
	 * @param pwizard
	 *            the {@link Wizard} this page belongs to
	 * @throws Exception
	 *             if the data provider or remote column definition can't be accessed
	 */
	public EditProfilePage(Wizard pwizard) throws Exception
	{
		super(pwizard);
		setName("Edit Profiles");
		
		IDataBook profiles = getDataBook("openShiftProfiles");
		profileTable.setDataBook(profiles);

		// create title
		UILabel label = new UILabel("Change or delete an existing profile.");
		
		// create data table
		UIBorderLayout borderLayout = new UIBorderLayout();
		borderLayout.setMargins(0, 0, 0, 5);
		UIPanel tablePanel = new UIPanel(borderLayout);
		tablePanel.setBackground(null);
		tablePanel.add(profileTable, "Center");

		// create editors
		UIFormLayout formLayout = new UIFormLayout();
		formLayout.setMargins(0, 5, 0, 0);
		UIPanel editorPanel = new UIPanel(formLayout);
		editorPanel.setBackground(null);
		
		// add fields
		IRowDefinition rowDef = profiles.getRowDefinition();
		// The editor column view decides which columns get a label and an editor, and in which
		// order; index i becomes the form row.
		String[] columns = rowDef.getColumnView(IEditor.class).getColumnNames();
		for (int i = 0; i < columns.length; i++)
		{
			// PUBLICKEY gets a fixed label, and every other column uses the label from its column
			// definition.
			String columnLabel = "PUBLICKEY".equals(columns[i]) ? 
					"Public key" : rowDef.getColumnDefinition(columns[i]).getLabel();
			editorPanel.add(new UILabel(columnLabel), formLayout.getConstraints(0, i));

			// The last column's editor stretches down to the bottom anchor (-2), so that row -1
			// stays free for the two buttons. The gap of 10 separates that editor from the rows
			// above it.
			if (i + 1 >= columns.length) { // last row: make gap for buttons
				formLayout.setVerticalGap(10);
				editorPanel.add(new UIEditor(profiles, columns[i]),
						formLayout.getConstraints(1, i, -1, -2));
			} else {
				editorPanel.add(new UIEditor(profiles, columns[i]),
						formLayout.getConstraints(1, i, -1, i));
			}
		}
		
		// save buttons
		UIButton saveButtonPublic = new UIButton("Save Public key");
		saveButtonPublic.eventAction().addListener(this, "doSavePublicKey");
		UIButton saveButtonPrivate = new UIButton("Save Private key");
		saveButtonPrivate.eventAction().addListener(this, "doSavePrivateKey");
		// add buttons
		editorPanel.add(saveButtonPublic, formLayout.getConstraints(-2, -1));
		editorPanel.add(saveButtonPrivate, formLayout.getConstraints(-1, -1));

		// create split panel
		UISplitPanel splitPanel = new UISplitPanel();
		splitPanel.setDividerPosition(150);
		splitPanel.setDividerAlignment(UISplitPanel.DIVIDER_TOP_LEFT);
		splitPanel.setFirstComponent(tablePanel);
		splitPanel.setSecondComponent(editorPanel);
		splitPanel.setBackground(null);
		// The border is removed only when the split panel's underlying resource is a Swing
		// JComponent; otherwise nothing is changed.
		if (splitPanel.getResource() instanceof JComponent)
		{
			((JComponent)splitPanel.getResource()).setBorder(null);
		}

		// create this panel
		formLayout = new UIFormLayout();
		formLayout.setVerticalGap(12);
		setLayout(formLayout);

		// add components
		add(label, formLayout.getConstraints(0, 0));
		add(splitPanel, formLayout.getConstraints(0, 1, -1, -1));
		
		setMinimumSize(new UIDimension(540, 265));
	}

	/**
	 * {@inheritDoc}
	 */
	public void init() throws Exception
	{
		IDataBook dataBook = profileTable.getDataBook();
		// The permission flags are set on every init, before the first row is selected.
		dataBook.setReadOnly(false);
		dataBook.setInsertEnabled(false);
		dataBook.setUpdateEnabled(true);
		dataBook.setDeleteEnabled(true);
		// With zero rows nothing is selected, and the editors stay empty.
		if (dataBook.getRowCount() > 0)
		{
			profileTable.getDataBook().setSelectedRow(0);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void processSave() throws Exception
	{
		// Every changed or deleted row is sent in one call.
		profileTable.getDataBook().saveAllRows();
	}

	/**
	 * Called when the save button gets clicked.
	 */
	public void doSavePublicKey() throws Throwable
	{
		IDataBook data = profileTable.getDataBook();
		FileHandle handle = new FileHandle();
		// The file name comes from the selected row, so KEYNAME "dev" gives "dev_public.openssh".
		handle.setFileName(data.getValueAsString("KEYNAME") + "_public.openssh");
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// The file is "ssh-rsa ", then the raw PUBLICKEY bytes, then " Export (<USERNAME>)". This
		// requires PUBLICKEY to hold a byte array.
		os.write("ssh-rsa ".getBytes());
		os.write((byte[]) data.getValue("PUBLICKEY"));
		os.write((" Export (" + data.getValue("USERNAME") +")").getBytes());
		handle.setContent(os.toByteArray());
		getWizardManager().getVisionX().getLauncher().saveFileHandle(handle);
	}
	
	/**
	 * Called when the save button gets clicked.
	 */
	public void doSavePrivateKey() throws Throwable
	{
		IDataBook data = profileTable.getDataBook();
		FileHandle handle = new FileHandle();
		handle.setFileName(data.getValueAsString("KEYNAME") + "_private.openssh");
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// The private key bytes are written unchanged, with no prefix or suffix.
		os.write((byte[]) data.getValue("PRIVATEKEY"));
		handle.setContent(os.toByteArray());
		getWizardManager().getVisionX().getLauncher().saveFileHandle(handle);
	}

}
