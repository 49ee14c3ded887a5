package com.obnodor.visionx.persist;

import java.awt.KeyEventDispatcher;
import java.awt.event.KeyEvent;

/**
 * The {@code EscapeKeyDispatcher} class dispatches the escape key.
 */
class EscapeKeyDispatcher implements KeyEventDispatcher
{
  /** The parent storage. */
  final ApplicationStorage storage;

  /**
   * Creates a new instance of {@code EscapeKeyDispatcher}.
   * 
   * @param pStorage the parent storage
   */
  EscapeKeyDispatcher(ApplicationStorage pStorage)
  {
    storage = pStorage;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent e)
  {
    // The key is only recorded as a cancel flag; returning false lets the event continue to its
    // normal target.
    if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
    {
      storage.cancelled = true;
    }
    
    return false;
  }
}
