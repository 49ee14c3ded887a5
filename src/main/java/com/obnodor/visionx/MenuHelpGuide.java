/*
 * Builds a three-page help overlay that marks the menu button, the menu bar or toolbar, the
 * settings button and the switch-user button with numbered markers. run first decides whether a
 * toolbar is visible and measures the tallest visible toolbar. It then sizes marker 2 to cover the
 * menu bar, the toolbar or both, depending on where the platform puts the menu. Each template page
 * gets text and icons on a grid, the overlay gets the markers, and start is called last.
 */
package com.obnodor.visionx;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.ui.LauncherUtil;
import com.obnodor.visionx.components.overlay.OverlayContent.Position;
import com.obnodor.visionx.components.overlay.TextMarker;
import com.obnodor.visionx.components.overlay.paint.RoundPatch.ColorSchema;

import jvx.rad.genui.container.UIPanel;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.container.IToolBar;

class MenuHelpGuide extends RepeatableGuide
{
	final EmbeddedApplication application;

	MenuHelpGuide(EmbeddedApplication application, VisionX visionX, String guideName)
	{
		super(visionX, guideName);
		this.application = application;
	}

	@Override
	public void run(Guide guide)
	{
		guide.getOverlay().setPosition(Position.Center);
		Guide.Template template = VisionXUtil.createHelpTemplate("More options", 3, "or");

		// For a ProjX application the menu's toolbar flag decides; any other application is
		// treated as having a visible toolbar.
		boolean toolbarVisible;
		if (application.application instanceof ProjX)
		{
			toolbarVisible = ((ProjX)application.application).getMenu().isToolBarVisible();
		}
		else
		{
			toolbarVisible = true;
		}

		int iToolBarHeight = 0;
		IToolBar toolBar = null;
		// Toolbars are measured only when the toolbar area is 0. toolBar keeps the first visible
		// toolbar and iToolBarHeight the largest height; for example, visible heights 24 and 30
		// give 30.
		if (toolbarVisible && application.launcher.getToolBarArea() == 0)
		{
			int iCount = application.launcher.getToolBarCount();

			for (int i = 0; i < iCount; i++)
			{
				IToolBar t = application.launcher.getToolBar(i);
				if (t.isVisible())
				{
					if (toolBar == null)
					{
						toolBar = t;
					}

					iToolBarHeight = Math.max(t.getSize().getHeight(), iToolBarHeight);
				}
			}
		}

		TextMarker marker1 = new TextMarker("1");
		marker1.setVerticalAlignment(IAlignmentConstants.ALIGN_CENTER);
		TextMarker marker2 = new TextMarker("2");
		marker2.setVerticalAlignment(IAlignmentConstants.ALIGN_BOTTOM);
		marker2.setColorSchema(ColorSchema.Green);
		marker2.setOffsetX(40);
		UIPanel menuDescrip = Guide.createPanel();

		// With the macOS screen menu bar the menu is outside the window, so marker 2 can point
		// only at the first visible toolbar, and only when one with a height above 0 was found.
		if (LauncherUtil.isMacOS() && Boolean.getBoolean("apple.laf.useScreenMenuBar"))//$NON-NLS-1$
		{
			Guide.add(menuDescrip, Guide.createText("G: the Mac menu or"), 0, 0, -1, 0);

			if (iToolBarHeight > 0 && toolBar != null)
			{
				marker2.setOffsetY(guide.getOverlay().getAreaPadding() + 6);
				marker2.setHeight(iToolBarHeight);

				Guide.add(menuDescrip, Guide.createText("G: the toolbar"), 0, 1);
				Guide.add(menuDescrip, Guide.createIcon(marker2), 1, 1);
			}
		}
		else
		{
			Guide.add(menuDescrip, Guide.createText("G: the menu"), 0, 0);
			Guide.add(menuDescrip, Guide.createIcon(marker2), 1, 0);

			// Here marker 2 sits on the menu bar. With a toolbar its height grows by the toolbar
			// height so it spans both; for example, a 22 px menu bar and a 30 px toolbar give 52.
			if (iToolBarHeight > 0)
			{
				marker2.setOffsetY(guide.getOverlay().getAreaPadding() + 6);
				marker2.setHeight(application.menuBar.getSize().getHeight() + iToolBarHeight);

				Guide.add(menuDescrip, Guide.createText("or"), 2, 0);
				Guide.add(menuDescrip, Guide.createText("G: the toolbar"), 0, 1, -1, 1);
			}
			else
			{
				// Without a toolbar the marker moves down by a quarter of its diameter, and its
				// height is the menu bar height minus the area padding minus one.
				marker2.setOffsetY(guide.getOverlay().getAreaPadding() + Math.round(marker2.getDiameter() / 4));
				marker2.setHeight(application.menuBar.getSize().getHeight() - guide.getOverlay().getAreaPadding() - 1);
			}
		}

		Guide.add(template.panel[0], Guide.createText("Press Button"), 0, 0);
		Guide.add(template.panel[0], Guide.createIcon(marker1, application.menuButton), 1, 0);
		Guide.add(template.panel[0], Guide.createText("to edit"), 2, 0, -1, 0);

		Guide.add(template.panel[0], menuDescrip, 0, 1, -1, 1);

		guide.getOverlay().setMarker(application.menuButton, marker1);
		// The same screen-menu-bar test picks the marker target, matching the text built above:
		// the toolbar there if one was found, otherwise the menu bar.
		if (LauncherUtil.isMacOS() && Boolean.getBoolean("apple.laf.useScreenMenuBar"))//$NON-NLS-1$
		{
			if (toolBar != null)
			{
				guide.getOverlay().setMarker(toolBar, marker2);
			}
		}
		else
		{
			guide.getOverlay().setMarker(application.menuBar, marker2);
		}

		TextMarker marker3 = new TextMarker("3");
		marker3.setVerticalAlignment(IAlignmentConstants.ALIGN_CENTER);

		Guide.add(template.panel[1], Guide.createText("Press Button"), 0, 0);
		Guide.add(template.panel[1], Guide.createIcon(marker3, application.settingsButton), 1, 0);
		Guide.add(template.panel[1], Guide.createText("to edit"), 2, 0, -1, 0);
		Guide.add(template.panel[1], Guide.createText("G: User roles, to"), 0, 1, -1, 1);
		Guide.add(template.panel[1], Guide.createText("G: translate the application or"), 0, 2, -1, 2);
		Guide.add(template.panel[1], Guide.createText("G: to change design settings"), 0, 3, -1, 3);

		guide.getOverlay().setMarker(application.settingsButton, marker3);

		TextMarker marker4 = new TextMarker("4");
		marker4.setVerticalAlignment(IAlignmentConstants.ALIGN_CENTER);

		Guide.add(template.panel[2], Guide.createText("Press Button"), 0, 0);
		Guide.add(template.panel[2], Guide.createIcon(marker4, application.switchUserButton), 1, 0);
		Guide.add(template.panel[2], Guide.createText("to test"), 2, 0, -1, 0);
		Guide.add(template.panel[2], Guide.createText("G: with a different user"), 0, 1, -1, 1);

		guide.getOverlay().setMarker(application.switchUserButton, marker4);

		guide.start(template);
	}
}
