/*
 * Captures three visibility flags at construction and, when run, applies them in order to the
 * page's group panel, combo details group and table details group; it neither validates nor
 * combines the values.
 */
package com.obnodor.visionx.wizards.workscreen;

/**
 * Sets the visibility of the groups of a {@link WorkScreenDataPageNew}.
 */
class VisibilityUpdateTask implements Runnable
{

  final boolean firstVisible;
  final boolean secondVisible;
  final boolean thirdVisible;
  final WorkScreenDataPageNew page;
  
  VisibilityUpdateTask(WorkScreenDataPageNew page, boolean firstVisisble, boolean secoundVisible, boolean thirdVisible)
  {
    this.page = page;
    this.firstVisible = firstVisisble;
    this.secondVisible = secoundVisible;
    this.thirdVisible = thirdVisible;
  }
  
  public void run()
  {
    
    page.groupPanel.setVisible(firstVisible);
    page.comboDetailsGroup.setVisible(secondVisible);
    page.tableDetailsGroup.setVisible(thirdVisible);
  }

}
