package com.obnodor.visionx.designer.customizer;

/**
 * A mode limits the customizer to one axis and also hides the stretch buttons.
 */
public enum AlignmentCustomizer$ConfigurationMode {
	/** only horizontal buttons. */
    HorizontalConfiguration,
    /** only vertical buttons. */
    VerticalConfiguration
}
