package jvx.rad.model.ui;

/**
 * A control that works with a whole data row (not with a single column), e.g. a button that writes several values.
 */
public interface IDataRowControl extends IControl
{
}	// IDataRowControl
