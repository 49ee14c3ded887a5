/*
 * Supplies the classic image set: apply registers, through static UIImage.setImageMapping calls, a
 * classpath PNG path or null for each symbolic image key, maps two eye keys to FontAwesome glyph
 * names instead, and sets NavigationTable's default button size. The mappings and the button size
 * are static state of UIImage and NavigationTable. They are not kept in the application passed in.
 * Each key follows a NAME_SMALL / NAME_LARGE pairing, and the image size comes from the folder in
 * each path (16x16, 24x24 or 32x32) rather than from any setting.
 */
package com.obnodor.apps.projx.themes;

import com.obnodor.apps.components.NavigationTable;

import jvx.rad.application.genui.Application;
import jvx.rad.genui.UIImage;

/**
 * The {@link ClassicTheme} represents the classic look of ProjX.
 */
public class ClassicTheme implements ITheme
{	

	/**
	 * Default Constructor.
	 */
	public ClassicTheme()
	{
		//Nothing to do
	}


	/**
	 * Runs straight through one unconditional mapping call per key, with no branches and no error
	 * handling. Keys it does not list are left as they were; for example, TRASH_SMALL and the
	 * CHECK_ keys are set by MaterialTheme but not here.
	 */
	@Override
	public void apply(Application pApplication)
	{
		UIImage.setImageMapping("REGISTER_SMALL"       , "/com/obnodor/apps/projx/images/16x16/register.png");
		// REGISTER gets a 16x16 file only for its small variant; the large key is mapped to null.
		UIImage.setImageMapping("REGISTER_LARGE"       , null);

		// For login, logout and exit, the SMALL and LARGE keys point to the very same 24x24 file,
		// so asking for the small variant does not give a smaller icon. SAVE, by contrast, uses
		// 16x16 for small and 24x24 for large.
		UIImage.setImageMapping("LOGIN_SMALL"          , "/com/obnodor/apps/projx/images/24x24/login.png");
		UIImage.setImageMapping("LOGIN_LARGE"          , "/com/obnodor/apps/projx/images/24x24/login.png");
		UIImage.setImageMapping("LOGOUT_SMALL"         , "/com/obnodor/apps/projx/images/24x24/logout.png");
		UIImage.setImageMapping("LOGOUT_LARGE"         , "/com/obnodor/apps/projx/images/24x24/logout.png");
		UIImage.setImageMapping("EXIT_SMALL"           , "/com/obnodor/apps/projx/images/24x24/exit.png");
		UIImage.setImageMapping("EXIT_LARGE"           , "/com/obnodor/apps/projx/images/24x24/exit.png");
		UIImage.setImageMapping("SAVE_SMALL"           , "/com/obnodor/apps/projx/images/16x16/save.png");
		UIImage.setImageMapping("SAVE_LARGE"           , "/com/obnodor/apps/projx/images/24x24/save.png");
		
		// Redo and undo repeat the same-file pattern at 24x24, while EDIT splits into a 16x16 and
		// a 24x24 pencil.
		UIImage.setImageMapping("REDO_SMALL"           , "/com/obnodor/apps/projx/images/24x24/redo.png");
		UIImage.setImageMapping("REDO_LARGE"           , "/com/obnodor/apps/projx/images/24x24/redo.png");
		UIImage.setImageMapping("UNDO_SMALL"           , "/com/obnodor/apps/projx/images/24x24/undo.png");
		UIImage.setImageMapping("UNDO_LARGE"           , "/com/obnodor/apps/projx/images/24x24/undo.png");
		UIImage.setImageMapping("EDIT_SMALL"           , "/com/obnodor/apps/projx/images/16x16/pencil.png");
		UIImage.setImageMapping("EDIT_LARGE"           , "/com/obnodor/apps/projx/images/24x24/pencil.png");

		// The move keys exist only as SMALL variants; no LARGE key for up, down, next or previous
		// is set by this method.
		UIImage.setImageMapping("MOVE_UP_SMALL"        , "/com/obnodor/apps/projx/images/16x16/moveup.png");
		UIImage.setImageMapping("MOVE_DOWN_SMALL"      , "/com/obnodor/apps/projx/images/16x16/movedown.png");

		UIImage.setImageMapping("MOVE_NEXT_SMALL"      , "/com/obnodor/apps/projx/images/16x16/next.png");
		UIImage.setImageMapping("MOVE_PREVIOUS_SMALL"  , "/com/obnodor/apps/projx/images/16x16/previous.png");
		
		UIImage.setImageMapping("SEARCH_SMALL"         , "/com/obnodor/apps/projx/images/16x16/search.png");
		UIImage.setImageMapping("SEARCH_LARGE"         , "/com/obnodor/apps/projx/images/24x24/search.png");		
		UIImage.setImageMapping("ADD_SMALL"            , "/com/obnodor/apps/projx/images/16x16/add.png");
		// ADD, REMOVE, EXPORT, IMPORT and COPY each get a 16x16 file for SMALL and null for LARGE.
		// SEARCH and RELOAD instead get a real 24x24 LARGE file.
		UIImage.setImageMapping("ADD_LARGE"            , null);
		UIImage.setImageMapping("REMOVE_SMALL"         , "/com/obnodor/apps/projx/images/16x16/remove.png");
		UIImage.setImageMapping("REMOVE_LARGE"         , null);
		UIImage.setImageMapping("EXPORT_SMALL"         , "/com/obnodor/apps/projx/images/16x16/export.png");
		UIImage.setImageMapping("EXPORT_LARGE"         , null);
		UIImage.setImageMapping("IMPORT_SMALL"         , "/com/obnodor/apps/projx/images/16x16/import.png");
		UIImage.setImageMapping("IMPORT_LARGE"         , null);
		UIImage.setImageMapping("COPY_SMALL"           , "/com/obnodor/apps/projx/images/16x16/copy.png");
		UIImage.setImageMapping("COPY_LARGE"           , null);
		UIImage.setImageMapping("RELOAD_SMALL"         , "/com/obnodor/apps/projx/images/16x16/reload.png");
		UIImage.setImageMapping("RELOAD_LARGE"         , "/com/obnodor/apps/projx/images/24x24/reload.png");
		// Change password and help share one 24x24 file for both sizes. ABOUT is the one pair here
		// that steps from 24x24 (small) to 32x32 (large).
		UIImage.setImageMapping("CHANGE_PASSWORD_SMALL", "/com/obnodor/apps/projx/images/24x24/change_password.png");
		UIImage.setImageMapping("CHANGE_PASSWORD_LARGE", "/com/obnodor/apps/projx/images/24x24/change_password.png");
		UIImage.setImageMapping("HELP_SMALL"           , "/com/obnodor/apps/projx/images/24x24/help.png");
		UIImage.setImageMapping("HELP_LARGE"           , "/com/obnodor/apps/projx/images/24x24/help.png");
		UIImage.setImageMapping("ABOUT_SMALL"          , "/com/obnodor/apps/projx/images/24x24/about.png");
		UIImage.setImageMapping("ABOUT_LARGE"          , "/com/obnodor/apps/projx/images/32x32/about.png");
		
		// The message keys reverse the usual pattern: only LARGE has an image, always a 32x32
		// file, and every SMALL variant is null.
		UIImage.setImageMapping("MESSAGE_INFO_SMALL"   , null); //NOT available
		UIImage.setImageMapping("MESSAGE_INFO_LARGE"   , "/com/obnodor/apps/projx/images/32x32/information.png");
		UIImage.setImageMapping("MESSAGE_WARNING_SMALL", null); //NOT available
		UIImage.setImageMapping("MESSAGE_WARNING_LARGE", "/com/obnodor/apps/projx/images/32x32/warning.png");
		UIImage.setImageMapping("MESSAGE_ERROR_SMALL"  , null); //NOT available
		UIImage.setImageMapping("MESSAGE_ERROR_LARGE"  , "/com/obnodor/apps/projx/images/32x32/error.png");
		
		// These IMAGE_ keys have no size suffix and each maps to a single 24x24 file.
		UIImage.setImageMapping("IMAGE_TAB_VIEW"       , "/com/obnodor/apps/projx/images/24x24/tab_view.png");
		UIImage.setImageMapping("IMAGE_FRAME_VIEW"     , "/com/obnodor/apps/projx/images/24x24/frame_view.png");
		UIImage.setImageMapping("IMAGE_CLOSEALL"       , "/com/obnodor/apps/projx/images/24x24/closeall.png");
		UIImage.setImageMapping("IMAGE_HELPDYNAMIC"    , "/com/obnodor/apps/projx/images/24x24/help_dynamic.png");
		UIImage.setImageMapping("IMAGE_HELPCREATE"     , "/com/obnodor/apps/projx/images/24x24/help_create.png");	
		
		// These values are not resource paths but a FontAwesome prefix plus a glyph name, so the
		// same mapping call takes both forms; MaterialTheme maps these same two keys to
		// MaterialDesign strings.
		UIImage.setImageMapping("IMAGE_EYE_SHOW"       , "FontAwesome.eye");
		UIImage.setImageMapping("IMAGE_EYE_HIDE"       , "FontAwesome.eye-slash");	
		
		// Static default for NavigationTable buttons. MaterialTheme passes 21 here, so the size in
		// effect depends on which theme's apply ran.
		NavigationTable.setDefaultButtonSize(24);
		
		// Navigationtable images

		UIImage.setImageMapping("ADD_CANCEL", "/com/obnodor/apps/projx/images/16x16/add_cancel.png");
		// Each cancel key gets its own 16x16 file, named after its action; EDIT_CANCEL follows the
		// pencil naming used by EDIT_SMALL.
		UIImage.setImageMapping("REMOVE_CANCEL", "/com/obnodor/apps/projx/images/16x16/remove_cancel.png");
		UIImage.setImageMapping("COPY_CANCEL", "/com/obnodor/apps/projx/images/16x16/copy_cancel.png");
		UIImage.setImageMapping("EDIT_CANCEL", "/com/obnodor/apps/projx/images/16x16/pencil_cancel.png");
	}
	
}   // ClassicTheme
