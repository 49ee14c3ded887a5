/*
 * Lists report files that an import action can use, each shown as a translated action name with
 * its file type. The designer is first synchronized with the server. Each screen action whose
 * RETURN ends with "FileHandle" has the quoted member name taken from its source. That member is
 * looked up in "lifeCycleObjectActions", and a "/reports" path is read from the member's source.
 * Only xls and xlsx entries with the XlsImport feature, and xml entries with the XmlImport
 * feature, are listed. A stored source that no entry matches gets a placeholder row. A linked cell
 * editor writes NAME and SOURCE into PARAMLABEL and PARAMSOURCE.
 */
package com.obnodor.visionx.action;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.beans.LicenseInfo;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.ui.IComponent;

/**
 * An {@link IParameter} that contains report definition files.
 */
public class ImportParameter implements IParameter
{

	/**
	 * Adds the import to the given book, if it isn't there yet.
	 * 
	 * @param pImport import
	 * @param pImportBook IDataBook
	 * @throws ModelException if searching or inserting fails
	 */
	protected void addImport(String pImport, IDataBook pImportBook) throws ModelException
	{
		// searchNext returns a negative index when no row matches, so a row is inserted only if
		// this import is not found.
		if (pImportBook.searchNext(new Equals("IMPORT", pImport)) < 0)
		{
			// insert the default import
			pImportBook.insert(false);
			pImportBook.setValue("IMPORT", pImport);
		}
	}

	/** {@inheritDoc} */
	@Override
	public IComponent createParameterEditor(WizardManager pWizardManager,
			IDataRow pDataRow, int pIndex) 
		throws ModelException 
	{
		pWizardManager.getDesigner().doSynchronizeServer();
		
		IDataBook actions = pWizardManager.getDataBook("workScreenActions");
		IDataBook member = pWizardManager.getDataBook("lifeCycleObjectActions");
		
		LicenseInfo licInfo = pWizardManager.getVisionX().getLicenseInformation();
		
		MemDataBook actionDB = new MemDataBook();
		actionDB.setName("linked" + actions.getName());
		actionDB.getRowDefinition().addColumnDefinition(new ColumnDefinition("NAME"));
		actionDB.getRowDefinition().addColumnDefinition(new ColumnDefinition("SOURCE"));
		actionDB.open();
		actionDB.getRowDefinition().setColumnView(null, new ColumnView("NAME"));

		//Link the actions from the Screen Actions
		String selectedSource = pDataRow.getValueAsString("PARAMSOURCE_" + pIndex);
		String selectedName = null;

		// All rows are fetched so that getRowCount covers the whole book, not just the rows loaded
		// so far.
		actions.fetchAll();

		for (int i = 0; i < actions.getRowCount(); i++)
		{
			IDataRow row = actions.getDataRow(i);
			
			if (row.getValue("RETURN") != null && row.getValueAsString("RETURN").endsWith("FileHandle"))
			{
				String name  = row.getValueAsString("NAME");
				String method = row.getValueAsString("SOURCE");
				
				// For a source such as getFile("loadData"), the start index points just past the
				// opening quote, and the text up to the next quote is loadData.
				int methodStart = method.indexOf("(\"") + 2;
				method = method.substring(methodStart, method.indexOf("\"", methodStart));
				
				// Actions with no matching member are skipped.
				int memberRow = member.searchNext(new Equals("NAME", method));
				
				if (memberRow < 0)
				{
					continue;
				}
				
				member.setSelectedRow(memberRow);
				
				String source = member.getValueAsString("SOURCE");
				
				int start = source.indexOf("\"/reports");
				
				if (start >= 0)
				{
					// The path keeps its quotes, so from ("/reports/a.xlsx") realName is the Java
					// literal "/reports/a.xlsx", quotes included. This literal is the value stored
					// in PARAMSOURCE.
					String realName = source.substring(start, source.indexOf(")", start + 1)).trim();

					String suffix = FileUtil.getExtension(realName);
									
					if (suffix != null)
					{
						suffix = suffix.toLowerCase();
					}
					else
					{
						suffix = "";
					}
					
					// Because of that closing quote the extension reads xlsx" and is cut back to
					// xlsx. A path with no extension gets an empty suffix, which the checks below
					// then drop.
					if (suffix.endsWith("\""))
					{
						suffix = suffix.substring(0, suffix.length() - 1);
					}
					
					String sName = StringUtil.convertMethodNameToText(pWizardManager.getVisionX().translate(name));
					sName += " (" + suffix + ")";
					
					// Entries are added only if the license has the feature for their type; any
					// other type is skipped.
					if ("xls".equals(suffix) || "xlsx".equals(suffix))
					{
						if (licInfo.hasFeature(ProductFeature.XlsImport) == false)
						{
							continue;
						}
					}
					else if ("xml".equals(suffix))
					{
						if (licInfo.hasFeature(ProductFeature.XmlImport) == false)
						{
							continue;
						}
					}
					else
					{
						continue;
					}

					actionDB.insert(false);
					
					actionDB.setValue("NAME", sName);
					actionDB.setValue("SOURCE", realName);

					if (realName.equals(selectedSource))
					{
						selectedName = sName;
					}
				}
			}
		}
		
		// The placeholder keeps the stored value selectable in the drop-down. Its label is not
		// applied, since selectedName stays null and the label column is cleared.
		if (selectedSource != null && !"null".equals(selectedSource) && selectedName == null)
		{
			actionDB.insert(false);
			actionDB.setValue("NAME", "Report does not exist");
			actionDB.setValue("SOURCE", selectedSource);
		}

		actionDB.saveSelectedRow();
		
		pDataRow.setValue("PARAMLABEL_" + pIndex, selectedName);

		UILinkedCellEditor cellEditor = new UILinkedCellEditor();
		cellEditor.setLinkReference(new ReferenceDefinition(new String[] {"PARAMLABEL_" + pIndex, "PARAMSOURCE_" + pIndex},
				actionDB, new String[] {"NAME", "SOURCE"}));

		UIEditor edit = new UIEditor();
		edit.setCellEditor(cellEditor);
		edit.setDataRow(pDataRow);
		edit.setColumnName("PARAMLABEL_" + pIndex);
		// Sets a minimum width of 250 and no minimum height.
		edit.setMinimumSize(250, 0);

		return edit;
	}

}
