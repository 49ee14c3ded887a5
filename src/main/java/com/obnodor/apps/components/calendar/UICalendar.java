/*
 * Builds a calendar component on a border-layout panel: a header with paging buttons, a centered
 * title and day, week and month toggles, and the selected view in the center. Selecting a toggle
 * runs doRepaint, which creates each view once, caches it, swaps it in and re-applies the date so
 * that view and title refresh. Paging and repainting go to the current view and wait until the
 * component is notified. Appointments are edited in a dialog of a class chosen at runtime, whose
 * OK and Cancel buttons report creations, changes and deletions to the appointment model.
 */
package com.obnodor.apps.components.calendar;

import com.obnodor.apps.components.ActionGroup;
import com.obnodor.rad.application.Dialog;
import com.obnodor.util.type.DateUtil;
import com.obnodor.util.type.LocaleUtil;
import com.obnodor.util.type.TimeZoneUtil;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import com.obnodor.rad.application.ApplicationUtil;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UIToggleButton;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.ui.IColor;
import jvx.rad.ui.container.IPanel;
import jvx.rad.ui.event.IActionListener;
import jvx.rad.ui.event.UIActionEvent;

public class UICalendar extends UIComponent<IPanel>
{
	// --- colors ----------------------------------------------------------  
	
	public static final UIColor COLOR_BORDER = UIColor.lightGray;
	
	/**
	 * These constants are defaults for the matching instance fields below; the setters replace the
	 * instance values, not the constants.
	 */
	public static final UIColor COLOR_HEADER_BACKGROUND = new UIColor(193,233,254);
	
	public static final UIColor COLOR_HOLIDAY = UIColor.red;
	
	public static final UIColor COLOR_DISABLED_FOREGROUND = UIColor.lightGray;
	
	public static final UIColor COLOR_DISABLED_HOLIDAY = new UIColor(255,178,178);
	
	public static final UIColor COLOR_CATEGORY_BLUE = new UIColor(85,171,229);
	
	/**
	 * The category colors fill the categories map in initCategories.
	 */
	public static final UIColor COLOR_CATEGORY_HOLIDAY = new UIColor(254,203,111);	
	
	public static final UIColor COLOR_CATEGORY_GREEN = new UIColor(95,190,125);
	
	public static final UIColor COLOR_CATEGORY_YELLOW = new UIColor(255,241,0);
	
	public static final UIColor COLOR_CATEGORY_PURPLE = new UIColor(228,139,181);
	
	public static final UIColor COLOR_CATEGORY_ORANGE = new UIColor(255,140,0);
	
	public static final UIColor COLOR_CATEGORY_RED = new UIColor(240,125,136);
	
	// --- images ----------------------------------------------------------
	
	 private static final String IMAGE_DAYVIEW = "/com/obnodor/apps/components/calendar/images/dayview.png";

	 /**
	  * Like the day view path above, these classpath resources supply the toggle button images in
	  * the constructor.
	  */
	 private static final String IMAGE_WEEKVIEW = "/com/obnodor/apps/components/calendar/images/weekview.png";
	 
	 private static final String IMAGE_MONTHVIEW = "/com/obnodor/apps/components/calendar/images/monthview.png";
	 
	// ---------------------------------------------------------------------
	
	private transient Date date = null;
	
	private transient TimeZone timeZone = TimeZoneUtil.getDefault();
	
	private transient Locale locale = LocaleUtil.getDefault();
	
	/**
	 * The appointment the dialog works on; null means a new one, which sets the dialog title and
	 * decides whether OK reports a creation or a change and whether Cancel can report a deletion.
	 */
	private transient Appointment appointment = null;
	
	private transient IHolidayModel holidayModel = new DefaultHolidayModel();
	
	/**
	 * Has no default, and the dialog button listeners call it without a null check, so it needs to
	 * be set before an appointment dialog is confirmed or cancelled.
	 */
	private transient IAppointmentModel appointmentModel = null;
	
	private transient IColor borderColor = COLOR_BORDER;
	
	private transient IColor headerBackground = COLOR_HEADER_BACKGROUND;
	
	private transient IColor holidayColor = COLOR_HOLIDAY;
	
	private transient IColor disabledForeground = COLOR_DISABLED_FOREGROUND;
	
	private transient IColor disabledHolidayColor = COLOR_DISABLED_HOLIDAY;
	
	/**
	 * Must have a public constructor taking a UICalendar, since createAppointmentDialog
	 * instantiates it by reflection and falls back to the default dialog otherwise.
	 */
	private transient Class<? extends AbstractAppointmentDialog> appointmentDialogClass = DefaultAppointmentDialog.class;
	
	// ---------------------------------------------------------------------
	
	private transient UIPanel panMain;
	
	// ---------------------------------------------------------------------
	
	private transient UIFormLayout layHeader = new UIFormLayout();
	
	private transient UIPanel panHeader = new UIPanel();
	
	private transient UIButton butNextPage = new UIButton();
	
	private transient UIButton butPreviousPage = new UIButton();
			
	private transient UILabel labHeaderText = new UILabel();
	
	private transient UIToggleButton butDayView = new UIToggleButton();
	
	private transient UIToggleButton butWeekView = new UIToggleButton();
	
	private transient UIToggleButton butMonthView = new UIToggleButton();
	
	/**
	 * Holds the three view toggles; its action event runs doRepaint, which reads the selected
	 * button to pick the view.
	 */
	private transient ActionGroup actionGroupView = new ActionGroup();
	
	// ---------------------------------------------------------------------
	
	private transient ICalendarView calendarView = null;
	
	/**
	 * Each view is created on its first selection and kept, so switching back reuses the same
	 * instance.
	 */
	private transient ICalendarView calendarDayView = null;
	
	private transient ICalendarView calendarWeekView = null;
	
	private transient ICalendarView calendarMonthView = null;
	
	// ---------------------------------------------------------------------
	
	private transient Map<String, IColor> categories = new LinkedHashMap<String, IColor>();
	
	// ---------------------------------------------------------------------
	
	public UICalendar()
	{
		// Java requires the super call to come first, so the panel is created here and handed to
		// the private constructor, which can then both pass it to super and keep it in panMain.
		this(new UIPanel(new UIBorderLayout()));
		
		// Sets the current date; repaint only acts once the component is notified, and addNotify
		// repaints at that point.
		setDate(null);
	}	
	
	// ---------------------------------------------------------------------
	
	private UICalendar(UIPanel pPanel)
	{
		super(pPanel);
		
		panMain = pPanel;
		
		setBackground(UIColor.white);
		
		// header
		
		butPreviousPage.setImage(UIImage.getImage("FontAwesome.chevron-left"));
		butPreviousPage.setBorderOnMouseEntered(true);
		// Listeners here are bound by method name, so renaming doPreviousPage, doNextPage or
		// doRepaint unbinds its control.
		butPreviousPage.eventAction().addListener(this, "doPreviousPage");		
		
		butNextPage.setImage(UIImage.getImage("FontAwesome.chevron-right"));
		butNextPage.setBorderOnMouseEntered(true);
		butNextPage.eventAction().addListener(this, "doNextPage");
		
		// bold, 18pt
		labHeaderText.setFont(UIFont.getDefaultFont().deriveFont(UIFont.BOLD, 18));
		// A minimum width of 200 keeps room for the page title between the paging buttons and the
		// toggles.
		labHeaderText.setMinimumSize(200, 0);
		// centered
		labHeaderText.setHorizontalAlignment(UILabel.ALIGN_CENTER);
		labHeaderText.setVerticalAlignment(UILabel.ALIGN_CENTER);
		
		butDayView.setImage(UIImage.getImage(IMAGE_DAYVIEW));
		butDayView.setBorderOnMouseEntered(true);		
				
		butWeekView.setImage(UIImage.getImage(IMAGE_WEEKVIEW));
		butWeekView.setBorderOnMouseEntered(true);
				
		butMonthView.setImage(UIImage.getImage(IMAGE_MONTHVIEW));
		butMonthView.setBorderOnMouseEntered(true);
		
		actionGroupView.addButtons(butDayView, butWeekView, butMonthView);
		actionGroupView.eventAction().addListener(this, "doRepaint");		
		// Enabled before the initial setSelectedButton call, so that call also dispatches the
		// action event and doRepaint installs the month view.
		actionGroupView.setAutoDispatchActionEventOnSetSelect(true);
		
		layHeader.setResponsive(false);
		
		panHeader.setLayout(layHeader);
		
		// Form layout cells in row 0, columns 0 to 5: back, forward, title, then the day, week and
		// month toggles.
		panHeader.add(butPreviousPage, layHeader.getConstraints(0, 0));
		panHeader.add(butNextPage, layHeader.getConstraints(1, 0));		
		panHeader.add(labHeaderText, layHeader.getConstraints(2, 0));
		panHeader.add(butDayView, layHeader.getConstraints(3, 0));
		panHeader.add(butWeekView, layHeader.getConstraints(4, 0));
		panHeader.add(butMonthView, layHeader.getConstraints(5, 0));
		
		// The header goes north; doRepaint later places the current view in the center.
		panMain.add(panHeader, UIBorderLayout.NORTH);		
		
		// Month is the initial view, and it is also the fallback branch in doRepaint.
		actionGroupView.setSelectedButton(butMonthView);		
		
		// initialize the categories
		
		initCategories();			
	}
	
	// ---------------------------------------------------------------------
	
	/**
	 * Initializes the default categories.
	 */
	protected void initCategories()
	{
		// The LinkedHashMap keeps insertion order, so iteration starts with holiday and follows
		// this order. This runs from the private constructor, so an override in a subclass runs
		// before that subclass's own field initializers.
		categories.put("holiday", COLOR_CATEGORY_HOLIDAY);
		categories.put("blue", COLOR_CATEGORY_BLUE);
		categories.put("green", COLOR_CATEGORY_GREEN);
		categories.put("yellow", COLOR_CATEGORY_YELLOW);
		categories.put("purple", COLOR_CATEGORY_PURPLE);
		categories.put("orange", COLOR_CATEGORY_ORANGE);
		categories.put("red", COLOR_CATEGORY_RED);
	}	
	
	// ---------------------------------------------------------------------
	
	@Override
	public void addNotify()
	{
		super.addNotify();
		
		// Before notification, repaint skipped the view, so the view and the title are drawn now.
		repaint();
	}
	
	// ---------------------------------------------------------------------
	
	public Date getDate()
	{		
		return date;
	}
	
	public void setDate(Date pDate)
	{
		// A null argument means the current date, so date is never null after construction.
		date = pDate == null ? DateUtil.getCurrentDate() : pDate;

		repaint();
	}
	
	// ---------------------------------------------------------------------
	
	public TimeZone getTimeZone()
	{
		return timeZone;
	}
	
	public void setTimeZone(TimeZone pTimeZone)
	{
		// Unlike setDate, this setter and the other model and color setters do not trigger a
		// repaint.
		timeZone = pTimeZone;
	}

	// ---------------------------------------------------------------------
	
	public Locale getLocale()
	{
		return locale;
	}
	
	public void setLocale(Locale pLocale)
	{
		locale = pLocale;
	}

	// ---------------------------------------------------------------------
	
	public Appointment getAppointment()
	{
		return appointment;
	}
	
	public void setAppointment(Appointment pAppointment)
	{
		appointment = pAppointment;
	}
	
	// ---------------------------------------------------------------------
	
	public IHolidayModel getHolidayModel()
	{
		return holidayModel;
	}
	
	public void setHolidayModel(IHolidayModel pHolidayModel)
	{
		holidayModel = pHolidayModel;
	}
	
	// ---------------------------------------------------------------------
	
	public IAppointmentModel getAppointmentModel()
	{
		return appointmentModel;
	}
	
	public void setAppointmentModel(IAppointmentModel pAppointmentModel)
	{
		appointmentModel = pAppointmentModel;
	}
	
	// ---------------------------------------------------------------------
	
	public IColor getBorderColor()
	{
		return borderColor;
	}
	
	public void setBorderColor(IColor pBorderColor)
	{
		borderColor = pBorderColor;
	}
	
	// ---------------------------------------------------------------------

	public IColor getHeaderBackground()
	{	
		return headerBackground;
	}
	
	public void setHeaderBackground(IColor pHeaderBackground)
	{
		headerBackground = pHeaderBackground;
	}
	
	// ---------------------------------------------------------------------
	
	public IColor getHolidayColor()
	{
		return holidayColor;
	}
	
	public void setHolidayColor(IColor pHolidayColor)
	{
		holidayColor = pHolidayColor;
	}
	
	// ---------------------------------------------------------------------
	
	public IColor getDisabledForeground()
	{
		return disabledForeground;
	}
	
	public void setDisabledForeground(IColor pDisabledForeground)
	{
		disabledForeground = pDisabledForeground;
	}
	
	// ---------------------------------------------------------------------
	
	public IColor getDisabledHolidayColor()
	{
		return disabledHolidayColor;
	}
	
	public void setDisabledHolidayColor(IColor pDisabledHolidayColor)
	{
		disabledHolidayColor = pDisabledHolidayColor;
	}
	
	// ---------------------------------------------------------------------
	
	public Class<? extends AbstractAppointmentDialog> getAppointmentDialog()
	{
		return appointmentDialogClass;
	}
	
	public void setAppointmentDialog(Class<? extends AbstractAppointmentDialog> pAppointmentDialogClass)
	{
		// A null argument restores the default dialog class instead of being stored, so
		// createAppointmentDialog always has a class to instantiate.
		if (pAppointmentDialogClass == null)
		{
			appointmentDialogClass = DefaultAppointmentDialog.class;
		}
		else
		{
			appointmentDialogClass = pAppointmentDialogClass;
		}
	}
	
	// ---------------------------------------------------------------------

	public Map<String, IColor> getCategories()
	{
		// Returns the live map, so callers can add, recolor or remove categories in place.
		return categories;
	}
	
	// ---------------------------------------------------------------------
	
	public void doPreviousPage() throws Throwable
	{
		// calendarView is set by doRepaint, so paging needs a view to have been selected first.
		calendarView.doPreviousPage();
	}
	
	// ---------------------------------------------------------------------
	
	public void doNextPage() throws Throwable
	{
		calendarView.doNextPage();
	}
	
	// ---------------------------------------------------------------------
	
	protected void repaint()
	{
		// Skipped until the component is notified; addNotify calls this again at that point.
		if (isNotified())
		{
			calendarView.repaint();
			
			// The title is read after the view repaints, so it matches the page just drawn.
			labHeaderText.setText(calendarView.getPageTitle());
		}
	}
	
	public void doRepaint()
	{
		ICalendarView newCalendarView;
		
		// Buttons are compared by identity; any selection other than day or week, including none,
		// shows the month view.
		if (butDayView == actionGroupView.getSelectedButton())
		{
			if (calendarDayView == null)
			{
				calendarDayView = new CalendarDayView(this);
			}
			
			newCalendarView = calendarDayView;
		}
		else if (butWeekView == actionGroupView.getSelectedButton())
		{
			if (calendarWeekView == null)
			{
				calendarWeekView = new CalendarWeekView(this);
			}
			
			newCalendarView = calendarWeekView;
		}
		else
		{
			if (calendarMonthView == null)
			{
				calendarMonthView = new CalendarMonthView(this);
			}
			
			newCalendarView = calendarMonthView;
		}
		
		// Reselecting the current view changes nothing and triggers no repaint.
		if (newCalendarView != calendarView)
		{
			if (calendarView != null)
			{
				// The old view leaves the center slot before the new one is added.
				panMain.remove(calendarView);
			}
			
			calendarView = newCalendarView;
			
			panMain.add(calendarView, UIBorderLayout.CENTER);
			
			// Re-applying the stored date runs repaint, so the new view draws the same date and
			// the header title updates.
			setDate(getDate());
		}
	}	
	
	// ---------------------------------------------------------------------
	
	protected AbstractAppointmentDialog createAppointmentDialog()
	{
		try
		{
			// getConstructor only finds a public constructor whose single parameter is UICalendar.
			return appointmentDialogClass.getConstructor(UICalendar.class).newInstance(this);
		}
		catch (Throwable pThrowable)
		{
			// Any failure, such as a missing constructor, an abstract class or an exception thrown
			// while constructing, yields the default dialog with no error reported.
			return new DefaultAppointmentDialog(this);
		}
	}
	
	protected void openAppointmentDialog(final AbstractAppointmentDialog pDialog)
	{
		// When reached from doShowAppointment the dialog is a new instance, so each dialog gets
		// exactly one OK and one Cancel listener.
		pDialog.getOkButton().eventAction().addListener(new IActionListener()
		{			
			public void action(UIActionEvent pEvent) throws Throwable
			{
				// The appointment field is read when OK is pressed, not when the dialog opened, so
				// changing it in between changes which notice is sent.
				if (appointment == null)
				{
					appointmentModel.appointmentCreated(pDialog.getAppointment());
				}
				else
				{
					// An existing appointment is reported as changed only if the dialog is
					// editable; otherwise OK just repaints.
					if (pDialog.isEditable())
					{
						appointmentModel.appointmentChanged(pDialog.getAppointment());
					}					
				}
				
				// If the model throws, the exception leaves this listener before repaint, so the
				// view keeps its old content.
				repaint();
			}
		});
		
		// For an existing appointment in an editable dialog, Cancel reports a deletion of the
		// dialog's appointment; for a new one it only repaints.
		pDialog.getCancelButton().eventAction().addListener(new IActionListener()
		{			
			public void action(UIActionEvent pEvent) throws Throwable
			{
				if (appointment != null)
				{
					if (pDialog.isEditable())
					{
						appointmentModel.appointmentDeleted(pDialog.getAppointment());
					}
				}
				
				repaint();
			}
		});		
		
		try
		{
			// The dialog opens on the application that contains this component; any failure while
			// opening goes to error instead of propagating.
			pDialog.open(ApplicationUtil.getApplication(this));
		}
		catch (Throwable pThrowable)
		{
			error(pThrowable);
		}
	}
	
	public void doShowAppointment()
	{
		AbstractAppointmentDialog dialog = createAppointmentDialog();
		
		// A new appointment keeps the dialog's default button mode; an existing one gets OK and
		// Cancel, where Cancel can delete as set up in openAppointmentDialog.
		if (appointment == null)
		{
			dialog.setTitle("New Appointment");
		}
		else
		{
			dialog.setTitle("Appointment");
			dialog.setButtonMode(Dialog.ButtonMode.OkCancel);			
		}
		
		openAppointmentDialog(dialog);
	}	
}
