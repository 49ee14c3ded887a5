/*
 * Wizard page that lists the columns of the wizard's columns data book and lets the user edit each
 * column's comment. The constructor builds an in-memory book (LABEL, NAME, TYPE, COMMENT), shown
 * in a table beside a multiline editor for COMMENT. init reloads the source book, copies each
 * visible column into the memory book, and selects the requested column. processSave then writes
 * every comment back to the source book, matched by NAME, and saves it. Labels come from the
 * DATABOOK row definition when one is given, and otherwise from default labels derived from the
 * column name.
 */
package com.obnodor.visionx.wizards.database;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.util.ArrayUtil;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;

import java.awt.BorderLayout;

import javax.swing.JComponent;

import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UISplitPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.persist.ColumnMetaData;
import jvx.rad.ui.ILayout;

/**
 * This are extended info of the fetched models, add a comment to table and columns
 * to get additional help beside the label in the customizer.
 * 
 */
public class ColumnCommentPage extends WizardPage
{
	/**
	 * The layout.
	 */
	private UIFormLayout layout = new UIFormLayout();

	/**
	 * The info label.
	 */
	private UILabel infoLabel = new UILabel();

	/**
	 * The book for the columns and comments, virtually not connected!
	 */
	private MemDataBook columnsBook;

	/**
	 * The table.
	 */
	private UITable table = new UITable();

	/**
	 * The editor.
	 */
	private UIEditor editor = new UIEditor();

	public ColumnCommentPage(Wizard aWizard) throws Exception
	{
		super(aWizard);
		setName("Column info");

		ColumnDefinition cdComment = new ColumnDefinition("COMMENT");
		cdComment.getDataType().setCellEditor(VisionXUtil.MULTILINE_EDITOR);

		RowDefinition rdColumns = new RowDefinition();
		rdColumns.addColumnDefinition(new ColumnDefinition("LABEL"));
		rdColumns.addColumnDefinition(new ColumnDefinition("NAME"));
		rdColumns.addColumnDefinition(new ColumnDefinition("TYPE"));
		rdColumns.addColumnDefinition(cdComment);

		rdColumns.getColumnDefinition("LABEL").setReadOnly(true);
		// LABEL is read-only and the column view lists only LABEL, so the table shows one label
		// column while NAME and TYPE stay hidden.
		rdColumns.getColumnView(null).setColumnNames(new String[] {"LABEL"});

		columnsBook = new MemDataBook(rdColumns);
		columnsBook.setName("columns");
		columnsBook.open();

		editor.setDataRow(columnsBook);
		editor.setColumnName("COMMENT");
		// With immediate saving, each edit in the editor is stored in the selected memory row at
		// once.
		editor.setSavingImmediate(true);

		table.setDataBook(columnsBook);

		infoLabel.setText("Change the description of your columns.");

		UIBorderLayout blTable = new UIBorderLayout();
		blTable.setMargins(0, 0, 0, 3);

		UIPanel pnlTable = new UIPanel(blTable);
		pnlTable.add(table, BorderLayout.CENTER);

		UIBorderLayout blEditor = new UIBorderLayout();
		blEditor.setMargins(0, 3, 0, 0);

		UIPanel pnlEditor = new UIPanel(blEditor);
		pnlEditor.add(editor, BorderLayout.CENTER);

		UISplitPanel splDetails = new UISplitPanel();
		splDetails.setDividerAlignment(UISplitPanel.DIVIDER_TOP_LEFT);
		splDetails.setFirstComponent(pnlTable);
		splDetails.setSecondComponent(pnlEditor);
		splDetails.setBackground(null);

		if (splDetails.getResource() instanceof JComponent)
		{
			((JComponent)splDetails.getResource()).setBorder(null);
		}

		layout.setVerticalGap(5);

		setLayout((ILayout)layout);

		add(infoLabel, layout.getConstraints(0, 0));
		add(splDetails, layout.getConstraints(0, 1, -1, -1));
	}

	public void init() throws Throwable
	{
		UIDesigner designer = getWizardManager().getDesigner();
		
		// Inserts and deletes are allowed only while init refills the book and are turned off
		// again below, so the user can only edit comments.
		columnsBook.setInsertEnabled(true);
		columnsBook.setDeleteEnabled(true);
		
		IDataBook columns = getDataBook("columns");

		// DATABOOK is optional: without it, labels fall back to defaults and every ignored column
		// is skipped.
		IDataBook databook = (IDataBook)getWizardData("DATABOOK");
		
		RowDefinition rdDatabook;
		
		if (databook != null)
		{
			rdDatabook = (RowDefinition)databook.getRowDefinition();
		}
		else
		{
			rdDatabook = null;
		}
		
		// reload and fetchAll make getRowCount cover every source row before the copy loop.
		columns.reload();
		columns.fetchAll();

		// Clearing first keeps rows from an earlier init from being listed twice.
		columnsBook.deleteAllRows();

		IChangeableDataRow drRow;
		String sColumnName;
		String sColumnLabel;
		String sReferenceLabel;
		boolean bIgnoredColumn;
		int iIndex;

		StringBuilder sbReferenceLabels;
		String[] sReferenceColumns;

		for (int row = 0, rowCount = columns.getRowCount(); row < rowCount; row++)
		{
			drRow = columns.getDataRow(row);
			sColumnName = drRow.getValueAsString("NAME");
			sColumnLabel = resolveColumnLabel(rdDatabook, sColumnName);
			// Columns that the row definition marks as ignored are left out of the list unless the
			// link branch below gives them a readable label.
			bIgnoredColumn = RowDefinition.isColumnIgnored(sColumnName);
			
			// Check if column name is a ignored name an the comment 
			// for this column should be shown.
			if (bIgnoredColumn && rdDatabook != null)
			{
				sbReferenceLabels = new StringBuilder();
				
				// An ignored primary key column gets the translated comment Primary Key written
				// directly into its source row, but it still stays out of the list.
				if (ArrayUtil.indexOf(rdDatabook.getPrimaryKeyColumnNames(), sColumnName) >= 0)
				{
					columns.setSelectedRow(row);
					columns.setValue("COMMENT", translate("Primary Key"));
				}
				else if (rdDatabook.isMasterLinkColumn(sColumnName))
				{
					// An ignored master link column gets a comment made of Table reference to and
					// the referenced data book's display label.
					ReferenceDefinition referenceDefinition = rdDatabook.getMasterReference();
					columns.setSelectedRow(row);
					columns.setValue("COMMENT", translate("Table reference to") + " " + designer.getDisplayLabelForObject(referenceDefinition.getReferencedDataBook()));
				}
				else
				{
					// For other ignored columns, the labels of their link reference columns are
					// joined with commas; with none, the column stays hidden.
					sReferenceColumns = rdDatabook.getLinkReferenceColumnNames(sColumnName);
				
					if (sReferenceColumns != null)
					{
						for (String sColumn : sReferenceColumns)
						{
							if (sbReferenceLabels.length() > 0)
							{
								sbReferenceLabels.append(", ");
							}
							
							sbReferenceLabels.append(resolveColumnLabel(rdDatabook, sColumn));
						}
					}
				
					if (sbReferenceLabels.length() > 0)
					{
						sReferenceLabel = sbReferenceLabels.toString();
						
						// If a listed row already has the joined label, the column's own label is
						// appended in parentheses; for example, First Name, Last Name becomes
						// First Name, Last Name (Contact).
						iIndex = columnsBook.searchNext(new Equals("LABEL", sReferenceLabel));
						
						if (iIndex >= 0)
						{
							sbReferenceLabels.append(" (");
							sbReferenceLabels.append(sColumnLabel);
							sbReferenceLabels.append(")");
						}
						
						sColumnLabel = sbReferenceLabels.toString();
						bIgnoredColumn = false;
					}
				}
			}
			
			if (!bIgnoredColumn)
			{
				// The new row takes NAME, TYPE and COMMENT from the source row, plus the label
				// resolved above.
				columnsBook.insert(false);
				columnsBook.setValues(new String[] {"NAME", "TYPE", "COMMENT"}, drRow.getValues(new String[] {"NAME", "TYPE", "COMMENT"}));

				columnsBook.setValue("LABEL", sColumnLabel);
			}
		}

		columnsBook.saveAllRows();
		columnsBook.setSelectedRow(0);

		columnsBook.setInsertEnabled(false);
		columnsBook.setDeleteEnabled(false);
		
		// When the wizard passes a COLUMNNAME that is listed, that row is selected and the wizard
		// switches to this page.
		String sSelectedColumnName = (String)getWizardData("COLUMNNAME");
		
		if (sSelectedColumnName != null)
		{
			int row = columnsBook.searchNext(new Equals("NAME", sSelectedColumnName));
			
			if (row >= 0)
			{
				columnsBook.setSelectedRow(row);
				
				getWizard().setCurrentWizardPage(this);
			}
		}
	}

	public void processSave() throws Throwable
	{
		IDataBook columns = getDataBook("columns");
		// The previous mem filter setting is restored in finally, even when a lookup or the save
		// throws.
		boolean oldMem = ((RemoteDataBook)columns).isMemFilter();

		try
		{
			((RemoteDataBook)columns).setMemFilter(true);

			IChangeableDataRow drRow;

			for (int row = 0, rowCount = columnsBook.getRowCount(); row < rowCount; row++)
			{
				drRow = columnsBook.getDataRow(row);

				// Each memory row is matched to its source row by NAME and its comment copied
				// over, and all changes are saved together afterwards.
				columns.setSelectedRow(columns.searchNext(new Equals("NAME", drRow.getValue("NAME"))));
				columns.setValue("COMMENT", drRow.getValue("COMMENT"));
			}

			columns.saveAllRows();
		}
		finally
		{
			((RemoteDataBook)columns).setMemFilter(oldMem);
		}
	}

	/**
	 * Resolve the label of a specific column.
	 * 
	 * @param aRowDefinition The row definition.
	 * @param aColumnName The name of the column.
	 * @return The label.
	 * @throws ModelException If the label cannot be resolved.
	 */
	private String resolveColumnLabel(IRowDefinition aRowDefinition, String aColumnName) throws ModelException
	{
		String sLabel = null;
		
		if (aRowDefinition != null)
		{
			// The name is upper-cased for the row definition lookup, and a null label or a missing
			// row definition falls back to the default label for the name.
			sLabel = UIDesigner.getColumnLabel(aRowDefinition.getColumnDefinition(aColumnName.toUpperCase()));
		}
		
		if (sLabel == null)
		{
			sLabel = ColumnMetaData.getDefaultLabel(aColumnName);
		}
		
		return sLabel;
	}
	
}
