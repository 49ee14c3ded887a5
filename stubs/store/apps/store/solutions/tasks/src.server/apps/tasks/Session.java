package apps.tasks;

/**
 * The life-cycle object of a session: its objects live as long as a user is logged in.
 */
public class Session extends Application
{
}	// Session
