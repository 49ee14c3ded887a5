package jvx.rad.model.ui;

/**
 * Marks a component that a controller can make its active control, e.g. the editor that currently has the focus.
 */
public interface IControllable
{
}	// IControllable
