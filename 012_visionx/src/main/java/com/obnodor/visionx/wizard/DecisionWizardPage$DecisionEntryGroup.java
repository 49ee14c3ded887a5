package com.obnodor.visionx.wizard;

import jvx.rad.ui.IImage;

/**
 * Eine Gruppe bei den Entscheidungseintr&auml;gen.
 */
public class DecisionWizardPage$DecisionEntryGroup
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
    public DecisionWizardPage$DecisionEntryGroup(IImage pImage, String pText)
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
