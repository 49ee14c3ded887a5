/*
 * Rebuilds a details panel each time the observed data book changes. With no selected row it shows
 * a centered bold hint. With a selected row it shows an underlined bold title, an optional
 * deprecation notice, a two-column list of parameters with descriptions, and the action
 * description. Labels go into a form layout on a panel inside a scroll panel, and the viewport is
 * validated at the end. The dialog's OK button is enabled only while a row is selected. Texts are
 * translated explicitly through the action where needed, and each label has its own translation
 * switched off.
 */
package com.obnodor.visionx.wizards.customizer;

import com.obnodor.rad.application.Dialog;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.action.IParameter;
import com.obnodor.visionx.wizards.customizer.EditActionsPage.Action;

import java.awt.Container;
import java.awt.Font;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UIScrollPanel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.event.DataBookEvent;
import jvx.rad.model.event.IDataBookListener;

/**
 * Updates the action details.
 * 
 */
class ActionDetailsUpdater implements IDataBookListener
{
	/**
	 * Back reference to {@link Action}.
	 */
	private final Action action;
	
	/**
	 * Back reference to {@link Dialog}.
	 */
	private final Dialog dialog;

	/**
	 * Back reference to {@link UIPanel}
	 */
	private final UIPanel panel;

	/**
	 * Back reference to {@link IDataBook}
	 */
	private final IDataBook book;

	/**
	 * The layout.
	 */
	private final UIFormLayout layout;

	/**
	 * The scroll panel.
	 */
	private final UIScrollPanel scrollPanel;

	/**
	 * Creates a new {@link ActionDetailsUpdater}.
	 * 
	 * @param action Back reference to {@link Action}.
	 * @param dialog Back reference to {@link Dialog}.
	 * @param panel Back reference to {@link UIPanel}
	 * @param book Back reference to {@link IDataBook}
	 * @param layout The layout.
	 * @param scrollPanel The scroll panel.
	 */
	ActionDetailsUpdater(Action action, Dialog dialog, UIPanel panel, IDataBook book, UIFormLayout layout, UIScrollPanel scrollPanel)
	{
		this.action = action;
		this.dialog = dialog;
		this.panel = panel;
		this.book = book;
		this.layout = layout;
		this.scrollPanel = scrollPanel;
	}

	/**
	 * {@inheritDoc}
	 */
	public void dataBookChanged(DataBookEvent event) throws Throwable
	{
		// A selected index of 0 or more enables OK, and -1 (no selection) disables it.
		dialog.getOkButton().setEnabled(event.getChangedDataBook().getSelectedRow() >= 0);

		// Every call rebuilds from scratch, so the old labels must be cleared or they would pile
		// up beside the new ones.
		panel.removeAll();

		if (book.getSelectedRow() < 0)
		{
			UILabel noneLabel = new UILabel();
			UIFont defaultFont = new UIFont(noneLabel.getFont().getName(), Font.BOLD, noneLabel.getFont().getSize());
			
			noneLabel.setTranslationEnabled(false);
			noneLabel.setText(action.translate("Choose an action!"));
			noneLabel.setFont(defaultFont);
			noneLabel.setHorizontalAlignment(UILabel.ALIGN_CENTER);
			noneLabel.setVerticalAlignment(UILabel.ALIGN_CENTER);
			
			panel.add(noneLabel, layout.getConstraints(0, 0, -1, -1));
		}
		else
		{
			// Row 0 holds the header, so later content starts at row 1, and each block below
			// increments rowNo after it claims its row.
			int rowNo = 1;
			
			// HTML label text: a one-cell table with the action's LABEL value, followed by a
			// one-pixel black row that serves as an underline.
			String headerHtml = "<html><table style=\"padding: 0; margin: 0\" cellpadding=\"0\" cellspacing=\"0\"><tr><td style=\"padding: 0 0 -1 0; margin: 0;\">" + book.getValueAsString("LABEL") + "</td></tr><tr style=\"height: 1; background: black;\"><td style=\"height: 1;\"></td></tr></table></html>";
			UILabel headerLabel = new UILabel();
			
			UIFont defaultFont = new UIFont(headerLabel.getFont().getName(), Font.BOLD, headerLabel.getFont().getSize());
			
			headerLabel.setTranslationEnabled(false);
			headerLabel.setText(headerHtml);
			headerLabel.setFont(defaultFont);
			
			panel.add(headerLabel, layout.getConstraints(0, 0, -2, 0));
			
			int paramCount = 0;

			// A non-null DEPRECATED value adds a red bold notice with the value in italics, takes
			// row 1, and pushes the parameters down one row.
			if (book.getValue("DEPRECATED") != null)
			{
				UILabel deprecatedLabel = new UILabel();
				
				deprecatedLabel.setTranslationEnabled(false);
				deprecatedLabel.setText("<html><div style=\"font-weight: bold; color: red;\">" + action.translate("Deprecated") + "!<br/></div><div style=\"padding-left: 8; padding-top: 4; font-style: italic;\">" + book.getValue("DEPRECATED") + "</div></html>");

				panel.add(deprecatedLabel, layout.getConstraints(0, rowNo, -2, rowNo));
				
				rowNo++;
			}

			// Slot i reads the PARAMTYPE_i, PARAMTITLE_i and PARAMDESCRIPTION_i columns, and slots
			// whose type maps to no known parameter type are skipped and not counted.
			for (int i = 0; i < action.parameterEditors.length; i++)
			{
				IParameter parameterType = action.page.parameterTypes.get(book.getValue("PARAMTYPE_" + i));
				if (parameterType != null)
				{
					// The pre-increment makes this true only for the first known parameter, so the
					// heading row is added once, and rowNo++ in the second constraint moves past
					// that row.
					if (++paramCount == 1)
					{
						UILabel parameterTitleLabel = new UILabel();
						
						parameterTitleLabel.setTranslationEnabled(false);
						parameterTitleLabel.setText(action.translate("Parameter"));
						parameterTitleLabel.setForeground(UIColor.darkGray);
						
						UILabel descriptionTitleLabel = new UILabel();
						
						descriptionTitleLabel.setTranslationEnabled(false);
						descriptionTitleLabel.setText(action.translate("Description"));
						descriptionTitleLabel.setForeground(UIColor.darkGray);
						
						panel.add(parameterTitleLabel, layout.getConstraints(1, rowNo));
						panel.add(descriptionTitleLabel, layout.getConstraints(2, rowNo, -1, rowNo++));
					}

					String paramTitle = book.getValueAsString("PARAMTITLE_" + i);
					if (StringUtil.isEmpty(paramTitle))
					{
						// Without a title, one is built from the type's class name with Parameter
						// removed; for example, a class ColorParameter yields Color before it is
						// converted to text.
						paramTitle = action.translate(StringUtil.convertMemberNameToText(parameterType.getClass().getSimpleName().replace("Parameter", "")));
					}

					String paramDescription = book.getValueAsString("PARAMDESCRIPTION_" + i);
					if (StringUtil.isEmpty(paramDescription))
					{
						paramDescription = action.translate("Sets " + paramTitle + ".");
					}

					UILabel paramTitleLabel = new UILabel();
					
					paramTitleLabel.setTranslationEnabled(false);
					paramTitleLabel.setText(paramTitle);
					paramTitleLabel.setFont(defaultFont);
					paramTitleLabel.setForeground(EditActionsPage.highlightColor);
					
					UILabel info = new UILabel();
					
					info.setTranslationEnabled(false);
					info.setText(paramDescription);
					
					// Row 2 is the first parameter row only when there is no deprecation notice
					// (header at 0, heading at 1). It gets top position 0 and fixes column 2's
					// left edge at 15. Every other row, including a first parameter that follows a
					// notice, gets -5.
					if (rowNo == 2)
					{
						layout.getRowTopAnchor(rowNo).setPosition(0);
						layout.getColumnLeftAnchor(2).setPosition(15);
					}
					else
					{
						layout.getRowTopAnchor(rowNo).setPosition(-5);
					}

					panel.add(paramTitleLabel, layout.getConstraints(1, rowNo));
					panel.add(info, layout.getConstraints(2, rowNo, -1, rowNo++));
				}
			}

			// If no known parameter was found, the heading row was never added, so a highlighted
			// <No Parameter> placeholder takes the next row.
			if (paramCount == 0)
			{
				UILabel noParameterLabel = new UILabel();
				
				noParameterLabel.setTranslationEnabled(false);
				noParameterLabel.setText(action.translate("<No Parameter>"));
				noParameterLabel.setFont(defaultFont);
				noParameterLabel.setForeground(EditActionsPage.highlightColor);
				
				layout.getRowTopAnchor(rowNo).setPosition(2);

				panel.add(noParameterLabel, layout.getConstraints(1, rowNo++));
			}

			String actionDescription = book.getValueAsString("DESCRIPTION");
			if (StringUtil.isEmpty(actionDescription))
			{
				actionDescription = action.translate("Runs " + book.getValueAsString("LABEL") + ".");
			}
			else
			{
				// Text that starts with <html> is rendered as HTML by Swing labels, so
				// descriptions that lack the prefix get it added.
				if (!actionDescription.startsWith("<html>"))
				{
					actionDescription = "<html>" + actionDescription;
				}
			}
			
			UILabel descLabel = new UILabel();
			descLabel.setTranslationEnabled(false);
			descLabel.setText(actionDescription);
			descLabel.setMaximumSize(10, Integer.MAX_VALUE);
			
			layout.getRowTopAnchor(rowNo).setPosition(5);

			panel.add(descLabel, layout.getConstraints(0, rowNo, -1, -1));
		}

		// After the panel's children are replaced, the scroll panel's underlying Swing container
		// is validated so it lays out the new labels.
		Container viewport = (Container)scrollPanel.getResource();

		viewport.validate();
	}
}
