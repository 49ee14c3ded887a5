package com.obnodor.visionx.wizards.workscreen;

/**
 * Edit mode of a data page.
 */
enum DataPageEditMode
{
  /** New databook */
  NEW,
  
  /** Existing databook */
  EXISTS,
  
  /** Existing databook + edit */
  EDIT,
}
