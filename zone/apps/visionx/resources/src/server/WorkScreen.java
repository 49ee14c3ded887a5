package apps.template.screens;

import apps.template.Session;

/**
 * The life-cycle object of a work screen: its objects live as long as the work screen is open.
 */
public class NewWorkScreen extends Session
{
}	// NewWorkScreen
