/*
 * Selects the LABEL column in the page's column book when run, ignoring any ModelException raised
 * by the selection.
 */
package com.obnodor.visionx.wizards.workscreen;

import jvx.rad.model.ModelException;

/**
 * Selects the column LABEL in the column book.
 */
class LabelColumnSelectTask implements Runnable
{
  final WorkScreenDataPageNew page;
  
  LabelColumnSelectTask(WorkScreenDataPageNew workScreenDataPageNew)
  {
    page = workScreenDataPageNew;
  }

  public void run()
  {
    try
    {
      page.columnBook.setSelectedColumn("LABEL");
    }
    catch (ModelException e)
    {
      // ignore
    }
  }
}
