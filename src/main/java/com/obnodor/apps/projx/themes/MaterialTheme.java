/*
 * Supplies the material image set: apply maps each symbolic image key, and a few component
 * resource paths, to a font-icon spec string of the form MaterialDesign.GLYPH;size=N;color=HEX,
 * built by concatenating local colour constants. It covers the keys ClassicTheme sets plus extra
 * ones (trash, check states, ok, cancel, users, group, styled screen) and sets NavigationTable's
 * default button size. As in ClassicTheme, the effect goes through static calls on UIImage and
 * NavigationTable. It does not go through the application argument.
 */
package com.obnodor.apps.projx.themes;

import com.obnodor.apps.components.NavigationTable;

import jvx.rad.application.genui.Application;
import jvx.rad.genui.UIImage;

/**
 * The {@link MaterialTheme} represents the material look of ProjX.
 */
public class MaterialTheme implements ITheme
{

	/**
	 * Default Constructor.
	 */
	public MaterialTheme()
	{
		//Nothing to do
	}

	/**
	 * Applies the mappings one after another without branches. Each value is assembled at call
	 * time; for example, ADD_SMALL becomes "MaterialDesign.PLUS;size=16;color=" + "#215f00",
	 * giving "MaterialDesign.PLUS;size=16;color=#215f00".
	 */
	@Override
	public void apply(Application pApplication)
	{
		// These colour constants are locals of apply, so changing a colour means editing only this
		// block. DARK serves most keys and POSITIVE serves add, remove and the ok keys. INFO,
		// WARNING and NEGATIVE are each used only by one pair of message keys.
		final String COLOR_MATERIAL_DARK       = "#384142";
		final String COLOR_MATERIAL_POSITIVE   = "#215f00";
		final String COLOR_MATERIAL_NEGATIVE   = "#f55454";
		final String COLOR_MATERIAL_INFO       = "#5478f5";
		final String COLOR_MATERIAL_WARNING    = "#f5c754";
		
		// Sizing convention for this method: SMALL keys use size=16 and LARGE keys size=24. The
		// exceptions are the message LARGE keys (32), the unpaired IMAGE_ view and help keys (24)
		// and the styled-screen icon (48).
		UIImage.setImageMapping("TRASH_SMALL"          , "MaterialDesign.DELETE;size=16;color="+COLOR_MATERIAL_DARK);
		UIImage.setImageMapping("TRASH_LARGE"          , "MaterialDesign.DELETE;size=24;color="+COLOR_MATERIAL_DARK);
		
		UIImage.setImageMapping("REGISTER_SMALL"       , "MaterialDesign.ACCOUNT_PLUS;size=16;color="+COLOR_MATERIAL_DARK);
		UIImage.setImageMapping("REGISTER_LARGE"       , "MaterialDesign.ACCOUNT_PLUS;size=24;color="+COLOR_MATERIAL_DARK);

		// Login uses the closed-lock outline and logout the open-lock outline; both keep the 16/24
		// size split.
		UIImage.setImageMapping("LOGIN_SMALL"          , "MaterialDesign.LOCK_OUTLINE;size=16;color="+COLOR_MATERIAL_DARK+";");
		UIImage.setImageMapping("LOGIN_LARGE"          , "MaterialDesign.LOCK_OUTLINE;size=24;color="+COLOR_MATERIAL_DARK+";");
		UIImage.setImageMapping("LOGOUT_SMALL"         , "MaterialDesign.LOCK_OPEN_OUTLINE;size=16;color="+COLOR_MATERIAL_DARK);
		UIImage.setImageMapping("LOGOUT_LARGE"         , "MaterialDesign.LOCK_OPEN_OUTLINE;size=24;color="+COLOR_MATERIAL_DARK);
		UIImage.setImageMapping("EXIT_SMALL"           , "MaterialDesign.POWER_STANDBY;size=16;color="+COLOR_MATERIAL_DARK);
		UIImage.setImageMapping("EXIT_LARGE"           , "MaterialDesign.POWER_STANDBY;size=24;color="+COLOR_MATERIAL_DARK);
		UIImage.setImageMapping("SAVE_SMALL"           , "MaterialDesign.CONTENT_SAVE_OUTLINE;size=16;color="+COLOR_MATERIAL_DARK);
		UIImage.setImageMapping("SAVE_LARGE"           , "MaterialDesign.CONTENT_SAVE_OUTLINE;size=24;color="+COLOR_MATERIAL_DARK);
		
		UIImage.setImageMapping("REDO_SMALL"           , "MaterialDesign.REDO;size=16;color="+COLOR_MATERIAL_DARK);
		UIImage.setImageMapping("REDO_LARGE"           , "MaterialDesign.REDO;size=24;color="+COLOR_MATERIAL_DARK);
		UIImage.setImageMapping("UNDO_SMALL"           , "MaterialDesign.UNDO;size=16;color="+COLOR_MATERIAL_DARK);
		UIImage.setImageMapping("UNDO_LARGE"           , "MaterialDesign.UNDO;size=24;color="+COLOR_MATERIAL_DARK);
		UIImage.setImageMapping("EDIT_SMALL"           , "MaterialDesign.PENCIL_OUTLINE;size=16;color="+COLOR_MATERIAL_DARK);
		UIImage.setImageMapping("EDIT_LARGE"           , "MaterialDesign.PENCIL_OUTLINE;size=24;color="+COLOR_MATERIAL_DARK);

		// As in ClassicTheme, the move keys are mapped only in their SMALL form, all at size 16.
		UIImage.setImageMapping("MOVE_UP_SMALL"        , "MaterialDesign.MENU_UP;size=16;color="+COLOR_MATERIAL_DARK);
		UIImage.setImageMapping("MOVE_DOWN_SMALL"      , "MaterialDesign.MENU_DOWN;size=16;color="+COLOR_MATERIAL_DARK);

		UIImage.setImageMapping("MOVE_NEXT_SMALL"      , "MaterialDesign.MENU_RIGHT;size=16;color="+COLOR_MATERIAL_DARK);
		UIImage.setImageMapping("MOVE_PREVIOUS_SMALL"  , "MaterialDesign.MENU_LEFT;size=16;color="+COLOR_MATERIAL_DARK);
		
		UIImage.setImageMapping("SEARCH_SMALL"         , "MaterialDesign.MAGNIFY;size=16;color="+COLOR_MATERIAL_DARK);
		UIImage.setImageMapping("SEARCH_LARGE"         , "MaterialDesign.MAGNIFY;size=24;color="+COLOR_MATERIAL_DARK);		
		// Add and remove share the POSITIVE colour and differ only in the PLUS versus MINUS glyph.
		UIImage.setImageMapping("ADD_SMALL"            , "MaterialDesign.PLUS;size=16;color="+COLOR_MATERIAL_POSITIVE);
		UIImage.setImageMapping("ADD_LARGE"            , "MaterialDesign.PLUS;size=24;color="+COLOR_MATERIAL_POSITIVE);
		UIImage.setImageMapping("REMOVE_SMALL"         , "MaterialDesign.MINUS;size=16;color="+COLOR_MATERIAL_POSITIVE);
		UIImage.setImageMapping("REMOVE_LARGE"         , "MaterialDesign.MINUS;size=24;color="+COLOR_MATERIAL_POSITIVE);
		// Export, import and copy append a further option, mapping=true, after the colour. It is
		// passed to UIImage as part of the string and is not interpreted in this class.
		UIImage.setImageMapping("EXPORT_SMALL"         , "MaterialDesign.EXPORT;size=16;color="+COLOR_MATERIAL_DARK+";mapping=true");
		UIImage.setImageMapping("EXPORT_LARGE"         , "MaterialDesign.EXPORT;size=24;color="+COLOR_MATERIAL_DARK+";mapping=true");
		UIImage.setImageMapping("IMPORT_SMALL"         , "MaterialDesign.IMPORT;size=16;color="+COLOR_MATERIAL_DARK+";mapping=true");
		UIImage.setImageMapping("IMPORT_LARGE"         , "MaterialDesign.IMPORT;size=24;color="+COLOR_MATERIAL_DARK+";mapping=true");
		
		UIImage.setImageMapping("COPY_SMALL"           , "MaterialDesign.CONTENT_COPY;size=16;color="+COLOR_MATERIAL_DARK+";mapping=true");
		UIImage.setImageMapping("COPY_LARGE"           , "MaterialDesign.CONTENT_COPY;size=24;color="+COLOR_MATERIAL_DARK+";mapping=true");
		
		UIImage.setImageMapping("RELOAD_SMALL"         , "MaterialDesign.REFRESH;size=16;color="+COLOR_MATERIAL_DARK);
		UIImage.setImageMapping("RELOAD_LARGE"         , "MaterialDesign.REFRESH;size=24;color="+COLOR_MATERIAL_DARK);
		
		UIImage.setImageMapping("CHANGE_PASSWORD_SMALL", "MaterialDesign.KEY_CHAIN;size=16;color="+COLOR_MATERIAL_DARK);
		UIImage.setImageMapping("CHANGE_PASSWORD_LARGE", "MaterialDesign.KEY_CHAIN;size=24;color="+COLOR_MATERIAL_DARK);
		
		UIImage.setImageMapping("HELP_SMALL"           , "MaterialDesign.TOOLTIP_QUESTION_OUTLINE;size=16;color="+COLOR_MATERIAL_DARK);
		UIImage.setImageMapping("HELP_LARGE"           , "MaterialDesign.TOOLTIP_QUESTION_OUTLINE;size=24;color="+COLOR_MATERIAL_DARK);
		
		UIImage.setImageMapping("ABOUT_SMALL"          , "MaterialDesign.FORUM_OUTLINE;size=16;color="+COLOR_MATERIAL_DARK);
		UIImage.setImageMapping("ABOUT_LARGE"          , "MaterialDesign.FORUM_OUTLINE;size=24;color="+COLOR_MATERIAL_DARK);
		
		// The three check keys cover three states: a blank box, a checked box and a minus box,
		// each in both sizes.
		UIImage.setImageMapping("CHECK_SMALL"  , "MaterialDesign.CHECKBOX_BLANK_OUTLINE;size=16;color="+COLOR_MATERIAL_DARK);
		UIImage.setImageMapping("CHECK_LARGE"  , "MaterialDesign.CHECKBOX_BLANK_OUTLINE;size=24;color="+COLOR_MATERIAL_DARK);
		UIImage.setImageMapping("CHECK_YES_SMALL"  , "MaterialDesign.CHECKBOX_OUTLINE;size=16;color="+COLOR_MATERIAL_DARK);
		UIImage.setImageMapping("CHECK_YES_LARGE"  , "MaterialDesign.CHECKBOX_OUTLINE;size=24;color="+COLOR_MATERIAL_DARK);
		UIImage.setImageMapping("CHECK_NO_SMALL"   , "MaterialDesign.MINUS_BOX_OUTLINE;size=16;color="+COLOR_MATERIAL_DARK);
		UIImage.setImageMapping("CHECK_NO_LARGE"   , "MaterialDesign.MINUS_BOX_OUTLINE;size=24;color="+COLOR_MATERIAL_DARK);
		
		// OK_ uses the bold check and IMAGE_OK_ the plain check, both in POSITIVE, so the two key
		// families stay visually distinct.
		UIImage.setImageMapping("OK_SMALL"         , "MaterialDesign.CHECK_BOLD;size=16;color="+COLOR_MATERIAL_POSITIVE);
		UIImage.setImageMapping("OK_LARGE"         , "MaterialDesign.CHECK_BOLD;size=24;color="+COLOR_MATERIAL_POSITIVE);
		
		UIImage.setImageMapping("IMAGE_OK_SMALL"   , "MaterialDesign.CHECK;size=16;color="+COLOR_MATERIAL_POSITIVE);
		UIImage.setImageMapping("IMAGE_OK_LARGE"   , "MaterialDesign.CHECK;size=24;color="+COLOR_MATERIAL_POSITIVE);
		
		
		// Cancel uses DARK, not NEGATIVE, so it matches ordinary actions rather than error
		// messages.
		UIImage.setImageMapping("CANCEL_SMALL"     , "MaterialDesign.CANCEL;size=16;color="+COLOR_MATERIAL_DARK);
		UIImage.setImageMapping("CANCEL_LARGE"     , "MaterialDesign.CANCEL;size=24;color="+COLOR_MATERIAL_DARK);
		
		// The users and group keys differ only in glyph, with ACCOUNT_MULTIPLE for users and
		// ACCOUNT_GROUP for group.
		UIImage.setImageMapping("IMAGE_USERS_SMALL", "MaterialDesign.ACCOUNT_MULTIPLE;size=16;color="+COLOR_MATERIAL_DARK);
		UIImage.setImageMapping("IMAGE_USERS_LARGE", "MaterialDesign.ACCOUNT_MULTIPLE;size=24;color="+COLOR_MATERIAL_DARK);
		
		UIImage.setImageMapping("IMAGE_GROUP_SMALL", "MaterialDesign.ACCOUNT_GROUP;size=16;color="+COLOR_MATERIAL_DARK);
		UIImage.setImageMapping("IMAGE_GROUP_LARGE", "MaterialDesign.ACCOUNT_GROUP;size=24;color="+COLOR_MATERIAL_DARK);

		// Unlike ClassicTheme, every message key gets an image, with SMALL at 16 and LARGE at 32.
		// Each kind uses its own colour: INFO, WARNING or NEGATIVE.
		UIImage.setImageMapping("MESSAGE_INFO_SMALL"   , "MaterialDesign.INFORMATION_OUTLINE;size=16;color="+COLOR_MATERIAL_INFO);
		UIImage.setImageMapping("MESSAGE_INFO_LARGE"   , "MaterialDesign.INFORMATION_OUTLINE;size=32;color="+COLOR_MATERIAL_INFO);
		UIImage.setImageMapping("MESSAGE_WARNING_SMALL", "MaterialDesign.ALERT_OUTLINE;size=16;color="+COLOR_MATERIAL_WARNING);
		UIImage.setImageMapping("MESSAGE_WARNING_LARGE", "MaterialDesign.ALERT_OUTLINE;size=32;color="+COLOR_MATERIAL_WARNING);
		UIImage.setImageMapping("MESSAGE_ERROR_SMALL"  , "MaterialDesign.CLOSE_OCTAGON_OUTLINE;size=16;color="+COLOR_MATERIAL_NEGATIVE);
		UIImage.setImageMapping("MESSAGE_ERROR_LARGE"  , "MaterialDesign.CLOSE_OCTAGON_OUTLINE;size=32;color="+COLOR_MATERIAL_NEGATIVE);
		
		// These view and help keys have no SMALL/LARGE pair and are all size 24. HELPDYNAMIC and
		// HELPCREATE map to the identical glyph string.
		UIImage.setImageMapping("IMAGE_TAB_VIEW"       , "MaterialDesign.TAB;size=24;color="+COLOR_MATERIAL_DARK);
		UIImage.setImageMapping("IMAGE_FRAME_VIEW"     , "MaterialDesign.APPLICATION_OUTLINE;size=24;color="+COLOR_MATERIAL_DARK);
		UIImage.setImageMapping("IMAGE_CLOSEALL"       , "MaterialDesign.COLLAPSE_ALL_OUTLINE;size=24;color="+COLOR_MATERIAL_DARK);
		UIImage.setImageMapping("IMAGE_HELPDYNAMIC"    , "MaterialDesign.HELP_BOX_MULTIPLE_OUTLINE;size=24;color="+COLOR_MATERIAL_DARK);
		UIImage.setImageMapping("IMAGE_HELPCREATE"     , "MaterialDesign.HELP_BOX_MULTIPLE_OUTLINE;size=24;color="+COLOR_MATERIAL_DARK);	

		// The styled-screen icon is a size-48 glyph, while its shadow stays a PNG resource under
		// the modern images folder. Within this one theme, glyph specs and file paths can
		// therefore sit side by side.
		UIImage.setImageMapping("IMAGE_STYLEDSCREEN_ICON",      "MaterialDesign.FIT_TO_SCREEN_OUTLINE;size=48;color="+COLOR_MATERIAL_DARK);	
		UIImage.setImageMapping("IMAGE_STYLEDSCREEN_ICON_SHADOW", "/com/obnodor/apps/projx/images/modern/screen_shadow.png");	
		
		UIImage.setImageMapping("IMAGE_EYE_SHOW"        , "MaterialDesign.EYE_OUTLINE;size=16;color="+COLOR_MATERIAL_DARK);	
		UIImage.setImageMapping("IMAGE_EYE_HIDE"        , "MaterialDesign.EYE_OFF_OUTLINE;size=16;color="+COLOR_MATERIAL_DARK);	
		
		// Here the key is itself a component resource path rather than a symbolic name, so the
		// call redirects that file reference to a glyph spec.
		UIImage.setImageMapping("/com/obnodor/apps/components/images/combo_assign.png"        , "MaterialDesign.PLAYLIST_CHECK;size=16;color="+COLOR_MATERIAL_DARK);		
		UIImage.setImageMapping("/com/obnodor/apps/components/images/combo_edit.png"        , "MaterialDesign.PLAYLIST_PLUS;size=16;color="+COLOR_MATERIAL_DARK);		
		
		// The default button size is 21 here, against 24 in ClassicTheme.
		NavigationTable.setDefaultButtonSize(21);
		
		// Navigationtable images	
		UIImage.setImageMapping("ADD_CANCEL", "MaterialDesign.CANCEL;size=16;color="+COLOR_MATERIAL_DARK);
		// All four cancel keys share one identical spec, CANCEL at size 16 in DARK, where
		// ClassicTheme uses a separate file per action.
		UIImage.setImageMapping("REMOVE_CANCEL", "MaterialDesign.CANCEL;size=16;color="+COLOR_MATERIAL_DARK);
		UIImage.setImageMapping("COPY_CANCEL", "MaterialDesign.CANCEL;size=16;color="+COLOR_MATERIAL_DARK);
		UIImage.setImageMapping("EDIT_CANCEL", "MaterialDesign.CANCEL;size=16;color="+COLOR_MATERIAL_DARK);
		
		
		//GroupBox
		UIImage.setImageMapping("/com/obnodor/apps/components/images/styledgroup.png"        , "MaterialDesign.FILE_DOCUMENT_OUTLINE;size=16;color="+COLOR_MATERIAL_DARK);
		
		// UploadField
		
		UIImage.setImageMapping("com/obnodor/apps/components/images/ok.png"        , "MaterialDesign.CHECK;size=16;color="+COLOR_MATERIAL_POSITIVE);
	}
	
}   // MaterialTheme
