package com.obnodor.visionx.wizard;

import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UIToggleButton;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UIScrollPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.IFont;
import jvx.rad.ui.component.IToggleButton;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.ui.event.UIMouseEvent;
import jvx.rad.util.CallableHandler;
import jvx.rad.ui.IImage;

/**
 * Ein {@link DecisionWizardPage}-Object definiert rechtsseitig verschiedene
 * Entscheidungsoptionen, wie eine Aufgabe durchgeführt bzw. zum n&auml;chsten
 * Schritt gewechselt werden soll. Links sind dar&uuml;ber hinaus die Gruppen
 * der Entscheidungsoptionen enthalten, mit deren Hilfe selektiert werden
 * kann, welche Optionen angezeigt werden.
 * <br><br>
 * Die Seite ist eine WizardPage innerhalb eines Wizard-Objekts und kann als
 * solche zum Gesamtprozess hinzugef&uuml;gt und auch wieder entfernt werden.
 * <br><br>
 * Jede dieser Entscheidungsoptionen, sprich abstrahiert &uuml;ber das
 * {@link DecisionWizardPage.DecisionEntry}-Objekt, kann wiederum eine Property-Seite
 * enthalten. Eine Entscheidungsoption muss ausgewählt sein, damit man
 * zum n&auml;chsten Schritt schalten kann.
 * <br><br>
 * Hinweis: <br>
 * Das <code>DecisionEntry</code>-Objekt besitzt die M&ouml;glichkeit
 * WizardPages (PropertyPage oder NextWizardPages) hinzuzuf&uuml;gen. Wird ein
 * <code>DecisionEntry</code> ausgew&auml;hlt, werden die NextWizardPages in
 * den Wizard eingef&uuml;gt. Wird ein <code>DecisionEntry</code>
 * wieder abgew&auml;hlt (wird beim Abw&auml;hlen ein anderes ausgew&auml;hlt)
 * werden die NextWizardPages automatisch entfernt.
 */
public class DecisionWizardPage extends WizardPage
{

    /*====================================================================================*/
    /* Konstanten                                                                         */
    /*------------------------------------------------------------------------------------*/

	/**
	 * Die Hintergrundfarbe der Gruppenliste.
	 */
    private static final UIColor colorWhite = UIColor.white;

	/**
	 * Die Hintergrundfarbe eines selektierten Eintrags.
	 */
    private static final UIColor selectedBackground = new UIColor(220, 222, 223);

	/**
	 * Die Schrift für den selektierten Eintrag.
	 */
    private static final IFont boldFont = UIFont.getDefaultFont().deriveFont(UIFont.BOLD);

    /*====================================================================================*/
    /* Variablen                                                                          */
    /*------------------------------------------------------------------------------------*/

    // Event Handler
    /**
     * Wird ausgel&ouml;st, wenn die Auswahl innerhalb der Entries wechselt.
     */
    CallableHandler selectionChangedHandler = null;
    
    /**
     * Wird ausgelöst, wenn die Auswahl innerhalb der Gruppen wechselt.
     */
    CallableHandler groupSelectionChangedHandler = null;
    
    /**
     * Wird ausgelöst, wenn die Wizard-Seiten aktualisiert wurden.
     */
    private CallableHandler wizardPagesUpdatedHandler = null;

    // Die verwendeten Layout-Manager
    /**
     * Das Layout für die {@link DecisionWizardPage}.
     */
    private UIFormLayout mainLayout = new UIFormLayout();

    /**
     * Das Layout für die {@link DecisionWizardPage}, innerhalb der Entry-Kategorie.
     */
    private UIFlowLayout entryLayout = new UIFlowLayout();

    /**
     * Das Layout für die {@link DecisionWizardPage}, innerhalb der Gruppen-Kategorie.
     */
    private UIFlowLayout groupLayout = new UIFlowLayout();

    /**
     * Die Liste mit allen Entries.
     * 
     * @see com.obnodor.visionx.wizard.DecisionWizardPage#setSelectedIndex(int, boolean)
     * @see com.obnodor.visionx.wizard.DecisionWizardPage#refreshEntries(boolean)
     */
    private List<DecisionWizardPage.DecisionEntry> entries = new ArrayList<DecisionWizardPage.DecisionEntry>();
    
    /**
     * Alle Komponenten für die Entries.
     */
    private Map<DecisionWizardPage.DecisionEntry, UIPanel> entryComponents = new HashMap<DecisionWizardPage.DecisionEntry, UIPanel>();
    
    /**
     * Die Liste mit allen Gruppen.
     * 
     * @see com.obnodor.visionx.wizard.DecisionWizardPage#setSelectedIndex(int, boolean)
     * @see com.obnodor.visionx.wizard.DecisionWizardPage#refreshEntries(boolean)
     */
    private List<DecisionWizardPage.DecisionEntryGroup> groups = new ArrayList<DecisionWizardPage.DecisionEntryGroup>();
    
    /**
     * Alle Komponenten für die Gruppen.
     */
    private Map<DecisionWizardPage.DecisionEntryGroup, UIPanel> groupComponents = new HashMap<DecisionWizardPage.DecisionEntryGroup, UIPanel>();

    /**
     * Kennzeichen, ob gerade die Gruppe eines Eintrags mitgesetzt wird, damit die
     * Auswahl dabei nicht erneut ausgeführt wird. 
     */
    private boolean updating = false;
    
    /**
     * Das aktuell ausgew&auml;hlte {@link DecisionWizardPage.DecisionEntry}.
     */
    DecisionWizardPage.DecisionEntry selectedEntry = null;
    
    /**
     * Die aktuelle ausgewählte Gruppe.
     */
    DecisionWizardPage.DecisionEntryGroup selectedGroup = null;

    /**
     * Enth&auml;lt die Entscheidungs-Eintr&auml;ge (<code>entryScrollPanel</code>),
     * da potentiell zu viele Eintr&auml;ge vorhanden sein k&ouml;nnen.
     */
    private UIScrollPanel entryScrollPanel = new UIScrollPanel();
    
    /**
     * Enth&auml;lt die Entscheidungs-Gruppen-Eintr&auml;ge (<code>groupScrollPanel</code>),
     * da potentiell zu viele Eintr&auml;ge vorhanden sein k&ouml;nnen.
     */
    private UIScrollPanel groupScrollPanel = new UIScrollPanel();
    
    /**
     * Das Panel im Norden für beliebige Inhalte.
     * 
     * @see #getTopPanel()
     * @see #isTopPanelVisible()
     * @see #setTopPanelVisible(boolean)
     */
    private UIPanel topPanel = new UIPanel();
    
    /**
     * Das Label für die Beschreibung.
     * 
     * @see #getDescription()
     * @see #setDescription(String)
     */
    private UILabel descriptionLabel = new UILabel();

    /*====================================================================================*/
    /* Konstruktoren                                                                      */
    /*------------------------------------------------------------------------------------*/

    /**
     * Erzeugt ein neues <code>DecisionWizardPage</code>-Objekt.
     *
     * @param pWizard der Wizard, in welchem diese Seite liegt
     */
    public DecisionWizardPage(Wizard pWizard)
    {
        // The page starts with an empty group column and no selection. The group list stays hidden
        // until a second group is added, and the top panel and description stay hidden until they
        // are used.
        super(pWizard);

        // Layout für die Entries konfigurieren
        entryLayout.setMargins(5, 5, 5, 5);
        // The entries stack top-down, each stretched to the full width of the scroll panel, so the
        // toggle buttons line up in one column.
        entryLayout.setOrientation(UIFlowLayout.ORIENTATION_VERTICAL);
        entryLayout.setHorizontalAlignment(UIFlowLayout.ALIGNMENT_STRETCH);
        entryLayout.setComponentAlignment(UIFlowLayout.ALIGNMENT_STRETCH);
        entryLayout.setVerticalAlignment(UIFlowLayout.ALIGNMENT_TOP);
        entryLayout.setVerticalGap(5);
        entryScrollPanel.setLayout(entryLayout);
        // A null background lets the page background show through. The selected group button later
        // copies this background, so the group and its entries read as one surface.
        entryScrollPanel.setBackground(null);

        // Layout für die Gruppen konfigurieren
        groupLayout.setMargins(5, 5, 5, 0);
        groupLayout.setOrientation(UIFlowLayout.ORIENTATION_VERTICAL);
        groupLayout.setHorizontalAlignment(UIFlowLayout.ALIGNMENT_STRETCH);
        groupLayout.setComponentAlignment(UIFlowLayout.ALIGNMENT_STRETCH);
        groupLayout.setVerticalAlignment(UIFlowLayout.ALIGNMENT_TOP);
        groupLayout.setVerticalGap(5);
        groupScrollPanel.setLayout(groupLayout);
        // The group column alone is painted white, which sets it apart from the entry area.
        groupScrollPanel.setBackground(colorWhite);
        // The group column shows only once more than one group exists; addDecisionEntryGroup and
        // removeDecisionEntryGroup switch it on and off.
        groupScrollPanel.setVisible(false);

        // Panel im Norden konfigurieren
        UIFormLayout titleLayout = new UIFormLayout();
        titleLayout.setMargins(0, 0, 0, 0);
        topPanel.setLayout(titleLayout);
        topPanel.setVisible(false);
        topPanel.setBackground(null);

        // Hauptlayout für diese Seite konfigurieren
        mainLayout.setMargins(10, 10, 10, 10);
        mainLayout.setHorizontalGap(5);
        mainLayout.setVerticalGap(12);
        setLayout(mainLayout);
        // Minimale Größe ist erstmal 0, 0
        setMinimumSize(0, 0);

        // Komponenten anlegen
        add(topPanel, mainLayout.getConstraints(0, 0, -1, 0));
        // The top panel and the description span every column (-1), so they sit above both the
        // groups and the entries.
        add(descriptionLabel, mainLayout.getConstraints(0, 1, -1, 1));
        // Groups take column 0 only. Entries fill from column 1 to the right edge and down to the
        // bottom, so they get all the remaining space.
        add(groupScrollPanel, mainLayout.getConstraints(0, 2, 0, -1));
        add(entryScrollPanel, mainLayout.getConstraints(1, 2, -1, -1));
        
        // The label stays hidden until setDescription gets a non-empty text, so an empty
        // description takes no vertical gap.
        descriptionLabel.setVisible(false);
    }

    /*====================================================================================*/
    /* Überlagerte/Abstrahierte Methoden                                                  */
    /*------------------------------------------------------------------------------------*/

    /**
     * {@inheritDoc}
     * 
     * @see com.obnodor.visionx.wizard.WizardPage#isFinishAllowed()
     */
    @Override
    public boolean isFinishAllowed() throws Throwable
    {
        // Finishing also needs a chosen entry, because without one no follow-up pages or next
        // wizard are set.
        return super.isFinishAllowed() && selectedEntry != null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.obnodor.visionx.wizard.WizardPage#isForwardAllowed()
     */
    @Override
    public boolean isForwardAllowed() throws Throwable
    {
        WizardPage propertyPage = selectedEntry == null ? null : selectedEntry.getPropertyPage();
        
        // Forwarding is blocked until an entry is chosen. If that entry has a property page, that
        // page must allow forwarding as well.
        return selectedEntry != null && (propertyPage == null || propertyPage.isForwardAllowed());
    }
    
    /**
     * {@inheritDoc}
     * 
     * @see com.obnodor.visionx.wizard.WizardPage#activatePage()
     */
    @Override
    public void activatePage() throws Throwable
    {
        super.activatePage();
        // The old preferred size is cleared first, so the width is measured from the current group
        // buttons and not from an earlier fixed value.
        groupScrollPanel.setPreferredSize(null);
        // Extra width is added to the measured width, and the height 0 leaves the height to the
        // form layout. Example: a measured width of 120 gives 155.
        groupScrollPanel.setPreferredSize(groupScrollPanel.getPreferredSize().getWidth() + 35, 0);
    }

    /*====================================================================================*/
    /* Interne Methoden                                                                   */
    /*------------------------------------------------------------------------------------*/

    /**
     * Erzeugt den sichtbaren Button für einen Eintrag.
     * 
     * @param pEntry
     *             das Entry, zu welchem der Button erzeugt werden soll
     * @return den Button in Form von einem Panel
     */
    protected UIPanel createButton(DecisionWizardPage.DecisionEntry pEntry)
    {
        // The panel always holds the button at index 0 and the label at index 1;
        // doHighlightButton, setSelectedIndex and refreshEntries read them by these positions.
        UIToggleButton button = new UIToggleButton();

        button.setMargins(2, 10, 2, 10);
        button.setImage(pEntry.getImage());
        button.setHorizontalAlignment(UIToggleButton.ALIGNMENT_LEFT);
        button.setBorderOnMouseEntered(true);
        button.setFocusable(false);
        // A click on the button itself arrives as an action event and goes to
        // selectDecisionEntry(UIActionEvent).
        button.eventAction().addListener(this, "selectDecisionEntry");
        // The entry is stored on both the button and the panel. Either one can be the event
        // source, and the handlers look the entry up from it.
        button.putObject("PROPERTY_SOURCE", pEntry);

        UILabel label = new UILabel();

        label.setVerticalAlignment(UILabel.ALIGNMENT_CENTER);
        label.setText(pEntry.getText());

        UIBorderLayout entryLayout = new UIBorderLayout();
        entryLayout.setMargins(0, 0, 0, 0);
        entryLayout.setHorizontalGap(7);

        UIPanel entryPanel = new UIPanel();
        entryPanel.setLayout(entryLayout);
        entryPanel.setBackground(null);
        entryPanel.add(button, UIBorderLayout.WEST);
        entryPanel.add(label, UIBorderLayout.CENTER);
        entryPanel.eventMouseEntered().addListener(this, "doHighlightButton");
        entryPanel.eventMouseExited().addListener(this, "doHighlightButton");
        // A release anywhere on the panel selects the entry too. selectDecisionEntry(UIMouseEvent)
        // checks that the release happened inside the panel.
        entryPanel.eventMouseReleased().addListener(this, "selectDecisionEntry");
        entryPanel.putObject("PROPERTY_SOURCE", pEntry);

        return entryPanel;
    }

    /**
     * Erzeugt den sichtbaren Button für eine {@link DecisionWizardPage.DecisionEntryGroup}.
     * 
     * @param pGroup
     *             die Gruppe für die eine Komponente erzeugt werden soll
     * @return das erzuegte Panel mit dem Button
     */
    protected UIPanel createButton(DecisionWizardPage.DecisionEntryGroup pGroup)
    {
        UIToggleButton button = new UIToggleButton();

        button.setMargins(2, 10, 2, 10);
        // The group may be null, since entries without a group share one null group. In that case
        // the button has no image and no text.
        button.setImage(pGroup == null ? null : pGroup.getImage());
        button.setHorizontalAlignment(UIToggleButton.ALIGNMENT_LEFT);
        button.setBorderOnMouseEntered(true);
        button.setFocusable(false);
        button.eventAction().addListener(this, "selectDecisionEntryGroup");
        button.putObject("PROPERTY_SOURCE", pGroup);

        UILabel label = new UILabel();

        label.setVerticalAlignment(UILabel.ALIGNMENT_CENTER);
        label.setText(pGroup == null ? null : pGroup.getText());

        UIBorderLayout entryLayout = new UIBorderLayout();
        entryLayout.setMargins(0, 0, 0, 0);
        entryLayout.setHorizontalGap(7);

        UIPanel entryPanel = new UIPanel();
        entryPanel.setLayout(entryLayout);
        entryPanel.setBackground(null);
        entryPanel.add(button, UIBorderLayout.WEST);
        entryPanel.add(label, UIBorderLayout.CENTER);
        entryPanel.eventMouseEntered().addListener(this, "doHighlightButton");
        entryPanel.eventMouseExited().addListener(this, "doHighlightButton");
        entryPanel.eventMouseReleased().addListener(this, "selectDecisionEntryGroup");
        entryPanel.putObject("PROPERTY_SOURCE", pGroup);

        return entryPanel;
    }

    /**
     * Hebt den Button eines Panels hervor, solange sich die Maus &uuml;ber dem Panel
     * befindet.
     * 
     * @param pEvent
     *             das ausl&ouml;sende Ereignis
     */
    public void doHighlightButton(UIMouseEvent pEvent)
    {
        // The source is always an entry or group panel from createButton, and the toggle button is
        // its first child.
        IToggleButton button = (IToggleButton) ((UIPanel) pEvent.getSource()).getComponent(0);

        if (button.isEnabled())
        {
            // 504: die Maus betritt das Panel, andernfalls verl&auml;sst sie es
            button.setBorderOnMouseEntered(pEvent.getId() == UIMouseEvent.MOUSE_ENTERED);
        }
    }

    /**
     * Wenn auf ein Auswahlelement geklickt wurde, wird dieses ausgew&auml;hlt. War es
     * bereits ausgew&auml;hlt, wird zur n&auml;chsten Seite gewechselt.
     * 
     * @param pEvent
     *             das ausl&ouml;sende Ereignis
     * @throws Throwable
     *             wenn bei der Ausf&uuml;hrung ein Fehler auftritt
     */
    public void selectDecisionEntry(UIActionEvent pEvent) throws Throwable
    {
        UIToggleButton button = (UIToggleButton) pEvent.getSource();

        if (button.isEnabled())
        {
            // The old index is kept so the handler can tell a fresh selection from a click on an
            // entry that is already selected.
            int index = getSelectedIndex();
            // pOnlyVisibles is true here because a click can only hit an entry of the group
            // currently shown.
            setSelectedIndex(entries.indexOf(((UIComponent) pEvent.getSource()).getObject("PROPERTY_SOURCE")), true);

            // If the index did not change, this was a second click on the same entry. The toggle
            // button has just switched itself off, so it is set back on and the wizard moves to
            // the next page.
            if (index == getSelectedIndex())
            {
                button.setSelected(true);
                getWizardFrame().nextWizardPage();
            }
        }
    }

    /**
     * Wird aufgerufen, wenn auf das gesamte <b>Panel</b> statt direkt auf den Button
     * geklickt wurde. Hierbei wird gepr&uuml;ft, ob die Koordinaten auch wirklich
     * innerhalb des Panels liegen.
     * 
     * @param pEvent
     *             das ausl&ouml;send Maus Ereignis
     * @throws Throwable
     *             wenn im Ablauf dieser Methode ein Fehler auftritt
     */
    public void selectDecisionEntry(UIMouseEvent pEvent) throws Throwable
    {
        IDimension s = pEvent.getSource().getSize();

        // A release only counts inside the panel bounds. Pressing on the panel and dragging out
        // before letting go selects nothing.
        if (pEvent.getX() >= 0 && pEvent.getX() < s.getWidth() && pEvent.getY() >= 0 && pEvent.getY() < s.getHeight())
        {
            if (pEvent.getSource().isEnabled())
            {
                int index = getSelectedIndex();
                setSelectedIndex(entries.indexOf(((UIComponent) pEvent.getSource()).getObject("PROPERTY_SOURCE")), true);

                if (index == getSelectedIndex())
                {
                    // Unlike the button handler, the toggle state needs no reset here, because the
                    // click did not land on the toggle button.
                    getWizardFrame().nextWizardPage();
                }
            }
        }
    }

    /**
     * Liefert das aktuell ausgew&auml;hlte {@link DecisionWizardPage.DecisionEntry}, bzw.
     * <code>null</code>, wenn keines ausgew&auml;hlt ist.
     * 
     * @return das aktuelle ausgew&auml;hlte {@link DecisionWizardPage.DecisionEntry}
     */
    public DecisionWizardPage.DecisionEntry getSelectedDecisionEntry()
    {
        return selectedEntry;
    }

    /**
     * W&auml;hlt das &uuml;bergebene {@link DecisionWizardPage.DecisionEntry} aus.
     * 
     * @param entry
     * 			   	   Das {@link DecisionWizardPage.DecisionEntry}, welches ausgew&auml;hlt werden soll.
     * @see #setSelectedIndex(int)
     */
    public void selectDecisionEntry(DecisionWizardPage.DecisionEntry entry)
    {
        // Selecting this way also switches to the entry's group. An entry that is not in the list
        // gives index -1 and clears the selection.
        setSelectedIndex(entries.indexOf(entry));
    }
    
    /**
     * W&auml;hlt das &uuml;bergebene {@link DecisionWizardPage.DecisionEntry} aus.
     * 
     * @param entry
     * 			   Das {@link DecisionWizardPage.DecisionEntry}, welches ausgew&auml;hlt werden soll.
     * @param pOnlyVisibles
     *             aktualisiert nur sichtbare UI-Objekte
     * @see #setSelectedIndex(int, boolean)
     */
    public void selectDecisionEntry(DecisionWizardPage.DecisionEntry entry, boolean pOnlyVisibles)
    {
        setSelectedIndex(entries.indexOf(entry), pOnlyVisibles);
    }

    /**
     * Liefert die Beschreibung, welche im Text-Label zu sehen ist.
     * 
     * @return die Beschreibung
     */
    public String getDescription()
    {
        return descriptionLabel.getText();
    }

    /**
     * Setzt die Beschreibung im Text-Label und ist nur sichtbar, wenn ein Text vorliegt.
     * 
     * @param pDescription
     *             die Beschreibung
     */
    public void setDescription(String pDescription)
    {
        descriptionLabel.setText(pDescription);
        // A null or empty text hides the label, so the page does not reserve its row.
        descriptionLabel.setVisible(pDescription != null && pDescription.length() > 0);
    }
    
    /**
     * Entfernt die <code>WizardPages</code>, welche innerhalb eines
     * {@link DecisionWizardPage.DecisionEntry} liegen, aus dem Wizard. Die Folgeseiten
     * verschachtelter Entscheidungsseiten werden ebenfalls entfernt.
     * 
     * @param pEntry
     *            das {@link DecisionWizardPage.DecisionEntry}, von welchem die <code>WizardPages</code> 
     *            entfernt werden sollen.
     */
    private void removeNextPages(DecisionWizardPage.DecisionEntry pEntry)
    {
    	if (pEntry != null)
    	{
    		// Only the follow-up pages are removed. The next wizard is cleared separately by the
    		// caller.
    		WizardPage[] pages = pEntry.getNextWizardPages();
    		
    		if (pages != null)
    		{
    			/* alle vorhandenen Seiten entfernen */
    			for (int i = 0; i < pages.length; i++)
    			{
    				if (pages[i] instanceof DecisionWizardPage)
    				{
    					/* Folgeseiten der verschachtelten Entscheidungsseite entfernen */
    					removeNextPages(((DecisionWizardPage)pages[i]).getSelectedDecisionEntry());
    				}
    				getWizard().removeWizardPage(pages[i]);
    			}
    		}
    	}
    }
    
    /**
     * F&uuml;gt die <code>WizardPages</code>, welche innerhalb eines
     * {@link DecisionWizardPage.DecisionEntry} liegen, zum Wizard hinzu.
     * 
     * @param pEntry
     *            das {@link DecisionWizardPage.DecisionEntry}, von welchem die <code>WizardPages</code> 
     *            eingef&uuml;gt werden sollen.
     * @param pIdx
     *            die Position, an welcher die erste Seite eingef&uuml;gt werden soll
     * @return die Position nach der zuletzt eingef&uuml;gten Seite
     */
    private int insertNextPages(DecisionWizardPage.DecisionEntry pEntry, int pIdx)
    {
    	if (pEntry != null)
    	{
    		// A null page array adds nothing and returns pIdx unchanged.
    		WizardPage[] pages = pEntry.getNextWizardPages();
    		
    		if (pages != null)
    		{
    			WizardPage page;
    			
    			/* alle vorhandenen Seiten einfügen */
    			for (int i = 0; i < pages.length; i++)
    			{
    				page = pages[i];
    				
    				// Pages go in one after another from pIdx. Example: pIdx 3 with two plain
    				// pages puts them at 3 and 4 and returns 5.
    				getWizard().addWizardPage(pIdx, page);
    				pIdx++;
    				/* Folgeseiten verschachtelter Entscheidungsseiten direkt dahinter einfügen */
    				if (page instanceof DecisionWizardPage)
    				{
    					DecisionWizardPage decisionPage = (DecisionWizardPage)page;
    					
    					// A nested decision page is followed right away by the pages of its own
    					// current choice, and insertion continues after them. This keeps the page
    					// order depth-first.
    					pIdx = insertNextPages(decisionPage.getSelectedDecisionEntry(), pIdx);
    				}
    			}
    		}
    	}
    	
    	return pIdx;
    }

    /**
     * Liefert den Index des aktuell ausgew&auml;hlten Eintrags oder <code>-1</code>,
     * wenn kein Eintrag ausgew&auml;hlt ist.
     * 
     * @return der Index des ausgew&auml;hlten Eintrags
     */
    public int getSelectedIndex()
    {
        // This gives -1 when nothing is selected or when the selected entry was removed from the
        // list.
        return entries.indexOf(selectedEntry);
    }

    /**
     * Setzt den Index des ausgew&auml;hlten Eintrags. Ein ung&uuml;ltiger Index setzt den
     * Eintrag auf kein Eintrag ausgew&auml;hlt, ergo den <i>nextWizard</i> auf
     * <code>null</code>.
     * 
     * @param idx
     *             Der Index des Eintrags der ausgew&auml;hlt werden soll
     * @see #setSelectedIndex(int, boolean)
     */
    public void setSelectedIndex(int idx)
    {
        setSelectedIndex(idx, false);
    }

    /**
     * Setzt den Index des ausgew&auml;hlten Eintrags. Ein ung&uuml;ltiger Index setzt den
     * Eintrag auf kein Eintrag ausgew&auml;hlt, ergo den <i>nextWizard</i> auf
     * <code>null</code>.
     * 
     * @param pIdx
     *             Der Index des Eintrags der ausgew&auml;hlt werden soll
     * @param pOnlyVisibles
     *             aktualisiert nur sichtbare UI-Objekte
     */
    public void setSelectedIndex(int pIdx, boolean pOnlyVisibles)
    {
        // Unterbinde Updates, während die Gruppe eines Eintrags mitgesetzt wird
        if (updating)
        {
            // Without this guard, selecting the group below would reselect an entry through
            // refreshEntries and run the selection twice.
            return;
        }

        // Zu Vergleichszwecken behalten
        DecisionWizardPage.DecisionEntry oldSelectedEntry = selectedEntry;

        DecisionWizardPage.DecisionEntry entry;
        
        if (pIdx >= 0 && pIdx < entries.size())
        {
            entry = entries.get(pIdx);
            
            if (!isDecisionEntryEnabled(entry))
            {
                // A disabled entry cannot be chosen; the current selection stays as it is.
                return;
            }
        }
        else
        {
        	// An index that is out of range, such as -1, means no selection. The old follow-up
        	// pages are removed and the next wizard becomes null.
        	entry = null;
        }
        
        boolean hasChanged = true;
        
        // Gegebenenfalls Gruppe mitsetzen
        if (entry != oldSelectedEntry)
        {
        	DecisionWizardPage.DecisionEntryGroup group;
                        
        	if (entry == null)
        	{
        		// When clearing, the current group stays in place, so the shown list and its
        		// highlighting remain.
        		group = selectedGroup;
        	}
        	else
        	{
        		group = entry.getGroup();
                
				if (!pOnlyVisibles)
				{
					// When called from outside, the entry's group is selected first so the entry
					// becomes visible. The flag stops that call from coming back into this method.
					updating = true;
					selectDecisionEntryGroup(group);
					updating = false;
				}
        	}
            
            DecisionWizardPage.DecisionEntry[] entries;
            
            // Neue Liste holen
            if (pOnlyVisibles)
            {
            	// In pOnlyVisibles mode only the panels of the shown group are restyled; panels of
            	// other groups keep their look.
            	entries = getDecisionEntries(group);
            }
            else
            {
            	entries = getDecisionEntries();
            }

            // Nur sichtbare Einträge einer anderen Gruppe ändern die Auswahl nicht
            if (pOnlyVisibles && group != selectedGroup)
            {
            	// A visible-only update from a group that is not the current one changes only the
            	// styling. The stored selection and the wizard pages stay untouched.
            	hasChanged = false;
            }
            else if (hasChanged)
            {
            	// The previous choice's pages are removed before the new ones go in, so the two
            	// sets never sit in the wizard at the same time.
            	selectedEntry = entry;
                
                removeNextPages(oldSelectedEntry);
                setNextWizard(null);
            }

            for (DecisionWizardPage.DecisionEntry de : entries)
            {
                // Every entry in the list is expected to have a panel, since addDecisionEntry
                // always creates one.
                UIPanel p = entryComponents.get(de);
                IToggleButton b = (IToggleButton)p.getComponent(0);
                IComponent label = p.getComponent(1);
    
                if (de == entry)
                {
                    // Selektieren des ToggleButtons
                    b.setSelected(true);
    
                    // Selektieren des Labels
                    label.setFont(boldFont);
                    
                    // Selektieren des Panels
         	        if (groupScrollPanel.isVisible())
         	        {
         	        	// The highlight background is used only when the group column is shown, so
         	        	// a page with a single group keeps plain entries.
         	        	p.setBackground(selectedBackground);
         	        }
                    
                    if (hasChanged)
                    {
	                    // Die Seiten dranhängen
	                    insertNextPages(selectedEntry, ArrayUtil.indexOf(getWizard().getWizardPages(), this) + 1);
	                    // The follow-up pages go right after this page, at its own index + 1.
	                    // Example: this page at index 2 puts the first follow-up page at index 3.
	                    setNextWizard(selectedEntry.getNextWizard());
                    }
    
                    // Property-Seite dem Panel hinzufügen und konfigurieren
                    WizardPage prop = de.getPropertyPage();
                    if (prop != null)
                    {
	                    // An empty property page is not attached, so it adds no blank space under
	                    // the entry.
	                    if (prop.getComponentCount() > 0)
	                    {
	                    	p.add(de.getPropertyPage(), UIBorderLayout.SOUTH);
	                    }
	                    prop.setMinimumSize(0, 0);
	                    prop.setBackground(null);
	                    
	                    // The page's own release listeners are replaced by an empty one. A click
	                    // inside the property page then does not start any handler inherited from
	                    // the page.
	                    prop.eventMouseReleased().removeAllListeners();
	                    prop.eventMouseReleased().addListener(this, "doNothing");
	                    
	                    // Dann entsprechend einmal aktivieren
	                    try
	                    {
	                    	// The property page is activated each time its entry is restyled as
	                    	// selected. An error is reported through error() and does not stop the
	                    	// selection.
	                    	prop.activatePage();
	                    }
	                    catch (Throwable t)
	                    {
	                        error(t);
	                    }
                    }
                }
                else
                {
                    // Deselektieren des ToggleButtons
                    b.setSelected(false);
    
                    // Deselektieren des Labels
                    label.setFont(UIFont.getDefaultFont());
    
                    // Deselektieren des Panels
                    p.setBackground(null);
    
                    // Entsprechend entfernen der Property-Seite
                    if (de.getPropertyPage() != null)
                    {
                    	// Deselected entries lose their property page, so only the chosen entry
                    	// shows one.
                    	p.remove(de.getPropertyPage());
                    }
                }
            }
        }

        // Bei geänderter Auswahl die Listener benachrichtigen
        if (hasChanged)
        {
        	// This fires on every call that counts as a change, even when no follow-up pages
        	// changed.
        	if (wizardPagesUpdatedHandler != null)
        	{
        		wizardPagesUpdatedHandler.dispatchEvent();
        	}
    
	        notifyRepaint();
	        
	        if (selectionChangedHandler != null)
	        {
	            // The old entry is captured now. The new one is read when the deferred run
	            // executes, so listeners see the final selection.
	            final DecisionWizardPage.DecisionEntry de = oldSelectedEntry;
	            
	            // Das Event wird erst nach Abschluss der Auswahl gefeuert
	            UIComponent.invokeLater(new Runnable() {
	            	public void run()
	            	{
	            		selectionChangedHandler.dispatchEvent(de, selectedEntry);
	            	}
	            });
	        }
        }
    }

    /**
     * Ein leerer Listener für das Loslassen der Maus auf der Property-Seite.
     */
    public void doNothing()
    {
        // nothing to do here; empty
    }

    /**
     * F&uuml;gt einen neuen Entscheidungseintrag hinzu. Das Element wird dabei
     * ans Ende der Liste gesetzt.
     * 
     * @param pDecisionEntry
     *            Der Entscheidungseintrag, welcher hinzugef&uuml;gt wird
     * @see #addDecisionEntry(int, DecisionWizardPage.DecisionEntry)
     */
    public void addDecisionEntry(DecisionWizardPage.DecisionEntry pDecisionEntry)
    {
        // Adds at the end of the list.
        addDecisionEntry(entries.size(), pDecisionEntry);
    }

    /**
     * F&uuml;gt einen neuen Entscheidungseintrag an die gew&uuml;nschte Position hinzu.
     * 
     * @param pPosition
     *            die Position an welche der gew&uuml;nschte Eintrag eingef&uuml;gt werden
     *            soll
     * @param pDecisionEntry
     *            Der Entscheidungseintrag, welcher hinzugef&uuml;gt wird
     * @throws IllegalArgumentException
     *             wenn diese Seite selbst eine Folgeseite des Eintrags ist
     */
    public void addDecisionEntry(int pPosition, DecisionWizardPage.DecisionEntry pDecisionEntry)
    {
    	/* diese Seite darf nicht als Folgeseite eines eigenen Eintrags verwendet werden */
    	WizardPage[] wPages = pDecisionEntry.getNextWizardPages();
    	// A page listed among its own entry's follow-up pages is refused, because inserting the
    	// pages would place this page inside itself.
    	if (wPages != null)
    	{
    		for (int i = 0; i < wPages.length; i++)
    		{
    			if (wPages[i] == this)
    			{
    				throw new IllegalArgumentException("This DecisionWizardPage instance may not be used in a DecisionEntry!");
    			}
    		}
    	}

        // The panel is created before the entry is inserted at pPosition. A position that is out
        // of range throws from the list add only after the panel exists.
        UIPanel button = createButton(pDecisionEntry);
        entries.add(pPosition, pDecisionEntry);
        entryComponents.put(pDecisionEntry, button);
        
        DecisionWizardPage.DecisionEntryGroup group = pDecisionEntry.getGroup();
        
        // A group appears the first time an entry uses it. Only one panel is kept per group, so a
        // repeated group adds nothing.
        if (groups.indexOf(group) < 0)
        {
        	int index = 0;
        	    	
        	// Die neue Gruppe wird hinter der Gruppe des vorherigen Eintrags eingefügt
        	if (pPosition > 0)
        	{
        		// Example: an entry at position 4 whose neighbor at 3 is in group index 1 puts a
        		// new group at index 2.
        		index = groups.indexOf(entries.get(pPosition - 1).getGroup()) + 1;
        	}
        	// Adding the very first group also selects it, which shows this entry through
        	// refreshEntries.
        	addDecisionEntryGroup(index, group);
        }
        
        // Nur wenn der Eintrag zur aktuellen Gruppe gehört, aktualisieren wir hier
        if (group == selectedGroup)
        {
	        // Entries of other groups are not shown now; they are added to the panel when their
	        // group is selected.
	        refreshEntries(false);
        }
    }
    
    /**
     * Entfernt einen Entscheidungseintrag.
     * 
     * @param pDecisionEntry
     *            Der Entscheidungseintrag, welcher entfernt werden soll
     */
    public void removeDecisionEntry(DecisionWizardPage.DecisionEntry pDecisionEntry)
    {
        // A removed entry that is still selected keeps its follow-up pages in the wizard. Only the
        // list and the panel are cleaned up here.
        entries.remove(pDecisionEntry);
        UIPanel button = entryComponents.remove(pDecisionEntry);

        if (button != null)
        {
            entryScrollPanel.remove(button);
        }
        
        DecisionWizardPage.DecisionEntryGroup group = pDecisionEntry.getGroup();
        
        // The group goes away with its last entry. The null group is handled the same way.
        if (getDecisionEntries(group).length == 0)
        {
        	removeDecisionEntryGroup(group);
        }
    }

    /**
     * Liefert ein Array mit allen Entries als
     * {@link DecisionWizardPage.DecisionEntry}-Objekte.
     * 
     * @return Ein Array mit allen Eintr&auml;gen
     */
    public DecisionWizardPage.DecisionEntry[] getDecisionEntries()
    {
        // This returns a copy, so changing the array does not touch the page.
        return entries.toArray(new DecisionWizardPage.DecisionEntry[entries.size()]);
    }

    /**
     * Liefert das {@link UIPanel} des {@link DecisionWizardPage.DecisionEntry}-Objekts, wie
     * es intern verwendet wird.
     * 
     * @param pDecisionEntry das {@link DecisionWizardPage.DecisionEntry}, von welchem das {@link UIPanel} geholt werden soll
     * @return das erzeugte {@link UIPanel}
     */
    public UIPanel getDecisionEntryComponent(DecisionWizardPage.DecisionEntry pDecisionEntry)
    {
        return entryComponents.get(pDecisionEntry);
    }

    /**
     * Wird aufgerufen, wenn auf einen der Gruppen-Buttons geklickt wurde und &auml;ndert
     * die Selektion der Gruppe.
     * 
     * @param pEvent
     *             das ausl&ouml;sende Event
     * @throws Throwable
     *             wenn im Ablauf dieser Methode ein Fehler auftritt
     */
    public void selectDecisionEntryGroup(UIActionEvent pEvent) throws Throwable
    {
        if (pEvent.getSource().isEnabled())
        {
	    	// The group can be null when the clicked panel stands for entries without a group.
	    	DecisionWizardPage.DecisionEntryGroup g = (DecisionWizardPage.DecisionEntryGroup)((UIComponent)pEvent.getSource()).getObject("PROPERTY_SOURCE");
	    	
	    	// Only the panel and the toggle button fire here. The toggle turns itself off on a
	    	// repeated click, and selectGroupIndex selects it again.
	    	selectGroup(g, true);
        }
    }

    /**
     * Wird aufgerufen, wenn auf das gesamte <b>Panel</b> statt direkt auf den Button
     * geklickt wurde. Hierbei wird gepr&uuml;ft, ob die Koordinaten auch wirklich
     * innerhalb des Panels liegen.
     * 
     * @param pEvent
     *             das ausl&ouml;send Maus Ereignis
     * @throws Throwable
     *             wenn im Ablauf dieser Methode ein Fehler auftritt
     */
    public void selectDecisionEntryGroup(UIMouseEvent pEvent) throws Throwable
    {
        IDimension s = pEvent.getSource().getSize();

        // The release must lie inside the panel, for the same reason as in the entry handler.
        if (pEvent.getX() >= 0 && pEvent.getX() < s.getWidth() && pEvent.getY() >= 0 && pEvent.getY() < s.getHeight())
        {
	        if (pEvent.getSource().isEnabled())	
	        {
		    	DecisionWizardPage.DecisionEntryGroup g = (DecisionWizardPage.DecisionEntryGroup)((UIComponent)pEvent.getSource()).getObject("PROPERTY_SOURCE");
		    	
		    	selectGroup(g, true);
	        }
        }
    }

    /**
     * Liefert die aktuelle Gruppe.
     * 
     * @return die aktuelle Gruppe
     */
    public DecisionWizardPage.DecisionEntryGroup getSelectedDecisionEntryGroup()
    {
        return selectedGroup;
    }
    
    /**
     * W&auml;hlt die Gruppe aus.
     * 
     * @param pGroup die Gruppe, welche ausgew&auml;hlt werden soll
     */
    public void selectDecisionEntryGroup(DecisionWizardPage.DecisionEntryGroup pGroup)
    {
        selectGroup(pGroup, false);
    }
    
    /**
     * Markiert die Gruppe als ausgew&auml;hlt.
     * 
     * @param pGroup
     *             die zu selektierende Gruppe
     * @param pOnlyVisibles
     *             aktualisiert nur sichtbare UI-Objekte
     * @see #selectGroupIndex(int, boolean)
     */
    private void selectGroup(DecisionWizardPage.DecisionEntryGroup pGroup, boolean pOnlyVisibles)
    {
    	selectGroupIndex(groups.indexOf(pGroup), pOnlyVisibles);
    }

    /**
     * Liefert den Index der aktuell ausgew&auml;hlten Gruppe oder <code>-1</code>,
     * wenn keine Gruppe ausgew&auml;hlt ist.
     * 
     * @return der Index der ausgew&auml;hlten Gruppe
     */
    public int getSelectedGroupIndex()
    {
    	return groups.indexOf(selectedGroup);
    }
    
    /**
     * Zeigt die Eintr&auml;ge der aktuellen Gruppe an und w&auml;hlt den selektierten
     * Eintrag erneut aus.
     * 
     * @param pOnlyVisibles
     *             <code>true</code>, um den einzigen Eintrag einer Gruppe automatisch
     *             auszuw&auml;hlen
     * @return der ausgew&auml;hlte Eintrag oder <code>null</code>
     */
    private DecisionWizardPage.DecisionEntry refreshEntries(boolean pOnlyVisibles)
    {
        DecisionWizardPage.DecisionEntry selectedDecisionEntry = null;
        
        // Komponenten austauschen 
    	entryScrollPanel.removeAll();
    	
        // Alle Komponenten für die Gruppe abarbeiten
        DecisionWizardPage.DecisionEntry[] entries = getDecisionEntries(selectedGroup);
        
        for (DecisionWizardPage.DecisionEntry entry : entries)
        {
        	UIPanel entryComponent = entryComponents.get(entry);
        	IToggleButton b = (IToggleButton)entryComponent.getComponent(0);
        	
        	entryScrollPanel.add(entryComponent);

            // A panel whose toggle is still on is reselected. In visible-only mode a group with
            // exactly one entry selects that entry automatically.
            if (b.isSelected() || (pOnlyVisibles && entries.length == 1))
            {
            	selectedDecisionEntry = entry;
                // This call goes in visible-only mode, so it does not switch the group again; the
                // group is the one being refreshed.
                selectDecisionEntry(entry, true);
            }
        }
        
        return selectedDecisionEntry;
    }
    
    /**
     * Setzt die aktuelle Gruppe.
     * 
     * @param pGroupIndex
     *             die gew&uuml;nschte Gruppe als Index
     */
    public void setSelectedGroupIndex(int pGroupIndex)
    {
        selectGroupIndex(pGroupIndex, false);
    }
    
    /**
     * Setzt die aktuelle Gruppe.
     * 
     * @param pGroupIndex
     *             die gew&uuml;nschte Gruppe als Index
     * @param pOnlyVisible
     *             aktualisiert nur sichtbare UI-Objekte
     */
    private void selectGroupIndex(int pGroupIndex, boolean pOnlyVisible)
    {
    	DecisionWizardPage.DecisionEntryGroup oldGroup = selectedGroup;
    	
        // An index out of range, including -1 for an unknown group, clears the group and leaves
        // the entry list unchanged.
        if (pGroupIndex >= 0 && pGroupIndex < groups.size())
        {
        	DecisionWizardPage.DecisionEntryGroup group = groups.get(pGroupIndex);
	        
            if (!isGroupEnabled(group))
            {
            	// A disabled group cannot be selected and no event is sent.
            	return;
            }
            selectedGroup = group;
        }
        else
        {
        	selectedGroup = null;
        }
        
	    if (selectedGroup != oldGroup)
	    {
	    	DecisionWizardPage.DecisionEntry selectedDecisionEntry = null;
	    	
	        // Alle Komponenten für die Gruppe abarbeiten
	        int size = groups.size();
	        for (int i = 0; i < size; i++)
	        {
				DecisionWizardPage.DecisionEntryGroup g = groups.get(i);
	        	UIPanel p = groupComponents.get(g);
	        	IToggleButton b = (IToggleButton)p.getComponent(0);
	            IComponent label = p.getComponent(1);
	
	            // The loop compares with pGroupIndex rather than selectedGroup. A cleared group
	            // (-1) therefore deselects every button and refreshes no entries.
	            if (i == pGroupIndex)
	            {
	                b.setSelected(true);
	                label.setFont(boldFont);
	                // The selected group takes the entry area's background, so the group and its
	                // entries look joined.
	                p.setBackground(entryScrollPanel.getBackground());
	                
	                selectedDecisionEntry = refreshEntries(pOnlyVisible);
	            }
	            else
	            {
	                b.setSelected(false);
	                label.setFont(UIFont.getDefaultFont());
	                p.setBackground(null);
	            }
	        }
	        
	        // Kein Eintrag der Gruppe ausgewählt
	        if (selectedDecisionEntry == null)
	        {
	        	// If the new group has nothing selected, the current entry is cleared in
	        	// visible-only mode.
	        	setSelectedIndex(-1, true);
	        }
	    }
	    else
	    {
	    	// When the group is clicked again, the toggle has just switched itself off. It is
	    	// turned back on so the chosen group stays marked.
	    	if (selectedGroup != null)
	    	{
	    		((IToggleButton)groupComponents.get(selectedGroup).getComponent(0)).setSelected(true);
	    	}
	    }
	    
	    // This event is sent on every call that is not refused, even when the group did not
	    // change.
	    if (groupSelectionChangedHandler != null)
	    {
	        final DecisionWizardPage.DecisionEntryGroup de = oldGroup;
	        
	        // Das Event wird erst nach Abschluss der Auswahl gefeuert
	        UIComponent.invokeLater(new Runnable() {
	        	public void run()
	        	{
	        		groupSelectionChangedHandler.dispatchEvent(de, selectedGroup);
	        	}
	        });
	    }
    }
    
    /**
     * Erzeugt und f&uuml;gt eine Entscheidungsgruppe zur Auswahl hinzu.
     * 
     * @param pDecisionEntryGroup
     *            die hinzuzuf&uuml;gende Entscheidungsgruppe
     * @see #addDecisionEntryGroup(int, DecisionWizardPage.DecisionEntryGroup)
     */
    protected void addDecisionEntryGroup(DecisionWizardPage.DecisionEntryGroup pDecisionEntryGroup)
    {
        addDecisionEntryGroup(groups.size(), pDecisionEntryGroup);
    }
    
    /**
     * Erzeugt und f&uuml;gt eine Entscheidungsgruppe zur Auswahl hinzu.
     * 
     * @param pIndex
     *            an welchem Index die Gruppe sich befinden soll
     * @param pDecisionEntryGroup
     *            die hinzuzuf&uuml;gende Entscheidungsgruppe
     */
    protected void addDecisionEntryGroup(int pIndex, DecisionWizardPage.DecisionEntryGroup pDecisionEntryGroup)
    {
        // The group list and the button column are kept in the same order at the same index.
        groups.add(pIndex, pDecisionEntryGroup);
        
        UIPanel p = createButton(pDecisionEntryGroup);
        groupComponents.put(pDecisionEntryGroup, p);
        groupScrollPanel.add(p, pIndex);
        
        // The first group is selected right away while its column stays hidden. A second group
        // makes the column visible.
        if (groups.size() == 1)
        {
            // Die erste Gruppe automatisch auswählen, die Gruppenliste bleibt unsichtbar
        	selectGroupIndex(0, false);
        }
        else
        {
        	groupScrollPanel.setVisible(true);
        }
    }
    
    /**
     * Entfernt eine Entscheidungsgruppe.
     * 
     * @param pDecisionEntryGroup
     *            die zu entfernende Entscheidungsgruppe
     */
    protected void removeDecisionEntryGroup(DecisionWizardPage.DecisionEntryGroup pDecisionEntryGroup)
    {
        // If the removed group was selected, selectedGroup still points to it.
        groups.remove(pDecisionEntryGroup);
        
        UIPanel itemToRemove = groupComponents.remove(pDecisionEntryGroup);
        
        if (itemToRemove != null)
        {
            groupScrollPanel.remove(itemToRemove);
        }
        
        // With one group or none, the column is hidden again.
        if (groups.size() <= 1)
        {
        	groupScrollPanel.setVisible(false);
        }
    }
    
    /**
     * Liefert ein Array mit allen Gruppen als
     * {@link DecisionWizardPage.DecisionEntryGroup}-Objekte.
     * 
     * @return Ein Array mit allen Gruppen
     */
    public DecisionWizardPage.DecisionEntryGroup[] getDecisionEntryGroups()
    {
        return groups.toArray(new DecisionWizardPage.DecisionEntryGroup[groups.size()]);
    }
    
    /**
     * Liefert die erste Gruppe mit <code>pText</code>.
     * 
     * @param pText der Text, welcher gesucht werden soll
     * @return das gefundene Ergebnis
     */
    public DecisionWizardPage.DecisionEntryGroup getDecisionEntryGroup(String pText)
    {
    	for (DecisionWizardPage.DecisionEntryGroup group : groups)
    	{
    		// The comparison is null-safe, so null finds the first group whose text is null.
    		if (CommonUtil.equals(pText, group.getText()))
    		{
    			return group;
    		}
    	}
    	return null;
    }
    
    /**
     * Liefert die Liste mit allen Entries, welche innerhalb der übergebenen Gruppe
     * sind.
     * 
     * @param pDecisionEntryGroup
     *            die gewünschte Gruppe, mit allen darin enthaltenen Entries
     * @return der Eintr&auml;ge innerhalb der Gruppe
     */
    public DecisionWizardPage.DecisionEntry[] getDecisionEntries(DecisionWizardPage.DecisionEntryGroup pDecisionEntryGroup)
    {
        List<DecisionWizardPage.DecisionEntry> list = new ArrayList<DecisionWizardPage.DecisionEntry>();
        
        for (DecisionWizardPage.DecisionEntry entry : entries)
        {
        	// Groups are compared by identity. Two groups with the same text are still different,
        	// and null matches entries without a group.
        	if (entry.group == pDecisionEntryGroup)
        	{
        		list.add(entry);
        	}
        }
        
        return list.toArray(new DecisionWizardPage.DecisionEntry[list.size()]);
    }

	/**
	 * Liefert das {@link UIPanel} des {@link DecisionWizardPage.DecisionEntryGroup}-Objekts,
	 * wie es intern verwendet wird.
	 * 
	 * @param pGroup
	 *            die Gruppe, von welcher das {@link UIPanel} geholt werden soll
	 * @return das erzeugte {@link UIPanel}
	 */
    public UIPanel getDecisionEntryGroupComponent(DecisionWizardPage.DecisionEntryGroup pGroup)
    {
    	return groupComponents.get(pGroup);
    }
    
    /**
     * Liefert den Event-Handler, welcher ausgel&ouml;st wird, wenn die Auswahl innerhalb
     * der Entscheidungsoptionen wechselt.
     * 
     * @return der Event-Handler, welcher bei einem erfolgreichem Selektieren der
     *         Entscheidungsoptionen getriggert wird
     */
    public CallableHandler eventSelectionChanged()
    {
        if (selectionChangedHandler == null)
        {
            // The handler is created on first request. Listeners get the old entry and then the
            // new one, either of which can be null.
            selectionChangedHandler = new CallableHandler(new Class[] {DecisionWizardPage.DecisionEntry.class, DecisionWizardPage.DecisionEntry.class});
        }
        return selectionChangedHandler;
    }
    
    /**
     * Liefert den Event-Handler, welcher ausgel&ouml;st wird, wenn die Auswahl innerhalb
     * der Gruppen wechselt.
     * 
     * @return der Event-Handler, welcher bei einem Selektieren der
     *         Entscheidungsgruppen getriggert wird
     */
    public CallableHandler eventGroupSelectionChanged()
    {
        if (groupSelectionChangedHandler == null)
        {
        	// Listeners get the old group and then the new one; both can be null.
        	groupSelectionChangedHandler = new CallableHandler(new Class[] {DecisionWizardPage.DecisionEntryGroup.class, DecisionWizardPage.DecisionEntryGroup.class});
        }
        return groupSelectionChangedHandler;
    }
        
    /**
     * Liefert den Event-Handler, welcher ausgel&ouml;st wird, wenn die Wizard-Seiten,
     * welche von diesem <code>DecisionWizardPage</code> abstammen, aktualisiert wurden.
     * 
     * @return der Event-Handler, welcher bei einer erfolgreichen &Auml;nderung getriggert
     *         wird
     */
    public CallableHandler eventWizardPagesUpdated()
    {
        if (wizardPagesUpdatedHandler == null)
        {
            wizardPagesUpdatedHandler = new CallableHandler(new Class[]{});
        }
        return wizardPagesUpdatedHandler;
    }
    
    /**
     * Liefert, ob die Antworten vertikal zentriert angezeigt werden.
     * 
     * @return <code>true</code>, wenn die Antworten mittig stehen sollen, andernfalls
     *         <code>false</code>, wenn die Antworten den Platz ausf&uuml;llen
     */
    public boolean isCenterDecisionEntries()
    {
    	// Vertical centering is read from the main layout, so it moves the whole page content.
    	return mainLayout.getVerticalAlignment() == UIFormLayout.ALIGNMENT_CENTER;
    }
    
    /**
     * Setzt, ob die Antworten vertikal zentriert stehen sollen oder ob sie den Platz
     * ausf&uuml;llen sollen.
     * 
     * @param pCenter <code>true</code>, wenn die Antworten mittig stehen sollen,
     *            andernfalls <code>false</code>, wenn die Antworten den Platz ausf&uuml;llen sollen
     */
    public void setCenterDecisionEntries(boolean pCenter)
    {
    	if (pCenter)
    	{
    		mainLayout.setVerticalAlignment(UIFormLayout.ALIGNMENT_CENTER);
    	}
    	else
    	{
        	mainLayout.setVerticalAlignment(UIFormLayout.ALIGNMENT_STRETCH);
    	}
    }
    
	/**
	 * De- bzw. Aktiviert einen Entscheidungseintrag. Das <b>enabled</b>-Property wird
	 * dabei ebenfalls f&uuml;r alle Elemente des {@link DecisionWizardPage.DecisionEntry}-Panels gesetzt.
	 * 
	 * @param pDecisionEntry
	 *            das {@link DecisionWizardPage.DecisionEntry}, welcher gesetzt werden soll
	 * @param pEnabled
	 *            <code>true</code>, wenn der Entscheidungseintrag aktiviert werden soll,
	 *            andernfalls <code>false</code>, wenn er deaktiviert werden soll
	 * @see #setDecisionEntryEnabled(int, boolean)
	 */
	public void setDecisionEntryEnabled(DecisionWizardPage.DecisionEntry pDecisionEntry, boolean pEnabled)
	{
	    // The entry must have been added; if not, the panel is null and this throws.
	    UIPanel panel = entryComponents.get(pDecisionEntry);
	    
		// Alle Subelemente des Entry (de)aktivieren
	    int size = panel.getComponentCount();
	    for (int i=0; i<size; i++)
	    {
	        // Both the children and the panel are switched. The click handlers check isEnabled on
	        // the button or the panel they receive.
	        panel.getComponent(i).setEnabled(pEnabled);
	    }
	    
	    // Das Panel selbst
	    panel.setEnabled(pEnabled);
	}
	
	/**
	 * De- bzw. Aktiviert einen Entscheidungseintrag anhand des Indizes. Das <b>enabled</b>-Property
	 * wird dabei ebenfalls f&uuml;r alle Elemente des {@link DecisionWizardPage.DecisionEntry}-Panels gesetzt.
	 * 
	 * @param pIndex
	 *            der Index des {@link DecisionWizardPage.DecisionEntry}s, welcher gesetzt werden soll
	 * @param pEnabled
	 *            <code>true</code>, wenn der Entscheidungseintrag aktiviert werden soll,
	 *            andernfalls <code>false</code>, wenn er deaktiviert werden soll
	 * @see #setDecisionEntryEnabled(DecisionWizardPage.DecisionEntry, boolean)
	 */
	public void setDecisionEntryEnabled(int pIndex, boolean pEnabled)
	{
	    setDecisionEntryEnabled(entries.get(pIndex), pEnabled);
	}
	
	/**
	 * Liefert, ob ein Entry eingeschalten ist oder nicht. Dies wird am Zustand des Panels
	 * festgemacht, in welchem der Entry steckt.
	 * 
	 * @param pDecisionEntry
	 *            der Entry, welcher gepr&uuml;ft werden soll
	 * @return <code>true</code>, wenn der Entry aktiviert ist, andernfalls
	 *         <code>false</code>, wenn der Entry deaktiviert ist
	 * @see #isDecisionEntryEnabled(int)
	 */
	public boolean isDecisionEntryEnabled(DecisionWizardPage.DecisionEntry pDecisionEntry)
	{
	    // Entries are enabled or disabled through their panel. This throws for an entry that was
	    // never added.
	    return entryComponents.get(pDecisionEntry).isEnabled();
	}
	
	/**
	 * Liefert, ob ein Entry aus der Liste der Entries ein- bzw. ausgeschalten ist. 
	 * 
	 * @param pIndex
	 *            der Index des Entry f&uuml;r den, welcher gepr&uuml;ft werden soll
	 * @return <code>true</code>, wenn der Entry an der Position eingeschalten ist, 
	 *         andernfalls <code>false</code>, wenn der Entry ausgeschaltet ist
	 * @see #isDecisionEntryEnabled(DecisionWizardPage.DecisionEntry)
	 */
	public boolean isDecisionEntryEnabled(int pIndex)
	{
	    return isDecisionEntryEnabled(entries.get(pIndex));
	}
	
	/**
	 * De- bzw. Aktiviert eine Gruppe. Das <b>enabled</b>-Property wird dabei
	 * ebenfalls f&uuml;r alle Elemente des {@link DecisionWizardPage.DecisionEntryGroup}-Panels gesetzt.
	 * 
	 * @param pGroup
	 *            die Gruppe, welche gesetzt werden soll
	 * @param pEnabled
	 *            <code>true</code>, wenn die Gruppe aktiviert werden soll, andernfalls
	 *            <code>false</code>, wenn sie deaktiviert werden soll
	 * @see #setGroupEnabled(int, boolean)
	 */
	public void setGroupEnabled(DecisionWizardPage.DecisionEntryGroup pGroup, boolean pEnabled)
	{
	    UIPanel panel = groupComponents.get(pGroup);
	    
		// Alle Subelemente der Gruppe (de)aktivieren
	    int size = panel.getComponentCount();
	    for (int i=0; i<size; i++)
	    {
	        panel.getComponent(i).setEnabled(pEnabled);
	    }
	    
	    // Das Panel selbst
	    panel.setEnabled(pEnabled);
	}
	
	/**
	 * De- bzw. Aktiviert eine Gruppe per Index. Das <b>enabled</b>-Property wird dabei
	 * ebenfalls f&uuml;r alle Elemente des {@link DecisionWizardPage.DecisionEntryGroup}-Panels gesetzt.
	 * 
	 * @param pIndex
	 *            der Index der Gruppe, welche gesetzt werden soll
	 * @param pEnabled
	 *            <code>true</code>, wenn die Gruppe aktiviert werden soll, andernfalls
	 *            <code>false</code>, wenn sie deaktiviert werden soll
	 * @see #setGroupEnabled(DecisionWizardPage.DecisionEntryGroup, boolean)
	 */
	public void setGroupEnabled(int pIndex, boolean pEnabled)
	{
	    setGroupEnabled(groups.get(pIndex), pEnabled);
	}
	
	/**
	 * Liefert, ob die Gruppe eingeschalten ist oder nicht. Dies wird am Zustand des Panels
	 * festgemacht, in welchem die Gruppe steckt.
	 * 
	 * @param pGroup
	 *            die Gruppe, welche gepr&uuml;ft werden soll
	 * @return <code>true</code>, wenn die Gruppe aktiviert ist, andernfalls
	 *         <code>false</code>, wenn die Gruppe deaktiviert ist
	 * @see #isGroupEnabled(int)
	 */
	public boolean isGroupEnabled(DecisionWizardPage.DecisionEntryGroup pGroup)
	{
	    // This throws for a group that has no panel.
	    return groupComponents.get(pGroup).isEnabled();
	}
	
	/**
	 * Liefert, ob die Gruppe per Index aus der Liste der Gruppen ein- bzw. ausgeschalten
	 * ist.
	 * 
	 * @param pIndex
	 *            der Index der Gruppe, welche gepr&uuml;ft werden soll
	 * @return <code>true</code>, wenn die Gruppe aktiviert ist, andernfalls
	 *         <code>false</code>, wenn die Gruppe deaktiviert ist
	 * @see #isGroupEnabled(DecisionWizardPage.DecisionEntryGroup)
	 */
	public boolean isGroupEnabled(int pIndex)
	{
	    return isGroupEnabled(groups.get(pIndex));
	}
    
    /**
     * Liefert das Panel im Norden und macht es sichtbar.
     * 
     * @return das Panel im Norden
     */
    public UIPanel getTopPanel()
    {
    	// Fetching the panel also shows it, on the assumption that the caller wants to fill it.
    	setTopPanelVisible(true);
    	return topPanel;
    }
    
    /**
     * Gibt <code>true</code> zur&uuml;ck, wenn das Panel im Norden sichtbar ist.
     * 
     * @return ob das Panel sichtbar ist oder nicht
     * @see #setTopPanelVisible(boolean)
     */
    public boolean isTopPanelVisible()
    {
    	return topPanel.isVisible();
    }
    
    /**
     * Setzt das Panel im Norden sichtbar bzw. unsichtbar.
     * 
     * @param pVisible <code>true</code>, wenn das Panel sichtbar sein soll, andernfalls
     *            ist es <code>false</code> und somit ausgeblendet.
     * 
     * @see #isTopPanelVisible()
     */
    public void setTopPanelVisible(boolean pVisible)
    {
    	topPanel.setVisible(pVisible);
    }

	/**
	 * Ein Entscheidungseintrag beim Entscheidungsdialog.
	 */
	public static class DecisionEntry
	{

	    /*====================================================================================*/
	    /* Variablen                                                                          */
	    /*------------------------------------------------------------------------------------*/

	    /**
	     * Die Entscheidungsgruppe zu welcher der Entscheidungseintrag geh&ouml;rt.
	     */
	    DecisionEntryGroup group;

	    /**
	     * Das Bild für diese Option. Hat diese Option kein Bild, wird das Bild des
	     * Wizards verwendet.
	     * 
	     * @see #getImage()
	     */
		private IImage image;
    
	    /**
	     * Der Name für diese Option. Ist dieser nicht vorhanden, wird der Titel des Wizards
	     * verwendet.
	     * 
	     * @see #getText()
	     */
		private String text;

	    /**
	     * Der Wizard, welcher bei Auswahl dieses Entscheidungseintrags als n&auml;chster
	     * Wizard gesetzt wird.
	     * 
	     * @see #getNextWizard()
	     */
		private Wizard nextWizard;

		/**
		 * Die {@link WizardPage}, welche die m&ouml;glichen Eigenschaften enth&auml;lt und
		 * welche im Entscheidungsdialog unter dem Eintrag angezeigt wird.
		 * 
		 * @see #getPropertyPage()
		 */
		private WizardPage propertyPage;
	
	    /**
	     * Frei setzbare Eigenschaften dieses Eintrags.
	     */
		private Map<String, Object> properties = new HashMap<String, Object>();
    
		/**
		 * Die Seiten, welche bei Auswahl dieses Eintrags in den Wizard eingef&uuml;gt werden. 
		 */
		private WizardPage[] nextWizardPages = null;

	    /*====================================================================================*/
	    /* Konstruktoren                                                                      */
	    /*------------------------------------------------------------------------------------*/

	    /**
	     * Erzeugt ein {@link DecisionEntry} ohne Gruppe, Bild und Text. Bild
	     * und Text werden aus dem Wizard geholt.
	     * 
	     * @param pNextWizard
	     *             der n&auml;chste Wizard der bei Auswahl gesetzt werden soll
	     */
	    public DecisionEntry(Wizard pNextWizard)
	    {
	        // With no image or text of its own, the entry takes both from pNextWizard through getImage
	        // and getText.
	        this(null, null, null, pNextWizard, (WizardPage[]) null);
	    }

	    /**
	     * Erzeugt einen Entscheidungseintrag mit Bild und Beschreibung.
	     * 
	     * @param pImage
	     *             das Bild f&uuml;r den Entscheidungseintrag
	     * @param pText
	     *             die Beschreibung f&uuml;r den Entscheidungseintrag
	     */
	    public DecisionEntry(IImage pImage, String pText)
	    {
	        // This entry has no next wizard, so choosing it clears the wizard's next wizard.
	        this(null, pImage, pText, null, (WizardPage[]) null);
	    }
    
	    /**
	     * Erzeugt einen Entscheidungseintrag mit Bild, Beschreibung, n&auml;chstem Wizard
	     * und Folgeseiten.
	     * 
	     * @param pImage
	     *             das Bild f&uuml;r den Entscheidungseintrag
	     * @param pText
	     *             die Beschreibung f&uuml;r den Entscheidungseintrag
	     * @param pNextWizard
	     *             der n&auml;chste Wizard der bei Auswahl gesetzt werden soll
	     * @param pNextWizardPages
	     *             bei Auswahl existieren die Seiten, bei Abwahl nicht mehr im Wizard
	     */
	    public DecisionEntry(IImage pImage, String pText, Wizard pNextWizard, WizardPage... pNextWizardPages)
	    {
	    	this(null, pImage, pText, pNextWizard, pNextWizardPages);
	    }
    
	    /**
	     * Erzeugt einen Entscheidungseintrag in einer Gruppe mit Bild und Beschreibung.
	     * 
	     * @param pDecisionEntryGroup
	     *             die {@link DecisionEntryGroup} in welcher der
	     *             Entscheidungseintrag liegt
	     * @param pImage
	     *             das Bild f&uuml;r den Entscheidungseintrag
	     * @param pText
	     *             die Beschreibung f&uuml;r den Entscheidungseintrag
	     */
	    public DecisionEntry(DecisionEntryGroup pDecisionEntryGroup, IImage pImage, String pText)
	    {
	    	this(pDecisionEntryGroup, pImage, pText, null, (WizardPage[]) null);
	    }
    
	    /**
	     * Erzeugt einen Entscheidungseintrag in einer Gruppe mit Bild, Beschreibung,
	     * n&auml;chstem Wizard und Folgeseiten.
	     * 
	     * @param pDecisionEntryGroup
	     *             die {@link DecisionEntryGroup} in welcher der
	     *             Entscheidungseintrag liegt
	     * @param pImage
	     *             das Bild f&uuml;r den Entscheidungseintrag
	     * @param pText
	     *             die Beschreibung f&uuml;r den Entscheidungseintrag
	     * @param pNextWizard
	     *             der n&auml;chste Wizard der bei Auswahl gesetzt werden soll
	     * @param pNextWizardPages
	     *             bei Auswahl existieren die Seiten, bei Abwahl nicht mehr im Wizard
	     */
	    public DecisionEntry(DecisionEntryGroup pDecisionEntryGroup, IImage pImage, String pText, Wizard pNextWizard, WizardPage... pNextWizardPages)
	    {
	    	// No property page is passed here, so the entry shows nothing under its button.
	    	this(pDecisionEntryGroup, pImage, pText, null, pNextWizard, pNextWizardPages);
	    }
    
	    /**
	     * Erzeugt einen Entscheidungseintrag mit allen Parametern.
	     * 
	     * @param pDecisionEntryGroup
	     *             die {@link DecisionEntryGroup} in welcher der
	     *             Entscheidungseintrag liegt
	     * @param pImage
	     *             das Bild f&uuml;r den Entscheidungseintrag
	     * @param pText
	     *             die Beschreibung f&uuml;r den Entscheidungseintrag
	     * @param pPropertyPage
	     *             die Entscheidungsseite f&uuml;r diesen Eintrag
	     * @param pNextWizard
	     *             der n&auml;chste Wizard der bei Auswahl gesetzt werden soll
	     * @param pNextWizardPages
	     *             bei Auswahl existieren die Seiten, bei Abwahl nicht mehr im Wizard
	     */
	    public DecisionEntry(DecisionEntryGroup pDecisionEntryGroup, IImage pImage, String pText, WizardPage pPropertyPage, Wizard pNextWizard, WizardPage... pNextWizardPages)
	    {
	        this.group = pDecisionEntryGroup;
	    	this.image = pImage;
	        this.text = pText;
	        this.propertyPage = pPropertyPage;
	        this.nextWizard = pNextWizard;
	        // The array is stored as given, and any later change to it affects which pages get
	        // inserted.
	        this.nextWizardPages = pNextWizardPages;
	    }

	    /*====================================================================================*/
	    /* Interne Methoden                                                                   */
	    /*------------------------------------------------------------------------------------*/

	    /**
	     * Liefert die Entscheidungsgruppe zu welcher der Entscheidungseintrag geh&ouml;rt.
	     * 
	     * @return die Entscheidungsgruppe zu welcher der Entscheidungseintrag geh&ouml;rt
	     */
	    public DecisionEntryGroup getGroup()
	    {
	    	return group;
	    }

	    /**
	     * Liefert das Bild für diese Option. Hat diese Option kein Bild, wird das Bild
	     * des Wizards verwendet.
	     * 
	     * @return das Bild für den Entscheidungseintrag
	     */
	    public IImage getImage()
	    {
	        // The entry's own image wins. A null image falls back to the next wizard's image, and with
	        // no next wizard the result is null.
	        if (image == null && nextWizard != null)
	        {
	            return nextWizard.getImage();
	        }
        
	        return image;
	    }

	    /**
	     * Liefert den Namen für diese Option. Ist dieser nicht vorhanden, wird der Titel des
	     * Wizards verwendet.
	     * 
	     * @return die Beschreibung f&uuml;r den Entscheidungseintrag
	     */
	    public String getText()
	    {
	        if (text == null && nextWizard != null)
	        {
	            // The text falls back to the wizard title in the same way as the image.
	            return nextWizard.getTitle();
	        }
        
	        return text;
	    }

	    /**
	     * Liefert die {@link WizardPage}, welche die m&ouml;glichen Eigenschaften enth&auml;lt
	     * und welche im Entscheidungsdialog unter dem Eintrag angezeigt wird.
	     * 
	     * @return die Property-Seite
	     */
	    public WizardPage getPropertyPage()
	    {
	        return propertyPage;
	    }
    
	    /**
	     * Liefert den Wizard, welcher bei Auswahl dieses Entscheidungseintrags als
	     * n&auml;chster Wizard gesetzt wird.
	     * 
	     * @return der n&auml;chste Wizard
	     */
	    public Wizard getNextWizard()
	    {
	        return nextWizard;
	    }
    
	    /**
	     * Liefert die Seiten, welche bei Auswahl dieses Entscheidungseintrags in den Wizard
	     * eingef&uuml;gt werden.
	     * 
	     * @return die Folgeseiten
	     */
	    public WizardPage[] getNextWizardPages()
	    {
	        return nextWizardPages;
	    }
    
	    /**
	     * Liefert eine beliebige, frei gesetzte Property dieses Eintrags.
	     * 
	     * @param <T> der Erwartete R&uuml;ckgabewert
	     * @param pName
	     *             die gesuchte Property
	     * @return der gelesene Wert der Property bzw. <code>null</code>, wenn nichts
	     *         gesetzt wurde
	     */
	    public <T> T getProperty(String pName)
	    {
	        // The cast is unchecked. A wrong type T fails at the caller's assignment, not here.
	        return (T)properties.get(pName);
	    }
    
	    /**
	     * Setzt eine beliebige Eigenschaft dieses Eintrags.
	     * 
	     * @param pName
	     *             die gesuchte Property
	     * @param pValue
	     *             der zu schreibende neue Wert der Property
	     */
	    public void setProperty(String pName, Object pValue)
	    {
	        properties.put(pName, pValue);
	    }
    
	    /**
	     * Liefert alle vergebenen Properties dieses Eintrags.
	     * 
	     * @return alle vergebenen Properties als Strings
	     */
	    public String[] getPropertyNames()
	    {
	        // This returns a snapshot of the names at the time of the call.
	        return properties.keySet().toArray(new String[properties.size()]);
	    }

	}

	/**
	 * Eine Gruppe bei den Entscheidungseintr&auml;gen.
	 */
	public static class DecisionEntryGroup
	{

	    /*====================================================================================*/
	    /* Variablen                                                                          */
	    /*------------------------------------------------------------------------------------*/

		/**
		 * Das Bild für diese Gruppe.
		 * 
		 * @see #getImage()
		 */
		private IImage image;

		/**
		 * Der Name für diese Gruppe.
		 */
	    private String text;

	    /*====================================================================================*/
	    /* Konstruktoren                                                                      */
	    /*------------------------------------------------------------------------------------*/

	    /**
	     * Erzeugt eine neue Entscheidungsgruppe mit allen notwendigen Parametern.
	     * 
	     * @param pImage
	     *             das Bild f&uuml;r die Entscheidungsgruppe
	     * @param pText
	     *             die Beschreibung f&uuml;r die Entscheidungsgruppe
	     */
	    public DecisionEntryGroup(IImage pImage, String pText)
	    {
	    	// Groups are matched by identity, so two groups built with the same image and text still
	    	// count as separate groups.
	    	this.image = pImage;
	        this.text = pText;
	    }

	    /*====================================================================================*/
	    /* Interne Methoden                                                                   */
	    /*------------------------------------------------------------------------------------*/

	    /**
	     * Liefert das Bild f&uuml;r die Entscheidungsgruppe.
	     * 
	     * @return das Bild f&uuml;r die Entscheidungsgruppe
	     */
	    public IImage getImage()
	    {
	        return image;
	    }

	    /**
	     * Liefert den Namen f&uuml;r die Entscheidungsgruppe
	     * 
	     * @return die Beschreibung f&uuml;r die Entscheidungsgruppe
	     */
	    public String getText()
	    {
	        return text;
	    }


	}

}
