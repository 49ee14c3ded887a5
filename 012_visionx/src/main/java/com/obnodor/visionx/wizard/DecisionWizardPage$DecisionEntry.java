package com.obnodor.visionx.wizard;

import java.util.HashMap;
import java.util.Map;

import jvx.rad.ui.IImage;

/**
 * Ein Entscheidungseintrag beim Entscheidungsdialog.
 */
public class DecisionWizardPage$DecisionEntry
{

    /*====================================================================================*/
    /* Variablen                                                                          */
    /*------------------------------------------------------------------------------------*/

    /**
     * Die Entscheidungsgruppe zu welcher der Entscheidungseintrag geh&ouml;rt.
     */
    DecisionWizardPage$DecisionEntryGroup group;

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
     * Erzeugt ein {@link DecisionWizardPage$DecisionEntry} ohne Gruppe, Bild und Text. Bild
     * und Text werden aus dem Wizard geholt.
     * 
     * @param pNextWizard
     *             der n&auml;chste Wizard der bei Auswahl gesetzt werden soll
     */
    public DecisionWizardPage$DecisionEntry(Wizard pNextWizard)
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
    public DecisionWizardPage$DecisionEntry(IImage pImage, String pText)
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
    public DecisionWizardPage$DecisionEntry(IImage pImage, String pText, Wizard pNextWizard, WizardPage... pNextWizardPages)
    {
    	this(null, pImage, pText, pNextWizard, pNextWizardPages);
    }
    
    /**
     * Erzeugt einen Entscheidungseintrag in einer Gruppe mit Bild und Beschreibung.
     * 
     * @param pDecisionEntryGroup
     *             die {@link DecisionWizardPage$DecisionEntryGroup} in welcher der
     *             Entscheidungseintrag liegt
     * @param pImage
     *             das Bild f&uuml;r den Entscheidungseintrag
     * @param pText
     *             die Beschreibung f&uuml;r den Entscheidungseintrag
     */
    public DecisionWizardPage$DecisionEntry(DecisionWizardPage$DecisionEntryGroup pDecisionEntryGroup, IImage pImage, String pText)
    {
    	this(pDecisionEntryGroup, pImage, pText, null, (WizardPage[]) null);
    }
    
    /**
     * Erzeugt einen Entscheidungseintrag in einer Gruppe mit Bild, Beschreibung,
     * n&auml;chstem Wizard und Folgeseiten.
     * 
     * @param pDecisionEntryGroup
     *             die {@link DecisionWizardPage$DecisionEntryGroup} in welcher der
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
    public DecisionWizardPage$DecisionEntry(DecisionWizardPage$DecisionEntryGroup pDecisionEntryGroup, IImage pImage, String pText, Wizard pNextWizard, WizardPage... pNextWizardPages)
    {
    	// No property page is passed here, so the entry shows nothing under its button.
    	this(pDecisionEntryGroup, pImage, pText, null, pNextWizard, pNextWizardPages);
    }
    
    /**
     * Erzeugt einen Entscheidungseintrag mit allen Parametern.
     * 
     * @param pDecisionEntryGroup
     *             die {@link DecisionWizardPage$DecisionEntryGroup} in welcher der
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
    public DecisionWizardPage$DecisionEntry(DecisionWizardPage$DecisionEntryGroup pDecisionEntryGroup, IImage pImage, String pText, WizardPage pPropertyPage, Wizard pNextWizard, WizardPage... pNextWizardPages)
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
    public DecisionWizardPage$DecisionEntryGroup getGroup()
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
